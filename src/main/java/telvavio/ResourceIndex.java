/*
 * Runs the front end of a MIDlet as one static controller: a boot sequence, byte-table menu pages,
 * touch hit regions, saved settings and music, with gameplay handed to gameView. update() runs
 * once per tick. It drains touch samples, counts down the music timer, and then either advances
 * the boot phase machine (mode 0) or turns soft keys and navigation keys into handleAction codes
 * (modes 1 and 2). paintFrame draws by mode: boot steps, the current menu page, or the game view,
 * and the loading screen replaces all three while loading is set. Pages are described by pageInfo
 * headers and pageData item rows, and gotoPage is the entry point that saves the old cursor, sets
 * back targets, recomputes enabled flags and lays the page out again. On pointer devices each
 * paint rebuilds the commands table of touch rectangles that processTouch then hit-tests.
 */
package telvavio;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.TankBattle;
import handson.LanguageTable;
import telvavio.midp20.AlertHelper;
import telvavio.mmapi.SoundPlayer;

public final class ResourceIndex {

   /**
    * Receives painting, ticks, page-change hooks and every action code that handleAction does not
    * handle itself; startGameThread creates it.
    */
   public static TankBattle gameView;
   /**
    * Slot 0 is the upper-cased MIDlet-Name, used as the prefix of the record store names; slot 1
    * is MIDlet-Version.
    */
   private static String[] storeNames = new String[2];
   /**
    * One header per page: bytes 0 and 1 are the title string id read as a short (-1 for none),
    * byte 2 is the page type, and bytes 3 and 4 are the left and right soft key slots passed to
    * TextMetrics.setSoftKeys.
    */
   protected static byte[][] pageInfo;
   /**
    * Indexed as [page][item][byte]. Type 2 pages keep only a template row here; the rows they
    * actually show are in textPages.
    */
   protected static byte[][][] pageData;
   /**
    * Play time at which the current boot step began; advanceIfTimedOut measures elapsed time from
    * it.
    */
   private static long pauseStart;
   /**
    * Column 3 of table 22 for the current step: how long the step stays up before it moves on by
    * itself.
    */
   private static int holdTime;
   /**
    * Current row of table 22 in the boot splash sequence, or -1 when no step is showing.
    */
   private static int stepIndex = -1;
   private static int elapsed;
   private static int frameCount;
   /**
    * 0 is the boot sequence, 1 is a menu page and 2 is the game view, as selected in paintFrame
    * and update.
    */
   public static int mode;
   /**
    * Boot phase counter moved forward by advancePhase; 7 and above means boot is finished, which
    * quit and paintTouchGuides check.
    */
   private static int phase;
   private static int currentPage = 7;
   /**
    * Index of the highlighted item on the current page, or -1 when nothing is selected, for
    * example after a fling.
    */
   private static int selectedItem;
   /**
    * Scroll target in whole pixels; it is zero or negative and is kept at or above -maxScroll.
    */
   private static int scrollOffset;
   /**
    * Scroll position actually drawn, in 1/1024 pixel units; layoutPage eases it toward
    * scrollOffset << 10.
    */
   private static int scrollFine;
   /**
    * Per page, the page that the back action (3) goes to; -2 enters the game and -3 returns to
    * boot mode.
    */
   private static byte[] backTargets;
   /**
    * Per page, the selection remembered between visits; gotoPage stores into it and reads from it.
    */
   private static byte[] pageCursors;
   /**
    * Pixel width of each item's label plus padding, filled by layoutItemTexts; it holds widths for
    * up to 40 items.
    */
   private static int[] lineWidths;
   private static int textPadding;
   private static boolean paused;
   /**
    * Top of the item window on screen in pixels, set by layoutPage.
    */
   private static int viewTop;
   /**
    * Height of the item window; when items overflow, layoutPage rounds it down to whole rows.
    */
   private static int viewHeight;
   /**
    * Farthest distance the list can scroll: the total item height minus viewHeight.
    */
   private static int maxScroll;
   private static boolean canScrollUp;
   private static boolean canScrollDown;
   /**
    * Whether the left soft key may fire; moveCursor recomputes it from page 28's rule and
    * gameView.getDisabledSoftKeys.
    */
   private static boolean leftKeyEnabled;
   private static boolean rightKeyEnabled;
   /**
    * Wrapped text lines for a type 2 page, built by wrapText; gotoPage clears it before each page
    * change.
    */
   private static byte[][] textPages;
   private static int returnPage;
   /**
    * Countdown lowered on every menu or game update; the game ticks only while it is negative, and
    * reaching 0 sends the view to returnPage.
    */
   private static int timer;
   private static int menuBase;
   private static int menuTop;
   private static int menuHeight;
   private static int headerHeight;
   private static int textWidth;
   /**
    * Text shown at the bottom of the loading screen; null when no loading screen is up.
    */
   private static String toastMessage;
   /**
    * Sprite drawn at the top right of the page, or -1 for none; gotoPage resets it on every page
    * change.
    */
   private static int iconId;
   private static int extraSpacing;
   /**
    * Two marquee states: [0] for the page title and [1] for the selected item. Their elements are
    * [0] active flag, [1] position in 1/1024 px, [2] and [3] reversal bounds, [4] start delay in
    * calls and [5] direction.
    */
   private static final int[][] itemMetrics = new int[2][6];
   /**
    * Seven saved values: [0] sound on (1) or off (0), [1] and [2] levels given to the player, [3]
    * an option flipped by toggleOption, [4] the language index, and [6] reset to 0 by
    * resetSettings.
    */
   protected static int[] settings;
   /**
    * Volatile because the paint path reads it while showLoadingScreen and hideLoading set it.
    */
   private static volatile boolean loading;
   private static int drawCount;
   private static boolean musicStarted = false;
   private static SoundPlayer player;
   private static int listIndex;
   /**
    * Divisor of the progress bar fill; setLoadTotal can replace the starting value.
    */
   private static int loadTotal = 78;
   private static int loadProgress;
   private static int touchX;
   private static int touchY;
   private static boolean touchActive;
   private static int commandCount;
   /**
    * Up to 64 touch regions of five ints each: x1, y1, x2, y2, and then the command kind in the
    * top byte ORed with a 24-bit index.
    */
   private static final int[] commands = new int[64 * 5];
   private static final int[] hitRect = new int[4];
   private static final int[] rect = new int[4];
   /**
    * -1 means idle; startMusicTimer sets it to 20 and tickMusicTimer counts it down.
    */
   private static int musicTimer = -1;
   private static int menuBaseSave = 0;
   private static boolean initialized = false;
   /**
    * Index of the item being drawn while paintItems runs, and -1 at all other times, so that
    * callbacks into gameView can tell which row is drawn.
    */
   public static int focusIndex = -1;
   /**
    * Position handed to gameView.canSkip, which may move the label by writing new coordinates into
    * it.
    */
   private static final int[] pointerBuf = new int[2];
   private static int pendingSpacing = 0;
   /**
    * Read position in TextMetrics' ring of 40 touch samples; -1 until the first processTouch call.
    */
   private static int lastEventIndex = -1;
   /**
    * Region index hit when the finger went down; a release only triggers a region that matches it,
    * and a drag clears it.
    */
   private static int tapTarget = -1;
   private static int lastTouchY = -1;
   private static int dragStartY = -1;
   /**
    * Pixels moved per drag sample; applyFling reduces it by 5 percent on each call.
    */
   private static int dragVelocity = 0;
   private static int dragDirection = 0;
   private static boolean flicking = false;
   /**
    * TextMetrics frame count at the last press; a release within 5 frames of it counts as a tap.
    */
   private static int dragTime = -1;
   private static boolean effectsEnabled = true;
   public static int rowHeight;
   public static int leftMargin;

   private ResourceIndex() {
   }

   /**
    * TextMetrics is started as the Runnable of a new thread, and it reads TextMetrics.running,
    * which quit clears.
    */
   public static void startGameThread() {
      gameView = new TankBattle();
      new Thread(new TextMetrics()).start();
   }

   /**
    * Works only while the loop is running. Once boot has reached phase 7 the records are flushed
    * behind loading text 79 before running is cleared.
    */
   public static void quit() {
      if(TextMetrics.running) {
         stopMusic();
         if(phase >= 7) {
            showLoadingScreen(79);
            saveRecords();
         }

         TextMetrics.running = false;
      }

   }

   private static void saveRecords() {
      ResourceManager.flushAll();
   }

   /**
    * On pointer devices commandCount is reset at the start of every paint, so processTouch only
    * hit-tests regions queued during the latest frame. A loading screen takes the place of all
    * modes, and the trial overlay is drawn over any other frame.
    */
   protected static final void paintFrame(Graphics g) {
      if(TextMetrics.hasPointer()) {
         commandCount = 0;
      }

      if(loading) {
         paintTitle(g);
      } else {
         switch(mode) {
         case 0:
            paintStep(g);
            break;
         case 1:
            paintPage(g, currentPage);
            break;
         case 2:
            gameView.paintScreen(g);
         }

         // Touch guides are not drawn over the game view.
         if(TextMetrics.hasPointer() && mode != 2) {
            paintTouchGuides(g);
         }

         TankBattle.instance.drawTrialOverlay(g);
      }
   }

   /**
    * One call can pass through several phases because each check reads phase after the one before
    * it: phase 0 moves to 1, loading settings moves to 2, and phase 2 then starts resource
    * loading. Phase 2 does not advance inside this method; advanceAfterLoad is what moves it on.
    * Phase 4 waits on page 28 when the platform reports no language, phase 6 steps through the
    * splash screens, and phase 7 opens page 0.
    */
   private static final void updateState() {
      if(phase == 0) {
         stepIndex = -1;
         advancePhase();
      }

      if(phase == 1) {
         loadSettings();
         advancePhase();
      }

      if(phase == 3) {
         TextMetrics.init();
         initGame();
         advancePhase();
      }

      if(phase == 4) {
         if(LanguageTable.getLanguageCode() == null) {
            gotoPage(28, false);
            return;
         }

         advancePhase();
      }

      if(phase == 2) {
         // Loading starts only when nothing is registered yet, so later ticks in phase 2 do
         // nothing here.
         if(ResourceManager.getCount() == 0) {
            ResourceManager.loadResources();
         }

      } else {
         if(phase == 5) {
            gameView.init();
            loadResources();
            advancePhase();
         }

         // Phase 6 keeps running the splash timer until nextStep reaches step 6 and moves it to
         // phase 7.
         if(phase < 7) {
            advanceIfTimedOut();
            return;
         }

         if(phase == 7) {
            // gotoPage switches to mode 1, so update stops calling this state machine.
            gotoPage(0, false);
            return;
         }

      }
   }

   public static final void clearRect() {
      ResourceManager.setEmptyRect(rect);
   }

   private static final void advancePhase() {
      // Clears pending keys so that a press made during one phase does not act in the next.
      TextMetrics.resetKeys();
      ++phase;
   }

