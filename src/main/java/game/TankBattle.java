/*
 * Runs a turn-based artillery game with destructible terrain and also supplies the custom menu
 * rows and overlays around it. Each tick reads keys, eases the camera, then runs six simulation
 * substeps: queued touch events, terrain settling, tank and effect updates, and turn rotation,
 * ending the round when at most one tank lives. Painting clips the world to a centred viewport,
 * then draws side panels, the HUD strip, wind readout, minimap and aim marker. `tanks` and
 * `activeTanks` are kept as packed lists whose first null ends the list, and `countNonNull`,
 * `addToArray` and `removeAt` rely on that. Progress is written as an int record after each round
 * and read back by `continueGame`. `init` must run before any drawing, because it creates the
 * sprite batch and the attract-mode tanks.
 */
package game;

import game.dirtfield.DirtField;
import game.dirtfield.DirtFieldBase;
import handson.Platform;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import telvavio.TextMetrics;
import telvavio.ResourceIndex;
import telvavio.ResourceManager;
import telvavio.math3d.Vec2;
import telvavio.render2d.sprites.midp20.SpriteBatch;

/**
 * A single live instance registers itself in `instance`. Menu, paint and tick callbacks all read
 * and write the same fields, so an ordering change in one callback can affect the others.
 */
public final class TankBattle {

    /**
     * Set by the constructor. Other code reaches level values, world width and effects through it.
     */
    public static TankBattle instance = null;

    /**
     * Returned by `getTickRate`. Since `updateTanks` runs six substeps per tick, the simulation
     * advances six steps per 42 ms tick.
     */
    private static final long TICK_MILLISECONDS = 42;

    /**
     * `VIEW_PAN` lets arrows and drags scroll the map. `VIEW_CHARGE` turns the same input into
     * aiming, weapon choice and fire charging. Action 31 flips between the two.
     */
    private static final int VIEW_PAN = 0;
    private static final int VIEW_CHARGE = 1;

    /**
     * Capacity of `effects`. `addEffect` silently drops new effects once every slot is taken.
     */
    static final int MAX_ENTITIES = 250;

    /**
     * Created and sized in `start`. World rendering and the aim marker are each drawn between
     * `begin` and `end`, and `renderWorld` flushes it before the shot circles so they appear on
     * top.
     */
    private SpriteBatch layer;
    /**
     * Tick counter that `restart` resets. It times weapon-switch slides, minimap colour cycling,
     * the CPU-only damage drip, and the hold on a CPU's first frames after `startNewGame`.
     */
    protected int frame;

    /**
     * Attract-mode camera position and its direction of ±1, bounced by `scrollAndDraw` between 0
     * and terrain width minus view width.
     */
    private int scrollX;
    private int scrollDir;

    /**
     * True while `drawFrame` or `drawSplash` is drawing the battlefield. `drawTrialLabel` then
     * moves its label below the top bar.
     */
    private boolean redraw = false;
    private boolean started = false;

    /**
     * Index of the substep being run, 0 to 5. Work that should happen once per tick, such as touch
     * processing, momentum decay and the CPU damage drip, checks for 0.
     */
    private int stepIndex = -1;

    /**
     * Current eased position and width of the menu highlight bar. A value of -1 makes the next
     * `drawBar` snap instead of easing.
     */
    private int highlightY;
    private int highlightWidth;
    private int highlightColor;

    /**
     * Weapon table row under the shop cursor, stored by `drawCashRow`. It is used by buy, sell and
     * detail actions. `selectedTank` indexes `tanks` for the human currently shopping.
     */
    private int selectedItem = -1;
    private int selectedTank = -1;

    private int headerPadding = 4;
    private int footerPadding = 4;
    private int colMargin = 5;

    /**
     * Set by `drawSplash`. The next `maybeReset` consumes it and skips rebuilding the attract
     * scene, so the backdrop keeps running across the splash-to-menu change.
     */
    private boolean hudShown;
    /**
     * Parallel arrays built by `buildRankings`: weapon rows and their prices, ascending by price.
     * Zero prices mark unused tail slots.
     */
    private int[] rankIndex;
    private int[] rankScore;
    /**
     * Sized for the four-tank maximum. `sortTanksByScore` fills it, and `advanceLevel` reads index
     * 0 as the winner.
     */
    private Tank[] sortedTanks = new Tank[4];
    private boolean roundOver;
    private int levelIndex;
    public boolean fullscreen = false;

    private DirtFieldBase terrain;
    /**
     * Fixed-size effect slots. Removal compacts them, so live effects form a prefix of the array.
     */
    private Entity[] effects;
    public Tank[] activeTanks;
    /**
     * Circles queued by effects during rendering, three ints per circle: left, top and diameter.
     * `renderWorld` zeroes `shotCount` before effects render and draws the circles afterwards.
     */
    private int[] shotBuffer = new int[2000];
    private int shotCount = 0;

    /**
     * Derived in `spawnRound` from a random value scaled by level field 2 and then divided by one
     * million. `windAbs` keeps one more decimal digit of the same value for display.
     */
    public int wind;
    /**
     * Default for the attract scene. `setupGame` recomputes it from the level table.
     */
    public int gravity = 20;
    public int roundNumber;
    public Tank[] tanks;
    /**
     * Index into `tanks` of the tank whose turn it is. `getCurrentTank` returns null when it is
     * out of range or that tank's health is zero or below.
     */
    public int currentIndex;
    /**
     * Raised by `fireShot`. `stepFrame` clears it and passes the turn once `isReady` reports the
     * world quiet.
     */
    public boolean shotFired;
    /**
     * Attract mode runs the bouncing demo scene behind the title. Touch input, sounds, hints and
     * effect-channel resets are all ignored while it is set.
     */
    public boolean attractMode;

    public int maxRounds;
    public int difficulty;
    public int playerCount;
    /**
     * Read from and written to save slot 7. `onBack` uses it to show page 21 once before the first
     * game.
     */
    private boolean firstLaunch;
    /**
     * Written into the save as the inverse of the between-rounds flag. `startNewGame` sets it, and
     * `endRound` and page 15 clear it.
     */
    private boolean inMenu = false;
    public int cpuCount;
    public int pendingTurns;
    public boolean autoAim;
    /**
     * True between `startRound` or `spawnRound` and `endRound`. `stepFrame` only ends a round
     * while it is set, so a finished round is not ended twice.
     */
    private boolean roundStarted;
    private boolean showTutorial;
    private boolean paused;
    private boolean showMinimap;
    /**
     * Play-time seed recorded at spawn and saved. `continueGame` reseeds with it so the random
     * draws in `spawnRound` start from the same value.
     */
    private int randomSeed;
    Part aimMarker;

    /**
     * Set by `startNewGame`. While true, `stepFrame` holds for frames below 30 when a CPU tank is
     * to move. `nextTank` clears it.
     */
    private boolean endingRound = false;
    private int startTime = -1;
    private int lastTouchX = -1;

    /**
     * Horizontal pixels applied to the view per step in pan mode. It is set from the last drag
     * delta and decays to 95% once per tick.
     */
    private int dragMomentum = 0;
    /**
     * Read position in the touch sample ring. -1 makes `processTouchQueue` jump to the current
     * write position, which discards events that are still pending.
     */
    private int touchCursor = -1;

    /**
     * Command ids found under the finger at press time. A release only triggers a command that
     * matches the press, and a held-key target suppresses dragging.
     */
    private int touchHitId = -1;
    private int touchTargetId = -1;

    /**
     * Working values edited on the settings page. `createRoundTanks` copies them into the live
     * game settings.
     */
    private int menuPlayers = 1;
    private int menuCpus = 1;
    private int menuDifficulty = 1;
    private int menuRounds = 5;

    private Tank[] cpuTanks;
    /**
     * Tint per human slot index, also used for the four attract tanks.
     */
    private static int[] tankColors = {-8388609, -32769, -8388737, -129};
    /**
     * Last record read or written. An array of length 1 is the cleared marker that `getOption` and
     * `clearSave` use.
     */
    private int[] saveData;
    /**
     * `chargeLevel` runs from 0 to 10240000 while fire is held. `fireCharged` shoots only at
     * 1024000 or above, so very short presses discard the charge.
     */
    private boolean charging;
    private int chargeLevel;

    private int windAbs;

    /**
     * Terrain heights sampled for the minimap: 30 points and 29 line segments.
     */
    private int[] heightSamples = new int[30];
    private int[] minimapClip = new int[4];
    /**
     * Weapon shown before the last switch, the frame of the switch, and its direction. `drawHud`
     * slides the two names past each other until the wave reaches 1024 and then resets both
     * markers to -1.
     */
    private int previousWeapon = -1;
    private int weaponSwitchTime = 0;
    private boolean weaponSwitchBack = false;
    private int uiBackground = 0x3000;
    private int uiBorder = 0x8000;

    /**
     * Set by `markDirty` and cleared at the end of `drawHud`. While false, `drawBackground` clears
     * only the bottom text bar and the weapon strip is not repainted.
     */
    private boolean needsRedraw = false;

    /**
     * Camera centre in terrain columns and the target it eases toward. `followEffects` and
     * `setScrollToTank` move the target, and `smoothScroll` moves the centre.
     */
    private int scrollCenter;
    private int scrollGoal;
    /**
     * The moving effect the camera follows. Its slot index is kept so that compaction by
     * `removeAt` can be detected.
     */
    private Entity trackedEffect;
    private int trackedIndex;

    public int viewMode = VIEW_PAN;

    /**
     * Aim-key acceleration state: the step size in degrees, the direction held, and ticks held at
     * the current step.
     */
    private int aimStep;
    private int aimDir;
    private int aimRepeat;

    /**
     * Frame of the last sound played, or -1. It drives the 10-frame sound gap and
     * `isCooldownOver`.
     */
    private int lastEffectTime = -1;
    /**
     * One flag per sound channel. Each channel plays at most once until `resetEffectChannels` runs
     * on the next turn.
     */
    private boolean[] channelPlayed = new boolean[2];
    private int hintX;
    /**
     * Counts world updates since `showHint`. -1 means no hint; above 180 the hint expires.
     */
    private int hintTimer = -1;
    private int hintTextId = -1;
    private Tank hintTank = null;
    /**
     * Start and end character offsets per wrapped hint line, filled by `splitLines`. Twenty ints
     * hold ten lines.
     */
    private int[] hintWordBounds = new int[20];
    /**
     * -1 until `setWorldWidth` is called. Tank spawn spacing divides it.
     */
    private int worldWidth = -1;
    /**
     * Start frame per scrolling-text slot, so the scroll of a slot restarts when `stampTime`
     * refreshes it.
     */
    private static int[] scrollStartTimes = new int[10];

    public TankBattle() {
        instance = this;
    }

    /**
     * Order matters here. `setDefaults` allocates `tanks` and `loadSave` sets `firstLaunch` before
     * `maybeReset` builds the attract tanks, and `layer` exists before any frame draws.
     */
    private void start() {
        setDefaults();
        resetHighlight();
        scrollX = 0;
        scrollDir = 1;
        layer = new SpriteBatch();
        layer.init(72);
        loadSave();
        maybeReset();
    }

    /**
     * Only forces the touch queue to resynchronise on the next substep.
     */
    private void clear() {
        logTouchReset();
    }

    /**
     * When nothing is dirty, only the bottom strip of one font line plus one pixel is cleared. For
     * example, with a 320-pixel view and 12-pixel font, rows 307 to 319 are cleared. After
     * `markDirty`, the whole screen is cleared.
     */
    private void drawBackground(Graphics g) {
        int clearTop = 0;
        g.setColor(0x000000);
        if (!needsRedraw) {
            int barHeight = 1 + TextMetrics.fontHeight(0);
            clearTop = TextMetrics.getViewHeight() - barHeight;
        }
        g.fillRect(0, clearTop, TextMetrics.getViewWidth(), TextMetrics.getViewHeight() - clearTop);
        drawScene(g);
    }

    public final int getDisabledSoftKeys() {
        return 0;
    }

    /**
     * The background and scene are drawn inside a clip trimmed to the view, and the caller's clip
     * is restored afterwards.
     */
    public final void paintScreen(Graphics g) {
        TextMetrics.pushClip(g);
        TextMetrics.clipIntersects(g, 0, 0, TextMetrics.getViewWidth(), TextMetrics.getViewHeight());
        drawBackground(g);
        TextMetrics.popClip(g);
    }

    /**
     * Keys are read and the camera eased before the substeps, so a scroll or aim change is seen by
     * this tick's simulation.
     */
    public final void tick() {
        frame++;
        handleInput();
        smoothScroll();
        updateTanks();
    }

    public final boolean isBusy() {
        return false;
    }

