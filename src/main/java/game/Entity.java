/*
 * Runs the game's projectiles and blast effects. createFromTemplate builds an Entity from one row
 * of resource table 73. The integer mode chosen there routes launch, update, detonate, dealDamage
 * and render to one behaviour each. A shell is launched, then updated each tick, moving under wind
 * and gravity until terrain or a tank calls detonate. For most modes detonate sets done and starts
 * a fuse timer that advanceFuse runs until expired, then erodes or piles terrain and damages
 * tanks; spawner modes add child entities instead. A static screen flash and a static pool of 150
 * dirt particles are shared by every entity.
 */
package game;

import game.dirtfield.DirtFieldBase;
import javax.microedition.lcdui.Graphics;
import telvavio.ResourceManager;
import telvavio.TextMetrics;
import telvavio.math3d.Vec2;

/**
 * The game holds each instance and drives it through launch, update, render and isDone; detonate
 * is also called from outside when something else ends the flight.
 */
public final class Entity {
  // them fields which get used by all the entities.
  public int posX, posY;
  public int velX, velY;
  /**
   * Blast radius. createFromTemplate divides the table value by 100 unless it is -1. It also
   * bounds the fuse, which runs timer from range/2 up to range.
   */
  public int range;
  /**
   * Set to range >> 1 by initBase. Splash damage is full below this distance and falls off beyond
   * it.
   */
  public int halfRange;
  /**
   * Tank credited with splash damage. spawnTick reads its muzzle and health, so mode 5 needs it
   * set before its first update.
   */
  public Tank owner;
  public int soundId;
  /**
   * Fuse progress once done is set; advanceFuse resets it to 0 on expiry.
   */
  public int timer;
  /**
   * Explosion frame 0..3, derived from timer in advanceFuse and passed to queueShot.
   */
  private int phase;

  private int mode;
  /**
   * Set when the impact starts, which switches advanceFuse from moving to burning the fuse and
   * makes drawSelf queue the crater.
   */
  public boolean done;
  // 20 slots of 4 ints each: frame (-1 = free), tile, x, y
  private int[] slots;
  /**
   * Sound played on impact; -1 means none.
   */
  private int fuseSoundId;
  /**
   * Static, so it counts drawSelf calls across all trail-leaving entities together, not per
   * entity.
   */
  private static int shotCounter = 0;

  /**
   * Stores only the mode; createFromTemplate calls one of the init methods afterwards to fill
   * damage, range, sprite and slots.
   */
  private Entity(int idx, int mode) {
    this.mode = mode;
  }

  /**
   * For mode 5 the four values are start x, y and destination x, y; for every other mode they are
   * x, y, angle and power.
   */
  public final void launch(int a1, int a2, int a3, int a4) {
    switch (mode) {
    case 2:
      initChained(a1, a2, a3, a4);
      return;
    case 5:
      setDestination(a1, a2, a3, a4);
      return;
    default:
      initMotion(a1, a2, a3, a4);
      return;
    }
  }

  /**
   * Velocity is the sine of the angle and the negated cosine, each scaled by power with mulFixed
   * and then divided by 4096.
   */
  private void initMotion(int x, int y, int angle, int power) {
    posX = x;
    posY = y;
    velX = (TextMetrics.mulFixed(TankBattle.sinDeg(angle), power) / 4096);
    velY = (TextMetrics.mulFixed(-TankBattle.cosDeg(angle), power) / 4096);
  }

  /**
   * Position advances before wind and gravity change velocity, so each step uses last tick's
   * velocity. Terrain is checked first, so a shell inside the ground explodes even if a tank is
   * also there.
   */
  private void move() {
    TankBattle g = TankBattle.instance;
    posX += velX;
    posY += velY;
    velX += g.wind;
    velY += g.gravity;
    if (g.getTerrain().isSolidAt(posX, posY)) {
      detonate();
      return;
    }
    Tank[] tanks;
    int visible = TankBattle.countNonNull(tanks = g.activeTanks);
    for (int i = 0; i < visible; i++) {
      Tank tank;
      // Only tanks not already flagged moving are hit; flagging the hit tank keeps it from being
      // counted again.
      if ((tank = tanks[i]).containsPoint(posX, posY)
          && !tank.moving) {
        detonate();
        tank.moving = true;
        break;
      }
    }
  }

  /**
   * Modes 0, 4 and 8 run a fuse, 2 and 3 run a repeater that also fuses, and 5 spawns shells on a
   * schedule. 1, 6 and 7 have their own steps, and unknown modes only move.
   */
  public final void update() {
    switch (mode) {
    case 1:
      updateDelayed();
      return;
    case 5:
      spawnTick();
      return;
    case 7:
      slideAlongGround();
      return;
    case 6:
      updateIdle();
      return;
    case 0:
    case 4:
    case 8:
      advanceFuse();
      return;
    case 2:
    case 3:
      tickRepeater();
      return;
    default:
      move();
      return;
    }
  }

