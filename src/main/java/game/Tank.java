/*
 * Models one tank in a battle, human or computer-run: its body and turret sprites placed on the
 * terrain, its health, money, taunts and a weapon inventory kept in two parallel 52-slot arrays.
 * In weapons a slot holds a weapon id or -1 for empty, and in ammo a count, where -1 is unlimited
 * and 0 is none. The constructor leaves the parts and arrays null, so resetForRound (which calls
 * setType and initWeapons) has to run before spawning, drawing or firing. Each frame update moves
 * or animates the tank, then draw and drawOverlay render it. fire launches an Entity, and
 * takeDamage lowers health and pays the attacker.
 */
package game;

import game.dirtfield.DirtFieldBase;
import javax.microedition.lcdui.Graphics;
import telvavio.ResourceManager;
import telvavio.TextMetrics;

public final class Tank
{
    public Part body;
    public Part turret;
    /**
     * Turret mount offset in terrain units, set per kind in setType and turned by the body angle
     * in getTurretOffsetY; setType zeroes offsetX after its switch.
     */
    private int offsetX;
    private int offsetY;
    public int health;
    /**
     * Slot index into weapons and ammo, not a weapon id.
     */
    private int selected;
    /**
     * Taunt string id ranges passed to randomRange; a min of -1 turns that taunt kind off.
     */
    private int fireTauntMin;
    private int fireTauntMax;
    private int deathTauntMin;
    private int deathTauntMax;
    private int hitTauntMin;
    private int hitTauntMax;
    public int aimAngle;
    public int posX;
    public int posY;
    private int kind;
    public int money;
    public int score;
    public int kills;
    public int deaths;
    public boolean moving;
    public boolean showHealthBar;
    private Entity explosion;
    /**
     * Set after an AI shot so the next takeAiTurn call ends the turn by returning true.
     */
    private boolean waitingForTurn;
    private int[] weapons;
    private int[] ammo;
    private boolean retired;
    /**
     * Counts takeAiTurn calls while retired; tickRespawn fires on every third one.
     */
    private int respawnTicks;
    public int tint;
    public int side;
    public int typeId;
    private String label;
    public boolean settled;
    /**
     * Holds up to 48 angles per AI turn (three bands of 16); angleBuffer holds one band at a time
     * for shuffling.
     */
    private int[] candidateAngles;
    private int[] angleBuffer;
    public final int getWidth()
    {
        return body.width;
    }
    public final int getHeight()
    {
        return body.height;
    }
    /**
     * Returns the first slot after iAdd that holds a weapon, or -1; pass -1 to start from slot 0.
     */
    public final int findNextSlot(int iAdd)
    {
        for(int i = (iAdd + 1); i < weapons.length; i++)
        {
            if(weapons[i] >= 0)
                return i;
        }
        return -1;
    }
    /**
     * Sets the ammo of the slot already holding weapon iNdx, or places the weapon in the first
     * empty slot if none holds it.
     */
    public final void setAmmo(int iNdx, int iAmt)
    {
        int i = 0;
        boolean flag = false;
        do
        {
            if (i >= weapons.length)
                break;
            if (weapons[i] == iNdx)
            {
                ammo[i] = iAmt;
                flag = true;
                break;
            }
            i++;
        }
        while (true);
        if (!flag)
        {
            int iEmpty = findEmptySlot();
            weapons[iEmpty] = iNdx;
            ammo[iEmpty] = iAmt;
        }
    }
    public final int[] getWeapons()
    {
        return weapons;
    }
    public final int[] getAmmo()
    {
        return ammo;
    }
    public final int getSelectedWeapon()
    {
        return weapons[selected];
    }
    /**
     * Returns 0 when the weapon is not held, so a missing weapon and an empty one look the same.
     */
    public final int getAmmoFor(int iNdx)
    {
        int ammoFor = 0;
        for (int i = 0; i < weapons.length; i++)
        {
            if (weapons[i] != iNdx)
                continue;
            ammoFor = ammo[i];
            break;
        }
        return ammoFor;
    }
    public final int getSelectedAmmo()
    {
        return ammo[selected];
    }
    /**
     * The muzzle lies (turret.height - pivot) from the body position along the turret angle.
     * sinDeg and cosDeg are used as 1024-scaled values, hence >> 10. For example, height 4000,
     * pivot 1000 and angle 90 give sin 1024, so x moves by 3000 and y not at all.
     */
    public final int getMuzzleX()
    {
        int angle = turret.angle;
        int pivot = TankBattle.instance.getTerrain().fromRow(TankBattle.instance.getLayer().getPivotY(turret.index));
        return body.posX + ((turret.height + -pivot) * TankBattle.sinDeg(angle) >> 10);
    }
    /**
     * Y uses minus cos because y grows downward, so angle 0 points straight up.
     */
    public final int getMuzzleY()
    {
        int angle = turret.angle;
        int pivot = TankBattle.instance.getTerrain().fromRow(TankBattle.instance.getLayer().getPivotY(turret.index));
        return body.posY - ((turret.height + -pivot) * TankBattle.cosDeg(angle) >> 10);
    }
    private static int getTurretOffsetX()
    {
        return 0;
    }
    /**
     * Rotates the mount offset by the body angle; with offsetX zeroed by setType, only offsetY *
     * cos contributes.
     */
    private int getTurretOffsetY()
    {
        int orientation = body.angle;
        return (TankBattle.sinDeg(orientation) * offsetX + TankBattle.cosDeg(orientation) * offsetY) >> 10;
    }
    /**
     * Retired or already dead tanks take no damage. Before the hit, the attacker earns level value
     * 13 per point of health actually removed, so overkill is not paid: health 30, damage 50 and
     * value 2 give 60. Self-hits and a null attacker cost health and count a death but pay
     * nothing.
     */
    public final void takeDamage(int dmg, Tank attacker)
    {
        if (retired)
            return;
        if (health <= 0)
            return;
        if (attacker != this && attacker != null)
        {
            attacker.money += Math.min(health, dmg) * TankBattle.instance.getLevelValue(13);
        }
        health -= dmg;
        if (health <= 0)
        {
            explode();
            deaths++;
            if (attacker != this && attacker != null)
            {
                // A kill also pays the flat bonus of level value 12.
                attacker.kills++;
                attacker.money += TankBattle.instance.getLevelValue(12);
                // The death taunt goes through the attacker, so it is shown at the attacker and
                // skipped while a hint is already shown for this tank.
                if (deathTauntMin != -1 && !TankBattle.instance.isHintFor(this))
                    attacker.sayTaunt(TextMetrics.randomRange(deathTauntMin, deathTauntMax));
            }
        }
    }
    /**
     * Starts the death explosion from template 42 at the body's mid height; draw and update switch
     * to it once health is 0 or less.
     */
    private void explode()
    {
        // About a half chance (512 of 1024) of a hit taunt.
        if (hitTauntMin != -1 && TextMetrics.randomRange(0, 1024) < 512)
            sayTaunt(TextMetrics.randomRange(hitTauntMin, hitTauntMax));
        explosion = Entity.createFromTemplate(42);
        explosion.posX = posX;
        explosion.posY = posY - body.height / 2;
        explosion.detonate();
    }
    /**
     * Done only when dead, the explosion has finished and no hint for this tank is still shown.
     */
    public final boolean isFinished()
    {
        if (health <= 0 && explosion.isDone() && !TankBattle.instance.isHintFor(this))
            return true;
        return false;
    }
    /**
     * Wraps around and skips slots with ammo 0, which includes empty slots since initWeapons
     * zeroes them; unlimited ammo (-1) can be selected. At least one slot must have nonzero ammo
     * for the loop to end.
     */
    public final void selectNextWeapon()
    {
        do
        {
            selected++;
            if (selected >= weapons.length)
                selected = 0;
        }
        while (ammo[selected] == 0);
    }
    public final void selectPrevWeapon()
    {
        do
        {
            selected--;
            if (selected < 0)
                selected = weapons.length - 1;
        }
        while (ammo[selected] == 0);
    }
    /**
     * Restores full health from level value 1, drops this tank's hint, sets it on the ground, and
     * refills the slot holding weapon 41 with level value 14.
     */
    public final void spawn()
    {
        health = TankBattle.instance.getLevelValue(1);
        TankBattle.instance.clearHint(this);
        placeOnTerrain(TankBattle.instance.getTerrain());
        for (int i = 0; i < weapons.length; i++)
        {
            if (weapons[i] != 41)
                continue;
            ammo[i] = TankBattle.instance.getLevelValue(14);
            break;
        }
    }
    /**
     * Clears every slot, then gives each weapon in the level range (values 16 to 17) whose table
     * 73 cost is 0 unlimited ammo. Weapon 41 is added after them, only when level value 14 is
     * positive. Selection goes back to slot 0.
     */
    public final void initWeapons()
    {
        for (int i = 0; i < ammo.length; i++)
        {
            ammo[i] = 0;
            weapons[i] = -1;
        }

        for (int iWpnMin = TankBattle.instance.getLevelValue(16); iWpnMin <= TankBattle.instance.getLevelValue(17); iWpnMin++)
        {
            int iWpnCost;
            if ((iWpnCost = ResourceManager.getTableValue(73, iWpnMin, 2)) == 0)
            {
                int iEmpty = findEmptySlot();
                weapons[iEmpty] = iWpnMin;
                ammo[iEmpty] = -1;
            }
        }

        int iHealAmount;
        if ((iHealAmount = TankBattle.instance.getLevelValue(14)) > 0)
        {
            int iHealth = findEmptySlot();
            weapons[iHealth] = 41;
            ammo[iHealth] = iHealAmount;
        }

        selected = 0;
    }
    private void sayTaunt(int textId)
    {
        showTaunt(textId, "", "");
    }
    /**
     * Nothing is shown while a hint for this tank is already up. Template texts get both strings,
     * passed as param2 then param1; sayTaunt passes two empty strings.
     */
    private void showTaunt(int textId, String param1, String param2)
    {
        TankBattle scene = TankBattle.instance;
        if (!scene.isHintFor(this))
        {
            // On side 1, taunts are shown only when level value 6 is 1.
            boolean audioAllowed = side == 1 ? scene.getLevelValue(6) == 1 : true;
            if (audioAllowed)
            {
                if (ResourceManager.isTemplate(textId))
                    ResourceManager.formatTwoStrings(textId, param2, param1);
                scene.showHint(textId, posX, posY, this);
            }
        }
    }
    /**
     * Frees the selected slot once its ammo reaches 0 but leaves the selection on it; unlimited
     * ammo (-1) is never freed.
     */
    public final void clearEmptySlot()
    {
        if (ammo[selected] == 0)
        {
            weapons[selected] = -1;
        }

        if (selected >= weapons.length)
        {
            selected = 0;
        }
    }
    /**
     * Moves body and turret together; the turret gets the fixed x offset (0), not the rotated y
     * offset.
     */
    private void setY(int y) {
        posY = y;
        body.posY = posY;
        turret.posY = posY + getTurretOffsetX();
    }
    /**
     * Tilts the body to the given slope angle and reapplies aimAngle, so the turret keeps its
     * angle relative to the body. Nothing happens when the angle is unchanged.
     */
    private void rotateTurret(int angle)
    {
        if(angle != body.angle)
        {
            body.angle = angle;
            setAimAngle(angle);
            turret.posX = posX + getTurretOffsetX();
            turret.posY = posY + getTurretOffsetY();

        }
    }
    /**
     * Ground height and slope are both sampled at the current posX, so call setX first when
     * moving.
     */
    public final void placeOnTerrain(DirtFieldBase field)
    {
        setY(field.getGroundHeight(posX));
        rotateTurret(field.getSlopeAngle(posX));
    }
    public final void setX(int x)
    {
        posX = x;
        body.posX = posX;
        turret.posX =posX + getTurretOffsetX();
    }
    private void setPosition(int y, int angle)
    {
        setY(y);
        rotateTurret(angle);
    }
    /**
     * aimAngle is relative to the body, while turret.angle is absolute and is what firing and the
     * muzzle use.
     */
    public final void setAimAngle(int a)
    {
        aimAngle = a;
        turret.angle = body.angle + aimAngle;
    }
    public final void setLabel(int iLblRsrc)
    {
        label = ResourceManager.getString(iLblRsrc);
    }
    /**
     * A type of -1 turns off all three taunt kinds; otherwise the ranges come from table 75.
     */
    public final void setTypeId(int iTypeNdx)
    {
        typeId = iTypeNdx;
        if(iTypeNdx == -1)
        {
            hitTauntMin = -1;
            hitTauntMax = hitTauntMin;
            deathTauntMin = hitTauntMax;
            deathTauntMax = deathTauntMin;
            fireTauntMin = deathTauntMax;
            fireTauntMax = fireTauntMin;
            return;
        }
        // Taunt string ids are laid out back to back: fire from base+1, then death, then hit.
        // With base 10 and counts 2, 3, 1: fire 11..13, death 13..16, hit 16..17.
        int iFireMax = ResourceManager.getTableValue(75, iTypeNdx, 2);
        int iDeathMax = ResourceManager.getTableValue(75, iTypeNdx, 3);
        int iHitMax = ResourceManager.getTableValue(75, iTypeNdx, 4);
        fireTauntMin = ResourceManager.getTableValue(75, iTypeNdx, 0) + 1;
        fireTauntMax = fireTauntMin + iFireMax;
        deathTauntMin = fireTauntMax;
        deathTauntMax = deathTauntMin + iDeathMax;
        hitTauntMin = deathTauntMax;
        hitTauntMax = hitTauntMin + iHitMax;
    }
    /**
     * The hit box is body.width wide, centred on posX, and reaches body.height up from posY, which
     * is the bottom edge. The bounds are strict, and dead tanks are never hit.
     */
    public final boolean containsPoint(int iX, int iY)
    {
        if (health <= 0)
            return false;
        int iScrW = body.width >> 1;
        if(iX > posX - iScrW && iX < posX + iScrW && iY > posY - body.height && iY < posY)
            return true;
        return false;
    }
    /**
     * The bar is 20 pixels wide and filled in proportion to health over the starting health: 50 of
     * 100 fills 10. If 20 pixels above the tank would fall above the view top, it moves 30 down,
     * to 10 below.
     */
    private void drawHealthBar(Graphics graphics)
    {
        DirtFieldBase field = TankBattle.instance.getTerrain();
        int iMaxHealth = 20;
        int maxStartHealth = TankBattle.instance.getLevelValue(1);
        int a = iMaxHealth*health;
        int iHealthWidth = a/maxStartHealth;
        int iScrX = field.toScreenX(posX);
        int iOffset = 20;
        int iScrY = field.toScreenY(posY) - iOffset;
        if(iScrY < Math.max(TankBattle.instance.getViewTop(), 0)) {
            iScrY += 30;
        }
        graphics.setColor(0);
        graphics.fillRect(iScrX - 10, iScrY, iMaxHealth, 2);
        graphics.setColor(13375769);
        graphics.fillRect(iScrX - 10, iScrY, iHealthWidth, 2);
    }
    /**
     * The label box sits 35 pixels above the tank, padded 3 pixels horizontally and 2 vertically
     * around the text. It is flipped below the tank when its top would leave the view.
     */
    private void drawLabel(Graphics graphics)
    {
        DirtFieldBase field = TankBattle.instance.getTerrain();
        int iScrX = field.toScreenX(posX);
        int iScrY = field.toScreenY(posY);
        int iTextW = TextMetrics.stringWidth(label, 1);
        int iTextH = TextMetrics.fontHeight(1);
        int iRectW = iTextW + 6;
        int iRectH = iTextH + 4;
        int iRectOffsetY = 35;
        int iLabelY;
        if(iScrY - iRectOffsetY < Math.max(TankBattle.instance.getViewTop() + iRectH / 2, 0))
            iLabelY = iScrY + (iRectOffsetY - iRectH / 2);
        else
            iLabelY = iScrY - iRectOffsetY;
        graphics.setColor(-16764928);
        int iRectX = iScrX - (iTextW >> 1) - 3;
        int iRectY = iLabelY - (iTextH >> 1) - 2;
        TextMetrics.drawTiledImpl(graphics, 34, iRectX, iRectY, iRectX + iRectW, iRectY + iRectH);
        graphics.setColor(-16744448);
        graphics.drawRect(iRectX, iRectY, iRectW, iRectH);
        TextMetrics.drawText(graphics, 1, label, iScrX, iLabelY, Graphics.HCENTER | Graphics.VCENTER);
    }
    /**
     * Only a non-retired tank that is the battle's current tank counts, so its label is shown.
     */
    private boolean isActivePlayer()
    {
        if (!retired && TankBattle.instance.getCurrentTank() == this)
            return true;
        return false;
    }
    /**
     * The turret is snapped to the body origin each frame and drawn first, so the body sprite is
     * painted over it.
     */
    public final void draw(Graphics graphics)
    {
        if(health > 0)
        {
            turret.posX = body.posX;
            turret.posY = body.posY;
            turret.draw(tint);
            body.draw(tint);
        } else
        {
            explosion.render(graphics);
        }
    }
    public final void drawOverlay(Graphics graphics)
    {
        if(health > 0)
        {
            if(showHealthBar)
                drawHealthBar(graphics);
            if(isActivePlayer())
                drawLabel(graphics);
        }
    }
    /**
     * moving is cleared on every update. While above the ground, the tank falls one row per update
     * and reports settled = true. Once at or below the ground, it snaps to the ground and slope
     * only when within 3072 / getSnapDivisor of it, so a divisor of 2 gives 1536.
     */
    public final void update()
    {
        DirtFieldBase field = TankBattle.instance.getTerrain();
        moving = false;
        if(health <= 0)
            explosion.update();
        else
        {
            int height = field.getGroundHeight(posX);
            int angle = field.getSlopeAngle(posX);
            // Falls one row per update until reaching the ground, settling (and holding the turn)
            // meanwhile. Landing snaps to the ground only within a small distance.
            if(posY < height) {
                if(posY < height)
                    setY(posY + field.fromRow(1));
                settled = true;
            }else {
                if(posY - height < 3072 / TextMetrics.getSnapDivisor())
                    setPosition(height, angle);
                settled = false;
            }
        }
    }
    public final void fire(int power)
    {
        // About a quarter chance (256 of 1024) of a fire taunt.
        if(fireTauntMin != -1 && TextMetrics.randomRange(0, 1024) < 256)
            sayTaunt(TextMetrics.randomRange(fireTauntMin, fireTauntMax));
        int iScrX = getMuzzleX();
        int iScrY = getMuzzleY();
        TankBattle tb = TankBattle.instance;
        // Counts the shot as pending in the battle before the projectile is created.
        tb.pendingTurns++;
        int iWeapon = weapons[selected];
        // The selected weapon id is also the Entity template id.
        Entity ammo = Entity.createFromTemplate(iWeapon);
        ammo.owner = this;
        TankBattle.instance.addEffect(ammo);
        ammo.launch(iScrX, iScrY, turret.angle, power);
        tb.playEffect(ammo.soundId, 0);
        // Unlimited ammo (-1) and empty counts are left unchanged.
        if (this.ammo[selected] >= 1)
            this.ammo[selected]--;
    }
    /**
     * Writes the body box, with posY as its bottom edge and the body centred on posX.
     */
    private void fillBounds(int[] destBuf)
    {
        ResourceManager.setRect(destBuf, posX - (body.width >> 1), posY - body.height, body.width,
                                 body.height);
    }
    // simulates the shell; returns its x where it comes down through the target's mid height, or -10240 if it never rises above it
    private int predictHit(int speed, Tank fromTank)
    {
        // Steps the shot with the battle's wind and gravity until it is falling and at or below
        // the target's mid height. hit records whether it ever rose above that height. At angle 90
        // and speed 102400, vx starts at (1024 * 102400 >> 10) / 4096 = 25.
        int x = getMuzzleX();
        int y = getMuzzleY();
        int angle = turret.angle;
        // Velocity is the fixed-point direction times speed, divided by 4096. Wind and gravity
        // are then added each step as acceleration.
        long vx = ((long)TankBattle.sinDeg(angle) * speed >> 10) / 4096L;
        long vy = (-(long)TankBattle.cosDeg(angle) * speed >> 10) / 4096L;
        long targetY = fromTank.posY - (fromTank.body.height / 2);
        int hit = 0;
        while(vy < 0L || y < targetY)
        {
            x += vx;
            y += vy;
            if(y < targetY)
                hit = 1;
            vx += TankBattle.instance.wind;
            vy += TankBattle.instance.gravity;
        }
        if(hit != 0)
        {
            return x;
        } else
        {
            return -10240;
        }
    }
    /**
     * Counts living tanks among the first countNonNull entries of activeTanks, and returns null
     * when one or none is alive. Otherwise it draws random indexes until one is another living
     * tank.
     */
    private Tank findEnemy()
    {
        int iAlive = 0;
        Tank[] tanks = TankBattle.instance.activeTanks;
        int count = TankBattle.countNonNull(tanks);
        for(int i = 0; i < count; i++)
            if(tanks[i].health > 0)
                iAlive++;
        if(iAlive <= 1)
            return null;
        Tank target;
        do
            target = tanks[TextMetrics.randomRange(0, count)];
        while(target == this || target.health <= 0);
        return target;
    }
    public final void setSelectedAmmo(int value) {
        ammo[selected] = value;
    }
    private int findEmptySlot()
    {
        for(int i = 0; i < weapons.length; i++)
            if(weapons[i] == -1)
                return i;
        return -1;
    }
    /**
     * Buys one unit: the price is taken from money, then either an existing slot for the weapon
     * gains 1 or a new slot starts at 1.
     */
    public final void buyWeapon(int iNdx)
    {
        int price = getWeaponPrice(iNdx);
        if(money < price)
            return;
        money -= price;
        int slot = -1;
        for(int i = 0; i < weapons.length; i++) {
            if(weapons[i] != iNdx)
                continue;
            slot = i;
            break;
        }
        if(slot == -1) {
            slot = findEmptySlot();
            weapons[slot] = iNdx;
            ammo[slot] = 1;
            return;
        }
        ammo[slot] = ammo[slot] + 1;
    }
    /**
     * Refunds 768/1024 of the price per unit, so price 200 returns 150. Slots with unlimited (-1)
     * or no ammo cannot be sold, and selling the last unit frees the slot.
     */
    public final void sellWeapon(int iNdx)
    {
        int iFound = -1;
        for(int i = 0; i < weapons.length; i++)
        {
            if(weapons[i] != iNdx)
                continue;
            iFound = i;
            break;
        }
        if(iFound == -1)
            return;
        int iAmmoCount = ammo[iFound];
        if(iAmmoCount < 1)
            return;
        int iSellPrice = getWeaponPrice(iNdx) * 768 >> 10;
        this.money += iSellPrice;
        if(iAmmoCount > 1)
        {
            ammo[iFound] = ammo[iFound] - 1;
            return;
        }else
        {
            ammo[iFound] = 0;
            weapons[iFound] = -1;
        }
    }
    /**
     * Runs only for side 1 tanks. Each pass collects at most the first 5 affordable weapons with a
     * positive cost in the level range and buys one of them at random. Passes repeat until none is
     * affordable, and this ends because every buy lowers money by a positive cost.
     */
    public static void autoBuyWeapons()
    {
        Tank[] tanks = TankBattle.instance.tanks;
        for(int i = 0; i < tanks.length; i++)
        {
            Tank tank;
            if((tank = tanks[i]) == null || tank.side != 1)
                continue;
            int[] eligible = new int[5];
            do
            {
                int eligibleCount = 0;
                int weaponMin = TankBattle.instance.getLevelValue(16);
                int weaponMax = TankBattle.instance.getLevelValue(17);
                for(int iWpn = weaponMin; iWpn <= weaponMax; iWpn++)
                {
                    int cost = ResourceManager.getTableValue(73, iWpn, 2);
                    if(cost > tank.money || cost <= 0)
                        continue;
                    eligible[eligibleCount++] = iWpn;
                    if(eligibleCount == eligible.length)
                        break;
                }
                if(eligibleCount == 0)
                    break;
                tank.buyWeapon(eligible[TextMetrics.randomRange(0, eligibleCount)]);
            } while(true);
        }
    }
    /**
     * Weapons 40 and 41 return -1 here instead of their table price.
     */
    private static int getWeaponPrice(int iWpnNdx)
    {
        if(iWpnNdx == 41)
            return -1;
        if(iWpnNdx == 40)
            return -1;
        return ResourceManager.getTableValue(73, iWpnNdx, 2);
    }
    /**
     * Resets the tank, turns off taunts and tint, then gives it weapon 43 with unlimited ammo and
     * selects it; takeAiTurn then only uses tickRespawn.
     */
    public final void retire()
    {
        resetForRound();
        setTypeId(-1);
        tint = -1;
        retired = true;
        int iAvatarWpnNdx = 43;
        int iEmpty = findEmptySlot();
        weapons[iEmpty] = iAvatarWpnNdx;
        ammo[iEmpty] = -1;
        selected = iEmpty;
    }
    /**
     * On every third call, fires at a random aim between -90 and 90 and a random power below
     * 10240000, then returns true.
     */
    private boolean tickRespawn()
    {
        respawnTicks++;
        if(respawnTicks >= 3)
        {
            setAimAngle(TextMetrics.randomRange(-90, 90));
            fire(TextMetrics.randomRange(0, 10240000));
            respawnTicks = 0;
            return true;
        }
        return false;
    }
    public final String getLabel()
    {
        return label;
    }
    public final int getKind()
    {
        return kind;
    }
    /**
     * Steps 102400 / getMoveDivisor to the left and refuses to pass x = 0. The step is undone if
     * the new ground is more than 2048 above posY, or if the body would overlap another living
     * tank. The probe box has its top moved to groundY - body.height, where the body would sit on
     * the new ground. On success the tank lands on the ground and tilts to the slope.
     */
    public final boolean tryMoveLeft()
    {
        int changeSize = 102400 / TextMetrics.getMoveDivisor();
        if(posX - changeSize < 0)
            return false;
        setX(posX - changeSize);
        DirtFieldBase field = TankBattle.instance.getTerrain();
        int slopeAngle = field.getSlopeAngle(posX);
        int groundY = field.getGroundHeight(posX);
        if(posY - groundY > 2048) {
            setX(posX + changeSize);
            return false;
        }
        int[] moveBounds = new int[4];
        int[] selectedBounds = new int[4];
        fillBounds(moveBounds);
        moveBounds[3] = moveBounds[1] + (moveBounds[3] - moveBounds[1] >> 1);
        moveBounds[1] = groundY - body.height;
        Tank tanks[] = TankBattle.instance.tanks;
        int count = TankBattle.countNonNull(tanks);
        for(int i = 0; i < count; i++)
        {
            Tank targetTank;
            if((targetTank = tanks[i]) == this || targetTank.health <= 0)
                continue;
            targetTank.fillBounds(selectedBounds);
            if(ResourceManager.overlaps(moveBounds, selectedBounds))
            {
                setX(posX + changeSize);
                return false;
            }
        }

        setY(groundY);
        rotateTurret(slopeAngle);
        return true;
    }
    /**
     * Mirror of tryMoveLeft to the right, bounded by the terrain's scaled width.
     */
    public final boolean tryMoveRight()
    {
        DirtFieldBase field = TankBattle.instance.getTerrain();
        int iMoveDist = 102400 / TextMetrics.getMoveDivisor();
        if(posX + iMoveDist > field.getScaledWidth())
            return false;
        setX(posX + iMoveDist);
        int iSlopeAngle = field.getSlopeAngle(posX);
        int iGroundY = field.getGroundHeight(posX);
        if(posY - iGroundY > 2048) {
            setX(posX - iMoveDist);
            return false;
        }
        int[] ownBounds = new int[4];
        int[] otherBounds = new int[4];
        fillBounds(ownBounds);
        ownBounds[3] = ownBounds[1] + (ownBounds[3] - ownBounds[1] >> 1);
        ownBounds[1] =  iGroundY - body.height;
        Tank tanks[] = TankBattle.instance.tanks;
        int count = TankBattle.countNonNull(tanks);
        for(int i = 0; i < count; i++)
        {
            Tank other;
            if((other = tanks[i]) == this || other.health <= 0)
                continue;
            other.fillBounds(otherBounds);
            if(ResourceManager.overlaps(ownBounds, otherBounds))
            {
                setX(posX - iMoveDist);
                return false;
            }
        }

        setY(iGroundY);
        rotateTurret(iSlopeAngle);
        return true;
    }
    /**
     * Returns true when this tank's turn is over. After a shot it returns false, and the following
     * call clears waitingForTurn and returns true. It also returns false while the battle is not
     * ready.
     */
    public final boolean takeAiTurn()
    {
        if (retired)
            return tickRespawn();
        TankBattle battle = TankBattle.instance;
        if (!battle.isReady())
            return false;
        if (waitingForTurn)
        {
            waitingForTurn = false;
            return true;
        }
        Tank enemy;
        if ((enemy = findEnemy()) == null)
            return true;
        int targetX = enemy.posX;
        // Aiming spread narrows as difficulty rises: at level 0 the span is 102400, at level 3 it
        // is 0.
        int spreadFactor = ((3-battle.difficulty) << 10) / 3;
        int span = spreadFactor * 100;
        int aimOffset = span / 2 - (TextMetrics.randomRange(0, 1024) * span >> 10);
        targetX = targetX + aimOffset;
        // candidate angles: shallow ones first, each band shuffled
        int candidateCount = 0;
        int bufferCount = 0;
        // The bands overlap at ±30 and ±60, so those angles are tried twice. Each band is shuffled
        // on its own in the buffer's first bufferCount slots.
        for(int candIter = -30; candIter <= 30; candIter += 4)
            angleBuffer[bufferCount++] = candIter;
        // 16 angles from -30 to 30 in steps of 4 fill the first band.
        TextMetrics.shuffle(angleBuffer, bufferCount);
        for(int candIter = 0; candIter < bufferCount; candIter++)
            candidateAngles[candidateCount++] = angleBuffer[candIter];
        bufferCount = 0;
        // The second band holds -60..-32 and 30..58, 8 each. The third holds -90..-62 and 60..88.
        // That gives 48 candidates in all.
        for(int candIter = -60; candIter <= -30; candIter += 4)
            angleBuffer[bufferCount++] = candIter;

        for(int candIter = 30; candIter <= 60; candIter += 4)
            angleBuffer[bufferCount++] = candIter;

        TextMetrics.shuffle(angleBuffer, bufferCount);
        for(int candIter = 0; candIter < bufferCount; candIter++)
            candidateAngles[candidateCount++] = angleBuffer[candIter];

        bufferCount = 0;
        for(int candIter = -90; candIter <= -60; candIter += 4)
            angleBuffer[bufferCount++] = candIter;

        for(int candIter = 60; candIter <= 90; candIter += 4)
            angleBuffer[bufferCount++] = candIter;

        TextMetrics.shuffle(angleBuffer, bufferCount);
        for(int candIter = 0; candIter < bufferCount; candIter++)
            candidateAngles[candidateCount++] = angleBuffer[candIter];

        // For each angle in order, speeds from 0 up to below 10240000 are tried in steps of
        // 102400, stopping at the first one whose landing x is within a third of the enemy's width
        // from targetX. If none hits, the last candidate angle is fired at trySpeed 10240000.
        boolean hitFound = false;
        int trySpeed = 0;
        int tryAngle = 0;
        do
        {
            if (tryAngle >= candidateCount || hitFound)
                break;
            // Subtracting the body angle makes the absolute turret angle equal to the candidate.
            setAimAngle(candidateAngles[tryAngle] - body.angle);
            int speedCap = 10240000;
            for (trySpeed = 0; trySpeed < speedCap;) {
                int hitDist = predictHit(trySpeed, enemy);
                if (Math.abs(hitDist - targetX) < enemy.body.width / 3) {
                    hitFound = true;
                    break;
                }
                trySpeed += 102400;
            }

            tryAngle++;
        } while (true);
        // Picks uniformly among held weapons, skipping weapon 41.
        do
            selected = pickRandomSlot();
        while (weapons[selected] == 41);
        fire(trySpeed);
        waitingForTurn = true;
        return false;
    }
    public final int countWeapons()
    {
        int count = 0;
        for(int i = 0; i < weapons.length; i++)
            if(weapons[i] != -1)
                count++;
        return count;
    }
    /**
     * Returns the n-th occupied slot for a random n below the number of held weapons. With
     * occupied slots 0, 3 and 7 and n = 1, it returns 3.
     */
    private int pickRandomSlot()
    {
        int maxNdx = countWeapons();
        int iRndNdx = TextMetrics.randomRange(0, maxNdx);
        for(int i = 0; i < weapons.length; i++)
            if(weapons[i] != -1) {
                if(iRndNdx == 0)
                    return i;
                iRndNdx--;
            }

        return -1;
    }
    /**
     * Sets side 1, a random kind from 0 to 3, starting health (level value 1) and money (level
     * value 9). The 52-slot arrays are created only once and cleared on later rounds. Aim resets
     * to 90.
     */
    public final void resetForRound()
    {
        side = 1;
        setType(TextMetrics.randomRange(0, 4));
        health = TankBattle.instance.getLevelValue(1);
        money = TankBattle.instance.getLevelValue(9);
        score = 0;
        kills = 0;
        if(weapons == null)
            weapons = new int[52];
        for(int i = 0; i < weapons.length; i++)
            weapons[i] = -1;

        if(ammo == null)
            ammo = new int[52];
        initWeapons();
        setAimAngle(90);
    }
    /**
     * Each kind loads its own body and turret sprites. Offsets are percentages of the body size:
     * kind 0 with a body 1000 units high gives offsetY -700. The parts are then moved to the
     * current position and the aim reapplied.
     */
    public final void setType(int iNdx)
    {
        kind = iNdx;
        switch(kind) {
            case 0:
                body = new Part(0);
                turret = new Part(1);
                offsetX = 18 * body.width / 100;
                offsetY = -70 * body.height / 100;
                break;
            case 1:
                body = new Part(2);
                turret = new Part(3);
                offsetX = 12 * body.width / 100;
                offsetY = -80 * body.height / 100;
                break;

            case 2:
                body = new Part(4);
                turret = new Part(5);
                offsetX = 12 * body.width / 100;
                offsetY = -80 * body.height / 100;
                break;

            case 3:
                body = new Part(6);
                turret = new Part(7);
                offsetX = 12 * body.width / 100;
                offsetY = -80 * body.height / 100;
                break;

            default:
                break;
        }
        offsetX = 0;
        body.posX = posX;
        body.posY = posY;
        turret.posX = posX + getTurretOffsetX();
        turret.posY = posY + getTurretOffsetY();
        setAimAngle(aimAngle);
    }

    /**
     * body and turret stay null until setType runs, and weapons and ammo until resetForRound runs.
     */
    public Tank()
    {
        body = null;
        turret = null;
        candidateAngles = new int[96];
        angleBuffer = new int[96];
        typeId = -1;
    }
}