    /**
     * For status type 0, the header spacing is widened so it is at least sprite 7's height plus 6.
     * Sprite 7 is then centred 3 pixels from the top. Other types draw nothing and return 0.
     */
    public final int drawStatus(Graphics g, int type) {
        int result = 0;
        switch (type) {
            case 0: {
                int width = ResourceIndex.getHeaderOffset();
                int margin = ResourceManager.getHeight(7) + 6;
                if (width < margin) {
                    ResourceIndex.setExtraSpacing(margin - width);
                }
                width = ResourceManager.getWidth(7);
                TextMetrics.drawSprite(g, 7, TextMetrics.getViewWidth() - width >> 1, 3);
                result = 2;
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * The platform layer gets the first chance to paint. In a non-zero mode, pages other than 0
     * get a solid fill, and page 0 shows the live battlefield behind the menu.
     */
    public final void drawFrame(Graphics g, int mode) {
        if (Platform.paint(g, mode)) {
            return;
        }
        if (ResourceIndex.getMode() != 0) {
            if (ResourceIndex.getCurrentPage() != 0) {
                g.setColor(-16771840);
                g.fillRect(0, 0, TextMetrics.getViewWidth(), TextMetrics.getViewHeight());
                redraw = false;
                return;
            }
            redraw = true;
            scrollAndDraw(g);
        }
    }

    /**
     * Bounces the attract camera one column per frame. When `scrollX` leaves the range [0, terrain
     * width minus view width], the direction flips for the next frame. It then runs the substeps
     * and draws.
     */
    private void scrollAndDraw(Graphics g) {
        scrollX += scrollDir;
        if (scrollX < 0 || scrollX > getTerrain().getWidth() - TextMetrics.getViewWidth()) {
            scrollDir *= -1;
        }
        getTerrain().setView(scrollX, 0);
        updateTanks();
        drawBackground(g);
    }

    /**
     * Six substeps per call. While a human has the turn, the aim marker is re-anchored to that
     * tank so it follows the tank if the terrain settles under it.
     */
    private void updateTanks() {
        for (stepIndex = 0; stepIndex < 6; stepIndex++) {
            stepFrame();
            decayScrollMomentum();
        }
        if (getCurrentTank() != null && getCurrentTank().side == 0) {
            applyTankView(getCurrentTank());
        }
    }

    public final boolean isActive() {
        return true;
    }

    private void resetHighlight() {
        highlightY = -1;
        highlightWidth = -1;
    }

    /**
     * Page 24 draws no bar. The bar on page 0 uses the tiled panel, the bar on page 18 has no fill
     * or margin, and the bars on pages 15 and 18 run from `left` to the screen edge while the
     * others are centred on the label width.
     */
    public final boolean drawBar(Graphics g, int left, int y, int height) {
        int menuType = ResourceIndex.getCurrentPage();
        if (menuType == 24) {
            return true;
        }
        int margin = 5;
        boolean drawFill = true;
        boolean usePanel = false;
        switch (menuType) {
            case 0:
                usePanel = true;
                break;
            case 18:
                margin = 0;
                drawFill = false;
                break;
            default:
                break;
        }
        int barHeight = height;
        int spare = height - barHeight & ~1;

        // Both the bar position and its width ease towards their targets.
        int step = (y - highlightY) * 800 >> 10;
        // Each call closes 800/1024 of the gap and snaps once the step rounds to 0. For example,
        // going from 100 to 140 gives 131, 138, 139 and then a snap to 140.
        if (highlightY != -1 && step != 0) {
            highlightY += step;
        } else {
            highlightY = y;
        }
        int labelId = ResourceIndex.getPageItemId(menuType, ResourceIndex.getCursor());
        int targetWidth = TextMetrics.stringWidth(ResourceManager.getString(labelId), 4) + margin * 2;
        step = (targetWidth - highlightWidth) * 800 >> 10;
        if (highlightWidth != -1 && step != 0) {
            highlightWidth += step;
        } else {
            highlightWidth = targetWidth;
        }
        int barWidth = TextMetrics.getViewWidth() - left;
        if (menuType != 18 && menuType != 15) {
            left = (TextMetrics.getViewWidth() - highlightWidth) / 2;
            barWidth = highlightWidth;
        }
        TextMetrics.pushClip(g);
        g.setClip(left, g.getClipY(), TextMetrics.getViewWidth() - left, g.getClipHeight());
        if (drawFill) {
            if (usePanel) {
                TextMetrics.drawTiledImpl(g, 34, left, highlightY + (spare >> 1), left + barWidth, highlightY + (spare >> 1) + barHeight);
            } else {
                g.setColor(-16764928);
                g.fillRect(left, highlightY + (spare >> 1), barWidth, barHeight);
            }
        }
        // A triangle wave over 32 frames: frame mod 32 times 16 gives 0 to 496, and values above
        // 255 are mirrored. The border's green channel therefore pulses between 128 and 210.
        int intensity = TextMetrics.getFrameCount() % 32 * 16;
        if (intensity > 255) {
            intensity = 511 - intensity;
        }
        highlightColor = Math.min(210, 128 + 128 * intensity / 255) << 8;
        g.setColor(highlightColor);
        g.drawRect(left, highlightY + (spare >> 1), barWidth - 1, barHeight);
        TextMetrics.popClip(g);
        return true;
    }

    /**
     * Footer for the shop page: the label and the shopping tank's name on one line, its money on
     * the next, then text 315, which scrolls when too wide. The three lines plus padding match
     * `getFooterHeight`.
     */
    private void drawTankRow(Graphics g, int slot, String label, int y, int align) {
        int lineHeight = TextMetrics.fontHeight(slot);
        int rowHeight = 3 * lineHeight + headerPadding + footerPadding;
        int money = tanks[selectedTank].money;
        g.setColor(uiBackground);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), rowHeight);
        g.setColor(uiBorder);
        g.drawRect(g.getClipX(), g.getClipY(), g.getClipWidth() - 1, rowHeight);
        int textY = g.getClipY() + headerPadding;
        int left = Math.max(20, g.getClipX() + colMargin);
        int right = Math.max(0, colMargin);
        TextMetrics.drawText(g, slot, label, left, textY, align);
        TextMetrics.drawText(g, slot, tanks[selectedTank].getLabel(), TextMetrics.getViewWidth() - right, textY, align & ~Graphics.LEFT | Graphics.RIGHT);
        textY += lineHeight;
        ResourceManager.formatStrings(13, new String[]{String.valueOf(money)});
        TextMetrics.drawText(g, slot, ResourceManager.getString(13), left, textY, align);
        textY += lineHeight;
        int width = g.getClipWidth() - right - Math.max(0, left - g.getClipX());
        if (drawScrollingText(0, g, ResourceManager.getString(315), 1, left, textY, align, width)) {
            ResourceIndex.refreshCursor();
        }
    }

    /**
     * Finds the weapon row among level fields 16 to 17 whose name equals the focused item. Column
     * 2 of table 73 gives the price, and the sell value is 768/1024 of it, so a price of 200 sells
     * for 150.
     */
    private void drawCashRow(Graphics g, int slot, String line, int y, int align) {
        Tank player = tanks[selectedTank];
        int selectedIndex = -1;
        int firstWeapon = instance.getLevelValue(16);
        int lastWeapon = instance.getLevelValue(17);
        String selectedWeapon = ResourceManager.getString(ResourceIndex.getPageItemId(ResourceIndex.getCurrentPage(), ResourceIndex.focusIndex));
        for (int i = firstWeapon; i <= lastWeapon; i++) {
            if (ResourceManager.getString(ResourceManager.getTableValue(73, i, 0)).equals(selectedWeapon)) {
                selectedIndex = i;
                break;
            }
        }
        int price = ResourceManager.getTableValue(73, selectedIndex, 2);
        String priceText = String.valueOf(price);
        String sellPriceText = String.valueOf(price * 768L >> 10);
        int ammo = player.getAmmoFor(selectedIndex);
        // Buy is possible with enough money, and sell is possible with ammo left. These choose the
        // arrow frames, which use the dimmed variants 2 and 3 when not possible.
        boolean canBuy = player.money >= price;
        boolean canSell = ammo > 0;
        int amountWidth = TextMetrics.stringWidth(String.valueOf(99), slot);
        int arrowWidth = TextMetrics.getSpriteWidth(2);
        int arrowHeight = TextMetrics.getSpriteHeight(2);
        int lineHeight = TextMetrics.fontHeight(slot);
        int iconCy = lineHeight + (Math.max(lineHeight, arrowHeight) >> 1);
        int amountY = iconCy - (lineHeight >> 1);
        int priceY = iconCy - (TextMetrics.fontHeight(1) >> 1);
        // Only the row whose item id equals the cursor item on page 18 gets the highlight box and
        // arrows, and that row also records `selectedItem` for the buy and sell keys.
        boolean highlight = ResourceIndex.getPageItemId(18, ResourceIndex.getCursor()) == ResourceManager.getTableValue(73, selectedIndex, 0);
        g.setColor(uiBackground);
        g.fillRect(g.getClipX(), y + 1, g.getClipWidth(), lineHeight - 2);
        if (drawScrollingText(1, g, line, slot, g.getClipX(), y, align, g.getClipWidth())) {
            ResourceIndex.refreshCursor();
        }
        int centerX = g.getClipX() + (g.getClipWidth() >> 1);
        if (highlight) {
            selectedItem = selectedIndex;
            g.setColor(highlightColor);
            g.fillRect(centerX - amountWidth / 2 - 4, y + amountY, amountWidth + 8, lineHeight - 1);
            TextMetrics.drawSpriteScaled(g, 2, centerX - 10 - amountWidth - arrowWidth / 2, y + iconCy, canSell ? 1 : 3, 268435456, 27);
            TextMetrics.drawSpriteScaled(g, 2, centerX + 10 + amountWidth - arrowWidth / 2, y + iconCy, canBuy ? 0 : 2, 268435456, 28);
        }
        // The ammo count is centred. To its right a minus sign precedes the buy price, and to its
        // left the sell price is preceded by a plus sign, 20 pixels beyond the arrows on each
        // side.
        TextMetrics.drawText(g, slot, String.valueOf(ammo), centerX, y + amountY, Graphics.HCENTER);
        String sellAmmos = "-";
        String buyAmmos = "+";
        int sellWidth = TextMetrics.stringWidth(sellAmmos, 1);
        int rightX = centerX + arrowWidth + amountWidth / 2 + 20;
        TextMetrics.drawText(g, 1, sellAmmos, rightX, y + priceY, Graphics.LEFT);
        TextMetrics.drawText(g, 1, priceText, sellWidth + rightX, y + priceY, Graphics.LEFT);
        int leftX = centerX - arrowWidth - amountWidth / 2 - 20;
        TextMetrics.drawText(g, 1, sellPriceText, leftX, y + priceY, Graphics.RIGHT);
        TextMetrics.drawText(g, 1, buyAmmos, leftX - TextMetrics.stringWidth(sellPriceText, 1), y + priceY, Graphics.RIGHT);
    }

    /**
     * Maps the row text back to its setting index on page 15. The value column is as wide as the
     * widest difficulty name among strings 326 to 329, so the arrows stay put whatever value is
     * shown.
     */
    private void drawSettingRow(Graphics g, int slot, String item, int y, int align) {
        int setting = ResourceIndex.indexOfName(15, item);
        int height = TextMetrics.fontHeight(slot);
        int rowHeight = Math.max(TextMetrics.getSpriteHeight(3), height);
        int maxWidth = -1;
        for (int j = 326; j <= 329; j++) {
            int width = TextMetrics.stringWidth(ResourceManager.getString(j), slot);
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        int textY = y + (rowHeight >> 1) - (height >> 1);
        TextMetrics.drawText(g, slot, item, g.getClipX(), textY, align);
        int right = g.getClipWidth() + g.getClipX();
        int arrowWidth = TextMetrics.getSpriteWidth(3);
        int startX = right - (maxWidth + arrowWidth * 2);
        // Arrows appear only on the row under the cursor. They are vertically centred on the row,
        // which is as tall as the larger of sprite 3 and the font.
        if (setting == ResourceIndex.getCursor()) {
            TextMetrics.drawSpriteScaled(g, 3, startX, y + (rowHeight >> 1), 1, 268435456, 27);
            TextMetrics.drawSpriteScaled(g, 3, right - arrowWidth, y + (rowHeight >> 1), 0, 268435456, 28);
        }
        String value = null;
        switch (setting) {
            case 0:
                value = String.valueOf(menuPlayers);
                break;
            case 1:
                value = String.valueOf(menuCpus);
                break;
            case 2:
                value = String.valueOf(menuRounds);
                break;
            case 3: {
                int textId = -1;
                // Difficulty 0 to 3 maps to texts 326 to 329. Any other value leaves the value
                // cell empty.
                switch (menuDifficulty) {
                    case 0:
                        textId = 326;
                        break;
                    case 1:
                        textId = 327;
                        break;
                    case 2:
                        textId = 328;
                        break;
                    case 3:
                        textId = 329;
                        break;
                    default:
                        break;
                }
                if (textId != -1) {
                    value = ResourceManager.getString(textId);
                }
                break;
            }
            default:
                break;
        }
        if (value != null) {
            TextMetrics.drawText(g, slot, value, startX + (right - startX >> 1) - (TextMetrics.stringWidth(value, slot) >> 1), textY, align);
        }
    }

    /**
     * Draw mode 1 is the header or footer slot, and 0 and 2 are list rows. Returning false hands
     * drawing back to the default menu renderer.
     */
    public final boolean drawItem(Graphics g, int slot, String item, int y, int align, int drawMode) {
        switch (ResourceIndex.getCurrentPage()) {
            case 15:
                if (drawMode != 1) {
                    drawSettingRow(g, slot, item, y, align);
                    return true;
                }
                break;
            case 18:
                if (drawMode == 1) {
                    drawTankRow(g, slot, item, y, align);
                    return true;
                }
                if (drawMode != 0 && drawMode != 2) {
                    return false;
                }
                drawCashRow(g, slot, item, y, align);
                return true;
            default:
                break;
        }
        // Default header for other pages: a filled bar one font line tall with a bottom border and
        // the title centred, scrolling on slot 2 when it exceeds the clip width minus a 20-pixel
        // left inset.
        if (drawMode == 1) {
            int height = TextMetrics.fontHeight(slot);
            g.setColor(uiBackground);
            g.fillRect(0, 0, TextMetrics.getViewWidth(), height);
            g.setColor(uiBorder);
            g.drawLine(0, height, TextMetrics.getViewWidth(), height);
            int width = Math.min(g.getClipX() + g.getClipWidth(), TextMetrics.getViewWidth()) - Math.max(g.getClipX(), 20);
            if (drawScrollingText(2, g, item, slot, TextMetrics.getViewWidth() >> 1, 0, Graphics.HCENTER | Graphics.TOP, width)) {
                ResourceIndex.refreshCursor();
            }
            return true;
        }
        return false;
    }

    public final boolean hasMenu() {
        return false;
    }

    public final void drawSplash(Graphics g, int elapsed) {
        // Only the step's first 3000 ms draw the attract scene.
        if (elapsed < 0 || elapsed > 3000) {
            return;
        }
        // Marks that the splash has drawn the scene so the next `maybeReset` leaves the demo as it
        // is. `startTime` is recorded once so the side panels slide in once.
        hudShown = true;
        if (!started) {
            startTime = TextMetrics.getFrameCount();
        }
        started = true;
        redraw = true;
        scrollAndDraw(g);
        int width = ResourceManager.getWidth(7);
        TextMetrics.drawSprite(g, 7, TextMetrics.getViewWidth() - width >> 1, 3);
    }

    /**
     * Platform options take precedence. Option 7 reports whether Continue is offered: 1 when a
     * real save exists and `canResume` agrees, otherwise -1.
     */
    public final int getOption(int option, int type) {
        int result = Platform.getOption(option);
        if (result != 0) {
            return result;
        }
        switch (option) {
            case 7:
                if (saveData != null && saveData.length != 1) {
                    if (canResume()) {
                        return 1;
                    }
                    return -1;
                }
                return -1;
            default:
                return 0;
        }
    }

    public final int getGameTrack() {
        return 29;
    }

    public final void init() {
        start();
    }

    /**
     * Clears `roundOver`, so `canStart` in a non-zero mode reports false after this call.
     */
    public final void resetBattle(boolean showLoading) {
        roundOver = false;
        if (showLoading) {
            ResourceIndex.showLoadingScreen(78);
        }
        restart(false);
        if (showLoading) {
            ResourceIndex.resumeGame();
        }
    }

    public final boolean isRepeatable() {
        return false;
    }

    public final boolean isKeyAllowed(int keyCode) {
        return true;
    }

    /**
     * Resynchronising the touch cursor drops presses queued while the game was in the background.
     */
    public final void onResume(boolean active) {
        if (active) {
            markDirty();
            TextMetrics.setSoftKeys(10, 11);
            instance.resetTouchQueue();
        }
    }

    public final void release() {
        Platform.release();
    }

    /**
     * Shifts elements after `index` right by one, dropping the last element, and writes `value` at
     * `index`.
     */
    private static void insertSorted(int[] items, int index, int value) {
        for (int i = items.length - 1; i > index; i--) {
            items[i] = items[i - 1];
        }
        items[index] = value;
    }

    /**
     * Weapons with a positive price are sorted ascending, and equal prices keep table order
     * because the comparison is strict. Prices 50, 20 and 50 give [20, 50, 50]. Rows with price 0
     * or less leave zeros at the tail.
     */
    private void buildRankings() {
        int minLevel = getLevelValue(16);
        int maxLevel = getLevelValue(17);
        int count = maxLevel - minLevel + 1;
        rankIndex = new int[count];
        rankScore = new int[count];
        for (int i = minLevel; i <= maxLevel; i++) {
            int value = ResourceManager.getTableValue(73, i, 2);
            if (value <= 0) {
                continue;
            }
            for (int j = 0; j < rankScore.length; j++) {
                if (rankScore[j] == 0 || rankScore[j] > value) {
                    insertSorted(rankScore, j, value);
                    insertSorted(rankIndex, j, i);
                    break;
                }
            }
        }
    }

    /**
     * Every page change marks the HUD dirty, cancels any charge and snaps the highlight bar.
     */
    public final void onPageChanged(int page, int fromPage) {
        markDirty();
        resetAim();
        ResourceIndex.clearRect();
        ResourceIndex.setTextPadding(0);
        resetHighlight();
        Platform.onAction(page);
        if (page == 9) {
            ResourceIndex.setPageCursor(page, ResourceIndex.indexOfValue(9, 46));
            return;
        }
        // Entering the settings page from elsewhere resets the form to 1 player, 3 CPUs,
        // difficulty 1 and 5 rounds.
        if (page == 15 && fromPage != 15) {
            menuPlayers = 1;
            menuCpus = 3;
            menuDifficulty = 1;
            menuRounds = 5;
            inMenu = false;
            return;
        }
        // Returning to the title keeps or rebuilds the attract scene. `roundOver` is raised so
        // `canStart` accepts a new start.
        if (page == 0) {
            maybeReset();
            if (!started) {
                startTime = TextMetrics.getFrameCount();
            } else {
                started = false;
            }
            roundOver = true;
            if (fromPage == 13) {
                ResourceIndex.restoreMenuBase();
                return;
            }
        } else {
            // Entering the shop restarts both scrolling-text slots so the long lines scroll from
            // their start. The list is filled only once, from `buildRankings`, stopping at the
            // first zero price.
            if (page == 18) {
                if (fromPage != 18) stampTime(1);
                if (fromPage != 18) stampTime(0);
                ResourceIndex.setTextPadding(18);
                if (ResourceIndex.getPageSize(page) == 0) {
                    buildRankings();
                    for (int i = 0; i < rankIndex.length && rankScore[i] > 0; i++) {
                        ResourceIndex.insertItem(18, ResourceManager.getTableValue(73, rankIndex[i], 0), 0, -1, -1);
                    }
                }
                return;
            }
            if (page == 16) {
                showStats();
            }
        }
    }

    /**
     * Insertion sort by descending score into `sortedTanks`. Ties keep the earlier tank first. It
     * assumes `tanks` is packed.
     */
    private void sortTanksByScore() {
        int tankCount = countNonNull(tanks);
        for (int i = 0; i < tankCount; i++) {
            sortedTanks[i] = null;
        }
        for (int sortedIndex = 0; sortedIndex < tankCount; sortedIndex++) {
            Tank tank = tanks[sortedIndex];
            for (int i = 0; i < tankCount; i++) {
                if (sortedTanks[i] == null || tank.score > sortedTanks[i].score) {
                    for (int j = tankCount - 1; j > i; j--) {
                        sortedTanks[j] = sortedTanks[j - 1];
                    }
                    sortedTanks[i] = tank;
                    break;
                }
            }
        }
    }

    /**
     * Builds the standings text into string 15: name, score, kills and deaths per tank, best
     * first. It is followed by string 16 formatted with the round and the round limit.
     */
    private void showStats() {
        int tankCount = countNonNull(tanks);
        String scores = new String();
        sortTanksByScore();
        for (int i = 0; i < tankCount; i++) {
            Tank tank = sortedTanks[i];
            scores = scores + tank.getLabel() + "\n";
            scores = scores + ResourceManager.getString(331) + tank.score + "\n";
            scores = scores + ResourceManager.getString(332) + tank.kills + "\n";
            scores = scores + ResourceManager.getString(333) + tank.deaths + "\n\n";
        }
        ResourceManager.formatTwoStrings(16, String.valueOf(roundNumber), String.valueOf(maxRounds));
        ResourceManager.setString(15, scores + ResourceManager.getString(16));
    }

    /**
     * Action 27 lowers and action 28 raises the setting under the cursor. Players stay in 1 to 4,
     * CPUs in 0 to 3, and players plus CPUs at most 4, and a lone player is never left without an
     * opponent.
     */
    private boolean adjustSetting(int key) {
        int setting = ResourceIndex.getCursor();
        switch (key) {
            case 27:
                switch (setting) {
                    case 0:
                        menuPlayers = Math.max(1, menuPlayers - 1);
                        if (menuPlayers == 1 && menuCpus == 0) {
                            menuCpus = 1;
                        }
                        break;
                    case 1:
                        menuCpus = Math.max(0, menuCpus - 1);
                        if (menuPlayers == 1 && menuCpus == 0) {
                            menuPlayers = 2;
                        }
                        break;
                    case 2: {
                        // Rounds move by 5 above 5 and by 1 below it, so lowering goes 25, 20, …,
                        // 5, 4, …, 1. The value 25 is later read as unlimited rounds.
                        int step = (menuRounds > 5) ? 5 : 1;
                        menuRounds -= step;
                        menuRounds = Math.max(1, menuRounds);
                        break;
                    }
                    case 3:
                        menuDifficulty = Math.max(0, menuDifficulty - 1);
                        break;
                    default:
                        break;
                }
                ResourceIndex.refreshCursor();
                return true;
            case 28:
                switch (setting) {
                    case 0:
                        menuPlayers = Math.min(4, menuPlayers + 1);
                        // Raising one count can lower the other to keep the total at 4. With 2
                        // players and 2 CPUs, adding a player leaves 3 players and 1 CPU.
                        menuCpus = Math.min(4 - menuPlayers, menuCpus);
                        break;
                    case 1:
                        menuCpus = Math.min(3, menuCpus + 1);
                        menuPlayers = Math.min(4 - menuCpus, menuPlayers);
                        break;
                    case 2:
                        if (menuRounds < 5) {
                            menuRounds++;
                        } else {
                            menuRounds = Math.min(25, menuRounds + 5);
                        }
                        break;
                    case 3:
                        menuDifficulty = Math.min(3, menuDifficulty + 1);
                        break;
                    default:
                        break;
                }
                ResourceIndex.refreshCursor();
                return true;
            default:
                return false;
        }
    }

    /**
     * On the shop page, the left and right keys sell or buy one unit of the weapon recorded by the
     * last `drawCashRow`.
     */
    private boolean adjustTankWeapon(int key) {
        switch (key) {
            case 27:
                if (selectedTank != -1) {
                    tanks[selectedTank].sellWeapon(selectedItem);
                    ResourceIndex.refreshCursor();
                }
                return true;
            case 28:
                if (selectedTank != -1) {
                    tanks[selectedTank].buyWeapon(selectedItem);
                    ResourceIndex.refreshCursor();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps menu commands to game actions once the platform has had first refusal. Action 25 opens
     * the weapon's detail text, using text 337 when table 73 column 12 is -1.
     */
    public final boolean onAction(int action, int arg) {
        if (Platform.onKey(action)) {
            return true;
        }
        switch (action) {
            case 25: {
                int detailId = ResourceManager.getTableValue(73, selectedItem, 12);
                if (detailId == -1) {
                    detailId = 337;
                }
                ResourceIndex.setEntry(19, 0, detailId, 0, 0, 0);
                ResourceIndex.gotoPage(19, true);
                return true;
            }
            case 26:
                selectNextHuman();
                return true;
            case 27:
            case 28:
                switch (ResourceIndex.getCurrentPage()) {
                    case 15:
                        return adjustSetting(action);
                    case 18:
                        return adjustTankWeapon(action);
                    default:
                        return false;
                }
            case 29:
                setLaunchMenu(false);
                return true;
            case 30:
                restartLevel();
                return true;
            case 31:
                // Cycles the view mode. Entering charge mode snaps the aim marker to the current
                // tank.
                viewMode++;
                if (viewMode == 2) {
                    viewMode = VIEW_PAN;
                }
                markDirty();
                if (viewMode == VIEW_CHARGE) {
                    applyTankView(getCurrentTank());
                }
                return true;
            case 32:
                continueGame();
                return true;
            case 33:
                setLaunchMenu(true);
                return true;
            case 34:
                advanceLevel();
                return true;
            case 35:
                ResourceIndex.gotoPage(0, false);
                return true;
            case 36:
                onBack();
                return true;
            default:
                return false;
        }
    }

    public final void restart(boolean showLoading) {
        if (showLoading) {
            ResourceIndex.showLoadingScreen(78);
        }
        frame = 0;
        clear();
        ResourceIndex.restoreMenuBase();
        if (showLoading) {
            ResourceIndex.resumeGame();
        }
    }

    public final long getTickRate() {
        return TICK_MILLISECONDS;
    }

    /**
     * Clears the stored save and re-arms the first-launch page.
     */
    public final void onShow() {
        firstLaunch = true;
        clearSave();
    }

    public final boolean canSkip(int key) {
        return false;
    }

    /**
     * In mode 0, starting requires step 5 or later and a positive setting 0. In other modes it
     * requires platform readiness and `roundOver`.
     */
    public final boolean canStart() {
        if (ResourceIndex.getMode() == 0) {
            if (ResourceIndex.getCurrentStep() > 4) {
                return ResourceIndex.getSetting(0) > 0;
            }
            return false;
        }
        if (!Platform.isReady()) {
            return false;
        }
        return roundOver;
    }

    /**
     * Reads column `field` of the current level's row in table 74. Level settings such as wind
     * scale, gravity percent, money rules and weapon range come from here.
     */
    public final int getLevelValue(int field) {
        return ResourceManager.getTableValue(74, levelIndex, field);
    }

    private int findFreeSlot() {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Effects go into the first empty slot. Because `removeAt` compacts, that slot is just after
     * the live prefix.
     */
    public final void addEffect(Entity effect) {
        int slot = findFreeSlot();
        if (slot != -1) {
            effects[slot] = effect;
        }
    }

    public final DirtFieldBase getTerrain() {
        return terrain;
    }

    /**
     * Each round gets a fresh terrain sized to the field, fresh tank and effect arrays, and a new
     * slide-in start frame for the side panels.
     */
    private void createLevel() {
        terrain = new DirtField();
        terrain.setSize(getFieldWidth(), getFieldHeight());
        startTime = TextMetrics.getFrameCount();
        activeTanks = new Tank[4];
        effects = new Entity[MAX_ENTITIES];
    }

    private void clearEntities() {
        for (int i = 0; i < activeTanks.length; i++) {
            activeTanks[i] = null;
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
        Entity.clearParticles();
    }

    /**
     * Returns the first human tank after `after`, or -1. Passing -1 starts the search from the
     * first tank.
     */
    private int nextHumanIndex(int after) {
        for (int i = after + 1; i < tanks.length; i++) {
            if (tanks[i] != null && tanks[i].side == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Human count is the number of live `activeTanks` entries minus those on side 1.
     */
    private int countHumans() {
        int count = 0;
        for (int i = 0; i < activeTanks.length; i++) {
            if (activeTanks[i] != null) {
                count++;
            }
        }
        return count - countCpu();
    }

    private int countCpu() {
        int count = 0;
        for (int i = 0; i < activeTanks.length; i++) {
            if (activeTanks[i] != null && activeTanks[i].side == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * The world is quiet only when no effects remain, no hint is showing, the terrain reports it
     * has nothing left to settle, the flash is over, and the sound cooldown has passed. Turn
     * passing and round ending both wait on this.
     */
    public final boolean isReady() {
        return countNonNull(effects) == 0 && isHintExpired() && terrain.isEmpty() && Entity.isFlashFinished() && isCooldownOver();
    }

    /**
     * Converts a world circle to screen columns and queues it only if its bounding box touches the
     * view.
     */
    public final void queueShot(int centerX, int centerY, int radius, int direction) {
        int screenX = terrainX(centerX);
        int screenY = terrainY(centerY);
        int scaledSize = toScreenSize(radius);
        int size = scaledSize * 2;
        int left = screenX - scaledSize;
        int top = screenY - scaledSize;
        if (left + size >= 0 && left <= TextMetrics.getViewWidth() && top + size >= 0 && top <= TextMetrics.getViewHeight()) {
            int slot = shotCount++;
            int base = slot * 3;
            shotBuffer[base] = left;
            shotBuffer[base + 1] = top;
            shotBuffer[base + 2] = size;
            shotBuffer[base + 3] = direction;
        }
    }

    /**
     * Draw order: terrain backdrop and terrain, tanks, then effects, which may call `queueShot`.
     * The batch is flushed and the queued circles drawn in two colours alternating each frame,
     * then the flash and particles go on top.
     */
    private void renderWorld(Graphics g) {
        if (!TextMetrics.hasFlag(-1)) {
            getTerrain().drawView(g);
        }
        terrain.render(g);
        for (int i = 0; i < activeTanks.length; i++) {
            if (activeTanks[i] != null) {
                activeTanks[i].draw(g);
            }
        }
        shotCount = 0;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                effects[i].render(g);
            }
        }
        layer.flush();
        g.setColor(TextMetrics.getFrameCount() % 2 == 0 ? 10518528 : 16761024);
        for (int i = 0; i < shotCount * 3; i += 3) {
            g.fillArc(shotBuffer[i], shotBuffer[i + 1], shotBuffer[i + 2], shotBuffer[i + 2], 0, 360);
        }
        Entity.drawFlash(g);
        Entity.drawParticles(g);
    }

    private void updateWorld() {
        if (TextMetrics.hasFlag(-1)) {
            return;
        }
        if (!TextMetrics.hasFlag(-1)) {
            terrain.settle();
        }
        if (!TextMetrics.hasFlag(-1)) {
            // Iterating backwards means that when `removeAt` shifts later entries down, those
            // entries have already been updated this step and none is skipped.
            for (int i = activeTanks.length - 1; i >= 0; i--) {
                if (activeTanks[i] != null) {
                    activeTanks[i].update();
                    if (activeTanks[i].isFinished()) {
                        removeAt(activeTanks, i);
                    }
                }
            }
        }
        for (int i = effects.length - 1; i >= 0; i--) {
            if (effects[i] != null) {
                effects[i].update();
                if (effects[i].isDone()) {
                    removeAt(effects, i);
                }
            }
        }
        Entity.updateParticles();
        if (Entity.isFlashing()) {
            Entity.updateFlash();
            if (Entity.isFlashFinished()) {
                Entity.stopFlash();
            }
        }
        tickHint();
    }

    /**
     * Attract-mode defaults. `createRoundTanks` and `restoreGame` overwrite them for real games.
     */
    private void setDefaults() {
        playerCount = 1;
        cpuCount = 3;
        difficulty = 1;
        maxRounds = 5;
        autoAim = true;
        tanks = new Tank[4];
    }

    /**
     * Labels come from string 14 with the 1-based slot number, and the type is chosen at random
     * from the range 0 to 4.
     */
    private static Tank createTank(int index) {
        Tank tank = new Tank();
        tank.resetForRound();
        ResourceManager.formatString(14, String.valueOf(index + 1));
        tank.setLabel(14);
        tank.setTypeId(-1);
        tank.tint = -1;
        tank.setType(TextMetrics.randomRange(0, 4));
        return tank;
    }

    public final Tank getCurrentTank() {
        Tank current;
        if (currentIndex < tanks.length && (current = tanks[currentIndex]).health > 0) {
            return current;
        }
        return null;
    }

    /**
     * Passes the turn. Sound channels re-arm, pending turns reset, and the index advances with
     * wrap-around, skipping empty slots and, up to count plus one times, dead tanks. When everyone
     * is dead it stops on a dead tank and `getCurrentTank` returns null.
     */
    private void nextTank() {
        endingRound = false;
        resetEffectChannels();
        markDirty();
        pendingTurns = 0;
        int count = tanks.length;
        if (count == 0) {
            currentIndex = 0;
            return;
        }
        if (++currentIndex >= count) {
            currentIndex = 0;
        }
        for (int guard = 0; tanks[currentIndex] == null || tanks[currentIndex].health <= 0 && guard <= count; guard++) {
            currentIndex++;
            if (currentIndex >= count) {
                currentIndex = 0;
            }
        }
        // Only human turns move the camera to the new tank. Dropping the tracked effect lets the
        // camera pick the next shot.
        if (getCurrentTank() != null) {
            if (getCurrentTank().side == 0) {
                setScrollToTank(getCurrentTank());
            }
            getCurrentTank().clearEmptySlot();
            trackedEffect = null;
            trackedIndex = -1;
        }
    }

    /**
     * Copies every tank slot into `activeTanks`, so removals during play do not touch the
     * persistent `tanks` list.
     */
    private void startRound() {
        createLevel();
        roundStarted = true;
        showTutorial = true;
        clearEntities();
        activeTanks = new Tank[tanks.length];
        for (int i = 0; i < tanks.length; i++) {
            activeTanks[i] = tanks[i];
        }
        aimMarker = new Part(8);
        markDirty();
    }

    private void restartGame() {
        beginGame(true);
    }

    private void beginGame(boolean spawn) {
        startRound();
        if (spawn) {
            beginRoundPlay();
        }
    }

    private void beginRoundPlay() {
        spawnRound(true);
    }

    /**
     * With `newSeed` false, the stored seed is reused so a resumed round draws the same random
     * sequence.
     */
    private void spawnRound(boolean newSeed) {
        if (newSeed) {
            randomSeed = (int) TextMetrics.getPlayTime();
        }
        TextMetrics.seedRandom(randomSeed);
        roundStarted = true;
        int screenIndex = pickRandomLevel();
        clearEntities();
        // Level field 15 is the percent chance of generated terrain. Otherwise the texture image
        // picked by `pickRandomLevel` is loaded.
        if (TextMetrics.randomRange(0, 100) < getLevelValue(15)) {
            terrain.generate();
        } else {
            terrain.loadTexture(screenIndex);
        }
        int count = countNonNull(tanks);
        int[] spawnOrder = new int[count];
        for (int i = 0; i < count; i++) {
            spawnOrder[i] = i;
        }
        TextMetrics.shuffle(spawnOrder);
        // Spacing equals world width over count plus one, and shuffled slot numbers place tanks
        // with ±100 jitter. With width 5000 and four tanks, tanks land near 1000, 2000, 3000 and
        // 4000 in random order.
        int spacing = instance.getWorldWidth() / (count + 1);
        for (int i = 0; i < count; i++) {
            Tank tank = tanks[i];
            tank.spawn();
            tank.setX((spawnOrder[i] + 1) * spacing + TextMetrics.randomRange(-100, 100));
            tank.placeOnTerrain(terrain);
            activeTanks[i] = tank;
        }
        // A random value in the range -1024 to 1024 is scaled by level field 2 in 10-bit fixed
        // point. For example, 512 with a scale of 20000000 gives 10000000, so `windAbs` is 100 and
        // `wind` is 10.
        int windScale = getLevelValue(2);
        wind = (int) ((long) TextMetrics.randomRange(-1024, 1024) * windScale >> 10);
        windAbs = wind * 10 / 1000000;
        wind /= 1000000;
        showMinimap = true;
    }

    /**
     * Returns -1 when level fields 18 and 19 are both -1. Otherwise it draws from 18 to 19
     * inclusive, clamped to 19, and retries until the image has non-zero size.
     */
    private int pickRandomLevel() {
        if (getLevelValue(18) == -1 && getLevelValue(19) == -1) {
            return -1;
        }
        int screenIndex;
        do {
            int screenMin = getLevelValue(18);
            int screenMax = getLevelValue(19);
            screenIndex = TextMetrics.randomRange(screenMin, screenMax + 1);
            if (screenIndex > screenMax) {
                screenIndex = screenMax;
            }
        } while (screenIndex == -1 || ResourceManager.getWidth(screenIndex) == 0 || ResourceManager.getHeight(screenIndex) == 0);
        return screenIndex;
    }

    /**
     * Same retry rule over level fields 22 and 23, without the -1 shortcut.
     */
    public final int pickRandomMap() {
        int screenIndex;
        while ((screenIndex = TextMetrics.randomRange(getLevelValue(22), getLevelValue(23))) == -1
                || ResourceManager.getWidth(screenIndex) == 0 || ResourceManager.getHeight(screenIndex) == 0) {
        }
        return screenIndex;
    }

    /**
     * One simulation substep. It waits while paused or during the CPU hold after a new round, then
     * simulates and checks for end of round or turn passing.
     */
    private void stepFrame() {
        if (!attractMode && endingRound && getCurrentTank().side == 1 && frame < 30) {
            return;
        }
        if (paused) {
            return;
        }
        processTouchQueue();
        updateWorld();
        boolean anySettled = false;
        int aliveCount = 0;
        int count = countNonNull(activeTanks);
        for (int i = 0; i < count; i++) {
            if (activeTanks[i].health > 0) {
                aliveCount++;
                if (activeTanks[i].settled) {
                    anySettled = true;
                }
            }
        }
        // The round ends when at most one tank has health left and the world is quiet.
        if (aliveCount <= 1 && roundStarted && isReady()) {
            endRound();
        } else {
            if (count == 0) {
                return;
            }
            // While any living tank is still settling, the turn cannot change. Otherwise the turn
            // passes after a resolved shot, after a CPU finishes its move, or when the current
            // tank is missing or dead.
            if (!anySettled) {
                if (shotFired && isReady()) {
                    shotFired = false;
                    nextTank();
                }
                Tank tank = getCurrentTank();
                if (tank != null && tank.side == 1 && tank.health > 0 && tank.takeAiTurn()) {
                    nextTank();
                }
                tank = getCurrentTank();
                if (tank == null || tank.health <= 0) {
                    nextTank();
                }
            }
        }
        tickRoundEnd();
    }

    /**
     * Active only when no humans remain and level field 7 is 1. It runs five extra updates per
     * substep and, every tenth frame on substep 0, deals 1 self-damage to each tank so the round
     * ends.
     */
    private void tickRoundEnd() {
        if (showTutorial && roundStarted && countHumans() == 0 && getLevelValue(7) == 1) {
            // Only CPU tanks are left: fast-forward and wear them down.
            for (int i = 0; i < 5; i++) {
                updateWorld();
            }
            int count = countNonNull(activeTanks);
            if (frame % 10 == 0 && stepIndex == 0) {
                for (int i = 0; i < count; i++) {
                    activeTanks[i].takeDamage(1, activeTanks[i]);
                }
            }
        }
    }

    /**
     * The marker is shown in charge mode during a human turn, unless the weapon is the one
     * `handleInput` treats as movement.
     */
    private void drawAimMarker(Graphics g) {
        if (viewMode == VIEW_CHARGE && isPlayerTurn() && getCurrentTank().getSelectedWeapon() != 41) {
            aimMarker.draw(-1);
        }
    }

    /**
     * Fills the unused space around a small field with tiled sprite 14. For 10 frames after
     * `startTime`, an eased offset of up to half the view slides the panels in; at frame 5 it uses
     * wave(512).
     */
    private void drawSidePanels(Graphics g) {
        int marginX = getMarginX();
        int marginY = getMarginY();
        boolean warmup = TextMetrics.getFrameCount() - startTime < 10;
        if (marginX > 0) {
            int offset = 0;
            if (warmup) {
                offset = (getViewWidth() >> 1) * TextMetrics.wave(1024 - (TextMetrics.getFrameCount() - startTime << 10) / 10, 3) >> 10;
            }
            TextMetrics.drawSpriteRect(g, 14, 0, getTopOffset(), marginX + offset, getBottomEdge(), -offset, 0);
            TextMetrics.drawTiled(g, 14, getViewRight() - offset, getTopOffset(), marginX + offset, getBottomEdge());
        }
        warmup = TextMetrics.getFrameCount() - startTime < 10;
        if (marginY > 0 || warmup) {
            int offset = 0;
            if (warmup) {
                offset = (getViewHeight() >> 1) * TextMetrics.wave(1024 - (TextMetrics.getFrameCount() - startTime << 10) / 10, 3) >> 10;
            }
            TextMetrics.drawSpriteRect(g, 14, getLeftEdge(), getTopOffset(), getRightEdge() - getLeftEdge(), marginY + offset, 0, -offset);
            TextMetrics.drawTiled(g, 14, getLeftEdge(), getViewBottom() - offset, getRightEdge() - getLeftEdge(), marginY + offset);
            g.setColor(uiBorder);
            g.drawLine(getLeftEdge(), getViewTop() - 2 + offset, getRightEdge(), getViewTop() - 2 + offset);
            g.drawLine(getLeftEdge(), getViewBottom() + 1 - offset, getRightEdge(), getViewBottom() + 1 - offset);
        }
    }

    private void drawTankOverlays(Graphics g) {
        for (int i = 0; i < activeTanks.length; i++) {
            if (activeTanks[i] != null) {
                activeTanks[i].drawOverlay(g);
            }
        }
    }

    /**
     * The world is clipped to the view rectangle, while panels, HUD, tank overlays and the aim
     * marker draw outside that clip. The aim marker uses a second batch pass so it sits above the
     * overlays.
     */
    private void drawScene(Graphics g) {
        TextMetrics.pushClip(g);
        TextMetrics.clipIntersects(g, g.getClipX(), getViewTop(), g.getClipWidth(), getViewHeight());
        layer.begin(g);
        if (!TextMetrics.hasFlag(-1)) {
            renderWorld(g);
        }
        layer.end();
        TextMetrics.popClip(g);
        if (!TextMetrics.hasFlag(-1)) {
            drawSidePanels(g);
        }
        if (!TextMetrics.hasFlag(-1)) {
            if (showMinimap) {
                drawHud(g);
            }
            drawTankOverlays(g);
            layer.begin(g);
            drawAimMarker(g);
            layer.end();
        }
    }

    /**
     * Survivors gain 1 point, and every tank gets min(field 9 + round × field 10, field 11) money.
     * With 100, 50 and a cap of 200, round 3 pays 200. Trial builds go to page 22 without saving.
     */
    private void endRound() {
        inMenu = false;
        roundStarted = false;
        roundNumber++;
        for (int i = 0; i < tanks.length; i++) {
            Tank tank = tanks[i];
            if (tank == null) {
                continue;
            }
            if (tank.health > 0) {
                tank.score++;
            }
            tank.money += Math.min(getLevelValue(9) + roundNumber * getLevelValue(10), getLevelValue(11));
        }
        showMinimap = false;
        if (Platform.isTrial()) {
            ResourceIndex.gotoPage(22, false);
            return;
        }
        saveGame();
        showMinimap = false;
        showRoundMenu();
    }

    private static void showRoundMenu() {
        ResourceIndex.gotoPage(16, false);
    }

    /**
     * After the last round, the save is cleared and the winner shown from `sortedTanks`, which
     * `showStats` sorted when page 16 opened. Otherwise the next round is spawned and the shop
     * opens.
     */
    private void advanceLevel() {
        if (roundNumber >= maxRounds) {
            clearSave();
            ResourceManager.formatString(18, sortedTanks[0].getLabel());
            ResourceIndex.gotoPage(17, false);
            maybeReset();
            return;
        }
        beginRoundPlay();
        finishRound();
    }

    private boolean isPlayerTurn() {
        Tank tank = getCurrentTank();
        return tank != null && tank.side == 0 && tank.health > 0 && isReady();
    }

    /**
     * Targets beyond ±100 are ignored, and those within are clamped to ±90. Holding an aim key at
     * 88 with step 5 therefore lands on 90.
     */
    private void setElevation(int degrees) {
        Tank tank = getCurrentTank();
        if (degrees >= -100 && degrees <= 100) {
            tank.setAimAngle(TextMetrics.clamp(degrees, -90, 90));
            applyTankView(tank);
        }
    }

    /**
     * Turns a screen point into a turret angle. The direction from the tank is converted from a
     * 1024-unit circle to degrees and taken relative to the body, clamped to 180 to 360, then
     * shifted by 90 into -90 to 90. A relative 270 gives 0, and 180 gives -90.
     */
    private void aimAt(int screenX, int screenY) {
        Tank tank = getCurrentTank();
        if (tank == null) {
            return;
        }
        Vec2 target = Vec2.obtain();
        target.set(terrain.toScreenX(tank.posX), terrain.toScreenY(tank.posY));
        target.set(screenX - target.x, screenY - target.y);
        target.normalize();
        int angle = TextMetrics.angleOf(target.y, target.x);
        Vec2.recycle(target);
        angle = angle * 180;
        angle = angle / 512;
        int relative = TextMetrics.wrap(angle - tank.body.angle, 0, 360);
        // Angles in the first quarter count as 360, so they clamp to the +90 end instead of the
        // -90 end.
        if (relative < 90) {
            relative = 360;
        }
        relative = TextMetrics.clamp(relative, 180, 360);
        relative += 90;
        relative = relative % 360;
        if (relative > 180) {
            relative -= 360;
        }
        tank.setAimAngle(relative);
        applyTankView(tank);
    }

    private void applyTankView(Tank tank) {
        aimMarker.angle = tank.turret.angle;
        aimMarker.posX = tank.body.posX;
        aimMarker.posY = tank.body.posY;
    }

    /**
     * `fireShot` assumes a current tank exists. `fireCharged` is only reached from `chargeFire`
     * after the `isPlayerTurn` check.
     */
    private void fireShot(int value) {
        Tank tank = getCurrentTank();
        tank.fire(value);
        shotFired = true;
    }

    /**
     * The old weapon is remembered so `drawHud` can slide it out. The direction flag decides which
     * way the names move.
     */
    private void switchToPrevWeapon() {
        if (isPlayerTurn()) {
            previousWeapon = getCurrentTank().getSelectedWeapon();
            getCurrentTank().selectPrevWeapon();
            weaponSwitchTime = frame;
            weaponSwitchBack = true;
            markDirty();
        }
    }

    private void switchToNextWeapon() {
        if (isPlayerTurn()) {
            previousWeapon = getCurrentTank().getSelectedWeapon();
            getCurrentTank().selectNextWeapon();
            weaponSwitchTime = frame;
            weaponSwitchBack = false;
            markDirty();
        }
    }

    /**
     * Aim only follows touches inside the view rectangle during a human turn in a quiet world.
     */
    private void touchPressed(int screenX, int screenY) {
        if (screenX >= getViewLeft() && screenX <= getViewRight() && screenY >= getViewTop() && screenY <= getViewBottom() && isPlayerTurn()) {
            aimAt(screenX, screenY);
        }
    }

    private void touchDragged(int screenX, int screenY) {
        if (screenX >= getViewLeft() && screenX <= getViewRight() && screenY >= getViewTop() && screenY <= getViewBottom() && isPlayerTurn()) {
            aimAt(screenX, screenY);
        }
    }

    /**
     * Runs once per tick. Momentum keeps panning the view and decays to 95% with integer
     * truncation, so 20 goes to 19 and 1 drops to 0.
     */
    private void decayScrollMomentum() {
        if (stepIndex > 0) {
            return;
        }
        if (dragMomentum != 0 && viewMode == VIEW_PAN) {
            int nextView = terrain.getViewX() + dragMomentum;
            terrain.setView(nextView, terrain.getViewY());
            dragMomentum = dragMomentum * 95 / 100;
        }
    }

    private void startDrag(int screenX) {
        lastTouchX = screenX;
        dragMomentum = 0;
    }

    /**
     * Momentum is the finger movement since the last event, so dragging left pans the view right.
     * The first drag after a reset gives 0.
     */
    private void updateDrag(int screenX) {
        if (lastTouchX == -1) {
            lastTouchX = screenX;
        }
        dragMomentum = lastTouchX - screenX;
        lastTouchX = screenX;
    }

    private void resetDrag() {
        lastTouchX = -1;
    }

    private void resetTouchQueue() {
        touchCursor = TextMetrics.sampleCount;
        touchHitId = -1;
        touchTargetId = -1;
    }

    /**
     * Consumes the touch ring once per tick, outside attract mode. Type 1 is press, 2 is drag and
     * 3 is release. Press and release look up commands under two flag masks.
     */
    private void processTouchQueue() {
        if (attractMode) {
            return;
        }
        if (stepIndex > 0) {
            return;
        }
        if (touchCursor == -1) {
            touchCursor = TextMetrics.sampleCount;
        }
        if (touchCursor == -1) {
            return;
        }
        // Touch events sit in a ring of 40 entries: type, x, y.
        while (touchCursor != TextMetrics.sampleCount) {
            touchCursor++;
            if (touchCursor >= 40) {
                touchCursor = 0;
            }
            int base = touchCursor * 3;
            int type = TextMetrics.sampleBuffer[base];
            int x = TextMetrics.sampleBuffer[base + 1];
            int y = TextMetrics.sampleBuffer[base + 2];
            switch (type) {
                case 1:
                    touchHitId = ResourceIndex.findCommand(x, y, 67108864);
                    touchTargetId = ResourceIndex.findCommand(x, y, 134217728);
                    if (touchTargetId != -1) {
                        TextMetrics.setHeldKeys(touchTargetId);
                    } else if (viewMode == VIEW_CHARGE) {
                        touchPressed(x, y);
                    } else {
                        startDrag(x);
                    }
                    break;
                case 2:
                    if (touchTargetId == -1) {
                        if (viewMode == VIEW_CHARGE) {
                            touchDragged(x, y);
                        } else {
                            updateDrag(x);
                        }
                    }
                    break;
                case 3: {
                    // A tap triggers a command only when released over the same positive command
                    // id it was pressed on.
                    int hit = ResourceIndex.findCommand(x, y, 67108864);
                    if (hit > 0 && hit == touchHitId) {
                        TextMetrics.pressKey(hit);
                    }
                    if (touchTargetId != -1) {
                        TextMetrics.setPressedKeys(touchTargetId);
                    } else if (viewMode != VIEW_CHARGE) {
                        resetDrag();
                    }
                    break;
                }
                default:
                    break;
            }
            // In pan mode, each event also pushes the view by the current momentum.
            if (viewMode != VIEW_CHARGE) {
                int nextView = terrain.getViewX() + dragMomentum;
                terrain.setView(nextView, terrain.getViewY());
            }
        }
    }

    /**
     * Builds the attract scene: four retired tanks at fifths of the world width in the four human
     * tints, without the minimap HUD.
     */
    private void setupTanks() {
        restartGame();
        showTutorial = false;
        clearArray(tanks);
        clearArray(activeTanks);
        for (int i = 0; i < 4; i++) {
            Tank tank = new Tank();
            tank.retire();
            tank.setX(instance.getWorldWidth() / 5 * (i + 1));
            tank.placeOnTerrain(terrain);
            tank.tint = tankColors[i];
            addToArray(tanks, tank);
            addToArray(activeTanks, tank);
        }
        showMinimap = false;
    }

    /**
     * A pending `hudShown` is consumed to keep the running demo. Otherwise the demo is built only
     * if not already in attract mode.
     */
    private void maybeReset() {
        if (hudShown) {
            hudShown = false;
            return;
        }
        if (!attractMode) {
            attractMode = true;
            fullscreen = true;
            setupTanks();
        }
    }

    /**
     * Leaves attract mode and full-screen layout, re-arms the sound cooldown, and starts play from
     * the first tank slot.
     */
    private void setupGame(boolean spawn) {
        // Level field 8 scales the 20-unit gravity as a percentage, so 150 gives 30.
        gravity = 20 * getLevelValue(8) / 100;
        currentIndex = 0;
        attractMode = false;
        fullscreen = false;
        lastEffectTime = -1;
        beginGame(spawn);
    }

    private void createRoundTanks() {
        playerCount = menuPlayers;
        cpuCount = menuCpus;
        // A round setting above 20, which is only 25, becomes a limit of one million, which is
        // effectively unlimited.
        maxRounds = menuRounds > 20 ? 1000000 : menuRounds;
        difficulty = menuDifficulty;
        clearArray(tanks);
        // Humans come first, then CPUs. `restoreGame` relies on this order when it reads the save.
        for (int i = 0; i < menuPlayers; i++) {
            Tank tank = createTank(i);
            tank.side = 0;
            addToArray(tanks, tank);
            tank.money = getLevelValue(9);
            tank.score = 0;
            tank.kills = 0;
            tank.deaths = 0;
            tank.showHealthBar = true;
            tank.settled = false;
            tank.tint = tankColors[i];
            tank.initWeapons();
        }
        pickCpuTanks();
        for (int i = 0; i < menuCpus; i++) {
            Tank tank = cpuTanks[i];
            tank.showHealthBar = true;
            addToArray(tanks, tank);
        }
    }

    /**
     * Layout: eight header ints (players, CPUs, round limit, rounds played, between-rounds flag,
     * difficulty, seed, first-launch), then seven per tank, then a weapon and ammo pair per owned
     * item. Two tanks with 3 and 1 items take 8 + 14 + 8 = 30 ints.
     */
    private void saveGame() {
        int itemCount = 0;
        int count = countNonNull(tanks);
        for (int i = 0; i < count; i++) {
            itemCount += tanks[i].countWeapons();
        }
        int[] data = new int[8 + count * 7 + itemCount * 2];
        saveData = data;
        data[0] = playerCount;
        data[1] = cpuCount;
        data[2] = maxRounds;
        data[4] = inMenu ? 0 : 1;
        data[3] = roundNumber;
        data[5] = difficulty;
        data[6] = randomSeed;
        data[7] = firstLaunch ? 1 : 0;
        int pos = 8;
        for (int i = 0; i < count; i++) {
            Tank tank = tanks[i];
            data[pos + 0] = tank.money;
            data[pos + 1] = tank.score;
            data[pos + 2] = tank.getKind();
            data[pos + 3] = tank.kills;
            data[pos + 4] = tank.deaths;
            data[pos + 6] = tank.typeId;
            int items = tank.countWeapons();
            data[pos + 5] = tank.countWeapons();
            pos += 7;
            // Items are walked through findNextSlot rather than by position, so only occupied
            // inventory slots are stored. The number written matches countWeapons.
            int index = tank.findNextSlot(-1);
            for (int j = 0; j < items; j++) {
                data[pos + 0] = tank.getWeapons()[index];
                data[pos + 1] = tank.getAmmo()[index];
                pos += 2;
                index = tank.findNextSlot(index);
            }
        }
        ResourceManager.setRecordInts(2, data);
        ResourceManager.flushRecord(2);
    }

    /**
     * A one-int record marks no save, which `getOption` and `canResume` check.
     */
    private void clearSave() {
        saveData = new int[1];
        ResourceManager.setRecordInts(2, saveData);
        ResourceManager.flushRecord(2);
        ResourceIndex.refreshCursor();
    }

    /**
     * A record of fewer than eight ints counts as a first launch.
     */
    private void loadSave() {
        saveData = ResourceManager.getRecordInts(2);
        if (saveData != null && saveData.length >= 8) {
            firstLaunch = saveData[7] > 0;
            return;
        }
        firstLaunch = true;
    }

    /**
     * Resume is refused for trial builds, a missing record, or a finished game saved between
     * rounds. A one-element record passes this check, so callers test the length first.
     */
    private boolean canResume() {
        if (Platform.isTrial()) {
            return false;
        }
        int[] data = saveData;
        if (data == null) {
            return false;
        }
        int rounds = data[2];
        int played = data[3];
        boolean betweenRounds = data[4] == 1;
        if (played >= rounds && betweenRounds) {
            return false;
        }
        return true;
    }

    /**
     * Reads the same layout as `saveGame`. Humans are rebuilt with fresh tanks and their saved
     * type, and CPUs reuse the pooled tanks set up from the typeId at per-tank offset 6. The
     * between-rounds flag is returned.
     */
    private boolean restoreGame() {
        int[] data = saveData;
        if (data == null) {
            return false;
        }
        playerCount = data[0];
        cpuCount = data[1];
        maxRounds = data[2];
        roundNumber = data[3];
        boolean betweenRounds = data[4] == 1;
        difficulty = data[5];
        randomSeed = data[6];
        firstLaunch = data[7] > 0;
        clearArray(tanks);
        int pos = 8;
        for (int i = 0; i < playerCount; i++) {
            Tank tank = createTank(i);
            tank.side = 0;
            tank.tint = tankColors[i];
            addToArray(tanks, tank);
            pos = restoreInventory(tank, data[pos + 5], data, restoreTankStats(tank, data, pos, true));
        }
        ensureCpuTanks();
        for (int i = 0; i < cpuCount; i++) {
            setupCpuTank(i, data[pos + 6]);
            Tank tank = cpuTanks[i];
            int items = data[pos + 5];
            int itemPos = restoreTankStats(tank, data, pos, false);
            addToArray(tanks, tank);
            pos = restoreInventory(tank, items, data, itemPos);
        }
        return betweenRounds;
    }

    /**
     * Items are restored by weapon id through `setAmmo`, so their slot positions need not match
     * the saved order.
     */
    private static int restoreInventory(Tank tank, int items, int[] data, int pos) {
        tank.initWeapons();
        for (int i = 0; i < items; i++) {
            tank.setAmmo(data[pos + 0], data[pos + 1]);
            pos += 2;
        }
        return pos;
    }

    /**
     * Every tank record is seven ints wide, so the returned position skips to the inventory pairs.
     * The itemCount and typeId fields are read by the callers.
     */
    private static int restoreTankStats(Tank tank, int[] data, int pos, boolean withType) {
        tank.money = data[pos + 0];
        tank.score = data[pos + 1];
        if (withType) {
            tank.setType(data[pos + 2]);
        }
        tank.kills = data[pos + 3];
        tank.deaths = data[pos + 4];
        tank.showHealthBar = true;
        return pos + 7;
    }

    /**
     * Four CPU tanks are created once and reused by later games.
     */
    private void ensureCpuTanks() {
        if (cpuTanks == null) {
            cpuTanks = new Tank[4];
            for (int i = 0; i < 4; i++) {
                cpuTanks[i] = new Tank();
                cpuTanks[i].resetForRound();
            }
        }
    }

    /**
     * Table 75 row `typeId` gives the label (column 0), tint (column 5) and type (column 1). Stats
     * are zeroed for a new game.
     */
    private void setupCpuTank(int index, int typeId) {
        cpuTanks[index].resetForRound();
        Tank tank = cpuTanks[index];
        tank.setLabel(ResourceManager.getTableValue(75, typeId, 0));
        tank.tint = ResourceManager.getTableValue(75, typeId, 5);
        tank.setTypeId(typeId);
        tank.setType(ResourceManager.getTableValue(75, typeId, 1));
        tank.kills = 0;
        tank.deaths = 0;
        tank.score = 0;
        tank.settled = false;
    }

    /**
     * Gives each of the four pooled CPU tanks a type row drawn from all of table 75's rows.
     */
    private void pickCpuTanks() {
        ensureCpuTanks();
        int[] typeIds = TextMetrics.randomSet(0, ResourceManager.getHeight(75), 4);
        for (int i = 0; i < 4; i++) {
            setupCpuTank(i, typeIds[i]);
        }
    }

    private void logTouchReset() {
        System.err.println("Resetting touchscreen queue");
        touchCursor = -1;
    }

    /**
     * Continue opens page 20 when a save can resume. New Game, or no resumable save, resets the
     * round count and opens the settings page.
     */
    private void setLaunchMenu(boolean fresh) {
        int menu;
        if (!fresh && getOption(7, 0) == 1) {
            menu = 20;
        } else {
            roundNumber = 0;
            menu = 15;
        }
        ResourceIndex.gotoPage(menu, true);
    }

    /**
     * On the very first play, the first-launch page is shown once before starting.
     */
    private void onBack() {
        if (firstLaunch) {
            firstLaunch = false;
            ResourceIndex.gotoPage(21, false);
            return;
        }
        startNewGame();
    }

    private void resetView() {
        viewMode = VIEW_PAN;
    }

    /**
     * Past round 0, this proceeds to the next round. Otherwise it starts a new game from the
     * settings. The save is written right away with the in-menu flag, so a quit mid-round resumes
     * by respawning.
     */
    private void startNewGame() {
        endingRound = true;
        resetEffectChannels();
        inMenu = true;
        if (roundNumber > 0) {
            beginRoundPlay();
            ResourceIndex.handleAction(9, -1);
        } else {
            startFreshGame(true);
        }
        saveGame();
        setScrollToTank(getCurrentTank());
        resetView();
        resetAim();
        markDirty();
    }

    private void resetAim() {
        chargeLevel = 0;
        charging = false;
    }

    /**
     * If the save was taken between rounds, play resumes at the shop. Otherwise the round is
     * respawned with the saved seed and the camera snaps to the current tank.
     */
    private void continueGame() {
        startFreshGame(false);
        if (restoreGame()) {
            finishRound();
            return;
        }
        spawnRound(false);
        scrollCenter = -1;
        setScrollToTank(getCurrentTank());
        resetView();
        resetAim();
    }

    /**
     * Steps through humans in slot order on the shop page. After the last one, `onBack` starts
     * play.
     */
    private void selectNextHuman() {
        selectedTank = nextHumanIndex(selectedTank);
        if (selectedTank == -1) {
            onBack();
            return;
        }
        if (ResourceIndex.getCurrentPage() == 18) {
            ResourceIndex.setCursor(0);
        }
        ResourceIndex.gotoPage(18, false);
    }

    /**
     * CPU purchases happen first, then the shop opens for the first human.
     */
    private void finishRound() {
        Tank.autoBuyWeapons();
        selectedTank = -1;
        selectNextHuman();
    }

    private void restartLevel() {
        createRoundTanks();
        finishRound();
    }

    private void startFreshGame(boolean spawn) {
        ResourceIndex.handleAction(9, -1);
        setupGame(spawn);
    }

    // Blends two RGB colours; the weight runs from 0 to 1024.
    private static int lerpColor(int from, int to, int alpha) {
        // For example, weight 512 between black and 0xFF0000 gives 0x7F0000. Each channel is
        // pre-shifted to 10 fraction bits so the products stay within int range.
        return ((from & 0xff0000) >> 6) * (1024 - alpha) + ((to & 0xff0000) >> 6) * alpha >> 20 << 16
                | ((from & 0xff00) << 2) * (1024 - alpha) + ((to & 0xff00) << 2) * alpha >> 20 << 8
                | ((from & 0xff) << 10) * (1024 - alpha) + ((to & 0xff) << 10) * alpha >> 20;
    }

    private static int getFieldWidth() {
        return ResourceManager.getWidth(41);
    }

    /**
     * In full-screen attract mode, the field leaves room for two text bars of font height plus 2
     * each.
     */
    private int clampHeight(int height) {
        if (fullscreen && height < TextMetrics.getViewHeight()) {
            int barHeight = TextMetrics.fontHeight(0) + 2;
            height = Math.min(height, TextMetrics.getViewHeight() - 2 * barHeight);
        }
        return height;
    }

    private int getFieldHeight() {
        return clampHeight(Math.min(getBottomEdge() - getTopOffset(), ResourceManager.getHeight(41)));
    }

    public final int getViewTop() {
        return getTopOffset() + getMarginY();
    }

    private int getViewBottom() {
        return getBottomEdge() - getMarginY();
    }

    public final int getViewLeft() {
        return getLeftEdge() + getMarginX();
    }

    private int getViewRight() {
        return getRightEdge() - getMarginX();
    }

    /**
     * Free vertical space is rounded up to even and halved, so 7 spare pixels give a margin of 4
     * on each side.
     */
    private int getMarginY() {
        int height = getBottomEdge() - getTopOffset();
        int margin = Math.max(0, height - terrain.getHeight());
        if ((margin & 1) == 1) {
            margin++;
        }
        return margin >> 1;
    }

    private int getMarginX() {
        int width = getRightEdge() - getLeftEdge();
        int margin = Math.max(0, width - terrain.getWidth());
        if ((margin & 1) == 1) {
            margin++;
        }
        return margin >> 1;
    }

    /**
     * Outside full screen, the field starts below the top bar image 24, which is also where the
     * HUD draws the wind and minimap.
     */
    private int getTopOffset() {
        if (fullscreen) {
            return 0;
        }
        int height = 0;
        Image background = ResourceManager.getImage(24);
        if (background != null) {
            height = background.getHeight();
        }
        return height;
    }

    /**
     * Outside full screen, the field stops above the bottom text bar and the weapon strip. The
     * strip is 4 pixels plus the larger of font 1 and icon 0.
     */
    private int getBottomEdge() {
        int iconHeight = TextMetrics.getSpriteHeight(0);
        int stripHeight = 4 + Math.max(TextMetrics.fontHeight(1), iconHeight);
        return fullscreen ? TextMetrics.getViewHeight() : TextMetrics.getViewHeight() - TextMetrics.fontHeight(0) - 4 - stripHeight;
    }

    private static int getLeftEdge() {
        return 0;
    }

    private static int getRightEdge() {
        return TextMetrics.getViewWidth();
    }

    public final int getViewWidth() {
        return getViewRight() - getViewLeft();
    }

    public final int getViewHeight() {
        return getViewBottom() - getViewTop();
    }

    private boolean isAimingNow() {
        return viewMode == VIEW_CHARGE && isPlayerTurn();
    }

    private void markDirty() {
        needsRedraw = true;
    }

    /**
     * HUD sequence: bottom divider, weapon strip, hint box, weapon name with ammo, charge bar and
     * percentage, aim arrows, and the sliding weapon switch. Then come the top bar with the wind
     * reading and minimap. The dirty flag is cleared at the end.
     */
    private void drawHud(Graphics g) {
        int arrowInset = 50 * TextMetrics.getViewWidth() >> 10;
        int chargeFrom = 8925952;
        int chargeTo = 16711680;
        int width = TextMetrics.getViewWidth();
        int height = TextMetrics.getViewHeight();
        int iconHeight = TextMetrics.getSpriteHeight(0);
        int centerX = width >> 1;
        int right = width;
        int bottomY = height - (TextMetrics.fontHeight(0) + 4);
        g.setColor(uiBorder);
        g.drawLine(0, bottomY, width, bottomY);
        int stripHeight = 4 + Math.max(TextMetrics.fontHeight(1), iconHeight);
        int stripCenterY = bottomY - stripHeight / 2;
        int stripTop = bottomY - stripHeight + 1;
        int stripBodyHeight = stripHeight - 1;
        if (needsRedraw || weaponSwitchTime != -1 && previousWeapon != -1) {
            g.drawLine(0, bottomY - stripHeight, width, bottomY - stripHeight);
            g.setColor(uiBackground);
            g.fillRect(0, stripTop, width, stripHeight - 1);
        }
        drawHint(g, stripTop);
        int clipTop = bottomY - stripHeight + 1;
        int clipHeight = stripHeight - 1;
        Tank currentTank = getCurrentTank();
        String text;
        if (currentTank == null) {
            text = "";
        } else {
            boolean cpu = currentTank.side == 1;
            int weapon = currentTank.getSelectedWeapon();
            int selectedAmmo = currentTank.getSelectedAmmo();
            // A tank with no selected weapon is advanced to its next one, so the strip has a name
            // to show.
            if (weapon == -1) {
                currentTank.selectNextWeapon();
                weapon = currentTank.getSelectedWeapon();
                selectedAmmo = currentTank.getSelectedAmmo();
            }
            text = ResourceManager.getString(ResourceManager.getTableValue(73, weapon, 0));
            if (!cpu && selectedAmmo >= 0) {
                text = text + " X" + String.valueOf(selectedAmmo);
            }
            if (charging && getCurrentTank().side == 0) {
                // Charge is treated as a 0–1024 fraction of the 10240000 maximum. For example,
                // half charge is 512, which fills half the strip width and reads 50%.
                int chargeAmount = TextMetrics.divFixed(chargeLevel, 10240000);
                int chargeSize = TextMetrics.mulFixed(chargeAmount, right - 0);
                g.setColor(lerpColor(chargeFrom, chargeTo, chargeAmount));
                g.fillRect(0, stripTop, chargeSize, stripBodyHeight);
                TextMetrics.drawText(g, 0, String.valueOf(chargeAmount * 100 >> 10), centerX, stripTop - 2, Graphics.BOTTOM | Graphics.RIGHT);
                TextMetrics.drawText(g, 0, "%", centerX + 1, stripTop - 2, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (isAimingNow()) {
                int arrowHalf = TextMetrics.getSpriteHeight(0) / 2;
                int arrowWidth = TextMetrics.getSpriteWidth(0);
                TextMetrics.drawSpriteWithOffset(g, 0, arrowInset, stripCenterY, 0, arrowHalf, 0);
                TextMetrics.drawSpriteWithOffset(g, 0, right - arrowInset, stripCenterY, arrowWidth, arrowHalf, 1);
            }
        }
        if (weaponSwitchTime != -1 && previousWeapon != -1) {
            // Slides the previous weapon name out while the new one slides in.
            int progress = TextMetrics.wave((frame - weaponSwitchTime << 10) / 5, 2);
            int maxOffset = Math.max(TextMetrics.fontHeight(0), iconHeight);
            int offset = progress * maxOffset >> 10;
            String prevText = ResourceManager.getString(ResourceManager.getTableValue(73, previousWeapon, 0));
            int ammo = currentTank.getAmmoFor(previousWeapon);
            if (ammo >= 0) {
                prevText = prevText + " X" + String.valueOf(ammo);
            }
            TextMetrics.pushClip(g);
            g.setClip(0, clipTop, width, clipHeight);
            int prevY;
            int nextY;
            if (weaponSwitchBack) {
                prevY = stripCenterY - offset;
                nextY = stripCenterY + maxOffset - offset;
            } else {
                prevY = stripCenterY + offset;
                nextY = stripCenterY - maxOffset + offset;
            }
            TextMetrics.drawText(g, 1, prevText, centerX, prevY, Graphics.HCENTER | Graphics.VCENTER);
            TextMetrics.drawText(g, 1, text, centerX, nextY, Graphics.HCENTER | Graphics.VCENTER);
            if (progress == 1024) {
                weaponSwitchTime = -1;
                previousWeapon = -1;
            }
            TextMetrics.popClip(g);
        } else if (needsRedraw) {
            TextMetrics.drawText(g, 1, text, centerX, stripCenterY, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(uiBackground);
        g.fillRect(0, 0, width, ResourceManager.getHeight(24));
        int topBarHeight = ResourceManager.getHeight(24);
        g.setColor(uiBorder);
        g.drawLine(0, topBarHeight, width, topBarHeight);
        drawMinimap(g);
        // The wind label sits at x = 20. If half the top bar is shorter than a text line, the
        // label and arrow are vertically centred side by side; otherwise the arrow hangs below the
        // label's centre.
        int leftX = Math.max(8, 20);
        int fontHeight = TextMetrics.fontHeight(1);
        int leftMidY = ResourceManager.getHeight(24) / 2;
        ResourceManager.formatString(17, String.valueOf(Math.abs(windAbs)));
        boolean tinyWind = false;
        if (leftMidY - fontHeight < 0) {
            tinyWind = true;
            TextMetrics.drawText(g, 1, ResourceManager.getString(17), leftX, leftMidY, Graphics.VCENTER | Graphics.LEFT);
        } else {
            TextMetrics.drawText(g, 1, ResourceManager.getString(17), leftX, leftMidY, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (windAbs != 0) {
            int textWidth = TextMetrics.stringWidth(ResourceManager.getString(17), 1);
            int anchor = Graphics.HCENTER | Graphics.TOP;
            int wx;
            if (tinyWind) {
                wx = leftX + (textWidth + 3);
                anchor = Graphics.VCENTER | Graphics.LEFT;
            } else {
                wx = leftX + (textWidth >> 1);
            }
            TextMetrics.drawSpriteAt(g, windAbs > 0 ? 25 : 26, wx, leftMidY, anchor);
        }
        if (needsRedraw) {
            needsRedraw = false;
        }
    }

    /**
     * Scales a height to the target size in 10-bit fixed point. A value equal to the view height
     * maps to the full `value`.
     */
    private int scaleH(int height, int value) {
        return (height << 10) / getViewHeight() * value >> 10;
    }

    /**
     * Fixed-point ratio of a world x to the terrain's scaled width. With a scaled width of 8000, x
     * 2000 on a 200-pixel minimap gives 50.
     */
    private int scaleW(int width, int value) {
        return (width << 10) / getTerrain().getScaledWidth() * value >> 10;
    }

    private int scaleD(int depth, int value) {
        return (depth << 10) / getTerrain().getScaledHeight() * value >> 10;
    }

    /**
     * Draws the terrain profile across the top bar to the right of the wind text. It shows the
     * visible window as a shaded bracketed band, the current tank ringed, and other tanks as small
     * dots.
     */
    private void drawMinimap(Graphics g) {
        int zoneLeft = 21 + TextMetrics.stringWidth(ResourceManager.getString(17), 0) + 20;
        int barHeight = ResourceManager.getHeight(24);
        int screenRight = TextMetrics.getViewWidth();
        int width = screenRight - zoneLeft - 8;
        TextMetrics.drawSpriteAt(g, 24, zoneLeft - 5, 0, Graphics.TOP | Graphics.LEFT);
        getTerrain().sampleHeights(heightSamples);
        // Each of the 29 segments is 1 + width / 29 pixels wide, so the profile can run slightly
        // past `width`, and the clip trims it.
        int step = 1 + width / (heightSamples.length - 1);
        int x = zoneLeft;
        int h = scaleH(heightSamples[0], barHeight);
        // A brightness phase advances 34 per frame and drops 34 per segment. When it wraps below
        // 0, a marker line and two bars are drawn, which makes a band sweep along the profile.
        // `colorAlpha` captures the phase at the current tank's column for its ring.
        int alpha = 34 * (frame % 30);
        TextMetrics.pushClip(g);
        minimapClip[0] = zoneLeft;
        minimapClip[2] = screenRight - 8;
        minimapClip[1] = 0;
        minimapClip[3] = 0 + barHeight;
        TextMetrics.restoreClip(g, minimapClip);
        int colorAlpha = -1;
        int playerX = -1;
        if (getCurrentTank() != null) {
            playerX = scaleW(getCurrentTank().posX, width) + zoneLeft;
        }
        int viewX = getTerrain().getViewX();
        int visibleLeft = scaleW(getTerrain().fromColumn(viewX), width) + zoneLeft;
        int visibleRight = scaleW(getTerrain().fromColumn(viewX + getViewWidth() - 1), width) + zoneLeft;
        g.setColor(16384);
        g.fillRect(visibleLeft, 1, visibleRight - visibleLeft, barHeight - 2);
        for (int i = 0; i < heightSamples.length - 1; i++) {
            int color = lerpColor(65280, 13056, alpha);
            g.setColor(color);
            int prevH = h;
            h = scaleH(heightSamples[i + 1], barHeight);
            g.drawLine(x, prevH + 0, x + step, h + 0);
            x += step;
            if (colorAlpha == -1 && x > playerX) {
                colorAlpha = alpha;
            }
            if ((alpha -= 34) < 0) {
                alpha += 1024;
                g.setColor(color);
                g.drawLine(x, 0, x, barHeight + 0);
                g.setColor(2113568);
                g.fillRect(x - 8, 0, 4, barHeight);
                g.setColor(4227136);
                g.fillRect(x - 4, 0, 4, barHeight);
            }
        }
        int activeCount = countNonNull(activeTanks);
        for (int i = 0; i < activeCount; i++) {
            Tank tank = activeTanks[i];
            int tx = scaleW(tank.posX, width) + zoneLeft;
            int ty = scaleD(tank.posY, barHeight);
            if (tank == getCurrentTank()) {
                g.setColor(lerpColor(12648384, 16384, colorAlpha));
                g.drawArc(tx - 5, ty - 5 + 0 - 2, 10, 10, 0, 360);
                g.setColor(16777215);
            } else {
                g.setColor(65280);
            }
            g.drawArc(tx - 2, ty - 4 + 0, 4, 4, 0, 360);
        }
        g.setColor(12648384);
        g.drawLine(visibleLeft, 1, visibleLeft, barHeight - 2);
        g.drawLine(visibleLeft, 1, visibleLeft + 5, 1);
        g.drawLine(visibleLeft, barHeight - 2, visibleLeft + 5, barHeight - 2);
        g.drawLine(visibleRight, 1, visibleRight, barHeight - 2);
        g.drawLine(visibleRight, 1, visibleRight - 5, 1);
        g.drawLine(visibleRight, barHeight - 2, visibleRight - 5, barHeight - 2);
        TextMetrics.popClip(g);
    }

    /**
     * A charge below 1024000, a tenth of the maximum, is discarded without firing.
     */
    private void fireCharged() {
        if (chargeLevel >= 1024000) {
            fireShot(chargeLevel);
        }
        chargeLevel = 0;
        charging = false;
    }

    private void setScrollToTank(Tank tank) {
        scrollGoal = toScreenSize(tank.posX);
    }

    /**
     * Locks onto the first effect with horizontal velocity. Following stops when that slot no
     * longer holds the same object, since compaction or removal changes it.
     */
    private void followEffects(int count) {
        if (trackedEffect == null) {
            for (int i = 0; i < count; i++) {
                if (effects[i].velX != 0) {
                    trackedIndex = i;
                    trackedEffect = effects[i];
                    break;
                }
            }
        }
        if (trackedEffect != null && effects[trackedIndex] == trackedEffect) {
            scrollGoal = toScreenSize(trackedEffect.posX);
        }
    }

    /**
     * Keeps the view centre at least half a screen from either terrain edge.
     */
    private void clampScroll() {
        int halfWidth = TextMetrics.getViewWidth() >> 1;
        scrollCenter = TextMetrics.clamp(scrollCenter, halfWidth, getTerrain().getWidth() - halfWidth);
        scrollGoal = TextMetrics.clamp(scrollGoal, halfWidth, getTerrain().getWidth() - halfWidth);
    }

    private void scrollTo(int value) {
        scrollGoal = value;
        scrollCenter = value;
        clampScroll();
        getTerrain().setView(scrollCenter - (TextMetrics.getViewWidth() >> 1), 0);
    }

    /**
     * Eases by a third of the remaining distance and snaps once the step truncates to 0. For
     * example, a gap of 90 becomes 60, then 40, and so on down to a final snap.
     */
    private void smoothScroll() {
        int count;
        if ((count = countNonNull(effects)) > 0) {
            followEffects(count);
        }
        if (scrollCenter != scrollGoal) {
            int diff = (scrollGoal - scrollCenter) / 3;
            if (Math.abs(diff) > 0) {
                scrollCenter += diff;
            } else {
                scrollCenter = scrollGoal;
            }
            clampScroll();
            getTerrain().setView(scrollCenter - (TextMetrics.getViewWidth() >> 1), 0);
        }
    }

    private void handleInput() {
        switch (viewMode) {
            case VIEW_PAN: {
                // In pan mode, each tick with left or right held moves the camera 10 columns.
                int dir = TextMetrics.isRightPressed() ? 1 : TextMetrics.isLeftPressed() ? -1 : 0;
                if (dir != 0) {
                    scrollTo(scrollGoal + dir * 10);
                    markDirty();
                    return;
                }
                break;
            }
            // In charge mode, a human can switch weapons with up and down, move with the movement
            // weapon, or aim and charge.
            case VIEW_CHARGE: {
                Tank tank = getCurrentTank();
                if (tank != null && tank.side == 0) {
                    if (TextMetrics.isUpPressed()) {
                        switchToPrevWeapon();
                        return;
                    }
                    if (TextMetrics.isDownPressed()) {
                        switchToNextWeapon();
                        return;
                    }
                    if (tank.getSelectedWeapon() == 41) {
                        moveTank(tank);
                        return;
                    }
                    adjustAngle(tank);
                    chargeFire();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Holding fire adds 230400 per tick, so full charge at 10240000 takes 45 ticks and fires by
     * itself. Release fires if the charge is at least 1024000, which takes five ticks.
     */
    private void chargeFire() {
        if (viewMode != VIEW_CHARGE || !isPlayerTurn()) {
            return;
        }
        if (!TextMetrics.isFirePressed()) {
            if (!charging) {
                return;
            }
            fireCharged();
            charging = false;
        } else {
            if (!charging) {
                charging = true;
            }
            chargeLevel = Math.min(chargeLevel + 230400, 10240000);
            if (chargeLevel == 10240000) {
                fireCharged();
            }
        }
        markDirty();
    }

    /**
     * The aim step starts at 1 degree and grows by 1 after every four ticks held in one direction:
     * 1, 1, 1, 1, 2, 2, 2, 2, 3 and so on. Releasing the key or reversing resets it.
     */
    private void adjustAngle(Tank tank) {
        int direction = 0;
        if (TextMetrics.isLeftPressed()) {
            direction = -1;
        } else if (TextMetrics.isRightPressed()) {
            direction = 1;
        }
        if (direction == 0 || direction != aimDir) {
            aimStep = 1;
            aimRepeat = 0;
            aimDir = direction;
        }
        if (direction != 0) {
            setElevation(tank.aimAngle + direction * aimStep);
            aimRepeat++;
            if (aimRepeat >= 4) {
                aimRepeat = 0;
                aimStep++;
            }
        }
    }

    /**
     * Each successful step left or right uses one unit of the movement weapon's ammo. No ammo
     * means no movement.
     */
    private void moveTank(Tank tank) {
        int ammo;
        if ((ammo = tank.getSelectedAmmo()) <= 0) {
            return;
        }
        boolean moved = false;
        if (TextMetrics.isLeftPressed()) {
            moved = tank.tryMoveLeft();
        } else if (TextMetrics.isRightPressed()) {
            moved = tank.tryMoveRight();
        }
        if (moved) {
            tank.setSelectedAmmo(ammo - 1);
            markDirty();
        }
    }

    /**
     * Compacts by shifting entries down until the first null and clears the last slot, which keeps
     * the live prefix contiguous.
     */
    private static void removeAt(Object[] array, int index) {
        if (array != null) {
            for (int i = index; i < array.length - 1; i++) {
                array[i] = array[i + 1];
                if (array[i] == null) {
                    break;
                }
            }
            array[array.length - 1] = null;
        }
    }

    private static void clearArray(Object[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                array[i] = null;
            }
        }
    }

    private static void addToArray(Object[] array, Object value) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == null) {
                    array[i] = value;
                    return;
                }
            }
        }
    }

    /**
     * Counts only the leading non-null run, so it equals the live count for packed arrays.
     */
    public static final int countNonNull(Object[] array) {
        int count = 0;
        if (array != null) {
            for (int i = 0; i < array.length && array[i] != null; i++) {
                count++;
            }
        }
        return count;
    }

    public final int terrainX(int x) {
        return getTerrain().toScreenX(x);
    }

    public final int terrainY(int y) {
        return getTerrain().toScreenY(y);
    }

    private int toScreenSize(int value) {
        return getTerrain().toColumn(value);
    }

    public final SpriteBatch getLayer() {
        return layer;
    }

    /**
     * Converts degrees to the 1024-unit circle used by `TextMetrics`. For example, 90 degrees
     * becomes 256.
     */
    public static int sinDeg(int degrees) {
        return TextMetrics.sinFixed(degrees * 1024 / 360);
    }

    public static int cosDeg(int degrees) {
        return TextMetrics.cosFixed(degrees * 1024 / 360);
    }

    public static int atanDeg(int y, int x) {
        return TextMetrics.angleOf(y, x) * 360 / 1024;
    }

    public final boolean isSuspended() {
        return TextMetrics.hasFlag(-1);
    }

    /**
     * In mode 2, the command label names the other view mode: string 335 in pan mode and 334 in
     * charge mode.
     */
    public final boolean drawCommandLabel(Graphics g, int font, int x, int y, int anchor) {
        if (TextMetrics.hasFlag(-1)) {
            return true;
        }
        if (ResourceIndex.getMode() == 2) {
            TextMetrics.drawText(g, font, ResourceManager.getString(viewMode == VIEW_PAN ? 335 : 334), x, y, anchor);
            return true;
        }
        return false;
    }

    private void resetEffectChannels() {
        if (attractMode) {
            return;
        }
        for (int i = 0; i < channelPlayed.length; i++) {
            channelPlayed[i] = false;
        }
    }

    /**
     * With no humans, the cooldown is skipped so CPU-only rounds are not slowed by the sound gap.
     */
    private boolean isCooldownOver() {
        return countHumans() == 0 || TextMetrics.getFrameCount() - lastEffectTime >= 10;
    }

    /**
     * Table 33 row: column 0 is the sound, column 1 the vibration entry in table 32, and column 2
     * set to 1 ignores the 10-frame gap. The channel is marked played even when the gap suppresses
     * the sound.
     */
    public final void playEffect(int effectId, int channel) {
        if (attractMode) {
            return;
        }
        if (countHumans() == 0) {
            return;
        }
        int always = ResourceManager.getTableValue(33, effectId, 2);
        if (channelPlayed[channel]) {
            return;
        }
        channelPlayed[channel] = true;
        int now = TextMetrics.getFrameCount();
        if (always != 1 && lastEffectTime >= 0 && now - lastEffectTime < 10) {
            return;
        }
        lastEffectTime = now;
        int sound = ResourceManager.getTableValue(33, effectId, 0);
        int vibration = ResourceManager.getTableValue(33, effectId, 1);
        if (sound >= 0) {
            ResourceIndex.playTrack(sound);
        }
        if (vibration != 0) {
            TextMetrics.vibrate(ResourceManager.getValue(32, vibration));
        }
    }

    /**
     * Settings rows are as tall as the taller of arrow sprite 3 and the font. Shop rows are one
     * text line plus room for the centred count or arrow line.
     */
    public final int getRowHeight(int menu, int slot) {
        switch (menu) {
            case 15: {
                int height = TextMetrics.fontHeight(slot);
                return Math.max(TextMetrics.getSpriteHeight(3), height);
            }
            case 18: {
                int height = TextMetrics.fontHeight(slot);
                return height + Math.max(TextMetrics.getSpriteHeight(2), height);
            }
            default:
                return -1;
        }
    }

    public final boolean hasCustomRows(int menu) {
        switch (menu) {
            case 15:
                return true;
            case 18:
                return true;
            default:
                return false;
        }
    }

    /**
     * Restarts the hint timer and centres the text on x, clamped so the text's width in terrain
     * units stays inside the terrain.
     */
    public final void showHint(int textId, int x, int style, Tank tank) {
        if (attractMode) {
            return;
        }
        hintTimer = 0;
        hintTextId = textId;
        hintX = x;
        hintTank = tank;
        int textWidth = getTerrain().fromColumn(TextMetrics.stringWidth(ResourceManager.getString(textId), 0));
        hintX = Math.min(hintX, getTerrain().getScaledWidth() - (textWidth >> 1));
        hintX = Math.max(hintX, textWidth >> 1);
    }

    private boolean isHintExpired() {
        return hintTimer == -1 || hintTimer > 180;
    }

    /**
     * Advances once per world update and clears the hint after 180 updates.
     */
    private void tickHint() {
        if (hintTimer == -1) {
            return;
        }
        hintTimer++;
        if (isHintExpired()) {
            hintTimer = -1;
            hintTextId = -1;
            hintTank = null;
        }
    }

    /**
     * Draws the hint as a box above the strip: the tank name, then the text wrapped into the
     * remaining width.
     */
    private void drawHint(Graphics g, int bottom) {
        if (hintTextId == -1) {
            return;
        }
        String name = hintTank.getLabel();
        String separator = ": ";
        int nameWidth = TextMetrics.stringWidth(name, 1);
        int textX = nameWidth + TextMetrics.stringWidth(separator, 1);
        String text = ResourceManager.getString(hintTextId);
        int lines = ResourceIndex.splitLines(hintWordBounds, 1, text, g.getClipWidth() - textX - 4);
        int lineHeight = TextMetrics.fontHeight(1);
        int top = bottom - lines * lineHeight - 4;
        TextMetrics.pushClip(g);
        g.setClip(g.getClipX(), top, g.getClipWidth(), bottom - top - 1);
        // The box slides in during the first eighth and out during the last eighth.
        int progress = (hintTimer << 10) / 180;
        if (progress < 128) {
            top = bottom - (TextMetrics.wave(progress << 3, 2) * (lineHeight * lines) >> 10);
        } else if (progress > 896) {
            progress -= 896;
            top = top + (TextMetrics.wave(progress << 3, 1) * (lineHeight * lines) >> 10);
        }
        int left = g.getClipX();
        int boxTop = top;
        int right = g.getClipX() + g.getClipWidth();
        int boxBottom = top + lineHeight * lines + 4;
        TextMetrics.drawTiledImpl(g, 34, left, boxTop, right, bottom - 1);
        g.setColor(uiBorder);
        g.drawRect(left, boxTop, right - left, boxBottom - boxTop - 1 + 4);
        TextMetrics.drawText(g, 1, name, g.getClipX() + 2, top + 2, Graphics.LEFT);
        TextMetrics.drawText(g, 1, separator, g.getClipX() + nameWidth + 2, top + 2, Graphics.LEFT);
        int lineY = top + 2;
        for (int i = 0; i < lines; i++) {
            TextMetrics.drawText(g, 1, text.substring(hintWordBounds[i * 2], hintWordBounds[i * 2 + 1]), textX + 2, lineY, Graphics.LEFT);
            lineY += lineHeight;
        }
        TextMetrics.popClip(g);
    }

    public final boolean isHintFor(Tank tank) {
        return hintTank == tank && !isHintExpired();
    }

    public final void clearHint(Tank tank) {
        if (hintTank == tank) {
            hintTimer = -1;
            hintTextId = -1;
            hintTank = null;
        }
    }

    public final boolean hasTitleBar(int menu) {
        if (menu == 18) {
            return false;
        }
        if (menu == 15) {
            return false;
        }
        return true;
    }

    public final boolean isCashMenu(int menu) {
        return menu == 18;
    }

    public final int getWorldWidth() {
        return worldWidth;
    }

    /**
     * Stored in world units with 10 fraction bits. For example, value 50 and scale 1 give 5000 <<
     * 10.
     */
    public final void setWorldWidth(int value, int scale) {
        worldWidth = 100 * value / scale << 10;
    }

    /**
     * Only the shop page reserves a footer, sized for the three lines that `drawTankRow` draws.
     */
    public final int getFooterY(int menu) {
        switch (menu) {
            case 18:
                return TextMetrics.getViewHeight() - TextMetrics.fontHeight(0);
            default:
                return -1;
        }
    }

    public final int getFooterHeight(int menu) {
        switch (menu) {
            case 18:
                return 3 * TextMetrics.fontHeight(0) + headerPadding + footerPadding;
            default:
                return -1;
        }
    }

    public final void drawTrialOverlay(Graphics g) {
        if (!Platform.isTrial()) {
            return;
        }
        if (ResourceIndex.getMode() == 2) {
            drawTrialLabel(g);
            return;
        }
        drawTrialHint(g);
    }

    /**
     * The trial label blinks, showing on frames where the count mod 20 is 11 to 19. During
     * battlefield drawing it sits at the top of the view, below the top bar.
     */
    private void drawTrialLabel(Graphics g) {
        int menu = ResourceIndex.getCurrentPage();
        int state = ResourceIndex.getMode();
        if (menu == 24) {
            return;
        }
        if (TextMetrics.getFrameCount() % 20 > 10) {
            int y = 0;
            if (redraw || state == 2) {
                y = getViewTop();
            }
            int textWidth = TextMetrics.stringWidth(ResourceManager.getString(339), 1);
            int lineHeight = TextMetrics.fontHeight(1);
            g.setColor(uiBackground);
            g.fillRect(0, y, textWidth + 2, lineHeight + 2);
            g.setColor(uiBorder);
            g.drawRect(0, y, textWidth + 2, lineHeight + 2);
            TextMetrics.drawText(g, 1, ResourceManager.getString(339), 2, y + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawTrialHint(Graphics g) {
        drawTrialLabel(g);
    }

    private static void stampTime(int slot) {
        scrollStartTimes[slot] = TextMetrics.getFrameCount();
    }

    // Draws text clipped to maxWidth; text that does not fit scrolls back and forth.
    private static boolean drawScrollingText(int slot, Graphics g, String text, int font, int x, int y, int anchor, int maxWidth) {
        // Text that fits is drawn plainly, and the method returns false. Callers refresh the menu
        // cursor only on true, so scrolling text keeps being redrawn.
        int textWidth = TextMetrics.stringWidth(text, font);
        if (textWidth <= maxWidth) {
            TextMetrics.drawText(g, font, text, x, y, anchor);
            return false;
        }
        int overflow = textWidth - maxWidth;
        // The cycle is four times the overflow in frames: scroll out, hold, scroll back, hold.
        // With an overflow of 30, frames 0–30 shift left to 30, 31–60 hold, 61–90 return, and
        // 91–119 rest at x.
        int phase = (TextMetrics.getFrameCount() - scrollStartTimes[slot]) % (overflow * 4);
        int textX = phase <= overflow ? x - phase
                : phase <= overflow * 2 ? x - overflow : phase <= overflow * 3 ? x - overflow * 3 + phase : x;
        TextMetrics.pushClip(g);
        int lineHeight = TextMetrics.fontHeight(font);
        int clipX = 0;
        int clipY = 0;
        // The clip box is placed relative to x,y so that it covers maxWidth on the same side as the
        // anchor.
        if ((anchor & Graphics.LEFT) > 0) {
            clipX = x;
        } else if ((anchor & Graphics.RIGHT) > 0) {
            clipX = x - maxWidth;
        } else if ((anchor & Graphics.HCENTER) > 0) {
            clipX = x - maxWidth / 2;
        }
        if ((anchor & Graphics.TOP) > 0) {
            clipY = y;
        } else if ((anchor & Graphics.BOTTOM) > 0) {
            clipY = y - lineHeight;
        } else if ((anchor & Graphics.VCENTER) > 0) {
            clipY = y - lineHeight / 2;
        }
        TextMetrics.clipIntersects(g, clipX, clipY, maxWidth, lineHeight);
        TextMetrics.drawText(g, font, text, textX, y, anchor);
        TextMetrics.popClip(g);
        return true;
    }
}