  /**
   * Mode 5 is finished by its schedule or its owner's death; every other mode is finished once its
   * fuse has expired.
   */
  public final boolean isDone() {
    if (mode == 5) {
      return isSequenceDone();
    }
    return expired;
  }

  /**
   * Modes 0, 7 and 8 erode and start the fuse, 4 starts a fuse without eroding, 1 adds a screen
   * flash, and 2 and 3 release children. Mode 6 hands over to a rolling child, while mode 5
   * ignores impacts.
   */
  public final void detonate() {
    switch (mode) {
    case 1:
      explodeSpread();
      return;
    case 7:
      startExplosion();
      return;
    case 4:
      startFuse();
      return;
    case 3:
      spawnRing();
      return;
    case 0:
      startExplosion();
      return;
    case 2:
      spawnBurst();
      return;
    case 8:
      startExplosion();
      return;
    case 6:
      settleOnGround();
      return;
    case 5:
      return;
    default:
      System.err.println("BOOM! just exploded but don't know how to do it properly.");
      return;
    }
  }

  /**
   * Called once by advanceFuse when the fuse expires.
   */
  private void dealDamage() {
    switch (mode) {
    case 8:
      damageTargets();
      return;
    case 5:
      splashDamage();
      return;
    case 7:
      impactSplash();
      return;
    case 2:
    case 3:
    case 6:
    case 0:
    case 1:
      impactSplash();
      return;
    case 4:
      groundSplash();
      return;
    default:
    }
  }

  /**
   * A point inside the tank's box counts as distance 0. Outside it, distance is the smallest of
   * the distances to the box's four edges, which the box gives as left and right posX ± width/2,
   * top posY - height and bottom posY.
   */
  private void splashDamage() {
    TankBattle g = TankBattle.instance;
    if (damage > 0) {
      Tank[] tanks = g.activeTanks;
      for (int i = 0; i < tanks.length; i++) {
        Tank tank;
        if ((tank = tanks[i]) != null) {
          int left = tank.posX - tank.getWidth() / 2;
          int right = tank.posX + tank.getWidth() / 2;
          int top = tank.posY - tank.getHeight();
          int bottom = tank.posY;
          int distance;
          if (posX >= left && posX <= right
              && posY >= top && posY <= bottom) {
            distance = 0;
          } else {
            distance = Math.min(
                Math.min(
                    Math.min(TextMetrics.distToSegment(posX, posY, left, top, right, top),
                             TextMetrics.distToSegment(posX, posY, right, top, right, bottom)),
                    TextMetrics.distToSegment(posX, posY, left, bottom, right, bottom)),
                TextMetrics.distToSegment(posX, posY, left, top, left, bottom));
          }
          if (distance <= range) {
            // With damage 100 and range 40, distances 0..19 take 100 and the amount falls linearly
            // toward minDamage, 25, at distance 40.
            int damage_here = distance < halfRange ? damage : minDamage + TextMetrics.mulFixed(damage - minDamage, 1024 - TextMetrics.divFixed((distance - halfRange), range - halfRange));
            tank.takeDamage(damage_here, owner);
          }
        }
      }
    }
  }

  /**
   * Modes 0 and 2 break out of the switch into the drawSelf after it; every other mode returns
   * from inside it.
   */
  public final void render(Graphics g) {
    switch (mode) {
    case 0:
      drawSelf(g);
      drawSelf(g);
      break;
    case 2:
      drawSelf(g);
      break;
    case 3:
      break;
    case 1:
      drawSelf(g);
      return;
    case 4:
      drawSelf(g);
      return;
    case 6:
      drawSelf(g);
      return;
    case 8:
      drawSelf(g);
      return;
    case 7:
      drawSprite(g);
      return;
    case 5:
    default:
      return;
    }
    drawSelf(g);
  }

  /**
   * Size passed to erodeArea: 512 from initBase, 2048 for sized blasts.
   */
  public int size;
  /**
   * Number of dirt particles thrown on expiry when level value 3 is 1.
   */
  public int duration;
  public short particleRed;
  public short particleGreen;
  public Part sprite;
  /**
   * Set when the effect has fully finished; isDone reports it for all modes but 5.
   */
  public boolean expired;
  /**
   * When true, drawSelf leaves trail puffs in the slots while the shell rises.
   */
  public boolean spawnsChildren;
  public short particleBlue;

  /**
   * The fuse sound and duration are first read from the shared table values and may be overwritten
   * by createFromTemplate afterwards.
   */
  private void initBase(int spriteId, int damage, int range) {
    setDamage(damage);
    this.range = range;
    halfRange = range >> 1;
    size = 512;
    duration = ResourceManager.getTableValue(73, 44, 10);
    particleRed = 32;
    particleGreen = 32;
    sprite = new Part(spriteId);
    slots = new int[80];
    // Marking every slot's frame -1 makes them all free.
    for (int si = 0; si < slots.length; si += 4) {
      slots[si + 0] = -1;
    }
    fuseSoundId = ResourceManager.getTableValue(73, 44, 8);
  }