   protected static final void update() {
      // Touch runs first, so keys pressed by a tap are already queued when the handlers below
      // consume them.
      if(TextMetrics.hasPointer()) {
         processTouch();
      }

      if(!loading) {
         tickMusicTimer();
         if(mode == 0) {
            updateState();
         } else {
            if(player != null) {
               player.update();
            }

            // A consumed soft key action ends this update, and nothing moves while LanguageTable
            // blocks input.
            if(!handleKeyEvent() && !LanguageTable.isInputBlocked()) {
               // The game ticks only when no countdown is running (timer below zero).
               if(mode == 2 && timer < 0) {
                  gameView.tick();
               }

               --timer;
               if(timer == 0) {
                  gotoPage(returnPage, false);
               }

               // Cursor keys drive the menu only on mode 1 pages, while the game view is not busy
               // and the page type is not 3.
               if(mode == 1 && !gameView.isBusy() && getPageType(currentPage) != 3) {
                  if(TextMetrics.consumeUp()) {
                     dragDirection = 0;
                     navigate(currentPage, selectedItem - 1, -1, false);
                  }

                  if(TextMetrics.consumeDown()) {
                     dragDirection = 0;
                     navigate(currentPage, selectedItem + 1, 1, false);
                  }

                  if(TextMetrics.consumeFire()) {
                     int key;
                     // The left soft key is used unless it is negative or row 3, in which case the
                     // right one is used.
                     if((key = TextMetrics.getLeftSoftKey()) < 0 || key == 3) {
                        key = TextMetrics.getRightSoftKey();
                     }

                     if(key >= 0 && key != 3) {
                        activateCursor();
                     }
                  }

                  // On a repeatable view one pending left press, or else one right press, is taken
                  // here, so that press does not reach the page handlers below.
                  if(gameView.isRepeatable() && !TextMetrics.consumeLeft()) {
                     TextMetrics.consumeRight();
                  }

                  // On page 14, left and right move through the template list by -1 and +1.
                  if(currentPage == 14) {
                     if(TextMetrics.consumeLeft()) {
                        handleAction(19, -1);
                     }

                     if(TextMetrics.consumeRight()) {
                        handleAction(19, 1);
                     }
                  }

                  // Pages 18 and 15 turn left and right into actions 27 and 28, which go to
                  // gameView.onAction.
                  if(currentPage == 18 || currentPage == 15) {
                     if(TextMetrics.consumeLeft()) {
                        handleAction(27, -1);
                     }

                     if(TextMetrics.consumeRight()) {
                        handleAction(28, -1);
                     }
                  }
               }

            }
         }
      }
   }

   /**
    * A step whose column 2 in table 22 is 1 waits for a key and shows the prompt text instead of
    * the progress bar.
    */
   private static final boolean isStepDone() {
      return stepIndex >= 0 && ResourceManager.getTableValue(22, stepIndex, 2) == 1;
   }

   private static final boolean isStepSkippable() {
      // Key 1040 is the one processTouch presses for a tap in mode 0, so a tap skips a step that
      // is waiting.
      return isStepDone() && TextMetrics.consumeKey(1040);
   }

   /**
    * The previous step's image is unloaded before the new one is ensured, so only one splash image
    * stays loaded. The step's hold time comes from column 3.
    */
   private static final void beginStep(int i) {
      pauseStart = TextMetrics.getPlayTime();
      holdTime = ResourceManager.getTableValue(22, i, 3);
      stepIndex = i;
      int cell;
      if((cell = getStepNumber(stepIndex - 1)) >= 0) {
         ResourceManager.unload(cell);
      }

      if((cell = getStepNumber(stepIndex)) >= 0) {
         ResourceManager.ensureLoaded(cell);
      }

      TextMetrics.repaintNow();
   }

   private static final void advanceIfTimedOut() {
      if(isStepSkippable()) {
         nextStep();
      } else {
         // elapsed is stored in a field because paintStep passes it to gameView.drawSplash.
         elapsed = (int)(TextMetrics.getPlayTime() - pauseStart);
         if(elapsed > holdTime) {
            nextStep();
         }
      }

   }

   /**
    * Does nothing while no step is active. Step 4 jumps to page 10 and returns without starting
    * it. When LanguageTable has an intro page, step 3 opens page 26 but is still started. Reaching
    * step 6 ends the sequence and advances the phase.
    */
   public static void nextStep() {
      if(stepIndex >= 0) {
         int cell;
         if((cell = getStepNumber(stepIndex)) >= 0) {
            ResourceManager.unload(cell);
         }

         ++stepIndex;
         if(stepIndex == 4) {
            gotoPage(10, false);
            return;
         }

         if(LanguageTable.hasIntroPage() && stepIndex == 3) {
            gotoPage(26, false);
         }

         if(stepIndex == 6) {
            advancePhase();
            stepIndex = -1;
         } else {
            beginStep(stepIndex);
         }
      }
   }

   /**
    * With def true it fills defaults: language -1, sound off, both levels 50 and option [3] set to
    * 1. Whether def is true or false, slot 6 is set to 0 and the other slots are left as they are,
    * or zero when the array is new.
    */
   private static final void resetSettings(boolean def) {
      if(settings == null) {
         settings = new int[7];
      }

      if(def) {
         settings[4] = -1;
      }

      if(def) {
         settings[0] = 0;
         settings[1] = 50;
         settings[2] = 50;
         settings[3] = 1;
      }

      for(int i = 6; i < 7; ++i) {
         settings[6] = 0;
      }

   }

   public static final int getSetting(int n) {
      return settings[n];
   }

   private static final void loadSettings() {
      // Record 0 (the _opt store) holds the settings array; the _his and _sav names are registered
      // at the same positions 1 and 2.
      String[] records = new String[]{storeNames[0] + "_opt", storeNames[0] + "_his", storeNames[0] + "_sav"};
      ResourceManager.setRecordNames(records);
      settings = ResourceManager.getRecordInts(0);
      int locale;
      // A missing record or error code 1 falls back to defaults. A record of the wrong length is
      // deleted and replaced with defaults marked dirty, so the next flush writes it again.
      if(settings == null || ResourceManager.takeErrorCode() == 1) {
         resetSettings(true);
      } else if(settings.length != 7) {
         ResourceManager.deleteRecord(0);
         settings = null;
         resetSettings(true);
         ResourceManager.markDirty(0);
      }

      locale = settings[4];
      // A language code from the platform takes priority, and its resolved index is written back
      // into settings[4].
      if(LanguageTable.getLanguageCode() != null) {
         ResourceManager.setLanguage(LanguageTable.getLanguageCode());
         settings[4] = ResourceManager.langIndex;
      } else {
         // When the platform gives no language, a stored 5 or -1 starts with language index 0.
         if(locale == 5 || locale == -1) {
            locale = 0;
         }

         ResourceManager.setLanguageIndex(locale);
      }

   }

   /**
    * Only the first request acts until setMode(2) clears paused. A menu page of type 4 stays where
    * it is; otherwise resumePage runs.
    */
   protected static final void onPauseRequested() {
      TextMetrics.resetKeys();
      if(!paused) {
         paused = true;
         if(mode != 0) {
            if(mode != 2 && getPageType(currentPage) == 4) {
               return;
            }

            resumePage();
         }
      }

   }

   /**
    * Only acts in game mode. It opens page 1, or returnPage when a countdown was running, and in
    * that case it also stops the countdown.
    */
   private static void resumePage() {
      int nextPage = 1;
      if(mode == 2) {
         if(timer > 0) {
            timer = -1;
            nextPage = returnPage;
         }

         gotoPage(nextPage, false);
      }
   }

   /**
    * Counts down once per update from startMusicTimer's 20. At 0 it starts music if sound is on,
    * the mode is 0 or 1, and the game allows it; it then stops at -1.
    */
   private static final void tickMusicTimer() {
      if(TextMetrics.running && musicTimer >= 0) {
         // Music starts only if settings exist, sound is on, the mode is boot or menu, and the
         // game view allows it.
         if(musicTimer == 0 && settings != null && getSetting(0) == 1 && (getMode() == 1 || getMode() == 0) && gameView.canStart()) {
            startMusic(true);
         }

         --musicTimer;
      }

   }

   public static final void startMusicTimer() {
      musicTimer = 20;
   }

   private static int getPageType(int page) {
      return pageInfo[page][2];
   }

   private static int getPageId(int page) {
      // The title id is a big-endian short in header bytes 0 and 1.
      return ResourceManager.readShortAt(pageInfo[page], 0);
   }

   /**
    * Pages with no selection send the back action. Type 2 pages always use row 0's action, because
    * their visible rows are text lines. Action and argument bytes are read unsigned with & 255.
    */
   private static final void activateCursor() {
      if(selectedItem >= 0) {
         if(countEnabledItems(currentPage) > 0) {
            int index = getPageType(currentPage) == 2?0:selectedItem;
            byte[] b = pageData[currentPage][index];
            handleAction(b[2] & 255, b[3] & 255);
         }
      } else {
         sendAction(3);
      }
   }

   /**
    * Only setting 0 is flipped here; for other indexes the method only re-applies volume and
    * music. A page whose back target is 1 plays the game's track instead of the menu music.
    */
   private static final void toggleSetting(int n) {
      int value = settings[n];
      if(n == 0) {
         settings[n] = value == 0?1:0;
      }

      syncPlayerVolume();
      if(backTargets[currentPage] == 1) {
         playTrack(gameView.getGameTrack());
      } else {
         startMusic(true);
      }

      refreshCursor();
   }

   private static final void formatSoundState() {
      // Puts string 50 when sound is on and 51 when it is off into format slot 2.
      ResourceManager.formatString(2, ResourceManager.getString(settings[0] == 0?51:50));
   }

   public static final void sendAction(int code) {
      // 255 is the argument that callers without a specific argument pass.
      handleAction(code, 255);
   }

   /**
    * Central action dispatcher. Codes not handled here go to gameView.onAction.
    */
   public static final void handleAction(int action, int arg) {
      switch(action) {
      case 0:
         return;
      case 1:
         activateCursor();
         return;
      case 2:
         sendAction(3);
         return;
      case 3:
         // backTargets holds each page's back target. -2 enters the game and -3 returns to boot
         // mode.
         if(backTargets[currentPage] == -2) {
            sendAction(4);
            return;
         }

         if(backTargets[currentPage] == -3) {
            setMode(0, -1);
            return;
         }

         gotoPage(backTargets[currentPage], false);
         return;
      case 4:
         setMode(2, -1);
         return;
      case 5:
         resumePage();
         return;
      // 6 uses gotoPage with nav true, so the target page's back target becomes the current page;
      // 7 and 8 keep the existing back target.
      case 6:
         gotoPage(arg, true);
         return;
      case 7:
         gotoPage(arg, false);
         return;
      case 8:
         gotoPage(arg, false);
         return;
      case 9:
         TextMetrics.setSoftKeys(-1, -1);
         gameView.resetBattle(true);
         setMode(2, -1);
         return;
      case 10:
         gameView.restart(true);
         setMode(2, -1);
         return;
      case 11:
         handleAction(8, 0);
         return;
      case 12:
         quit();
         return;
      // Deletes all records and resets only settings slot 6 (resetSettings(false)) before
      // returning to the previous page.
      case 13:
         showLoadingScreen(80);
         ResourceManager.deleteAll();
         resetSettings(false);
         gameView.onShow();
         hideLoading();
         sendAction(3);
         return;
      case 14:
         toggleSetting(arg);
         return;
      case 15:
         // Flips a setting like toggleSetting but without re-applying sound or music.
         int value = settings[arg];
         settings[arg] = value == 0?1:0;
         refreshCursor();
         return;
      case 16:
         toggleOption();
         saveSettings();
         return;
      case 18:
         activatePage(14);
         return;
      // Steps listIndex by arg, wrapping past either end, and skips templates that are null or
      // blank. With 3 strings, listIndex 2 and arg 1, listIndex becomes 3 and wraps to 0.
      case 19:
         String name;
         do {
            listIndex += arg;
            if(listIndex < 0) {
               listIndex = ResourceManager.getStringCount() - 1;
            }

            if(listIndex >= ResourceManager.getStringCount()) {
               listIndex = 0;
            }
         } while((name = ResourceManager.getTemplate(listIndex)) == null || name.trim().length() <= 0);

         ResourceManager.setString(98, ResourceManager.getTemplate(listIndex));
         showPageNumber();
         refreshCursor();
         return;
      // 23 and 24 answer the boot sound prompt: they set sound on or off, move to the next splash
      // step, go back to boot mode and save.
      case 23:
         settings[0] = 1;
         nextStep();
         setMode(0, -1);
         saveSettings();
         startMusic(true);
         return;
      case 24:
         settings[0] = 0;
         nextStep();
         setMode(0, -1);
         saveSettings();
         return;
      // The language is chosen here. During boot this call moves the phase past the language step
      // and returns to mode 0; after boot it goes back to the previous page.
      case 39:
         ResourceManager.loadLanguage(arg);
         showLoadingScreen(78);
         settings[4] = ResourceManager.langIndex;
         saveSettings();
         loadResources();
         hideLoading();
         if(phase >= 7) {
            sendAction(3);
         } else {
            advancePhase();
            setMode(0, -1);
         }

         return;
      case 41:
         showMessage(LanguageTable.getInfoText());
         return;
      default:
         gameView.onAction(action, arg);
      }
   }