  /**
   * Trail puffs are drawn first, every frame. Once done is set only the crater is queued; before
   * that the shell sprite is drawn.
   */
  private void drawSelf(Graphics graphics) {
    for (int si = 0; si < slots.length; si += 4) {
      if (slots[si + 0] == -1) {
        continue;
      }
      TextMetrics.drawSpriteCentered(graphics, 5, TankBattle.instance.terrainX(slots[si + 2]), TankBattle.instance.terrainY(slots[si + 3]), slots[si + 1]);
    }
    if (done) {
      spawnCrater();
      return;
    }
    // The pre-increment happens only when spawnsChildren is true. The counter is reset only when a
    // puff is added, so a puff is added at most every second qualifying call.
    if (spawnsChildren && ++shotCounter >= 2) {
      if (velY < 0 && TankBattle.instance.getLevelValue(4) == 1) {
        shotCounter = 0;
        addSlot(posX, posY);
      }
    }
    if (sprite != null) {
      int screenY = TankBattle.instance.terrainY(posY);
      // Above the top of the view the sprite is not drawn. A marker is drawn at the view's top
      // edge instead, using frame 0 when velY is positive and frame 1 otherwise.
      if (screenY >= TankBattle.instance.getViewTop()) {
        if (velX == 0) {
          sprite.angle = 0;
        } else {
          // Velocity is shifted left 10 bits before normalizing and the pooled vector is returned
          // afterwards. Horizontal motion of zero skips this and leaves the sprite unrotated.
          Vec2 dir = Vec2.obtainAt(velX << 10, velY << 10);
          dir.normalize();
          sprite.angle = TankBattle.atanDeg(dir.y, dir.x);
          Vec2.recycle(dir);
        }
        sprite.posX = posX;
        sprite.posY = posY;
        sprite.draw(-1);
      } else {
        TextMetrics.drawSpriteCentered(graphics, 4, TankBattle.instance.terrainX(posX), TankBattle.instance.getViewTop(), velY > 0 ? 0 : 1);
      }
    }
  }

  /**
   * Called each frame while done, so the crater image follows the current fuse phase.
   */
  private void spawnCrater() {
    TankBattle.instance.queueShot(posX, posY, timer, phase);
  }

  /**
   * Persistent blasts pile dirt back after dealing splash damage.
   */
  private void impactSplash() {
    splashDamage();
    if (persistent) {
      TankBattle.instance.getTerrain().pileDirt(posX, posY, range);
    }
  }

  /**
   * Non-persistent blasts erode a second time at expiry, with the full range as the radius.
   */
  private void scorch() {
    if (!persistent) {
      TankBattle.instance.getTerrain().erodeArea(posX, posY, range, size);
    }
  }

  /**
   * Before impact this only moves the shell. After impact timer climbs toward range. When it gets
   * there the entity expires and erodes terrain, deals damage and optionally throws particles, all
   * in that order and only once, because expired blocks re-entry.
   */
  private void advanceFuse() {
    TankBattle g = TankBattle.instance;
    if (!done) {
      move();
    } else if (!expired && timer < range) {
      // With range 40 timer starts at 20 and rises by 2, reaching 40 after 10 ticks; phase runs 0
      // at 22, 2 at 30 and 3 from 35 on.
      timer += Math.max(1, range / 20);
      // The fuse runs from range/2 to range. The second half is split into four phases, 0..3, that
      // pick the explosion frame. For range below 8 the interval is 1.
      int interval = Math.max(1, (range - range / 2) / 4);
      phase = (timer - range / 2) / interval;
      phase = TextMetrics.clamp(phase, 0, 3);
      if (timer >= range) {
        expired = true;
        timer = 0;
        scorch();
        dealDamage();
        if (g.getLevelValue(3) == 1) {
          for (int i = 0; i < duration; i++) {
            // Each particle lands at a random angle and a random distance up to range from the
            // centre, and flies off at a random angle and speed.
            int angle = TextMetrics.randomRange(0, 1024);
            int dist = TextMetrics.randomRange(0, range);
            int px = posX + ((TextMetrics.cosFixed(angle) * dist) >> 10);
            int py = posY + ((TextMetrics.sinFixed(angle) * dist) >> 10);
            spawnParticle(px, py, TextMetrics.randomRange(0, 1024), TextMetrics.randomRange(0, 1024 * 3000), particleRed, particleGreen, particleBlue);
          }
        }
      }
    }
    // Trail puffs age one frame per tick even after expiry. Their tile steps at frames 5 and 10
    // and they are freed at 15, so each shows tiles 0, 1 and 2 for five frames each.
    for (int si = 0; si < slots.length; si += 4) {
      int frame = slots[si + 0];
      if (frame != -1) {
        frame++;
        slots[si + 0] = frame;
        if (frame == 15) {
          removeSlot(si / 4);
        } else if (frame == 5 || frame == 10) {
          slots[si + 1]++;
        }
      }
    }
  }

  /**
   * Guarded by done, so repeated impacts erode only once. The first erosion uses radius range/2,
   * matching the fuse's starting timer.
   */
  private void startExplosion() {
    if (!done) {
      done = true;
      if (fuseSoundId != -1) {
        TankBattle.instance.playEffect(fuseSoundId, 1);
      }
      timer = range / 2;
      phase = 0;
      if (!persistent) {
        TankBattle.instance.getTerrain().erodeArea(posX, posY, timer, size);
      }
    }
  }

  /**
   * Replaces this shell with template 39, which copies damage, range, duration and persistence and
   * is added as a new effect. Its halfRange and minDamage stay as the template set them.
   */
  private void settleOnGround() {
    expired = true;
    done = true;
    Entity child = createFromTemplate(39);
    child.damage = damage;
    child.range = range;
    child.duration = duration;
    child.persistent = persistent;
    child.posX = posX;
    child.posY = posY;
    int steps = 0;
    DirtFieldBase terrain = TankBattle.instance.getTerrain();
    // Steps back along the shell's velocity in tenths until the point is out of the ground. After
    // 12 steps still inside, the child explodes in place.
    while (terrain.isSolidAt(child.posX, child.posY)) {
      child.posX -= velX / 10;
      child.posY -= velY / 10;
      if (steps++ > 10) {
        child.detonate();
        break;
      }
    }
    child.velX = velX;
    child.faceSlope();
    TankBattle.instance.addEffect(child);
  }

  /**
   * The sign of the slope angle picks the rolling direction; on flat ground the current direction
   * is kept.
   */
  private void faceSlope() {
    DirtFieldBase terrain = TankBattle.instance.getTerrain();
    int angle = terrain.getSlopeAngle(posX);
    // Speed scales inversely with terrain height: height 200 gives 102400 / 200 = 512.
    int speed = 102400 / terrain.getHeight();
    if (angle == 0) {
      velX = velX > 0 ? speed : -speed;
    } else {
      velX = angle > 0 ? speed : -speed;
    }
  }

  /**
   * Rolls along the surface, turning the sprite 10 per tick in the travel direction. It explodes
   * when the slope turns against its motion, when it leaves the terrain width, or when a tank
   * contains the point half a sprite above the ground.
   */
  private void slideAlongGround() {
    if (!done) {
      if (velX > 0) {
        sprite.angle += 10;
      } else {
        sprite.angle -= 10;
      }
      posX += velX;
      DirtFieldBase terrain = TankBattle.instance.getTerrain();
      int angle = terrain.getSlopeAngle(posX);
      int newY = terrain.getGroundHeight(posX);
      if (!(angle > 0 && velX < 0) && !(angle < 0 && velX > 0) && posX >= 0 && posX <= terrain.getScaledWidth()) {
        posY = newY;
        Tank[] tanks = TankBattle.instance.activeTanks;
        for (int i = 0; i < tanks.length; i++) {
          Tank tank;
          if ((tank = tanks[i]) != null && tank.containsPoint(posX, posY - sprite.height / 2)) {
            startExplosion();
            return;
          }
        }
        return;
      }
      startExplosion();
    } else {
      // Once done, only the fuse runs; advanceFuse skips move because done is set.
      advanceFuse();
    }
  }

  private void drawSprite(Graphics graphics) {
    if (!done) {
      sprite.posX = posX;
      // The sprite is lifted by half its height so it sits on the ground line rather than centred
      // on it.
      sprite.posY = posY - sprite.height / 2;
      sprite.draw(-1);
    } else {
      drawSelf(graphics);
    }
  }

  public int damage;
  public int minDamage;

  private void setDamage(int damage) {
    this.damage = damage;
    // Minimum damage at the edge of the blast is a quarter: damage 100 gives 25.
    minDamage = this.damage >> 2;
  }

  public boolean persistent;

  private void initSized(int spriteId, int damage, int range) {
    initBase(spriteId, damage, range);
    size = 2048;
    // Particle count grows with damage, four per point.
    duration = damage * 4;
  }

  private void updateDelayed() {
    advanceFuse();
  }

  private void explodeSpread() {
    startExplosion();
    // The flash's length is a quarter of the damage.
    startFlash(damage / 4);
  }

  /**
   * -1 for childType and interval, like 0 for count, means the template did not set them.
   */
  public int childType = -1;
  public int count = 0;
  public int interval = -1;
  public boolean repeating;
  public int ticks = -1;
  public int spreadX;
  public int spreadY;