   /**
    * Configures page 14 for its context: right soft key 6 in game and 3 otherwise. A trailing item
    * with id 27 gets action 4 (resume game) in game and 3 (back) otherwise.
    */
   private static final void activatePage(int page) {
      int n = mode == 2?6:3;
      pageInfo[page][4] = (byte)n;
      int lastItem = getPageSize(page) - 1;
      if(getPageItemId(page, lastItem) == 27) {
         n = mode == 2?4:3;
         pageData[page][lastItem][2] = (byte)n;
      }

      gotoPage(page, true);
   }

   /**
    * Any shown message ends the application, because showAlert calls quit afterwards.
    */
   private static void showMessage(String text) {
      showAlert(text);
   }

   /**
    * Music stops half a second before the alert, and quit runs after it. Exceptions are
    * swallowed.
    */
   private static void showAlert(String text) {
      try {
         stopMusic();

         try {
            Thread.sleep(500L);
         } catch (Exception ignored) {
         }

         AlertHelper.show(Tinlet.instance, text);
         quit();
      } catch (Exception e) {
      }

   }

   /**
    * Rebuilds the current page through gotoPage and then puts the previous selection back. On
    * pages other than types 2 and 5 this happens only if that row still exists and is enabled;
    * otherwise gotoPage's own choice stays.
    */
   public static final void refreshCursor() {
      if(mode == 1) {
         int oldItem = selectedItem;
         gotoPage(currentPage, false);
         boolean redraw = true;
         int type;
         if((type = getPageType(currentPage)) != 2 && type != 5) {
            redraw = oldItem < pageData[currentPage].length && pageData[currentPage][oldItem][4] != 0;
         }

         if(redraw) {
            navigate(currentPage, oldItem, 0, false);
         }
      }
   }

   /**
    * Flips option [3] and calls TextMetrics.vibrate with 550 as feedback.
    */
   private static final void toggleOption() {
      int v = settings[3] == 0?1:0;
      settings[3] = v;
      TextMetrics.vibrate(550);
      refreshCursor();
   }

   public static final int getStepNumber(int step) {
      // Column 0 of table 22 is the image cell for a step; a negative step gives -1.
      return step >= 0?ResourceManager.getTableValue(22, step, 0):-1;
   }

   private static final void paintStep(Graphics g) {
      if(stepIndex >= 0) {
         // Column 4 equal to 1 means the game draws the step, which it does only for step 5; other
         // steps draw their image.
         if(ResourceManager.getTableValue(22, stepIndex, 4) == 1) {
            if(stepIndex == 5) {
               gameView.drawSplash(g, elapsed);
            }
         } else {
            paintPageImage(g, stepIndex);
         }
      }

      boolean stepDone = isStepDone();
      // The progress bar appears from phase 2 until a step starts waiting; after that the prompt
      // text replaces it.
      if(phase >= 2 && !stepDone) {
         paintProgress(g);
      } else if(stepDone) {
         paintStatusText(g);
      }

      ++frameCount;
   }