  /**
   * Spawners deal no damage themselves; the zero damage and range come from initBase. Timing,
   * spread and sound start from the shared table row and may be overwritten by the template row.
   */
  private void initSpawner(int childType, int count, int spriteId) {
    initBase(spriteId, 0, 0);
    this.childType = childType;
    this.count = count;
    interval = ResourceManager.getTableValue(73, 46, 15);
    repeating = ResourceManager.getTableValue(73, 46, 14) == 1;
    spreadX = ResourceManager.getTableValue(73, 46, 16);
    spreadY = ResourceManager.getTableValue(73, 46, 17);
    fuseSoundId = ResourceManager.getTableValue(73, 46, 8);
  }

  private void initChained(int a1, int a2, int a3, int a4) {
    initMotion(a1, a2, a3, a4);
  }

  /**
   * Guarded by done so the children are released once, then the parent expires. Children start one
   * step back along the parent's path and take its velocity plus a spread offset.
   */
  private void spawnBurst() {
    if (!done) {
      if (fuseSoundId != -1) {
        TankBattle.instance.playEffect(fuseSoundId, 1);
      }
      done = true;
      int sx = spreadX;
      int sy = spreadY;
      for (int i = 0; i < count; i++) {
        // The shared counter is incremented even for refused children, so the loop keeps counting
        // but adds nothing once the cap is reached.
        if (TankBattle.instance.pendingTurns++ >= TankBattle.MAX_ENTITIES) {
          continue;
        }
        Entity child = createFromTemplate(childType);
        child.posX = posX - velX;
        child.posY = posY - velY;
        // This spreads the children evenly across the spread: t runs from 0 to 1024 over the
        // burst. A single child goes to the middle.
        int t = count > 1 ? (i << 10) / (count - 1) : 512;
        // With count 5, t is 0, 256, 512, 768 and 1024. With spreadX 8192, dvx then runs from
        // -4096 to 4096, which becomes -1 to +1 on velX after the division by 4096.
        int dvx = (t * sx >> 10) - (sx >> 1);
        // The vertical offset is random within ±spreadY/2 rather than evenly spaced.
        int dvy = (TextMetrics.randomRange(0, 1024) * sy >> 10) - (sy >> 1);
        child.velX = velX + (dvx / 4096);
        child.velY = velY + (dvy / 4096);
        child.owner = owner;
        TankBattle.instance.addEffect(child);
      }
      expired = true;
    }
  }

  /**
   * Repeating spawners wait until the shell is descending. Either kind releases once ticks reaches
   * interval and the entity has not expired. The fuse still runs every tick so an impact can
   * finish it.
   */
  private void tickRepeater() {
    if (repeating || interval > 0) {
      ticks++;
      if ((!repeating || velY > 0) && ticks >= interval && !expired) {
        spawnBurst();
      }
    }
    advanceFuse();
  }

  private void updateIdle() {
    advanceFuse();
  }

  public int ringSpeed;

  private void initDirectional(int childType, int count, int spriteId) {
    initSpawner(childType, count, spriteId);
    repeating = false;
    interval = 0;
    // Fixed values for ring spawners: no repeat or interval, and children radiating at speed 30
    // unless the template row gives a ring speed.
    ringSpeed = 30;
  }

  /**
   * Children are spread evenly around a full circle. With ringSpeed 0 or less they simply inherit
   * the parent's velocity.
   */
  private void spawnRing() {
    if (!done) {
      done = true;
      // count 4 gives angles 0, 90, 180 and 270. count 7 gives a step of 51 by integer division,
      // so the last gap is wider.
      int step = 360 / count;
      int angle = 0;
      for (int i = 0; i < count; i++) {
        if (TankBattle.instance.pendingTurns++ >= TankBattle.MAX_ENTITIES) {
          continue;
        }
        Entity child = createFromTemplate(childType);
        child.posX = posX - velX;
        child.posY = posY - velY;
        if (ringSpeed > 0) {
          // Unlike initMotion, the cosine is not negated here.
          child.velX = TextMetrics.mulFixed(ringSpeed, TankBattle.sinDeg(angle)) / 4096;
          child.velY = TextMetrics.mulFixed(ringSpeed, TankBattle.cosDeg(angle)) / 4096;
        } else {
          child.velX = velX;
          child.velY = velY;
        }
        child.owner = owner;
        TankBattle.instance.addEffect(child);
        angle += step;
      }
      expired = true;
    }
  }

  /**
   * Does not call initBase, so no sprite, slots or fuse exist; this mode only schedules other
   * templates.
   */
  private void initRepeating(int type, int total, int amount, int gap) {
    setDamage(0);
    spawnType = type;
    totalTicks = total;
    spawnCount = amount;
    spawnInterval = gap;
  }

  public int destX, destY;
  public int spawnType;
  public int totalTicks;
  public int spawnCount;
  public int spawnInterval;
  public int frameCount;
  public int jitterX, jitterY;

  private void setDestination(int x, int y, int destX, int destY) {
    posX = x;
    posY = y;
    this.destX = destX;
    this.destY = destY;
  }

  /**
   * Fires on frames that are multiples of spawnInterval. Each spawned shell is launched from the
   * owner's muzzle toward the destination plus jitter, and the sound plays once per wave.
   */
  private void spawnTick() {
    if (frameCount++ % spawnInterval == 0) {
      for (int i = 0; i < spawnCount; i++) {
        if (TankBattle.instance.pendingTurns++ >= TankBattle.MAX_ENTITIES) {
          continue;
        }
        Entity spawn = createFromTemplate(spawnType);
        TankBattle.instance.addEffect(spawn);
        // The jitter offset falls within roughly ±jitterX/2 and ±jitterY/2 around the destination.
        int tx = destX + ((TextMetrics.randomRange(0, 1024) * jitterX) >> 10) - jitterX / 2;
        int ty = destY + ((TextMetrics.randomRange(0, 1024) * jitterY) >> 10) - jitterY / 2;
        spawn.launch(owner.getMuzzleX(), owner.getMuzzleY(), tx, ty);
        spawn.owner = owner;
        if (i == 0 && soundId != -1) {
          TankBattle.instance.playEffect(soundId, 0);
        }
      }
    }
  }

  /**
   * With spawnInterval 3 and totalTicks 4, waves fire at frames 0, 3, 6 and 9; frameCount then
   * reaches 10, which exceeds 9 and ends the sequence.
   */
  private boolean isSequenceDone() {
    if (owner.health <= 0 || frameCount > spawnInterval * (totalTicks - 1)) {
      return true;
    }
    return false;
  }

  /**
   * Direct-hit damage only: a tank is hurt only if the point lies inside its box. The amount
   * scales with the entity's speed, and the current tank is credited rather than the owner.
   */
  private void damageTargets() {
    for (int i = 0; i < TankBattle.instance.activeTanks.length; i++) {
      Tank tank;
      if ((tank = TankBattle.instance.activeTanks[i]) == null) {
        continue;
      }
      int left = tank.posX - tank.getWidth() / 2;
      int right = tank.posX + tank.getWidth() / 2;
      int top = tank.posY - tank.getHeight();
      int bottom = tank.posY;
      if (posX >= left && posX <= right
          && posY >= top && posY <= bottom) {
        int speed = TextMetrics.sqrtScaled(TextMetrics.squareFixed(velX) + TextMetrics.squareFixed(velY));
        // With speed 1024 and damage 2, amount is (1024 * 50 * 2) >> 10 = 100.
        int amount = (speed * 50 * damage) >> 10;
        tank.takeDamage(amount, TankBattle.instance.getCurrentTank());
      }
    }
  }

  /**
   * Like startExplosion but without eroding terrain, so the crater comes only from expiry
   * handling.
   */
  private void startFuse() {
    if (!done) {
      done = true;
      if (fuseSoundId != -1) {
        TankBattle.instance.playEffect(fuseSoundId, 1);
      }
      timer = range / 2;
    }
  }

  /**
   * Distance is measured only horizontally, so tanks above or below the blast column are hit as if
   * level with it.
   */
  private void groundSplash() {
    if (damage > 0) {
      Tank[] tanks = TankBattle.instance.activeTanks;
      for (int i = 0; i < tanks.length; i++) {
        Tank tank = tanks[i];
        if (tank == null) {
          continue;
        }
        int left = tank.posX - tank.getWidth() / 2;
        int right = tank.posX + tank.getWidth() / 2;
        int distance;
        if (posX >= left && posX <= right) {
          distance = 0;
        } else {
          distance = Math.min(TextMetrics.distToSegment(posX, posY, left, 0, left, 1024),
                              TextMetrics.distToSegment(posX, posY, right, 0, right, 1024));
        }
        // With damage 100, range 40 and distance 30: ((30 - 20) << 10) / 20 = 512, and 1024 - 512
        // = 512. Then 75 * 512 >> 10 = 37, so the tank takes 25 + 37 = 62.
        if (distance <= range) {
          // This is the same falloff as splashDamage written out in 10-bit fixed point. Distance
          // is measured only horizontally, against vertical lines at the tank's left and right
          // edges.
          int damage_here = distance < halfRange ? damage : minDamage + ((damage - minDamage) * (1024 - ((distance - halfRange) << 10) / (range - halfRange)) >> 10);
          tank.takeDamage(damage_here, owner);
        }
      }
    }
    // A persistent ground blast fills the column below it instead of piling a mound.
    if (persistent) {
      TankBattle.instance.getTerrain().fillBelow(posX, range * 2);
    }
  }