   /**
    * Fills with column 1's colour, then centres an image shorter than the view and top-aligns a
    * taller one. Without a loaded image the step's column 5 string, if any and if font 0 exists,
    * is drawn centred above the middle of the view.
    */
   public static void paintPageImage(Graphics g, int step) {
      int cell = getStepNumber(step);
      if(ResourceManager.isLoaded(cell)) {
         g.setColor(ResourceManager.getTableValue(22, step, 1));
         g.fillRect(0, 0, TextMetrics.viewWidth, TextMetrics.viewHeight);
         if(ResourceManager.getHeight(cell) < TextMetrics.viewHeight) {
            TextMetrics.drawSpriteAt(g, cell, TextMetrics.viewWidth >> 1, TextMetrics.viewHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         } else {
            TextMetrics.drawSpriteAt(g, cell, TextMetrics.viewWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
         }
      } else {
         g.setColor(-16771840);
         g.fillRect(0, 0, TextMetrics.viewWidth, TextMetrics.viewHeight);
         int key;
         int font;
         if(step >= 0 && (key = ResourceManager.getTableValue(22, step, 5)) >= 0 && (font = TextMetrics.getFontId(0)) >= 0) {
            TextMetrics.drawText(g, 0, ResourceManager.getString(key), TextMetrics.getViewWidth() >> 1, TextMetrics.getViewHeight() >> 1, Graphics.HCENTER | Graphics.BOTTOM);
         }
      }

   }

   public static int getCurrentStep() {
      return stepIndex;
   }

   /**
    * Bar geometry is in 1/1024 of the view, with odd sizes rounded down to even and the height
    * forced to at least 1. On a 240 px wide view, the width is 210 and x is 14. The fill is innerW
    * * loadProgress / loadTotal; with innerW 210, loadTotal 78 and loadProgress 39 it is 104 px.
    */
   private static void paintProgress(Graphics g) {
      // The bar is drawn only until the last resource index is reached.
      if(ResourceManager.getIndex() < ResourceManager.getCount() - 1) {
         int barW = TextMetrics.viewWidth * 900 >> 10;
         int barH = TextMetrics.viewHeight * 0 >> 10;
         int barX = TextMetrics.viewWidth * 62 >> 10;
         int barY = TextMetrics.viewHeight * 1000 >> 10;
         int innerW = TextMetrics.viewWidth * 900 >> 10;
         int innerH = TextMetrics.viewHeight * 1 >> 10;
         if((barW & 1) != 0) {
            --barW;
         }

         if((barH & 1) != 0) {
            --barH;
         }

         if((innerW & 1) != 0) {
            --innerW;
         }

         if((innerH & 1) != 0) {
            --innerH;
         }

         if(innerH < 1) {
            innerH = 1;
         }

         if(barH < 1) {
            barH = 1;
         }

         // The inner fill is centred inside the outer bar; with equal widths, as here, innerX
         // equals barX.
         int innerX = barX + (barW - innerW >> 1);
         int innerY = barY + (barH - innerH >> 1);
         int w = innerW * 1024 / loadTotal * loadProgress >> 10;
         if(w > 0) {
            g.setColor(-15643869);
            g.fillRect(barX, barY, barW, barH);
            g.setColor(-16732353);
            g.fillRect(innerX, innerY, w, innerH);
         }

      }
   }

   private static void paintStatusText(Graphics g) {
      // String 91 in font 7, centred and 5 px above the bottom edge.
      int y = TextMetrics.getViewHeight() - TextMetrics.fontHeight(7) - 5;
      drawText(g, ResourceManager.getString(91), TextMetrics.getViewWidth() >> 1, y, Graphics.HCENTER | Graphics.TOP);
   }

   private static void drawText(Graphics g, String text, int x, int y, int anchor) {
      TextMetrics.drawText(g, 7, text, x, y, anchor);
   }

   public static final void restoreMenuBase() {
      menuBase = menuBaseSave;
   }

   /**
    * A footer position from the game view (anything but -1) replaces menuBase as the bottom of the
    * item window.
    */
   private static int getMenuLimit() {
      int limit;
      return (limit = gameView.getFooterY(currentPage)) != -1?limit:menuBase;
   }

   /**
    * headerHeight is the arrow sprite's height plus 3. rowHeight is font 2's height plus 6 px of
    * padding. The menu bottom is capped so image 8 and 3 more pixels fit under it, and
    * menuBaseSave keeps menuBase for restoreMenuBase.
    */
   public static final void initLayout() {
      headerHeight = TextMetrics.getSpriteHeight(0) + 3;
      rowHeight = 3 + TextMetrics.fontHeight(2) + 3 + Math.abs(0);
      menuHeight = TextMetrics.getBottomBarY();
      menuHeight = Math.min(menuHeight, TextMetrics.viewHeight - ResourceManager.getHeight(8) - 2 - 1);
      menuTop = menuHeight;
      menuBase = menuTop - headerHeight;
      menuBaseSave = menuBase;
      textWidth = TextMetrics.viewWidth - 8;
   }

   private static int getItemHeight(int font, int type, int page) {
      if(page == -1) {
         page = currentPage;
      }

      int override;
      // A height from the game view wins; -1 means use the font height.
      if((override = gameView.getRowHeight(page, font)) != -1) {
         return override;
      } else {
         int h = TextMetrics.fontHeight(font);
         return TextMetrics.isVisible(font)?h + 0:h;
      }
   }

   private static void initGame() {
      initLayout();
      // These per-page arrays take their size from pageInfo, so they must be created after the
      // page tables exist. Page 0's back target starts as 9.
      backTargets = new byte[pageInfo.length];
      setBackTarget(0, 9);
      pageCursors = new byte[pageInfo.length];
      lineWidths = new int[40];
      loadResources();
      initialized = true;
   }

   private static boolean isInitialized() {
      return initialized;
   }

   public static final boolean isReady() {
      return phase > 5;
   }

   private static final void loadResources() {
      // Fills format slots from storeNames and puts string 90 into slot 3 before the game view
      // releases its data.
      ResourceManager.formatStrings(0, storeNames);
      ResourceManager.formatString(3, ResourceManager.getString(90));
      gameView.release();
   }

   public static final void insertItem(int page, int labelId, int action, int arg, int tag) {
      insertEntry(page, getPageSize(page), labelId, action, arg, tag);
   }

   /**
    * Builds an array one row longer: rows before index keep their position and rows at or after it
    * move down one. With n=3 and index 1, source rows 0, 1 and 2 land at 0, 2 and 3. The new row
    * is enabled and gets the label id in bytes 0 and 1.
    */
   private static void insertEntry(int page, int index, int labelId, int action, int arg, int tag) {
      int n;
      byte[][] src;
      byte[][] dst = new byte[(n = (src = pageData[page]).length) + 1][6];

      for(int i = 0; i < n; ++i) {
         System.arraycopy(src[i], 0, dst[i < index?i:i + 1], 0, 6);
      }

      byte[] b;
      (b = dst[index])[2] = (byte)action;
      b[3] = (byte)arg;
      b[5] = (byte)tag;
      b[4] = 1;
      writeShort(b, labelId);
      pageData[page] = dst;
   }

   /**
    * Overwrites an existing row in place and marks it enabled; the index must already exist.
    */
   public static final void setEntry(int page, int index, int labelId, int action, int arg, int tag) {
      pageData[page][index][2] = (byte)action;
      pageData[page][index][3] = (byte)arg;
      pageData[page][index][5] = (byte)tag;
      pageData[page][index][4] = 1;
      writeShort(pageData[page][index], labelId);
   }

   /**
    * Returns the first item whose label id equals key, or -1.
    */
   public static final int indexOfValue(int page, int key) {
      int found = -1;
      int n = getPageSize(page);

      for(int i = 0; i < n; ++i) {
         if(getPageItemId(page, i) == key) {
            found = i;
            break;
         }
      }

      return found;
   }

   protected static final void ensurePlayer() {
      if(player == null) {
         player = new SoundPlayer();
      }

   }

   private static void startMusic(boolean loop) {
      // Track 28 is the menu music. It plays with force set, so this call does not check the sound
      // setting; playTrack does.
      playTrackWithLoop(28, true, loop);
      musicStarted = true;
   }

   public static final void playTrack(int screenId) {
      // Plays a screen track only when sound is on, without force or looping.
      if(getSetting(0) != 0) {
         playTrackWithLoop(screenId, false, false);
      }
   }

   private static final void playTrackWithLoop(int screenId, boolean force, boolean loop) {
      if(player != null) {
         syncPlayerVolume();
         // A negative id still re-applies the volume but plays nothing.
         if(screenId >= 0) {
            player.play(screenId, force, loop);
         }

      }
   }

   /**
    * Player errors are ignored. Clearing musicStarted lets gotoPage start the menu music again on
    * the way back to page 0.
    */
   public static final void stopMusic() {
      try {
         if(player != null) {
            player.stop();
         }
      } catch (Exception e) {
      }

      musicStarted = false;
   }

   private static final void syncPlayerVolume() {
      if(player != null) {
         int[] s = settings;
         int value = s[0];
         int volume = s[1];
         int pan = s[2];
         // Both levels are multiplied by settings[0], so sound off gives 0 and 0; sound on with
         // levels 50 and 50 passes 50 and 50.
         player.setVolume(volume * value, pan * value);
      }
   }

   /**
    * Loading screen: the game frame stays behind it once boot is ready outside mode 0; otherwise
    * the view is filled with a plain colour. The toast text sits 5 px from the bottom-left corner.
    */
   private static final void paintTitle(Graphics g) {
      TextMetrics.pushClip(g);
      g.setClip(0, 0, TextMetrics.getViewWidth(), TextMetrics.getViewHeight());
      if(mode != 0 && isReady()) {
         gameView.drawFrame(g, -1);
      } else {
         g.setColor(-16771840);
         g.fillRect(0, 0, TextMetrics.viewWidth, TextMetrics.viewHeight);
      }

      ++drawCount;
      if(toastMessage != null) {
         drawLabel(g, 11, toastMessage, 5, TextMetrics.viewHeight - TextMetrics.fontHeight(11) - 5, Graphics.TOP | Graphics.LEFT, 5);
      }

      TextMetrics.popClip(g);
   }

   private static final void paintPage(Graphics g, int pageId) {
      TextMetrics.pushClip(g);
      if(!isReady()) {
         g.setColor(-16771840);
         g.fillRect(0, 0, TextMetrics.viewWidth, TextMetrics.viewHeight);
      }

      // Type 2 pages draw their text lines from textPages rather than from pageData.
      int type = getPageType(pageId);
      byte[][] items;
      if((items = getPageItems(pageId)) == null) {
         return;
      }

      int n = items.length;
      leftMargin = 0;
      int width = textWidth;
      int cx = TextMetrics.getViewWidth() >> 1;
      if(iconId >= 0) {
         TextMetrics.drawSpriteAt(g, iconId, TextMetrics.viewWidth - ResourceManager.getWidth(iconId) - 4, getHeaderOffset() - ResourceManager.getHeight(iconId) - 4, Graphics.TOP | Graphics.LEFT);
      }

      if(isReady()) {
         gameView.drawFrame(g, pageId);
      }

      // Skip bits from the language table and the game view: bit 2 hides the title and bit 1 hides
      // the item list.
      int skip = 0;
      if(isReady()) {
         skip |= LanguageTable.getHiddenParts(pageId);
         skip |= gameView.drawStatus(g, pageId);
      }

      if((skip & 2) == 0) {
         int id = getPageId(pageId);
         int w = leftMargin + 2;
         if(id != -1) {
            if(itemMetrics[0][0] != 0) {
               // A title wider than the text area is drawn at its marquee position, which
               // stepScroller advances on each paint.
               w = TextMetrics.viewWidth - stepScroller(itemMetrics[0]);
            }

            drawLabel(g, 2, ResourceManager.getString(id), w, 3, Graphics.TOP | Graphics.LEFT, 1);
         }
      }

      if(n > 0 && (skip & 1) == 0) {
         int avail;
         if((avail = countEnabledItems(pageId)) > 0) {
            // Layout runs on every paint with easing, so scrollFine moves a quarter of the way
            // toward the target each frame.
            layoutPage(currentPage, true, false);
            int sy = getScrollY();
            TextMetrics.pushClip(g);
            if(TextMetrics.clipIntersects(g, leftMargin + 4, viewTop, width, viewHeight + 1)) {
               paintItems(g, type, items, n, leftMargin, sy);
            }

            TextMetrics.popClip(g);
            // w is the y of the up arrow just above the item window and h the y of the down arrow
            // just below it.
            int w = viewTop - 0 - TextMetrics.getSpriteHeight(0);
            int h = viewTop + viewHeight + 0;
            // Both arrows are first drawn with frames 2 and 3; frames 0 and 1 are drawn over them
            // on whichever side can still scroll.
            if(hasScrollableItems(pageId) && effectsEnabled) {
               TextMetrics.drawSpriteCentered(g, 0, cx, w, 2);
               if(TextMetrics.hasPointer()) {
                  // On pointer devices each arrow also becomes a touch region whose index is a key
                  // code.
                  queueArrowRegion(cx, w, 1);
               }

               TextMetrics.drawSpriteCentered(g, 0, cx, h, 3);
               if(TextMetrics.hasPointer()) {
                  queueArrowRegion(cx, h, 4);
               }
            }

            if(canScrollUp) {
               TextMetrics.drawSpriteCentered(g, 0, cx, w, 0);
               if(TextMetrics.hasPointer()) {
                  queueArrowRegion(cx, w, 1);
               }
            }

            if(canScrollDown) {
               TextMetrics.drawSpriteCentered(g, 0, cx, h, 1);
               if(TextMetrics.hasPointer()) {
                  queueArrowRegion(cx, h, 4);
               }
            }
         }
      }

      TextMetrics.popClip(g);
   }

   private static boolean hasScrollableItems(int pageId) {
      int type = getPageType(pageId);
      int avail;
      // Pages with fewer than two enabled items never show the idle arrows; neither do types 2, 3
      // and 5, nor an inactive game view.
      if((avail = countEnabledItems(pageId)) < 2) {
         return false;
      } else {
         return type != 2 && type != 3 && type != 5 && countEnabled(pageId, avail) > 0 && gameView.isActive();
      }
   }

   private static void queueArrowRegion(int x, int y, int frame) {
      // The region is the arrow sprite's width and 2 px taller than it at each end, and is queued
      // as kind 1<<26 with the key code as its index.
      int w = TextMetrics.getSpriteHalfWidth(0);
      queueRegion(x - w, y - 2, x + w, y + TextMetrics.getSpriteHeight(0) + 2, 67108864, frame);
   }

   private static int getScrollY() {
      // Adds 512 before the shift so the 1/1024 position rounds to the nearest pixel: scrollFine
      // -2560 gives -2, and viewTop is added to that.
      int pos = scrollFine + 512 >> 10;
      int scrollY = viewTop + pos;
      return scrollY;
   }

   private static int countEnabledItems(int pageId) {
      return countEnabled(pageId, pageData[pageId].length);
   }

   private static int countEnabled(int pageId, int upTo) {
      byte[][] items = pageData[pageId];
      int count = 0;
      // upTo is clamped to the row count, so callers may pass a larger number.
      upTo = TextMetrics.clamp(upTo, 0, items.length);

      for(int i = 0; i < upTo; ++i) {
         if(items[i][4] != 0) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Counts rows shown before upTo; on types 1 and 4 disabled rows are hidden, so the highlight's
    * row offset skips them.
    */
   private static int countSelectable(int pageId, int upTo) {
      byte[][] items = pageData[pageId];
      int count = 0;
      upTo = TextMetrics.clamp(upTo, 0, items.length);
      int type = getPageType(pageId);

      for(int i = 0; i < upTo; ++i) {
         if(isItemVisible(type, items[i])) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Puts the selection at the top of the window and clamps the result to between -maxScroll and
    * 0. With cellWidth 20, selection 5 and maxScroll 60 the target is -100, which clamps to -60.
    * On type 1 the selection is first converted to its position among enabled rows.
    */
   private static final void clampScroll(int cellWidth, int type) {
      if(selectedItem != -1) {
         int idx = selectedItem;
         if(type == 1) {
            idx = countEnabled(currentPage, selectedItem);
         }

         scrollOffset = -(idx * cellWidth);
         if(scrollOffset < -maxScroll) {
            scrollOffset = -maxScroll;
         }

         if(scrollOffset > 0) {
            scrollOffset = 0;
         }
      }

      if(scrollOffset < -maxScroll) {
         scrollOffset = -maxScroll;
      }

      if(scrollOffset > 0) {
         scrollOffset = 0;
      }

   }

   /**
    * Only runs on pointer devices, and only while velocity remains or a drag is in progress. The
    * velocity decays by integer 95/100 each call (10, 9, 8, ...). The drawn position moves by it
    * while the target snaps to whole rows, and both are clamped to the top and bottom of the list.
    * The selection is dropped because it may have scrolled out of view.
    */
   private static final boolean applyFling(int pageId) {
      if(!TextMetrics.hasPointer()) {
         return false;
      } else {
         dragVelocity = dragVelocity * 95 / 100;
         if(dragVelocity == 0 && !flicking) {
            return false;
         } else {
            byte[][] items;
            if((items = getPageItems(pageId)) != null) {
               int t = getPageType(pageId);
               int itemH = measureItem(items[0], t, -1);
               scrollFine -= dragVelocity << 10;
               // Whole pixels divided by the row height truncate toward zero, so a negative
               // position snaps to the row boundary nearer the top.
               int rows = scrollFine >> 10;
               rows /= itemH;
               scrollOffset = rows * itemH;
               if(scrollFine > 0) {
                  scrollOffset = 0;
                  scrollFine = 0;
               }

               int total = getTotalHeight(pageId);
               int hidden = total - viewHeight;
               if(scrollFine < -(hidden << 10)) {
                  scrollOffset = -hidden;
                  scrollFine = scrollOffset << 10;
               }

               selectedItem = -1;
               return true;
            } else {
               return false;
            }
         }
      }
   }

   private static boolean needsScroll(int pageId) {
      // True when the items are taller than the space between the header and the menu limit.
      return getMenuLimit() - getMenuY() - 0 < getTotalHeight(pageId);
   }

   /**
    * On pointer devices, when TextMetrics.takeEvent(1) returns 2, ordinary pages keep their
    * current layout; text pages and cash menus are laid out anyway. A list that fits is centred in
    * the available space. A list that overflows gets a window rounded down to whole rows and
    * centred: 100 px with 30 px rows gives 3 rows, 90 px high and moved down 5 px.
    */
   private static final void layoutPage(int pageId, boolean ease, boolean nudge) {
      int type = getPageType(pageId);
      if(!TextMetrics.hasPointer() || TextMetrics.takeEvent(1) != 2 || type == 2 || gameView.isCashMenu(currentPage)) {
         canScrollUp = false;
         canScrollDown = false;
         byte[][] items;
         if((items = getPageItems(pageId)) == null) {
            return;
         }

         int n = items.length;
         int avail = getMenuLimit() - getMenuY() - 0;
         int totalH = getTotalHeight(pageId);
         viewTop = getMenuY() + 0;
         viewHeight = getMenuLimit() - 0 - viewTop;
         int itemH = measureItem(items[0], type, pageId);
         if(avail >= totalH) {
            scrollOffset = 0;
            viewTop = getMenuY() + (avail - totalH) / 2;
            viewHeight = totalH;
            scrollFine = scrollOffset << 10;
            maxScroll = totalH - viewHeight;
         } else {
            int pixelHeight = viewHeight;
            int rowsVisible;
            viewHeight = (rowsVisible = viewHeight / itemH) * itemH;
            viewTop += (pixelHeight - viewHeight) / 2;
            maxScroll = totalH - viewHeight;
            // A fling that moved the list takes priority over keeping the selection visible.
            if(!applyFling(pageId)) {
               if(type != 2 && type != 5) {
                  if(nudge) {
                     clampScroll(itemH, type);
                  }

                  int sel = selectedItem;
                  if(type == 1) {
                     sel = countEnabled(currentPage, selectedItem);
                  }

                  if(sel != -1) {
                     int localOffset = -scrollOffset;
                     int first = localOffset / itemH;
                     int last = first + rowsVisible;
                     int nudgeAmt;
                     // With more than two visible rows the selection is kept one row away from
                     // either edge; with fewer it only has to stay on screen. For example, with 4
                     // rows and offset 0, selection 3 is on the last row and scrolls the list one
                     // row.
                     if(rowsVisible > 2) {
                        nudgeAmt = 0;
                        if(sel <= first) {
                           nudgeAmt -= itemH;
                        }

                        if(sel >= last - 1) {
                           nudgeAmt += itemH;
                        }
                     } else {
                        nudgeAmt = 0;
                        if(sel < first) {
                           nudgeAmt -= itemH;
                        }

                        if(sel > last - 1) {
                           nudgeAmt += itemH;
                        }
                     }

                     localOffset += nudgeAmt;
                     if(localOffset > maxScroll) {
                        localOffset = maxScroll;
                     }

                     if(localOffset < 0) {
                        localOffset = 0;
                     }

                     scrollOffset = -localOffset;
                  }
               } else {
                  // Text pages keep the first shown line no lower than the last full screen, so
                  // the final page is never partly empty.
                  if(selectedItem > n - rowsVisible) {
                     selectedItem = n - rowsVisible;
                  }

                  clampScroll(itemH, type);
               }

               if(ease) {
                  int diff;
                  // After a drag (direction 1) stops short of its row, the target moves one more
                  // row so the list settles in the drag direction.
                  if(TextMetrics.hasPointer() && dragVelocity == 0 && dragDirection == 1 && scrollFine < scrollOffset << 10) {
                     scrollOffset -= itemH;
                  }

                  // ease the fine scroll position towards the target
                  if((diff = scrollOffset << 10) - scrollFine >= -3 && diff - scrollFine <= 3) {
                     scrollFine += diff - scrollFine;
                  } else {
                     scrollFine += (diff - scrollFine) / 4;
                  }
               } else {
                  // Without easing the drawn position jumps straight to the target.
                  scrollFine = scrollOffset << 10;
               }

               canScrollUp = scrollOffset < 0;
               canScrollDown = scrollOffset > -maxScroll;
            }
         }
      }
   }

   private static final void paintItems(Graphics g, int type, byte[][] items, int n, int left, int y) {
      int cx = left + (TextMetrics.getViewWidth() - left >> 1);
      int cy = y;
      int font;
      // Text pages use font 6 and other pages font 3. The font number also serves as the colour
      // passed for enabled rows; disabled rows use 5 and the selected row 4.
      int fontH = TextMetrics.fontHeight(font = type != 2?3:6);
      int[] st = itemMetrics[1];
      int rowH = getItemHeight(font, type, -1);
      int row = 0;
      // Unless the game view draws its own rows, the text is centred vertically in each row.
      if(!gameView.hasCustomRows(getCurrentPage())) {
         row = rowH - fontH >> 1;
      }

      int clipTop;
      int clipBottom = (clipTop = g.getClipY()) + g.getClipHeight();
      byte[] ob;
      // The highlight goes at the selected row's visible position, counting only rows shown before
      // it.
      if(selectedItem != -1 && gameView.isActive() && type != 2 && readLabelId(ob = items[selectedItem]) != -1 && isItemVisible(type, ob)) {
         paintHighlight(g, left, y + rowH * countSelectable(getCurrentPage(), selectedItem), rowH);
      }

      int si = measureItem(items[0], type, -1);

      for(int i = 0; i < n; ++i) {
         byte[] b = items[i];
         focusIndex = i;
         int flag = b[4] != 0?1:0;
         if(isItemVisible(type, b)) {
            int color = flag != 0?font:5;
            if(gameView.isActive()) {
               color = i == selectedItem?4:color;
            }

            // Rows above the clip are not drawn but still advance cy, and the loop stops once cy
            // passes the clip bottom.
            if(cy > clipTop - si) {
               int textY = cy + row;
               int id;
               if((id = readLabelId(b)) != -1) {
                  if(type != 2) {
                     if(i == selectedItem && st[0] != 0) {
                        int textX = TextMetrics.viewWidth - stepScroller(st);
                        drawLabel(g, color, ResourceManager.getString(id), textX, textY, Graphics.TOP | Graphics.LEFT, 2);
                        // Enabled rows become touch regions of kind 1<<25 carrying the item index,
                        // but only on pages where gameView.hasTitleBar is true.
                        if(TextMetrics.hasPointer() && flag != 0 && gameView.hasTitleBar(currentPage)) {
                           queueCommand(g, textX, cy, textX + TextMetrics.textWidthOf(id, color), textY + rowH, 33554432, i);
                        }
                     } else {
                        int textX = cx - (TextMetrics.stringWidth(ResourceManager.getWrapped(i), color) >> 1);
                        drawLabel(g, color, ResourceManager.getWrapped(i), textX, textY, Graphics.TOP | Graphics.LEFT, i == selectedItem?2:0);
                        if(TextMetrics.hasPointer() && flag != 0 && gameView.hasTitleBar(currentPage)) {
                           queueCommand(g, textX, cy, textX + TextMetrics.stringWidth(ResourceManager.getWrapped(i), color), textY + rowH, 33554432, i);
                        }
                     }
                  } else {
                     drawLabelIfEnabled(g, 6, ResourceManager.getLabel(id), cx, textY, Graphics.HCENTER | Graphics.TOP, 0);
                  }
               }
            }

            cy += rowH;
         }

         if(cy >= clipBottom) {
            break;
         }
      }

      focusIndex = -1;
   }

   /**
    * The game view may draw its own bar; otherwise a colour fill covers the row from x to the
    * right edge, 1 px in from the top and bottom.
    */
   private static void paintHighlight(Graphics g, int x, int y, int rowH) {
      if(gameView.drawBar(g, x, y, rowH)) {
         return;
      }

      TextMetrics.pushClip(g);
      g.setClip(x, g.getClipY(), TextMetrics.viewWidth - x, g.getClipHeight());
      g.setColor(-16764928);
      g.fillRect(x, y + 1, TextMetrics.viewWidth - x, rowH - 2);
      TextMetrics.popClip(g);
   }

   private static final boolean isScrollingMode(int type) {
      return type == 1 || type == 4;
   }

   /**
    * Disabled rows are hidden only on types 1 and 4; on other types they are shown, drawn in
    * colour 5.
    */
   private static final boolean isItemVisible(int type, byte[] row) {
      boolean enabled = row[4] != 0;
      if(isScrollingMode(type) && !enabled) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Returns the whole-pixel position before moving it. After the start delay in st[4], each call
    * moves the position 1.5 px (1536/1024) in direction st[5], and the direction flips once the
    * position reaches st[2] or drops below st[3]. Callers draw at viewWidth minus the result, so
    * the text starts at the left and scrolls left.
    */
   private static final int stepScroller(int[] st) {
      int v = st[1];
      int x = v >> 10;
      if(--st[4] < 0) {
         int lo = st[2];
         int hi = st[3];
         st[1] = (v += 1536 * st[5]);
         if(v >= lo || v < hi) {
            st[5] *= -1;
         }
      }

      return x;
   }

   public static final void setTextPadding(int p) {
      textPadding = p;
   }

   /**
    * gameView can move the label through pointerBuf and can draw the item itself; TextMetrics
    * draws it only when drawItem returns false.
    */
   private static void drawLabel(Graphics gc, int font, String s, int x, int y, int anchor, int activeBg) {
      if(gameView.isActive()) {
         pointerBuf[0] = x;
         pointerBuf[1] = y;
         if(gameView.canSkip(activeBg)) {
            x = pointerBuf[0];
            y = pointerBuf[1];
         }
      }

      if(!gameView.drawItem(gc, font, s, y, anchor, activeBg)) {
         TextMetrics.drawText(gc, font, s, x, y, anchor);
      }

   }

   private static void drawLabelIfEnabled(Graphics gc, int font, String s, int x, int y, int anchor, int activeBg) {
      if(gameView.isActive()) {
         pointerBuf[0] = x;
         pointerBuf[1] = y;
         if(gameView.canSkip(activeBg)) {
            x = pointerBuf[0];
            y = pointerBuf[1];
         }
      }

      // Text-page lines are drawn only when the game view has no menu of its own.
      if(!gameView.hasMenu()) {
         TextMetrics.drawText(gc, font, s, x, y, anchor);
      }

   }

   /**
    * Stores a big-endian short in bytes 0 and 1: 300 is written as 1 and 44.
    */
   private static final void writeShort(byte[] b, int val) {
      b[0] = (byte)((val & '\uff00') >> 8);
      b[1] = (byte)(val & 255);
   }

   public static final int getPageSize(int pageId) {
      return pageData[pageId].length;
   }

   private static final int readLabelId(byte[] it) {
      return ResourceManager.readShortAt(it, 0);
   }

   public static final int getPageItemId(int pageId, int idx) {
      // Index -1, meaning no selection, gives label id -1.
      return idx == -1?-1:ResourceManager.readShortAt(pageData[pageId][idx], 0);
   }

   public static final int indexOfName(int pageId, String search) {
      int match = -1;
      if(pageId == -1) {
         pageId = currentPage;
      }

      int n = getPageSize(pageId);

      for(int i = 0; i < n; ++i) {
         // Compares the resolved string of each label, not its id.
         if(ResourceManager.getString(getPageItemId(pageId, i)).equals(search)) {
            return i;
         }
      }

      return match;
   }

   private static void setBackTarget(int pageId, int target) {
      backTargets[pageId] = (byte)target;
   }

   public static final int getCurrentPage() {
      return currentPage;
   }

   private static int getPageRowHeight(int pageId) {
      return measureItem(pageData[pageId][0], getPageType(pageId), pageId);
   }

   private static final int measureItem(byte[] item, int type, int page) {
      int font = 3;
      // The row bytes are not read; only the page type picks between fonts 6 and 3.
      if(type == 2 || type == 5) {
         font = 6;
      }

      return getItemHeight(font, type, page);
   }

   private static final byte[][] getPageItems(int pageId) {
      return getPageType(pageId) != 2?pageData[pageId]:textPages;
   }

   private static int getTotalHeight(int pageId) {
      byte[][] items;
      int totalH = 0;
      // Scrolling types count only enabled rows: five rows of 20 px with two disabled total 60.
      // Other types multiply by the row count, and a page with no rows reserves one font 3 line.
      if((items = getPageItems(pageId)) != null && items.length > 0) {
         int type;
         if(isScrollingMode(type = getPageType(pageId))) {
            int n = items.length;
            int itemH = measureItem(items[0], type, pageId);

            for(int i = 0; i < n; ++i) {
               if(items[i][4] != 0) {
                  totalH += itemH;
               }
            }

            return totalH;
         } else {
            return measureItem(items[0], type, pageId) * items.length;
         }
      } else {
         totalH = TextMetrics.fontHeight(3);
         return totalH;
      }
   }

   public static final int getMenuY() {
      return getHeaderOffset() + headerHeight;
   }

   public static int getHeaderOffset() {
      return getItemOffset(currentPage);
   }

   /**
    * Vertical offset of the page header: the game's footer height, or rowHeight when that is -1,
    * plus extraSpacing, plus the icon height and 4 px when an icon is set.
    */
   public static final int getItemOffset(int pageId) {
      int y;
      if((y = gameView.getFooterHeight(pageId)) == -1) {
         y = rowHeight;
      }

      y += extraSpacing;
      if(iconId >= 0) {
         y += ResourceManager.getHeight(iconId);
         y += 4;
      }

      return y;
   }

   /**
    * Each shown label is wrapped into wrapped slot i at the width left after the margin and
    * padding on both sides, and its width is recorded; hidden rows record 4.
    */
   private static final void layoutItemTexts(int pageId) {
      byte[][] items;
      int n = (items = pageData[pageId]).length;
      int type = getPageType(pageId);

      for(int i = 0; i < n; ++i) {
         byte[] row = items[i];
         int width = 4;
         if(isItemVisible(type, row)) {
            int padding = textPadding << 1;
            String s;
            ResourceManager.setWrapped(s = ResourceManager.getString(readLabelId(row)), i, textWidth - leftMargin - padding, 3);
            width = padding + TextMetrics.stringWidth(s, 3);
         }

         lineWidths[i] = width;
      }

   }

   /**
    * Any taken action bits count as handled, even unmapped ones, which skips the rest of this
    * update. 1<<17 is the left soft key and 1<<18 the right; 1<<19 goes to whichever side's action
    * qualifies.
    */
   private static final boolean handleKeyEvent() {
      if(mode != 0) {
         int bits;
         if((bits = TextMetrics.takeActions()) != 0) {
            int act = -1;
            if(bits == 131072 && leftKeyEnabled) {
               act = 3;
            }

            if(bits == 262144 && rightKeyEnabled) {
               act = 4;
            }

            if(bits == 524288) {
               int slot;
               byte action;
               // The middle key takes the right side when its slot's action is 3, 4 or 12, or when
               // the slot is 10; a left slot of 10 is checked afterwards and so wins.
               if(rightKeyEnabled && (slot = TextMetrics.getRightSoftKey()) >= 0 && ((action = TextMetrics.softKeys[slot][3]) == 3 || action == 4 || action == 12 || slot == 10)) {
                  act = 4;
               }

               if(leftKeyEnabled && TextMetrics.getLeftSoftKey() == 10) {
                  act = 3;
               }
            }

            int arg = -1;
            if(act == 3) {
               arg = TextMetrics.getLeftSoftKey();
            } else if(act == 4) {
               arg = TextMetrics.getRightSoftKey();
            }

            // The action code comes from byte 3 of the chosen soft key slot.
            if(arg != -1) {
               sendAction(TextMetrics.softKeys[arg][3]);
            }

            return true;
         }
      }

      return false;
   }

   /**
    * mode is assigned last so the branches see the mode being left. hideSoftKeys is on only in boot
    * mode.
    */
   public static final void setMode(int m, int page) {
      TextMetrics.resetKeys();
      if(m == 2) {
         paused = false;
         // Entering the game from page 1 keeps the music playing; entering from any other page
         // stops it.
         if(currentPage != 1) {
            stopMusic();
         }

         // Resets the remembered cursor of page 1, which resumePage opens when leaving the game.
         pageCursors[1] = 0;
         leftKeyEnabled = true;
         rightKeyEnabled = true;
         setGameActive(true);
      } else if(m == 1) {
         if(mode == 2) {
            // Music is stopped when leaving the game only for pages that gameView.isKeyAllowed
            // accepts.
            if(gameView.isKeyAllowed(page)) {
               stopMusic();
            }

            setGameActive(false);
         }
      } else if(m == 0) {
         TextMetrics.setSoftKeys(-1, -1);
      }

      TextMetrics.hideSoftKeys = m == 0;
      mode = m;
   }

   private static final void setGameActive(boolean active) {
      gameView.onResume(active);
   }

   private static int getTextWidth() {
      // The text width minus the width of two 'X' characters in font 6 is what text pages wrap to.
      return textWidth - leftMargin - 2 * TextMetrics.charWidth('X', 6);
   }

   /**
    * nav true saves the old page's cursor and makes the old page the new page's back target. nav
    * false keeps the selection only when staying on the same page and resets it to 0 on type 4
    * pages. currentPage changes only at the end, so helpers that read currentPage during the steps
    * below still see the page being left.
    */
   public static final void gotoPage(int pageId, boolean nav) {
      TextMetrics.resetKeys();
      iconId = -1;
      extraSpacing = pendingSpacing;
      pendingSpacing = 0;
      if(nav) {
         if(getPageType(currentPage) != 2) {
            pageCursors[currentPage] = (byte)selectedItem;
         }

         if(pageId != currentPage) {
            setBackTarget(pageId, currentPage);
         }
      } else {
         byte cursor = (byte)(currentPage != pageId?0:selectedItem);
         if(pageInfo[currentPage][2] == 4) {
            cursor = 0;
         }

         pageCursors[currentPage] = cursor;
      }

      // A change of page, or arriving from another mode, counts as a fresh visit, so navigate
      // starts from the remembered cursor moving forward.
      boolean visitPage = pageId != currentPage || mode != 1;
      onPageChanged(currentPage, pageId);
      if(mode != 1) {
         setMode(1, pageId);
      }

      // Returning to page 0 from elsewhere restarts the menu music if it is not playing.
      boolean delayedLoad = pageId == 0 && currentPage != 0;
      textPages = null;
      ResourceManager.beginNames(0);
      if(getPageType(pageId) == 2) {
         // Pages 4 to 7 show loading screen 78 while their text is wrapped.
         boolean small = (pageId == 4 || pageId == 5 || pageId == 6 || pageId == 7);
         wrapText(pageId, 6, getTextWidth(), small);
      }

      layoutItemTexts(pageId);
      navigate(pageId, pageCursors[pageId], 1, visitPage);
      layoutPage(pageId, false, false);
      layoutHeaderText(pageId);
      currentPage = pageId;
      if(delayedLoad && !musicStarted) {
         startMusic(true);
      }

   }

   public static final void setIconId(int id) {
      iconId = id;
   }

   /**
    * A change triggers a relayout with easing and with the selection nudged back into view.
    */
   public static final void setExtraSpacing(int y) {
      if(y != extraSpacing) {
         extraSpacing = y;
         layoutPage(currentPage, true, true);
      }
   }

   private static final void formatSettingState(int strIndex, int settingIndex) {
      ResourceManager.formatString(strIndex, ResourceManager.getString(settings[settingIndex] == 0?51:50));
   }

   /**
    * Prepares the target page before it is laid out. Page 28's cursor comes from settings[4], with
    * a negative value v mapped to -(v+1), so -1 gives 0 and -3 gives 2. Page 2 fills its option
    * and sound strings. Entering page 14 resets the list to the first non-blank template. Leaving
    * page 2 for its back target saves settings. Enabled flags are then recomputed for every row.
    */
   private static final void onPageChanged(int oldPage, int targetPage) {
      if(targetPage == 28) {
         int sel;
         if((sel = getSetting(4)) < 0) {
            sel = -(sel + 1);
         }

         pageCursors[28] = (byte)sel;
      }

      if(targetPage == 2) {
         formatSettingState(4, 3);
      }

      if(targetPage == 14 && targetPage != oldPage) {
         listIndex = -1;
         handleAction(19, 1);
      }

      if(oldPage == 2 && targetPage == backTargets[2]) {
         saveSettings();
      }

      if(targetPage == 2) {
         formatSoundState();
      }

      gameView.onPageChanged(targetPage, oldPage);
      refreshItemStates(targetPage);
   }

   private static void refreshItemStates(int pageId) {
      byte[][] items;
      int n = (items = pageData[pageId]).length;

      for(int i = 0; i < n; ++i) {
         byte[] it = items[i];
         // The tag byte is read signed and the argument byte unsigned.
         int flag = isItemEnabled(it[5], it[3] & 255)?1:0;
         it[4] = (byte)flag;
      }

   }

   private static final void showPageNumber() {
      // Formats the one-based position and the total count into slot 9; listIndex 0 of 12 shows 1
      // and 12.
      ResourceManager.formatTwoStrings(9, String.valueOf(listIndex + 1), String.valueOf(ResourceManager.getStringCount()));
   }

   private static final void flushRecord(int rec) {
      ResourceManager.flushRecord(rec);
   }

   public static final void saveSettings() {
      ResourceManager.setRecordInts(0, settings);
      flushRecord(0);
   }

   /**
    * Tags -1 and 0 are always enabled. Tags 2 and 3 are enabled only when page 2's back target is
    * page 0. Tag 5 follows landscape orientation. Any other tag asks gameView.getOption: negative
    * disables, positive enables, and zero enables except for tag 8, which follows the page 2 rule.
    */
   private static boolean isItemEnabled(int tag, int arg) {
      switch(tag) {
      case -1:
      case 0:
         return true;
      case 1:
      case 4:
      default:
         int opt;
         if((opt = gameView.getOption(tag, arg)) < 0) {
            return false;
         } else if(opt > 0) {
            return true;
         } else {
            if(tag == 8) {
               return backTargets[2] == 0;
            }

            return true;
         }
      case 2:
      case 3:
         return backTargets[2] == 0;
      case 5:
         return TextMetrics.isLandscape();
      }
   }

   public static final void setPageCursor(int pageId, int idx) {
      pageCursors[pageId] = (byte)idx;
   }

   public static final int getCursor() {
      return selectedItem;
   }

   public static final void setCursor(int idx) {
      // Changing the selection lays the page out again without easing.
      selectedItem = idx;
      layoutPage(currentPage, false, false);
   }

   private static void navigate(int pageId, int start, int delta, boolean freshVisit) {
      moveCursor(pageId, start, delta, freshVisit, false);
   }

   /**
    * Picks the selection on a page. Item bytes are: [0..1] label id, [2] action, [3] argument, [4]
    * enabled flag and [5] enable tag. nudge suppresses the re-layout used by touch selection.
    */
   private static final void moveCursor(int pageId, int start, int delta, boolean freshVisit, boolean nudge) {
      byte[][] items = pageData[pageId];
      int orig = -1;
      if(!freshVisit) {
         // The old selection is kept so that a search that runs past the last row can fall back to
         // it.
         orig = selectedItem;
      }

      int type;
      boolean wrap;
      if((wrap = (type = getPageType(pageId)) == 2)) {
         items = textPages;
      }

      int n = items.length;
      if(wrap && !freshVisit) {
         // text pages move by a whole screen of lines
         int avail = viewHeight;
         int rows = avail / getPageRowHeight(pageId);
         // Takes back the single step already in start and moves rows-1 lines instead. With 5
         // visible rows and delta +1, the view advances 4 lines, keeping one line of overlap.
         start -= delta;
         start += (rows - 1) * delta;
         start = TextMetrics.clamp(start, 0, n - 1);
      }

      boolean clamped = false;
      // Menu pages wrap: -1 goes to the last row and n goes to row 0. Text pages and type 5 pages
      // clamp instead.
      if(!wrap && type != 5 && (start < 0 || start >= n)) {
         clamped = true;
         if(start < 0) {
            start = n - 1;
         }

         if(start >= n) {
            start = 0;
         }
      } else {
         if(start < 0) {
            start = 0;
         }

         if(start >= n) {
            start = n - 1;
         }
      }

      int enabledCount;
      if((enabledCount = countEnabled(pageId, n)) != 0) {
         if(!wrap && start >= 0) {
            // Skips disabled rows in the direction of travel, treating delta 0 as forward. A fresh
            // visit bounces off either end. Otherwise moving up past row 0 wraps to the bottom,
            // and moving down past the end falls back to the old selection.
            while(items[start][4] == 0) {
               if(delta == 0) {
                  delta = 1;
               }

               start += delta;
               if(start < 0) {
                  if(freshVisit) {
                     start = 0;
                     delta = -delta;
                  } else {
                     start = n - 1;
                  }
               }

               if(start >= n) {
                  if(freshVisit) {
                     start = n - 1;
                     delta = -delta;
                  } else {
                     start = orig;
                     break;
                  }
                  continue;
               }
            }
         }
      } else {
         // A page without enabled rows selects row 0.
         start = 0;
      }

      selectedItem = start;
      // Only a wrap or a fresh visit triggers a layout here, and touch selection (nudge) skips
      // even that.
      if((clamped || freshVisit) && !nudge) {
         layoutPage(pageId, false, true);
      }

      leftKeyEnabled = true;
      rightKeyEnabled = true;
      if(!TextMetrics.hideSoftKeys) {
         int flags = 0;
         // Page 28 has no right soft key unless it was opened from page 2, so the boot-time
         // language choice cannot be left that way.
         if(pageId == 28 && backTargets[pageId] != 2) {
            flags |= 2;
         }

         flags |= gameView.getDisabledSoftKeys();
         leftKeyEnabled &= (flags & 1) == 0;
         rightKeyEnabled &= (flags & 2) == 0;
         byte[] pi = pageInfo[pageId];
         TextMetrics.setSoftKeys(leftKeyEnabled?pi[3]:-1, rightKeyEnabled?pi[4]:-1);
      }

      layoutFooterText(pageId);
   }

   /**
    * Starts a title marquee only when the title is wider than the text area; otherwise it turns
    * the marquee off.
    */
   private static final void layoutHeaderText(int pageId) {
      int id;
      if((id = getPageId(pageId)) != -1) {
         int w = TextMetrics.textWidthOf(id, 2);
         setScrollRange(itemMetrics[0], w, 2);
      } else {
         itemMetrics[0][0] = 0;
      }

   }

   private static final void layoutFooterText(int pageId) {
      int t;
      // Sets up the marquee for the selected item's label using its measured width; text and type
      // 5 pages have none.
      if((t = getPageType(pageId)) != 2 && t != 5) {
         int w = 0;
         int offset = textPadding;
         if(selectedItem != -1) {
            w = lineWidths[selectedItem];
            setScrollRange(itemMetrics[1], w, offset);
         }

      } else {
         itemMetrics[1][0] = 0;
      }
   }

   /**
    * Activates only when w exceeds textWidth. It starts at the right bound st[3], waits 20 calls,
    * and reverses at the left bound st[2], both in 1/1024 px.
    */
   private static final void setScrollRange(int[] st, int w, int offset) {
      st[0] = 0;
      if(w > textWidth) {
         st[0] = 1;
         st[2] = (w + 2 + 8 - offset) * 1024;
         st[3] = (TextMetrics.viewWidth - 4 - offset) * 1024;
         st[4] = 20;
         st[1] = st[3];
         st[5] = 1;
      }

   }

   /**
    * Sets the flag the paint path checks, hides soft keys and pauses an active game. After forcing
    * a repaint it sleeps 50 ms so the screen is drawn before the caller goes on with its work.
    */
   public static final void showLoadingScreen(int textIndex) {
      loading = true;
      toastMessage = ResourceManager.getString(textIndex);
      TextMetrics.setSoftKeys(-1, -1);
      TextMetrics.hideSoftKeys = true;
      drawCount = 0;
      if(mode == 2) {
         setGameActive(false);
      }

      TextMetrics.repaintNow();

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
      }

   }

   /**
    * Unlike resumeGame, it also rebuilds the menu page when not in game mode.
    */
   private static void hideLoading() {
      loading = false;
      toastMessage = null;
      TextMetrics.resetKeys();
      TextMetrics.hideSoftKeys = mode == 2;
      if(mode == 2) {
         setGameActive(true);
      } else {
         refreshCursor();
      }

   }

   public static final void resumeGame() {
      loading = false;
      toastMessage = null;
      TextMetrics.hideSoftKeys = mode == 2;
      TextMetrics.resetKeys();
      if(mode == 2) {
         setGameActive(true);
      }

   }

   private static final int findLineBreak(int start, String text, int font, int maxWidth) {
      int end = start;
      int len = text.length();
      if(start >= len) {
         return -1;
      } else {
         int textStart = start;

         while(true) {
            if(end < len) {
               char ch;
               if((ch = text.charAt(end)) > ' ' || ch == '\u0093') {
                  ++end;
                  continue;
               }

               if(end < len - 1) {
                  // keep trailing punctuation and quotes attached to the word
                  char next;
                  if((next = text.charAt(end + 1)) == '!' || next == '?' || next == ':' || next == '\u00bb') {
                     end += 2;
                     continue;
                  }

                  if(end > 0 && text.charAt(end - 1) == '\u00ab') {
                     ++end;
                     continue;
                  }
               }
            }

            int w = TextMetrics.stringWidthAt(text, textStart, end - textStart, font);
            // A first word wider than the line is cut where it fits; a period, comma or
            // ideographic full stop at the cut point costs one extra character.
            if(start == textStart && w > maxWidth) {
               // the first word alone is too wide: cut it where it fits
               while(true) {
                  --end;
                  if(TextMetrics.stringWidthAt(text, textStart, end - textStart, font) < maxWidth) {
                     break;
                  }

                  char ch;
                  if((ch = text.charAt(end)) != '.' && ch != ',' && ch != '\u3002') {
                     continue;
                  }

                  --end;
               }

               start = end;
               break;
            }

            if(w <= maxWidth) {
               start = end;
            }

            if(w > maxWidth || end >= len || text.charAt(end) == '\n') {
               break;
            }

            ++end;
         }

         if(start < len) {
            ++start;
         }

         return start;
      }
   }

   /**
    * Returns the count up to the last non-empty line, so trailing blank lines are dropped; if
    * every line is empty the full size is kept.
    */
   private static final int countNonEmpty(Vector v) {
      int n = v.size();

      for(int m = n - 1; m >= 0; --m) {
         String s;
         if((s = (String)v.elementAt(m)).length() > 0) {
            n = m + 1;
            break;
         }
      }

      return n;
   }

   /**
    * Breaks every row's label into lines of the given width. One blank line follows each source
    * row that ended with text, and a blank is kept only right after a line with text, so runs of
    * blank lines collapse. Each line becomes a copy of row 0 with its own name id, so the page
    * needs at least one row.
    */
   private static final void wrapText(int pageId, int font, int width, boolean showLoading) {
      if(showLoading) {
         showLoadingScreen(78);
      }

      Vector lines = new Vector(10, 2);
      byte[][] rows;
      int n = (rows = pageData[pageId]).length;
      boolean pendingEmpty = false;

      for(int i = 0; i < n; ++i) {
         String s = ResourceManager.getString(readLabelId(rows[i]));
         int start = 0;

         int p;
         while(start >= 0 && (p = findLineBreak(start, s, font, width)) >= 0) {
            String line;
            int len;
            if((len = (line = s.substring(start, p).trim()).length()) > 0 || pendingEmpty) {
               lines.addElement(line.replace('\u0093', ' '));
            }

            start = p;
            pendingEmpty = len > 0;
         }

         if(pendingEmpty) {
            lines.addElement("");
            pendingEmpty = false;
         }
      }

      // Every text line copies row 0's bytes, so all lines share its action, argument and tag.
      byte[] tpl = pageData[pageId][0];
      int colWidth = tpl.length;
      int rowCount = countNonEmpty(lines);
      byte[][] dst = new byte[rowCount][colWidth];
      ResourceManager.beginNames(rowCount);

      for(int i = 0; i < rowCount; ++i) {
         byte[] row = dst[i];
         System.arraycopy(tpl, 0, row, 0, colWidth);
         writeShort(row, ResourceManager.addName((String)lines.elementAt(i)));
      }

      textPages = dst;
      if(showLoading) {
         resumeGame();
      }

   }

   /**
    * Writes start and end index pairs into out and returns the number of lines, so out needs two
    * slots per line.
    */
   public static int splitLines(int[] out, int font, String text, int maxWidth) {
      int count = 0;
      int start = 0;

      int p;
      while(start >= 0 && (p = findLineBreak(start, text, font, maxWidth)) >= 0) {
         out[count++] = start;
         out[count++] = p;
         start = p;
      }

      return count >> 1;
   }

   protected static final void setLoadTotal(int val) {
      loadTotal = val;
      TextMetrics.repaintNow();
   }

   public static final void setLoadProgress(int v) {
      loadProgress = v;
      // The first splash step starts once the resource index passes 22. Repaints happen when v is
      // a multiple of 32, such as 0, 32 and 64.
      if(ResourceManager.getIndex() > 22 && stepIndex < 0) {
         beginStep(0);
      }

      if((v & 31) == 0) {
         TextMetrics.repaintNow();
      }

      TextMetrics.tickPlayTime();
   }

   protected static final void advanceAfterLoad() {
      advancePhase();
   }

   public static final void readAppProperties() {
      storeNames[0] = getAppProperty("MIDlet-Name") + "";
      storeNames[0] = storeNames[0].toUpperCase();
      storeNames[1] = getAppProperty("MIDlet-Version") + "";
      // The size is packed and unpacked again into width (high 16 bits) and height (low 16 bits);
      // the FORCEDSCREENWIDTH and FORCEDSCREENHEIGHT properties replace them when present.
      int pair = TextMetrics.packXY(TextMetrics.viewWidth, TextMetrics.viewHeight);
      int w = (pair & ~'\uffff') >> 16;
      int h = pair & '\uffff';
      TextMetrics.setViewport(getIntProperty("FORCEDSCREENWIDTH", w), getIntProperty("FORCEDSCREENHEIGHT", h));
   }

   public static final String getAppProperty(String key) {
      String value;
      // Values from the application descriptor are trimmed; a missing key stays null.
      if((value = Tinlet.instance.getAppProperty(key)) != null) {
         value = value.trim();
      }

      return value;
   }

   /**
    * Accepts an integer, or Y for 1 and N for 0; any other text keeps the default.
    */
   private static int getIntProperty(String key, int defaultValue) {
      String str = getAppProperty(key);
      int result = defaultValue;
      if(str != null) {
         try {
            result = Integer.parseInt(str);
         } catch (NumberFormatException e) {
            if("Y".equals(str)) {
               result = 1;
            } else if("N".equals(str)) {
               result = 0;
            }
         }
      }

      return result;
   }

   public static int getMode() {
      return mode;
   }

   private static final void processTouch() {
      // The first call starts at the current sample count, so samples from before it are ignored.
      if(lastEventIndex == -1) {
         lastEventIndex = TextMetrics.sampleCount;
      }

      if(lastEventIndex != -1) {
         // The index is advanced before reading, so sampleCount marks the last sample written, and
         // the ring holds 40 entries.
         while(lastEventIndex != TextMetrics.sampleCount) {
            ++lastEventIndex;
            if(lastEventIndex >= 40) {
               lastEventIndex = 0;
            }

            // each sample is (event type, x, y): 1 press, 2 drag, 3 release
            int idx = lastEventIndex * 3;
            // This local phase is the sample's event type, not the boot phase field.
            int phase = TextMetrics.sampleBuffer[idx];
            touchX = TextMetrics.sampleBuffer[idx + 1];
            touchY = TextMetrics.sampleBuffer[idx + 2];
            int hit;
            switch(phase) {
            case 0:
               touchX = -1;
               touchY = -1;
               break;
            case 1:
               lastTouchY = dragStartY = touchY;
               dragVelocity = 0;
               dragTime = TextMetrics.getFrameCount();
               touchActive = true;
               // Later hits override earlier ones, in this order: item rows (1<<25), then 1<<26,
               // then 1<<28, with 1<<29 as the fallback.
               if((hit = findCommand(touchX, touchY, 33554432)) >= 0) {
                  tapTarget = hit;
               }

               if((hit = findCommand(touchX, touchY, 67108864)) > 0) {
                  tapTarget = hit;
               }

               if((hit = findCommand(touchX, touchY, 268435456)) >= 0) {
                  tapTarget = hit;
               } else if((hit = findCommand(touchX, touchY, 536870912)) >= 0) {
                  tapTarget = hit;
               }
               break;
            case 2:
               // A press becomes a drag after more than 5 frames or more than 10 px of movement.
               // The velocity is the previous y minus the current y, so a finger moving up gives a
               // positive value and applyFling scrolls the list up.
               if(flicking || TextMetrics.getFrameCount() - dragTime > 5 || Math.abs(lastTouchY - touchY) > 10) {
                  flicking = true;
                  dragVelocity = dragStartY - touchY;
                  dragStartY = touchY;
                  dragDirection = (dragVelocity < 0?-1:1);
                  tapTarget = -1;
                  touchActive = false;
               }
               break;
            case 3:
               touchActive = false;
               dragStartY = -1;
               lastTouchY = -1;
               flicking = false;
               touchActive = false;
               // Only a release within 5 frames of the press is a tap. Soft key regions (1<<24)
               // turn hit 1 into key -6, hit 3 into -7, and anything else into 0. Row regions
               // require the same target as at press: a row tap selects and activates, an arrow
               // presses its key code, and 1<<28 sends its index as an action.
               if(TextMetrics.getFrameCount() - dragTime <= 5) {
                  dragTime = -1;
                  if((hit = findCommand(touchX, touchY, 16777216)) > 0) {
                     int e;
                     switch(hit) {
                     case 1:
                        e = -6;
                        break;
                     case 2:
                        e = 0;
                        break;
                     case 3:
                        e = -7;
                        break;
                     default:
                        e = 0;
                     }

                     TextMetrics.pressKeys(e);
                  } else {
                     if((hit = findCommand(touchX, touchY, 33554432)) >= 0 && hit == tapTarget) {
                        if(hit != selectedItem) {
                           moveCursor(currentPage, hit, 0, false, true);
                        }

                        activateCursor();
                     } else if((hit = findCommand(touchX, touchY, 67108864)) > 0 && hit == tapTarget) {
                        TextMetrics.pressKey(hit);
                     } else if((hit = findCommand(touchX, touchY, 268435456)) >= 0 && hit == tapTarget) {
                        sendAction(hit);
                     } else {
                        // Kind 1<<29 selects on the first tap and activates on a tap of the row
                        // already selected. In boot mode any other tap presses 1040, which skips a
                        // waiting splash step.
                        if((hit = findCommand(touchX, touchY, 536870912)) >= 0 && hit == tapTarget) {
                           if(hit != selectedItem) {
                              moveCursor(currentPage, hit, 0, false, true);
                           } else {
                              activateCursor();
                           }
                        }

                        if(mode == 0) {
                           TextMetrics.pressKey(1040);
                        }
                     }

                     tapTarget = -1;
                  }
               }
            }

            // Every sample on a page taller than its window feeds applyFling, so a drag scrolls
            // while the finger moves.
            if(isInitialized() && needsScroll(currentPage)) {
               applyFling(currentPage);
            }
         }

      }
   }

   /**
    * After boot, while a finger is down, draws crosshair lines from each screen edge to the touch
    * point. Over an item region the lines stop at the region grown by 4 px sideways and 2 px
    * vertically, and 6 px bracket corners are drawn around it.
    */
   private static final void paintTouchGuides(Graphics g) {
      if(phase < 7) {
         return;
      }

      if(touchActive) {
         int w = TextMetrics.getViewWidth();
         int h = TextMetrics.getViewHeight();
         int sx1 = touchX;
         int sy1 = touchY;
         int sx2 = touchX;
         int sy2 = touchY;
         int sx4 = touchX;
         int sy4 = touchY;
         boolean itemCmd = findCommandIndex(touchX, touchY, 33554432, hitRect) >= 0;
         if(itemCmd) {
            ResourceManager.growRect(hitRect, 4, 2, 4, 2);
            sx1 = Math.min(sx1, hitRect[0]);
            sy1 = Math.min(sy1, hitRect[1]);
            sx2 = Math.max(sx2, hitRect[2]);
            sy2 = Math.max(sy2, hitRect[3]);
         }

         g.setColor(-10436512);
         g.drawLine(0, sy4, sx1, sy4);
         g.drawLine(sx4, 0, sx4, sy1);
         g.drawLine(sx2, sy4, w, sy4);
         g.drawLine(sx4, sy2, sx4, h);
         if(itemCmd) {
            int x1 = hitRect[0];
            int x2 = hitRect[2];
            int y1 = hitRect[1];
            int y2 = hitRect[3];
            g.setColor(-1138688);
            g.drawLine(x1, y1, x1, y2);
            g.drawLine(x2, y1, x2, y2);
            g.drawLine(x1, y1, x1 + 6, y1);
            g.drawLine(x1, y2, x1 + 6, y2);
            g.drawLine(x2 - 6, y1, x2, y1);
            g.drawLine(x2 - 6, y2, x2, y2);
         }

      }
   }

   /**
    * Prop bits move the rectangle: 1 centres it horizontally, 8 right-aligns it, 2 centres it
    * vertically and 32 bottom-aligns it. Left 100 and right 140 with bit 1 become 80 and 120. Soft
    * key regions (1<<24) grow by 12 px on each side.
    */
   public static final void queueAlignedRegion(int left, int top, int right, int bottom, int command, int index, int props) {
      if((props & 1) != 0) {
         int halfW = right - left >> 1;
         left -= halfW;
         right -= halfW;
      }

      if((props & 8) != 0) {
         int fullW = right - left;
         left -= fullW;
         right -= fullW;
      }

      if((props & 2) != 0) {
         int halfH = bottom - top >> 1;
         top -= halfH;
         bottom -= halfH;
      }

      if((props & 32) != 0) {
         int fullH = bottom - top;
         top -= fullH;
         bottom -= fullH;
      }

      if(command == 16777216) {
         left -= 12;
         top -= 12;
         right += 12;
         bottom += 12;
      }

      queueRegion(left, top, right, bottom, command, index);
   }

   public static final void queueRegion(int x1, int y1, int x2, int y2, int command, int index) {
      queueCommand(null, x1, y1, x2, y2, command, index);
   }

   /**
    * When a Graphics is given the rectangle is clipped to its clip, and a region left empty is
    * dropped; regions queued without one are kept whole.
    */
   private static void queueCommand(Graphics g, int x1, int y1, int x2, int y2, int command, int index) {
      int base = commandCount * 5;
      commands[base + 0] = x1;
      commands[base + 1] = y1;
      commands[base + 2] = x2;
      commands[base + 3] = y2;
      commands[base + 4] = command | index;
      if(g != null) {
         ResourceManager.intersectAt(commands, base, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
         if(ResourceManager.isEmptyRectAt(commands, base)) {
            return;
         }
      }

      ++commandCount;
   }

   public static final int findCommand(int px, int py, int command) {
      return findCommandIndex(px, py, command, null);
   }

   /**
    * The first region containing the point ends the search. If its kind differs from the one asked
    * for, the result is -1 even when a later region would match. Command 0 matches any kind, and
    * the result is the low 24 bits.
    */
   private static final int findCommandIndex(int px, int py, int command, int[] out) {
      int index = -1;
      int n = 0;

      for(int i = 0; i < commandCount; ++i) {
         if(ResourceManager.containsPoint(commands, n, px, py)) {
            int commandWithIndex = commands[n + 4];
            if(command == 0 || (commandWithIndex & -16777216) == command) {
               index = commandWithIndex & 16777215;
               if(out != null) {
                  out[0] = commands[n + 0];
                  out[1] = commands[n + 1];
                  out[2] = commands[n + 2];
                  out[3] = commands[n + 3];
               }
            }
            break;
         }

         n += 5;
      }

      return index;
   }

   /**
    * Writes the left and right soft key slots of a page header, which moveCursor passes to
    * TextMetrics.setSoftKeys.
    */
   public static final void setPageAttrs(int pageId, int a, int b) {
      byte[] info = pageInfo[pageId];
      info[3] = (byte)a;
      info[4] = (byte)b;
   }

   public static void setEffectsEnabled(boolean enabled) {
      effectsEnabled = enabled;
   }

   public static String getStoreName(int index) {
      // Indexes 0 and 1 return the stored name and version; higher ones return null.
      return index < 2?storeNames[index]:null;
   }

   public static void setPageByte(int pageId, int index, byte value) {
      pageInfo[pageId][index] = value;
   }

}