  /**
   * Each type is one row of table 73, dataWidth ints wide. Column 1 holds the mode, 3 the sprite,
   * 4 the damage and 5 the range. Further columns feed per-mode settings, where -1 leaves the
   * default in place.
   */
  public static Entity createFromTemplate(int typeId) {
    int[] data = ResourceManager.getInts(73);
    int dataWidth = ResourceManager.getWidth(73);
    int base = typeId * dataWidth;
    int spriteId = data[base + 3];
    int damage = data[base + 4];
    int range = data[base + 5];
    // -1 is kept as is; other values shrink by 100, so 4000 becomes 40.
    if (range != -1) {
      range /= 100;
    }
    int mode = data[base + 1];
    Entity entity = new Entity(typeId, mode);
    switch (mode) {
    // Modes 11 and 12 and unknown modes are built with their own settings and then run as mode 0.
    case 11:
      entity.initBase(spriteId, damage, range);
      entity.duration = data[base + 10];
      entity.fuseSoundId = data[base + 8];
      entity.mode = 0;
      break;
    case 12:
      entity.initBase(spriteId, damage, range);
      entity.duration = data[base + 10];
      entity.fuseSoundId = data[base + 8];
      entity.spawnsChildren = data[base + 11] == 1;
      entity.soundId = data[base + 9];
      entity.mode = 0;
      break;
    case 0: {
      entity.initBase(spriteId, damage, range);
      int v;
      if ((v = data[base + 10]) != -1) {
        entity.duration = v;
      }
      if ((v = data[base + 18]) != -1) {
        entity.persistent = v == 1;
      }
      break;
    }
    case 8: {
      // Direct-hit shells ignore the table range and use 1024 as their range.
      entity.initBase(spriteId, damage, 1024);
      int v;
      if ((v = data[base + 10]) != -1) {
        entity.duration = v;
      }
      break;
    }
    case 1:
      entity.initSized(spriteId, damage, range);
      break;
    case 4: {
      entity.initBase(spriteId, damage, range);
      int v;
      if ((v = data[base + 18]) != -1) {
        entity.persistent = v == 1;
      }
      break;
    }
    case 6: {
      entity.initBase(spriteId, damage, range);
      int v;
      if ((v = data[base + 10]) != -1) {
        entity.duration = v;
      }
      if ((v = data[base + 18]) != -1) {
        entity.persistent = v == 1;
      }
      break;
    }
    case 7:
      entity.initBase(spriteId, 1, 1);
      break;
    case 2: {
      entity.initSpawner(data[base + 13], data[base + 6], spriteId);
      int v;
      if ((v = data[base + 14]) != -1) {
        entity.repeating = v == 1;
      }
      if ((v = data[base + 15]) != -1) {
        entity.interval = v;
      }
      if ((v = data[base + 16]) != -1) {
        entity.spreadX = v;
      }
      if ((v = data[base + 17]) != -1) {
        entity.spreadY = v;
      }
      break;
    }
    case 3: {
      entity.initDirectional(data[base + 13], data[base + 6], spriteId);
      int v;
      if ((v = data[base + 16]) != -1) {
        entity.ringSpeed = v;
      }
      break;
    }
    case 5: {
      entity.initRepeating(data[base + 13], data[base + 20], data[base + 21], data[base + 22]);
      int v;
      if ((v = data[base + 23]) != -1) {
        entity.jitterX = v;
      }
      if ((v = data[base + 24]) != -1) {
        entity.jitterY = v;
      }
      break;
    }
    default:
      entity.initBase(spriteId, 1024, 10);
      entity.mode = 0;
      entity.duration = ResourceManager.getTableValue(73, 40, 10);
      break;
    }
    // These overrides apply after every mode, so the columns for trail, duration, sound and fuse
    // sound win over any value set above. A missing sound column falls back to the shared table
    // value.
    int v;
    if ((v = data[base + 11]) != -1) {
      entity.spawnsChildren = v == 1;
    }
    if ((v = data[base + 10]) != -1) {
      entity.duration = v;
    }
    if ((v = data[base + 9]) != -1) {
      entity.soundId = v;
    } else {
      entity.soundId = ResourceManager.getTableValue(73, 44, 9);
    }
    if ((v = data[base + 8]) != -1) {
      entity.fuseSoundId = v;
    }
    return entity;
  }

  /**
   * Takes the first free slot. When all 20 are busy the puff is dropped, and the frame is written
   * last to mark the slot used.
   */
  private void addSlot(int x, int y) {
    for (int si = 0; si < slots.length; si += 4) {
      if (slots[si + 0] == -1) {
        slots[si + 1] = 0;
        slots[si + 2] = x;
        slots[si + 3] = y;
        slots[si + 0] = 0;
        break;
      }
    }
  }

  private void removeSlot(int idx) {
    slots[idx * 4 + 0] = -1;
  }

  /**
   * Static screen flash shared by all entities: a grey fill that brightens, holds, then fades.
   */
  private static int flashAlpha = 0;
  private static int flashTime = 0;
  private static boolean flashing = false;

  private static void startFlash(int duration) {
    // A longer flash starts darker, 10 levels lower per unit of duration, black at the least.
    // updateFlash then brightens it by 10 per tick and holds it for duration ticks at full white.
    flashAlpha = Math.max(0, 255 - duration * 10);
    flashTime = duration;
    flashing = true;
  }

  public static void stopFlash() {
    flashing = false;
  }

  public static boolean isFlashing() {
    return flashing;
  }

  /**
   * Finished once the flash is off, or once its hold time is used up and alpha has faded to 0.
   */
  public static boolean isFlashFinished() {
    if (!flashing) {
      return true;
    }
    if (flashAlpha > 0 || flashTime != 0) {
      return false;
    }
    return true;
  }

  public static void updateFlash() {
    if (!flashing) {
      return;
    }
    if (flashTime > 0) {
      // With duration 10, alpha starts at 155 and reaches 255 after 10 ticks. It then holds for 10
      // ticks and fades by 5 per tick for 51 more.
      flashAlpha = Math.min(flashAlpha + 10, 255);
      if (flashAlpha == 255) {
        flashTime--;
      }
    } else {
      flashAlpha = Math.max(flashAlpha - 5, 0);
    }
  }

  public static void drawFlash(Graphics g) {
    if (!flashing) {
      return;
    }
    if (flashTime > 0) {
      // grey level: same value in red, green and blue
      g.setColor(0x010101 * flashAlpha);
      // Only the brightening and hold stages are drawn; the fade-out only changes alpha.
      g.fillRect(0, 0, TextMetrics.getViewWidth(), TextMetrics.getViewHeight());
    }
  }

  // 150 particles, 8 ints each: x, y, red, green, blue, velX, velY, alive
  private static int[] particles = new int[150 * 8];

  /**
   * Clearing each alive flag frees the whole pool.
   */
  public static void clearParticles() {
    int i = 0;
    for (int off = 0; i < 150; i++, off += 8) {
      particles[off + 7] = 0;
    }
  }

  /**
   * Linear scan; -1 means all 150 are in use, and spawnParticle then drops the new one.
   */
  private static int findFreeParticle() {
    int i = 0;
    for (int off = 0; i < 150; i++, off += 8) {
      if (particles[off + 7] == 0) {
        return i;
      }
    }
    return -1;
  }

  private static void spawnParticle(int x, int y, int angle, int speed, int r, int g, int b) {
    int idx = findFreeParticle();
    if (idx == -1) {
      return;
    }
    int off = idx * 8;
    particles[off + 0] = x;
    particles[off + 1] = y;
    // Same direction and scaling as initMotion, so angle and speed act like a shot's angle and
    // power.
    particles[off + 5] = TextMetrics.mulFixed(TankBattle.sinDeg(angle), speed) / 4096;
    particles[off + 6] = TextMetrics.mulFixed(-TankBattle.cosDeg(angle), speed) / 4096;
    particles[off + 2] = r;
    particles[off + 3] = g;
    particles[off + 4] = b;
    particles[off + 7] = 1;
  }

  /**
   * Particles fall under gravity but ignore wind. One that leaves the terrain width or hits solid
   * ground is freed after its colour is painted into the terrain column it reached.
   */
  public static void updateParticles() {
    TankBattle g = TankBattle.instance;
    DirtFieldBase terrain = g.getTerrain();
    int i = 0;
    for (int off = 0; i < 150; i++, off += 8) {
      if (particles[off + 7] != 0) {
        particles[off + 0] += particles[off + 5];
        particles[off + 1] += particles[off + 6];
        particles[off + 6] += g.gravity;
        if (particles[off + 0] < 0 || particles[off + 0] > terrain.getScaledWidth() || terrain.isSolidAt(particles[off + 0], particles[off + 1])) {
          terrain.drawPeak(terrain.toColumn(particles[off + 0]), particles[off + 2], particles[off + 3], particles[off + 4]);
          particles[off + 7] = 0;
        }
      }
    }
  }

  public static void drawParticles(Graphics g) {
    DirtFieldBase terrain = TankBattle.instance.getTerrain();
    int i = 0;
    for (int off = 0; i < 150; i++, off += 8) {
      if (particles[off + 7] != 0) {
        // Colour is packed from the stored red, green and blue as 0xRRGGBB.
        int color = particles[off + 2] << 16 | particles[off + 3] << 8 | particles[off + 4];
        g.setColor(color);
        int screenX = terrain.toScreenX(particles[off + 0]);
        int screenY = terrain.toScreenY(particles[off + 1]);
        // A line from a point to itself draws one pixel.
        g.drawLine(screenX, screenY, screenX, screenY);
      }
    }
  }
}
