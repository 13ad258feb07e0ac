package telvavio;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import handson.LanguageTable;
import telvavio.math3d.ObjectPool;
import telvavio.midp20.AlertHelper;
import telvavio.midp20.GameCanvas;

/*
*	Engine core: viewport, input, the main loop, fonts, sprites, clipping and fixed point maths
*/
final public class TextMetrics
	implements Runnable
	{
	//{Fields}
	//Flag used to know when our thread should terminate
	static protected volatile boolean running;
	
	//Set to 1 if the screen is in landscape mode
	private static int        landscapeMode;
	
	//The number of frames that have been displayed since the game started
	private static int        frameCount;
	
	//The length of time we have been playing for
	private static long       playTime;

	//The dimensions of our view port
	protected static int      viewWidth;
	protected static int      viewHeight;
	private static boolean    viewDirty;

	//The key state for a single frame
	private static int        pressedKeys;

	//The key state that persists between frames, and the copy taken at the start of a frame
	private static int        heldKeys, latchedKeys;

	//A reference to the canvas we are rendering to
	static private Canvas             canvas;

	//The screen graphics, the graphics currently drawn to and the back buffer graphics
	static private Graphics           screenGraphics, activeGraphics, bufferGraphics;
	
	//The buffer we render to so to enable double buffering
	private static Image              bufferImage;
	
	//Use buffer or draw directly to screen
	public static boolean useBuffer = true;

	//A lookup for the global font palette
	private static int[]              fontIds;
	private static Font[]             fonts;
	private static int[]              fontColors;

	//Flags used for processing user input
	private static int                pendingActions;
	/**
	 * frameCount of the last accepted menu or dialog action.
	 */
	public static int                 lastActionFrame = 0;

	//Data for the soft key labels
	protected static byte[][]         softKeys;
	
	//The soft key labels are stored here
	private static int                leftSoftKey = -1, rightSoftKey = -1;

	public static boolean             hideSoftKeys;
	
	//Stack of saved clip rectangles
	private static final int[][]      clipStack = new int[8][4];
	/**
	 * -1 means the clip stack is empty.
	 */
	private static int					  clipDepth = -1;
	
	//Time spent on the last frame's work
	public static long                frameWorkTime;
	private static long               lastFrameTime;
	private static long               lastUpdateTime;
	/**
	 * Counts down drawn frames; the frame rate is recomputed when it reaches 0.
	 */
	private static int                fpsCountdown      = 16;
	
	private static String             fpsText;
	private static StringBuffer       fpsBuffer;
	private static String             message;
	private static int                messageFrames;
	private static int                activeFlags;
	private static final int[]        cheatKeys        = {0x10000, 0x80, 0x20, 0x20}; //Table of keys used to indicate when player has entered cheat code
	private static int                cheatIndex;
	private static int                pendingCheat    = -1;//When the cheat code is followed by an action key - mark it here (handled in flushInput())

	//Timing of the main loop
	private static long         frameStart, lastFrameEnd, frameDelay;

	//Sine lookup table
	private static short[]			sinTable;

	//Set once input has been processed for a frame, cleared when the frame is drawn
	private static boolean frameUpdated;

	//A flag to let us know when the application is shown
	protected static volatile boolean  shown;

	//Pending events that can be read through takeEvent()
	private static int[]				     pendingEvents = new int[2];

	//A look up table for the rectangles of all the sprites we have stored
	private static short[]           spriteRects;

	//We let another thread set the size of the screen to be picked up and used
	//at a later stage by the game thread
	private static boolean		     viewportDeferred;
	private static int				  deferredWidth, deferredHeight;

	private static Random          random;

	//Performance logger
	public static int[]            perfLog  = new int[120];
	public static int              perfLogIndex = (120/3) - 1;

	//Ring of 40 touch samples (event type, x, y); sampleCount is the index of the last sample written, -1 before the first
	public static final int[]      sampleBuffer = new int[40 * 3];
	public static int              sampleCount  = -1;
	//{Methods}

	/*
	*	Sets the view port dimensions
	*/
	public static final void setViewport(int newWidth, int newHeight)
		{
		if(newWidth != viewWidth || newHeight != viewHeight)
			{
			setViewportNow(newWidth, newHeight);
			// Set after the call so this change is still applied. While viewDirty stays set,
			// applyViewport no longer resizes the buffer or the view.
			viewDirty = true;
			}
		}

	public static final int packXY(int x, int y)
	{
		// y must be 0 to 65535; a negative y sets the high bits and overwrites x.
		return (x << 16) | y;
	}

	public static final void setViewportNow(int newWidth, int newHeight)
		{
		applyViewport(newWidth, newHeight, false);
		}

	
	public static final void applyViewport(int newWidth, int newHeight, boolean deferred)
		{
		// Width and height round-trip through packXY: 240 by 320 packs to 0x00F00140 and unpacks
		// to the same pair. Height must fit in 16 unsigned bits and width must be below 32768, or
		// they come back altered.
		int temp       = packXY(newWidth, newHeight);
		int height     = temp & 0xFFFF;
		int width      = ((temp & 0xFFFF0000) >> 16);
		
		//When deferred, the size is stored and applied later by the game thread
		viewportDeferred  = deferred;
		// A deferred size is only stored. updateStep applies it on the game thread by calling back
		// here with deferred false, which clears the flag.
		if(viewportDeferred)
			{
			deferredWidth = width;
			deferredHeight = height;
			return;
			}
		
		if(!viewDirty)
			{
			ensureBuffer(width, height);
			viewWidth       = width;
			viewHeight      = height;
			landscapeMode =  viewWidth > viewHeight ? 1 : 0;
			
			//Tell all the views that any thing pos based on the screen needs to be recreated
			if(ResourceIndex.isReady() || ResourceIndex.getMode() == 1) ResourceIndex.initLayout();
			}
		}
	
	/*
	*	Creates the game image/graphics if needed
	*/
	private static final void ensureBuffer(int width, int height)
		{
		// A new image is made only when the size changes; the old contents are not carried over.
		if(bufferImage == null || bufferImage.getWidth() != width || bufferImage.getHeight() != height)
			{
			bufferImage        = Image.createImage(width, height);
			bufferGraphics     = bufferImage.getGraphics();
			}
		}
	
	/*
	*	Start the the games animation engine
	*/
	public static final void startGame(MIDlet midlet)
		{
		viewportDeferred = false;
		ObjectPool.preallocate(3, 10);
		
		//Set up the canvas and show it
		canvas = new GameCanvas();
		Display.getDisplay(midlet).setCurrent(canvas);

		// The cast keeps the low 32 bits of the clock, sign extended, as the seed.
		seedRandom((long)(int)System.currentTimeMillis());
		
		LanguageTable.init();
		}
	
	//Called when the game engine first starts up
	public static final void init()
		{
		//Load the bitmap fonts
	   BitmapFont.load(16);

		//Set up fonts
		loadFonts();

		//Set up the trig tables
		sinTable        = ResourceManager.getShorts(18);

		//Load the rectangles of all the sprites
		short[] rects = ResourceManager.getShorts(71);
		// layoutSprites rewrites offsets in place, so it works on a new array rather than the one
		// returned for resource 71.
		spriteRects = new short[rects.length];
		ResourceManager.copyShorts(rects, 0, spriteRects, 0, rects.length);
		layoutSprites();
		}
	
	private static void layoutSprites()
		{
		//Process the sprites so we know exactly where to draw them from. Some sprites are drawn
		//using a center point for ease of use, so I want to move that point to the x,y coord.
		//Once this is done I can just draw with the coordinate
		int num        = ResourceManager.getHeight(71);
		int o  = 0;
		int w, h, x, y, frameHeight;
		short[] rects = spriteRects;
		for(int index = 0; index < num; index++)
			{
			
			w       = ResourceManager.getWidth(rects[0 + o]);//Original width
			h      = ResourceManager.getHeight(rects[0 + o]);//Original height
			
			x       = rects[3 + o];
			y       = rects[4 + o];
			
			//If it is a multi-frame gfx, calculate out the height of a single frame
			frameHeight      = h / rects[1 + o];

			//Depending on the offset type, we adjust the x,y point
			if((rects[2 + o] & 1) != 0)	x += (w / 2);
			else if((rects[2 + o] & 4) != 0)
				{
				x += w;
				}

			if((rects[2 + o] & 2) != 0)	y += (frameHeight / 2);
			else if((rects[2 + o] & 8) != 0)
				{
				y += frameHeight;
				}

			//Store the data into our sprite table
			rects[5 + o] = (short)w;
			rects[6 + o] = (short)frameHeight;
			rects[3 + o] = (short)x;
			rects[4 + o] = (short)y;
			o += 7;
			}
		}
	
	private static void loadFonts()
		{
		// Two passes. The first counts the system fonts (negative id) to size the tables. The
		// second fills the tables and writes each font's table index into column 4 of resource 17,
		// which getFont and getFontColor read back.
		int num = ResourceManager.getHeight(17);
		//Find out how many fonts are MIDP Fonts
		int fontsLength = 0;
		fontIds = new int[num];
		for(int fon = 0; fon < num; ++fon)
			{
			int temp = ResourceManager.getTableValue(17, fon, 0);//Negative == System font
			fontIds[fon] = temp;
			if(temp < 0) ++fontsLength;
			}

		//Prepare the tables
		fonts      = new Font[fontsLength];
		fontColors   = new int[fontsLength];

		//Load each of these fonts into our table, and store the table position back into the resource
		int pos = 0;
		for(int fon = 0; fon < num; ++fon)
			{
			if(ResourceManager.getTableValue(17, fon, 0) < 0)
				{
				//Convert this range of values into Font attribs
				int size = ResourceManager.getTableValue(17, fon, 1);
				int style       = ResourceManager.getTableValue(17, fon, 2);
				int fontColor   = ResourceManager.getTableValue(17, fon, 3);
				
				// A negative size selects the default font and ignores style.
				fonts[pos]        = size < 0 ? Font.getDefaultFont() : Font.getFont(Font.FACE_PROPORTIONAL, style, size);
				fontColors[pos]  = fontColor;
				ResourceManager.setTableValue(17, fon, 4, pos);
				++pos;
				}
			}
		}
	
	private static final void latchKeys()
		{
		//Take a copy of the held keys for this frame, then release the single frame keys
		latchedKeys = heldKeys;
		heldKeys &= ~pressedKeys;
		pressedKeys = 0;
		}

	public static final void resetKeys()
		{
		pendingActions = 0;
		pressedKeys = 0;
		heldKeys = 0;
		latchedKeys = 0;
		}
	
	public static final int takeActions()
		{
		// Actions are returned once, then cleared.
		int actionsPadState = pendingActions;
		pendingActions = 0;
		return actionsPadState;
		}

	public static final int getBottomBarY()
		{
		// Font 10 is the soft key font; 2 pixels of margin are added.
		return viewHeight - (2 + TextMetrics.fontHeight(10));
		}
	
	public static final void render(Graphics g)
	{
		screenGraphics = g;
		activeGraphics = !useBuffer ? g : bufferGraphics;
		// Holds the lock on the graphics object for the whole frame.
		synchronized(g)
			{
			renderFrame();
			}
	}
	
	//Do the drawing for the normal game mode
	private static void renderFrame()
		{
		Graphics g = activeGraphics;

		//Reset the clip stack and set the clipping area for the display
		clipDepth = -1;
		g.setClip(0, 0, viewWidth, viewHeight);
		//Translate back to the origin for the next drawing op
		g.translate(-g.getTranslateX(), -g.getTranslateY());

		//Try to paint the current mode
		try
			{
			ResourceIndex.paintFrame(g);
			}
		catch(Throwable tRE) { }
		
		//And also draw the soft key labels too
		if(!hideSoftKeys) drawSoftKeys(g);
		long now = System.currentTimeMillis();
		if(hasFlag(3))
			{
			//Display the frame rate, averaged over 16 frames
			--fpsCountdown;
			if(fpsCountdown == 0)
				{
				fpsCountdown = 16;
				
				 // Calculate total frame render time
				int time = (int)(now - lastFrameTime);
				lastFrameTime = now;
				
				// Calculate frames-per-second
				int avgFrame;
				// Under 16 ms for 16 frames, avgFrame is 0 and the previous text is kept.
				if((avgFrame = time >> 4) > 0)
					{
					// Example: 16 frames in 960 ms give avgFrame 60, and fpsFixed = 1024000 / 60 +
					// 51 = 17117. So max is 16, min is (733 * 10) >> 10 = 7, and the text reads
					// "16.7".
					int fpsFixed = (1000 << 10) / avgFrame + (1 << 10) / 20; // FPS with a 10 bit fraction, rounded to the tenth
					int max = (fpsFixed >> 10);                       // Integer part
					int min = ((fpsFixed & 0x03FF) * 10) >> 10;        // First decimal digit
					
					if(fpsBuffer == null) fpsBuffer = new StringBuffer();
					fpsBuffer.setLength(0);
					fpsBuffer.append(max);
					fpsBuffer.append('.');
					fpsBuffer.append(min);
					fpsText = fpsBuffer.toString();
					}
				}
					
			if(fpsText != null)
				{
				g.setColor(0xFF000000);
				g.fillRect(0, 18, stringWidth(fpsText, 0) + 4, fontHeight(0) + 6);

				drawText(g, 0, fpsText, 2, 20, Graphics.TOP | Graphics.LEFT);
				}
			}

		updatePlayTime(now);
		
		//Show the pending message
		if(messageFrames > 0)
			{
			
			g.setColor(0xFF000000);
			g.fillRect(0, (viewHeight >> 1) - 2, viewWidth, fontHeight(0) + 4);
			drawText(g, 0, message, viewWidth >> 1, viewHeight >> 1, Graphics.TOP | Graphics.HCENTER);
			--messageFrames;
			}
		
		//If we are using a buffered display, send it to the screen now
		++frameCount;
		if(useBuffer) screenGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);		
		// Lets flushInput process input for the next frame.
		frameUpdated = false;
		}
	
	private static final void updatePlayTime(long currentTime)
		{
		// Play time only advances while the canvas is shown. lastUpdateTime is not updated while
		// hidden, so the first delta after showing again covers the hidden time and falls to the
		// 672 ms limit if that was long.
		if(canvas.isShown())
			{
			long delta = Math.abs(currentTime - lastUpdateTime);
			// Gaps of 672 ms or more, such as while paused, are left out of the play time; abs
			// keeps a backwards clock step from subtracting.
			if(delta < 672) playTime += delta;
			
			lastUpdateTime = currentTime;
			}
		
		}

	/** 
	* Draws the soft key labels at the bottom of the screen section
	*/
	private static void drawSoftKeys(Graphics g)
		{
		//Draw the 1st soft keys label if supplied
		if(leftSoftKey != -1)
			{
			//Work out the sprite of the label - 0xFF indicates the label is a string
			int labelId  = softKeys[leftSoftKey][2] & 255;
			// Byte 2 of the soft key data is a sprite id, or 0xFF for a string whose id is in the
			// first short.
			final int FONT = 10;
			final int xOffset = 0;
			final int pY = 1;
			
			int x    = 3 + xOffset;
			int y    = viewHeight - pY;

			//The label for the LHS soft key
			String label = ResourceManager.getString(ResourceManager.readShortAt(softKeys[leftSoftKey], 0));
			if(labelId == 0xFF)
				{
				if(!ResourceIndex.gameView.isSuspended())
					{
					drawText(activeGraphics, FONT, label, x, y, Graphics.LEFT | Graphics.BOTTOM);
					if(hasPointer())
						ResourceIndex.queueAlignedRegion(x, y, x + stringWidth(label, FONT), y + fontHeight(FONT), 0x1000000, 1, Graphics.LEFT | Graphics.BOTTOM);
					}
				}
			else
				{
				if(!ResourceIndex.gameView.isSuspended())
					{
					//Draw the label from the sprite table
					drawItem(g, labelId, x, y, true, Graphics.LEFT | Graphics.BOTTOM);
					if(hasPointer())
						{
						//Store the rect so we can detect pointer presses on this icon
						ResourceIndex.queueAlignedRegion(x, y, x + ResourceManager.getWidth(labelId), y + ResourceManager.getHeight(labelId), 0x1000000, 1, Graphics.LEFT | Graphics.BOTTOM);
						}
					}
				}
			}

		//Draw the 2nd soft keys label if supplied
		if(rightSoftKey != -1)
			{
			//Draw the soft key RHS label - either a string or a sprite
			int labelId         = softKeys[rightSoftKey][2] & 255;
			int x    = viewWidth -3;
			int y    = viewHeight - 1;
			String label = ResourceManager.getString(ResourceManager.readShortAt(softKeys[rightSoftKey], 0));
			if(labelId == 0xFF)
				{
				
				int flags  = Graphics.BOTTOM | Graphics.RIGHT;
				// True means the view drew the right key itself; nothing else follows in this
				// method.
				if(ResourceIndex.gameView.drawCommandLabel(activeGraphics, 10, x, y, flags)) 
					return;
					
				drawText(activeGraphics, 10, label, x, y, flags);
				if(hasPointer())
					ResourceIndex.queueAlignedRegion(x, y, x + stringWidth(label, 10), y + fontHeight(10), 0x1000000, 3, Graphics.BOTTOM | Graphics.RIGHT);
				}
			else
				{
				int flags  = Graphics.BOTTOM | Graphics.RIGHT;
				if(ResourceIndex.gameView.drawCommandLabel(activeGraphics, 10, x, y, flags)) 
					return;
				
				drawItem(g, labelId, x, y, true, flags);
				if(hasPointer())
					ResourceIndex.queueAlignedRegion(x, y, x + ResourceManager.getWidth(labelId), y + ResourceManager.getHeight(labelId), 0x1000000, 3, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
		}

	public static final boolean hasFlag(int bit)
		{
		if((activeFlags & (1 << bit)) != 0) return true;
		return false;
		}
	
	//A flag that is set if the devise has a pointer
	public static final boolean hasPointer()
		{
		// Always false, so the pointer rectangle branches never run.
		return false;
		}

	private static void showMessage(String msg)
		{
		// A new message is ignored while the previous one is still on screen; each stays for 30
		// drawn frames.
		if(messageFrames <= 0)
			{
			message = msg;
			messageFrames = 30;

			repaintNow();
			Thread.yield();
			}
		}

	public static final long getPlayTime()
		{
		return playTime;
		}

	//Runs one step of the main game loop, processing input, updating the game state, drawing
	//and sleeping until the next frame
	private static void updateStep()
		{
		//Apply a viewport size that was deferred by another thread
		if(viewportDeferred) applyViewport(deferredWidth, deferredHeight, false);

		//Kick the rest of the game
		flushInput();

		//Has the game been updated for this frame?
		if(frameUpdated) repaintNow();
		
		//Work out how long the frame took and how long to pause for
		frameStart = System.currentTimeMillis();
		// Input is processed at most once per drawn frame: flushInput returns early until
		// renderFrame clears frameUpdated after the repaint.
		frameWorkTime = Math.abs(frameStart - lastFrameEnd);
		// Sleeps for the frame target minus the time since the last sleep ended, and never less
		// than 2 ms. The target is 42 ms, or the game view's delay in mode 2. With 30 ms of work
		// and a 42 ms target it sleeps 12 ms.
		frameDelay = Math.max(2, (ResourceIndex.getMode() == 2 ? ResourceIndex.gameView.getTickRate() : 42) - frameWorkTime);

		//Sleep for a little
		sleepMillis(frameDelay);
		lastFrameEnd = System.currentTimeMillis();
		if(LanguageTable.isPending() && ResourceIndex.getCurrentPage() == 26) LanguageTable.showPending();
		}
	
	
	/** 
	Process the user's input, once per drawn frame
	*/
	private static void flushInput()
		{
		if(frameUpdated) return;
		
		try
			{
			latchKeys();
			//If a cheat item has been picked
			int cheatItem    = pendingCheat;
			if(cheatItem >= 0)
				{
				// Cleared before dispatching, so an item is handled once even if toggleCheat
				// throws.
				pendingCheat = -1;
				toggleCheat(cheatItem);
				}
			
			//Let the current mode update
			ResourceIndex.update();
			}
		catch(Throwable aFE)
			{
			}
		
		// Set even when the update threw, so a failing frame is still drawn and the loop keeps
		// going.
		frameUpdated = true;
		}
	
	/*
	*	Ask the screen to redraw itself
	*/
	public static final void repaintNow()
		{
		canvas.repaint();
		canvas.serviceRepaints();//Not good if we are in a slow draw function (the user can affect this, so we should be sure we consider this)
		}
	
	public static final void tickPlayTime()
		{
		updatePlayTime(System.currentTimeMillis());
		}
	
	private static void sleepMillis(long amount)
		{
		try
			{
			Thread.sleep(amount);
			}
		catch(InterruptedException iE) { }
		}

	//Handles a key press both as a held key and as a single frame key
	public static final void pressKeys(int keyCode)
		{
		// handleKey adds the held bits and the cheat and action handling, and queueKey adds the
		// single frame bits.
		handleKey(keyCode);
		queueKey(keyCode);
		}

	public static final void pressKey(int keyCode)
		{
		heldKeys        |= keyCode;
		pressedKeys     |= keyCode;
		}
	
	public static final void setHeldKeys(int keys)
		{
		heldKeys = keys;
		}
	
	public static final void setPressedKeys(int keys)
		{
		pressedKeys = keys;
		}
	
public static final void handleKey(int keyCode)
	{
	int w = mappedKey(keyCode);

	//Watch for the cheat key sequence, except while loading
 	if(ResourceIndex.getMode() != 0)
		{
		// Once the whole cheat sequence has matched, the next key is checked against the first 4
		// rows of resource 27, 4 ints per row, using the low 16 bits of each row's first int. A
		// match marks that row as the pending cheat item.
		if(cheatIndex == cheatKeys.length)
			{
			//The user has entered the unlock code, the next key picks which action item
			//is marked as pending (handled in flushInput())
			int i               = 0;
			int[] actionKeys    = ResourceManager.getInts(27);

			for(int j = 0; j < 4; ++j)
				{
				if(w == (actionKeys[0+i] & 0xFFFF))
					{
					pendingCheat      = j;
					break;
					}
				i += 4;
				}

			cheatIndex = 0;
			}

		// Advances only when the key matches the next entry. Any other key restarts at 0, even one
		// equal to the first entry, and the key that picked a menu item is also tested here.
		cheatIndex = (cheatKeys[cheatIndex] == w) ? cheatIndex + 1 : 0;
		}

	// Mapped keys only go into heldKeys here; the single frame bit is added by queueKey.
	if(w != 0)//Our "keysBitMask" based support (arrows, for example)
	{
		heldKeys        |= w;
		return;
	}
	else
	{
		//Look to see if this key is one of our menu or dialog keys
		if(keyCode == -6)
		{
			// Menu and dialog actions are accepted at most once per drawn frame. The subtraction
			// keeps working when frameCount wraps.
			if((frameCount - lastActionFrame) > 0)
			{
				pendingActions |= 0x20000;
				lastActionFrame = frameCount;
			}
		}
		else if(keyCode == LanguageTable.getDialogKey()  && (frameCount - lastActionFrame) > 0) 
		{
			pendingActions |= 0x40000;
			lastActionFrame = frameCount;
		}
	}
}
	
	public static final boolean isLandscape(){return landscapeMode == 1;}
	
	/*
	*	Toggles the setting of an action item, runs its action and notifies the user
	*/
	private static void toggleCheat(int item)
		{
		int textId      = -1;

		final int mask = (1 << item);
		int id;
		// Switching an item off always clears its bit. Switching on with a nonzero column 2 only
		// runs that action, leaving the bit clear and showing no message. Otherwise the column 3
		// action, if any, runs and the bit is set.
		if((activeFlags & mask) != 0)
			{
			textId          = 51;//Off
			activeFlags    &= ~mask;
			}
		else
			{
			if((id=ResourceManager.getTableValue(27, item, 2)) != 0) ResourceIndex.handleAction(id, item);
			else
				{
				if((id=ResourceManager.getTableValue(27, item, 3)) != 0) ResourceIndex.handleAction(id, item);
				
				activeFlags     |= mask;
				textId          = 50;//On
				}
			}
		
		// A message appears only when the item has a name string in column 1 and was toggled.
		if((id=ResourceManager.getTableValue(27, item, 1))!= -1 && textId != -1)
			{
			showMessage(ResourceManager.getString(id) + " " + ResourceManager.getString(textId));
			ResourceIndex.refreshCursor();
			}
		}
	
	/*
	*	Sets the single frame state for a key
	*/
	public static final void queueKey(int keyCode)
		{
		pressedKeys     |= resolveKey(keyCode);
		}
	
	private static boolean isHeld(int keySetMask)
		{
		if((latchedKeys & keySetMask) != 0)	return true;
		return false;
		}
	
	public static boolean isUpPressed()
		{
		
		if((latchedKeys & 0x81) != 0) 	return true;
		return false;
		}
	
	public static final boolean isRightPressed()
		{
		if((latchedKeys & 0x802) != 0) 	return true;
		return false;
		}
	
	public static boolean isDownPressed()
		{
		if((latchedKeys & 0x2004) != 0) 	return true;
		return false;
		}

	public static final boolean isLeftPressed()
		{
		if((latchedKeys & 0x208) != 0) 	return true;
		return false;
		}
	
	public static final boolean isFirePressed()
		{
		if((latchedKeys & 0x410) != 0) 	return true;
		return false;
		}

	public static final boolean consumeKey(int keySetMask)
		{
		if(isHeld(keySetMask))
			{
			// Clears the bits from heldKeys, not latchedKeys, as the other consume methods do.
			// Later checks in the same frame still see the key, but the next latch does not.
			heldKeys        &= ~keySetMask;
			return true;
			}
		
		return false;
		}
	
	public static final boolean consumeUp()
		{
		if(isUpPressed())
			{
			heldKeys        &= ~0x81;
			return true;
			}
		
		return false;
		}
	
	public static final boolean consumeDown()
		{
		if(isDownPressed())
			{
			heldKeys &= ~0x2004;
			return true;
			}
		
		return false;
		}
	
	public static final boolean consumeLeft()
		{
		if(isLeftPressed())
			{
			heldKeys &= ~0x208;
			return true;
			}
		
		return false;
		}
	
	public static final boolean consumeRight()
		{
		if(isRightPressed())
			{
			heldKeys &= ~0x802;
			return true;
			}
		
		return false;
		}

	public static final boolean consumeFire()
		{
		if(isFirePressed())
			{
			heldKeys &= ~0x410;
			return true;
			}
		
		return false;
		}
	
	/*
	*	Returns the global keys mapped to the key code or 0 if it doesn't map to any of
	*  the recognised high level keys
	*/
	private static final int mappedKey(int keyCode)
		{
		return lookupKey(1, keyCode);
		}

	private static int lookupKey(int id, int keyCode)
		{
		if(!ResourceManager.isLoaded(id)) return 0;
		
		//Only mappings flagged for the current mode are used
		int actionMask      = ResourceIndex.getMode() == 2 ? 2 : 1;
		int mapped          = 0;
		
		//The list of key conversions our resource lists
		int[] mappings          = ResourceManager.getInts(id);
		int i               = ResourceManager.getHeight(id);
		int p               = 0;
		boolean found       = false;
		
		for(int mapIndex = 0; mapIndex < i; ++mapIndex)
			{
			if(mappings[0+p] == keyCode)
				{
				found       = true;
				break;
				}
		
			p               += 3;
			}

		//Check if this mapping is enabled for the current mode
		if(found)
			{
			if((mappings[2+p]&actionMask) != 0) mapped     = mappings[1+p];
			}

		// A row mapped to 0, or disabled for this mode, falls through to the game action lookup.
		if(mapped != 0) return mapped;
		
		//Else try to map the key through its game action
		return lookupGameAction(keyCode, mappings, i);
		}

	private static final int gameActionKey(int keyCode)
		{
		int gameAction  = 0;
		try
			{
			// getGameAction throws for codes that are not valid keys; that is treated as no
			// action.
			gameAction      = canvas.getGameAction(keyCode);
			}
		catch(Exception e)
			{
			}

		switch(gameAction)
			{
			case Canvas.UP:
		      return 1;
			case Canvas.LEFT:
		      return 8;
			case Canvas.RIGHT:
      	   return 2;
			case Canvas.DOWN:
      	   return 4;
			case Canvas.FIRE:
				return 16;
			}
		
		return 0;
		}

	
	private static final int lookupGameAction(int keyCode, final int[] conversions, final int count)
		{
		int gameAction  = 0;
		try
			{
			gameAction      = canvas.getGameAction(keyCode);
			}
		catch(Exception e)
			{
			}

		int gameCode = 0;
		switch(gameAction)
			{
			case Canvas.UP:
				gameCode = 232644061;
				break;
			case Canvas.LEFT:
				gameCode = 178956970;
				break;
			case Canvas.RIGHT:
      	   gameCode = 214748364;
				break;
			case Canvas.DOWN:
      	   gameCode = 196852667;
				break;
			case Canvas.FIRE:
				gameCode = 250539758;
				break;
			}
	
		// Each game action has a fixed code that is searched for in column 0 of the same table.
		// The matching row's column 1 is returned with no mode check.
		if(gameCode != 0)
			{
			int m = 0;
			int t          = -1;
			for(int g = 0; g < count; ++g)
				{
				if(gameCode == conversions[0+m])
					{
					//We have found this key - it's always first in a member
					t = conversions[1+m];
					break;
					}
	
				m += 3;
				}
			
			//Only return the temp as our answer if we have found the mapping
			//for this key
			if(t != -1) return t;
			}

		return 0;
		}
	
	private static final int resolveKey(int keyCode)
		{
		int mapped;

		//Check the key mappings first
		if((mapped = mappedKey(keyCode)) != 0) return mapped;
		
		//Menu and dialog keys have no game action
		if((keyCode == -6 || keyCode == LanguageTable.getDialogKey())){}
		else
			{
			// Outside landscape, unmapped keys give no single frame bits. The menu and dialog keys
			// never do.
			if(landscapeMode == 0) return 0;//Ignore input if not in landscape mode
			return gameActionKey(keyCode);
			}
		
		return 0;
		}
	
	public static final void pauseCanvas()
		{
		try
			{
			ResourceIndex.stopMusic();
			ResourceIndex.onPauseRequested();
			}
		catch(Exception e) { }

		shown = false;
		}
		
	public static final void resumeCanvas()
		{
		// startMusicTimer runs only once until pauseCanvas clears shown again.
		if(!shown)
			{
			shown = true;
			try
				{
				ResourceIndex.startMusicTimer();
				}
			catch(Exception e) { }
			}
		}
	//The entry point to the game thread - this is where the game's engine runs
	public final void run()
		{
		//Set the state to running
		running = true;

		long time = System.currentTimeMillis();
		lastFrameEnd    = time;
		lastUpdateTime = time;
		playTime = time;
		
		while(running)
			{
			updateStep();
			}
		
		//If we have successfully terminated then notify the MIDlet to stop
		if(!running)
			{
			Tinlet.instance.notifyDestroyed();
			}
		}
	
	public static void shuffle(final int[] values)
		{
		shuffle(values, values.length);
		}

	public static void shuffle(final int[] values, final int length)
		{
		// Makes length / 2 random swaps among the first length values; 0 or 1 of them are left unchanged.
		for(int n = 0; n < length>>1; ++n)
			{
			int h = randomRange(0,length);
			int k = randomRange(0,length);
			int b = values[h];
			values[h] = values[k];
			values[k] = b;
			}
		}
	
	/*
	 *	Shapes a 0-1024 value with a cosine based curve chosen by waveType, clamped to 0-1024
	 */
	public static int wave(int freq, int waveType)
		{
		switch(waveType)
			{
			// freq >> 2 maps 0-1024 onto a quarter turn, while case 3 uses freq >> 1, a half turn
			// starting at 512. Other types pass freq through and are only clamped.
			case 1: freq  = 1024 - cosFixed(freq >> 2);
			         break;
			case 2: freq  = cosFixed(256 - (freq >> 2));
			         break;
			case 3: freq  = 512 + (cosFixed(512 + (freq >> 1)) >> 1);
			         break;
			}
			
		return clamp(freq, 0, 1024);
		}
	
	/**
	 *	Returns the the angle of a 2D vector using a sin based approximation
	 *  routine (i.e. it doesn't atan!)
	 */
	public static final int angleOf(int x, int y)
		{
		// Angles use 1024 steps per turn. The larger component picks which axis the search runs
		// from.
		if(abs(x) > abs(y))
			{
			if(x > 0) return atanSearch(y); //1st & 4th quads
			return -atanSearch(y);
			}
		else
			{
			return 256 - (y > 0 ? atanSearch(x) : -atanSearch(x));
			}
		}
	
	//Binary search for the angle whose cosine is nearest to the target
	private static int atanSearch(int target)
		{
		// Binary search over angles 0 to 512, starting at a quarter turn with steps halving from
		// 128 to 1, so at most 8 probes. The closer of the last two probes is returned. target is
		// compared with cosFixed output directly, so it must be on that scale.
		int angle       = 256;
		int value       = cosFixed(256);
		int step        = 128;
		int prevAngle   = 0;
		int prevValue   = 0;
		
		while(value != target && step > 0)
			{
			prevAngle    = angle;
			angle       += (value > target ? step : -step);
			step       >>= 1;
			prevValue    = value;
			value        = cosFixed(angle);
			}
		
		if(abs(target - prevValue) < abs(target - value)) return prevAngle;
		return angle;
		}

	/**
	 * Given a range, this ensures that the value lies within the range by
	 * wrapping the value
	 */
	public static int wrap(int val, int min, int max)
		{
		int range   = max - min;
		// An empty or reversed range returns min.
		if(range <= 0) return min;

		//Get the value into the range
		val         = (val - min) % range;
		// Java's % keeps the sign of the dividend, so negative results are moved up one range:
		// wrap(-3, 0, 10) is 7.
		if(val < 0) val += range;

		return val + min;
		}
	
	private static int abs(int a){return a < 0 ? -a : a;}
	
	/*
	*	Checks if text in the given font can be rendered
	*/
	public static final boolean isVisible(int s)
		{
		if(hasPointer()) return true;
		
		int fontId    = getFontId(s);
		// System fonts can always be drawn; bitmap fonts need BitmapFont to be ready.
		if(fontId < 0) return true;
		else return BitmapFont.isReady();
		}
	
	/**
	 * Returns -1 until loadFonts has run, so text falls back to MIDP fonts.
	 */
	public static final int getFontId(int s){return fontIds != null ? fontIds[s] : -1;}
	
	private static Font getFont(int s)
		{
		// Font 0 always uses the default font and white, whatever resource 17 holds.
		if(s == 0 || !ResourceManager.isLoaded(17)) return Font.getDefaultFont();
		
		int index  = ResourceManager.getTableValue(17, s, 4);
		if(index >= 0) return fonts[index];

		return null;
		}
	
	private static final int getFontColor(int s)
		{
		// White when no colour is stored.
		if(s == 0 || !ResourceManager.isLoaded(17)) return 0xFFFFFFFF;
		
		int index   = ResourceManager.getTableValue(17, s, 4);
		if(index >= 0) return fontColors[index];

		return 0xFFFFFFFF;
		}
	
	public static final int fontHeight(int s)
		{
		int fontId;

		if((fontId = getFontId(s)) >= 0) return BitmapFont.getLineHeight(fontId);
		return getFont(s).getHeight();
		}
	
	public static final int stringWidthAt(final String str, int a, int b, int s)
		{
		int fontId;

		if((fontId = getFontId(s)) >= 0) return BitmapFont.measureRange(fontId, str, a, b);
		return getFont(s).substringWidth(str, a, b);
		}

	public static final int charWidth(char ch, int s)
		{
		int fontId;

		if((fontId = getFontId(s)) >= 0) return BitmapFont.getCharWidth(fontId, ch);
		return getFont(s).charWidth(ch);
		}

	public static final int stringWidth(String str, int s)
		{
		int fontId;

		if((fontId = getFontId(s)) >= 0) return BitmapFont.getStringWidth(fontId, str);
		return getFont(s).stringWidth(str);
		}


	public static final int textWidthOf(final int stringId, int s)
		{
		return TextMetrics.stringWidth(ResourceManager.getString(stringId),s);
		}
	
	/*
	*	Sets the left and right soft key labels
	*/
	public static final void setSoftKeys(int left, int right)
		{
		leftSoftKey = left;
		rightSoftKey = right;
		}
	
	/*
	*	Returns the left soft key label
	*/
	public static final int getLeftSoftKey()      {return leftSoftKey;}
	
	/*
	*	Returns the right soft key label
	*/
	public static final int getRightSoftKey() {return rightSoftKey;}

	/*
	*	Draws the item at x,y. The x,y is specified in pixels using the top left corner of the image as 0,0
	*/
	public static final void drawSprite(final Graphics g, final int drawInfo, final int x, final int y)
		{
		drawSpriteAt(g, drawInfo, x, y, Graphics.TOP | Graphics.LEFT);
		}
	
	/*
	*	Draws a sprite using an alignment point
	*/
	public static final void drawSpriteAt(Graphics g, int resourceId, int x, int y, int align)
	{drawItem(g,resourceId,x,y,true,align);}
	
	/**
	 * Types 1 and 4 are drawn; any other type draws nothing.
	 */
	private static void drawItem(final Graphics g, final int s, final int x, final int y, final boolean usePivotPoint, final int anchor)
		{
		int type = ResourceManager.getResourceType(s);

		if(type == 1)
			{
			//Image resource
			g.drawImage(ResourceManager.getImage(s), x, y, anchor);
			}
		else if(type == 4)
			{
			//Pixel table resource
			int w = ResourceManager.getWidth(s);
			AlertHelper.drawRgb(g, ResourceManager.getInts(s), x, y, w, ResourceManager.getHeight(s), w, usePivotPoint, anchor);
			}
		else if(type == 5)
			{
			}
		}
	
	/*
	*	Draws a single line of text with either a bitmap font or a MIDP font
	*/
	public static final void drawText(final Graphics g, int s, final String text, int x, int y, int anchor)
		{
		int fontId;

		if((fontId = getFontId(s)) >= 0)
			{
			BitmapFont.drawString(g, fontId, text, x, y, anchor);
			}
		else
			{
			//Work out the new graphics anchor point position to use (if need be)
			Font  font = getFont(s);
			// MIDP text anchors do not accept VCENTER, so it becomes TOP with y raised by half the
			// font height, 8 pixels for a 16 pixel font.
			if((anchor & Graphics.VCENTER) != 0)
				{
				anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
				y -= font.getHeight() >> 1;
				}

			g.setFont(font);
			g.setColor(getFontColor(s));
			g.drawString(text, x, y, anchor);
			}
		}
	
	public static final void drawSpriteScaled(Graphics g, int drawId, int x, int y, int frame, int xMul, int xDiv)
		{
		drawSpriteCentered(g, drawId, x, y, frame);
		if(hasPointer())
			{
			//Work out the on screen rect the sprite is using, then store this for use with pointer input
			int xx  = drawId * 7;
			short[] spriteRects = TextMetrics.spriteRects;
			int xOffset     = spriteRects[3 + xx];
			int yOffset     = spriteRects[4 + xx];
				
			int w    = spriteRects[5 + xx];
			int h  = spriteRects[6 + xx];

			int px  = x - xOffset;
			int py = y - yOffset;
            
			ResourceIndex.queueRegion(px, py, px + w, py + h, xMul, xDiv);
			}
		}
	
	public static final void drawSpriteCentered(final Graphics g, final int spriteId, int x, int y, final int frame)
		{
		short spriteResource;
		//Calculate out the offset based on the pivot point stored for the sprite
		int c  = spriteId * 7;
		short[] spriteRects = TextMetrics.spriteRects;
		spriteResource  = spriteRects[0+c];
		int xOffset     = spriteRects[3 + c];
		int yOffset     = spriteRects[4 + c];
		int w    = spriteRects[5 + c];
		int h  = spriteRects[6 + c];
		x -= xOffset;
		y -= yOffset;

		// The clip is pushed before the test and popped after it whether or not anything was
		// drawn, so the stack stays balanced.
		pushClip(g);
		if(clipIntersects(g, x, y, w, h))
			{
			// The whole strip is drawn shifted up by frame times the frame height, so only the
			// wanted frame falls inside the clip set by clipIntersects. For frame 2 of 32 pixel
			// frames the image is drawn 64 pixels higher and its rows 64 to 95 show.
			drawItem(g, spriteResource, x, y - (frame * h), true, Graphics.TOP | Graphics.LEFT);
			}
		//Restore the clipping region
		popClip(g);
		}

	/**
	*	Draw's a given sprite, with a desired pivot point.
	*	<br/><br/>
	*	The extra x,y offsets give the pivot point of the sprite
	*/
	public static final void drawSpriteWithOffset(Graphics g, final int spriteId, int x, int y, final int xOffset, final int yOffset, final int frame)
		{
		int spriteResource;
		int c  = spriteId * 7;
		short[] spriteRects = TextMetrics.spriteRects;
		spriteResource  = spriteRects[0+c];
		int w    = spriteRects[5 + c];
		int h  = spriteRects[6 + c];
		x -= xOffset;
		y -= yOffset;

		pushClip(g);
		if(clipIntersects(g, x, y, w, h))
			{
			drawItem(g, spriteResource, x, y - (frame * h), true, Graphics.TOP | Graphics.LEFT);
			}
		//Restore the clipping region
		popClip(g);
		}
	/*
	*	Returns the width of the indexed sprite
	*/
	public static final int getSpriteWidth(final int spriteId) {return spriteRects[5 + spriteId * 7];}
	/*
	*	Returns the height of the indexed sprite
	*/
	public static final int getSpriteHeight(final int spriteId){return spriteRects[6 + spriteId * 7];}
	/*
	*	Returns half the width of the indexed sprite
	*/
	public static final int getSpriteHalfWidth(final int spriteId){return getSpriteWidth(spriteId) >> 1;}

	/**
	 * Fixed point with a 10 bit fraction, where 1024 is 1.0. Products go through long so they do
	 * not overflow before the shift. mulFixed(1536, 2048) is 3072, that is 1.5 times 2 is 3.
	 */
	public static final int mulFixed(final int a, final int b){return (int)((long)a * (long)b >> 10);}
	/**
	 * A b of 0 throws ArithmeticException.
	 */
	public static final int divFixed(final int a, final int b){return (int)(((long)a << 10) / b);}
	public static final int squareFixed(final int a){return (int)((long)a * (long)a >> 10);}
	
	/*
	*	Returns the square root of a fixed point value
	*/
	private static final int isqrt(final int value)
	{
		// Bitwise integer square root, rounded to nearest. The final shift by 5 keeps the 10 bit
		// scale, since sqrt(v * 1024) * 32 = sqrt(v) * 1024. 4.0 (4096) gives 64, returned as
		// 2048, which is 2.0.
		int result = 0;
		int remain = value;
		for(int bit = 1 << 30, dst; bit != 0; bit >>= 2)
			{
			dst  = result + bit;
			result >>= 1;
			if(dst <= remain)
				{
				remain  -= dst;
				result += bit;
				}
			}
		
		// Rounds up when the remainder exceeds the root, giving the nearest integer.
		if(result < remain) ++result;
		
		return result << 5;
	}

	public static final int sqrtScaled(final int n){return isqrt(n);}
	/*
	*	Returns the sin of a given angle using fixed point ints, with 1024 steps in a full circle
	*/
	public static final int sinFixed(final int angle)
		{
		//Clamp the angle
		int a = angle & 1023;
		// The table covers only the first quarter turn, 0 to 256 inclusive; the other quarters are
		// mirrored and negated from it.
		if(a <= 256) return sinTable[a];
		if(a <= 512) return sinTable[512-a];
		if(a <= 768) return -sinTable[a-512];
		return -sinTable[1024 - a];
		}
	/**
	 * A quarter turn is 256 steps.
	 */
	public static final int cosFixed(final int angle){return sinFixed(angle + 256);}

	public static final void seedRandom(long seedValue)
		{
		if(random == null) random = new Random();
		random.setSeed(seedValue);
		}

	public static final int randomRange(final int min, int max)
		{
		if(random == null) random = new Random();

		//Degenerate case
		if(max == min) return min;
		
		int val     =  random.nextInt();
		if(val<0)
			val=-val;
		// The result lies in min to max - 1 when max > min; randomRange(5, 8) gives 5, 6 or 7.
		val         =  val % (max - min);

		return min + val;
		}
	
	/*
	 *	Generates an array of n ints, each from its own bin of the min to max range, in shuffled order.
	 *
	 * Throws an IllegalArgumentException if more values are requested than the range holds
	 */
	public static final int[] randomSet(int min, int max, int n)
		{
		if(n > max - min) throw new IllegalArgumentException("you need a bigger set of possible values to fill the array");

		int[] irv        = new int[n];

		//Work out the step size between each unique group
		int range        = (max - min) << 10;
		// Bin edges keep a 10 bit fraction so uneven splits spread evenly. For 0 to 10 with n of
		// 3, binSize is 3413 and the bins give 0-2, 3-5 and 6-8. Since n is at most max - min,
		// each bin is at least one value wide and the values are distinct. An n of 0 throws
		// ArithmeticException.
		int binSize      = range / n;
		int rand         = (min << 10);
		int lower, upper;

		for(int j = 0; j < irv.length; ++j)
			{
			lower        = rand >> 10;
			upper        = (rand + binSize) >> 10;
	
			irv[j]      = randomRange(lower, upper);
			rand        += binSize;
			}

		//Shuffle the array
		shuffle(irv);
		
		return irv;
		}
		
	public static final int clamp(int num, int a, int b)
		{
		return num < a ? a : (num > b ? b : num);
		}
	
	public static final void vibrate(int millis)
		{
		vibrateIfEnabled(millis);
		}
	
	private static final void vibrateIfEnabled(int millis){if(ResourceIndex.getSetting(3) != 0) AlertHelper.vibrate(millis);}
	
	
	public static final int getFrameCount(){return frameCount;}
	public static final int getViewWidth(){return viewWidth;}
	public static final int getViewHeight(){return viewHeight;}
	/**
	 * Level units are 10 bit fixed point, 102400 being the field height: 3072 / getSnapDivisor() is
	 * how far below the ground a tank still snaps onto it (3.0 units), 102400 / getMoveDivisor() a
	 * tank's step (1.0 unit).
	 */
	public static final int getSnapDivisor(){return 1;}
	public static final int getMoveDivisor(){return 100;}
	
	/*
	*	Pushes the current clip region onto the stack
	*/
	public static final void pushClip(Graphics g)
		{
		// The stack holds 8 entries, and a ninth nested push throws
		// ArrayIndexOutOfBoundsException. Entries hold the corners x1, y1, x2, y2 rather than
		// width and height; restoreClip converts them back.
		int[] b = clipStack[++clipDepth];
		int curClipX    = g.getClipX();
		int curClipY    = g.getClipY();

		b[0] = curClipX;
		b[2] = curClipX + g.getClipWidth();

		b[1] = curClipY;
		b[3] = curClipY + g.getClipHeight();
		}

	/*
	*	Returns true if the given rect intersects with the clip. The intersection
	*  is also set as the graphics' clip for the rendering
	*/
	public static final boolean clipIntersects(Graphics g, int x, int y, int w, int h)
		{
		//Start from the clip region on top of the stack
		int[] clip  = clipStack[clipDepth];
		// The rect is intersected with the clip on top of the stack, not with the graphics'
		// current clip, so pushClip must come first. When there is no overlap the graphics clip is
		// left as it was and false is returned.
		int newClipX    = clip[0];
		int newClipY    = clip[1];
		int rectW      = clip[2];
		int rectH     = clip[3];

		int rx      = x + w;
		int by     = y + h;

		if(newClipX < x) newClipX    = x;
		if(newClipY < y) newClipY    = y;
		if(rectW > rx) rectW       = rx;
		if(rectH > by) rectH      = by;

		if(rectW > newClipX && rectH > newClipY)
			{
			g.setClip(newClipX, newClipY, rectW - newClipX, rectH - newClipY);
			return true;
			}
		else return false;
		}

	/*
	*	Pops the last clip region off, and sets the graphics clip region to match
	*/
	public static final void popClip(Graphics g){restoreClip(g, clipStack[clipDepth--]);}
		
	public static final void restoreClip(Graphics g, int[] clip)
		{
		int x       = clip[0];
		int y      = clip[1];
		g.setClip(x, y, clip[2] - x, clip[3] - y);
		}
	
	/*
	*	Returns the pending event for the index; event 3 is cleared once read
	*/
	public static final int takeEvent(int indexId)
		{
		// Only event 3 is cleared on read; other values stay until overwritten.
		int event       = pendingEvents[indexId];
		if(event == 3) pendingEvents[indexId] = 0;
		return event;
		}

	/** Returns the distance between two points */
	private static int distance(int xA, int yA, int xB, int yB)
	{
		//Make a vector from both points and return it's length
		return sqrtScaled(squareFixed(xB - xA) + squareFixed(yB - yA));
	}

	/** Returns the distance from a 2D point to a line segment */
	public static int distToSegment(int x, int y, int xA, int yA, int xB, int yB)
	{
		int a1 = distance(xA, yA, xB, yB);

		//Dot product so we can get the point on the line
		int dot = ((x - xA) * (xB - xA)) + ((y - yA) * (yB - yA));
		dot = dot / squareFixed(a1);

		//If the point projects onto the segment, use the distance to the projected point
		if(dot >= 0 && dot <= 1024) return distance(x, y, xA + (dot * (xB - xA) >> 10), yA + (dot * (yB - yA) >> 10));
		//Else use the nearest of the end points
		else  return Math.min(distance(x, y, xA, yA), distance(x, y, xB, yB));
	}
	
		public static final Image getBuffer() {return bufferImage;}
	/**
	 * Draws a repeating pattern - like a brick texture - inside a region,
	 * using a pattern resource and an x,y offset
	 */
	public static final void drawSpriteRect(Graphics g, final int resource, final int cx, final int cy, final int cw, final int ch, final int xOffset, final int yOffset)
	{
		drawSpriteRectImpl(g, resource, cx, cy, cx + cw, cy + ch, xOffset, yOffset);
		}

	private static void drawSpriteRectImpl(Graphics g, final int resource, final int cx, final int cy, final int rx, final int by, int xOffset, int yOffset)
		{
		//As we blit the pattern, the tile has to stay aligned with the offset
		pushClip(g);
		int bW         = ResourceManager.getWidth(resource);
		int bh        = ResourceManager.getHeight(resource);
		// Offsets are wrapped into one tile, so the first tile starts at most one tile left of and
		// above the region. A 16 pixel tile with xOffset 20 starts 4 pixels left of cx.
		xOffset         = wrap(xOffset, 0, bW);
		yOffset         = wrap(yOffset, 0, bh);

		int x           = cx - xOffset;
		int drawWidth, drawHeight, yy, clipX, clipY;
		while(x < rx)
			{
			clipX   = Math.max(x, cx);
			drawWidth       = Math.min(bW, rx - clipX);
			yy       = cy - yOffset;
			while(yy < by)
				{
				clipY = Math.max(yy, cy);

	         drawHeight = Math.min(bh, by - clipY);
				// Each tile's clip replaces the pushed clip instead of intersecting it, limiting
				// drawing to the region. popClip restores the outer clip afterwards.
				g.setClip(clipX, clipY, drawWidth, drawHeight);
				drawSprite(g, resource, x, yy);
				yy            += bh;
				}

			x        += bW;
			}

		//Restore previous clip
		popClip(g);
		}

	
	public static final void drawTiled(Graphics g, final int pattern, final int x, final int y, final int w, final int h)
		{
		drawTiledImpl(g, pattern, x, y, x + w, y + h);
		}

	public static final void drawTiledImpl(Graphics g, final int pattern, final int cx, final int cy, final int rx, final int by)
		{
		pushClip(g);
		int bW         = ResourceManager.getWidth(pattern);
		int bh        = ResourceManager.getHeight(pattern);
		int x           = cx;
		int nextX         = cx + bW;
		int yy, nextY, drawWidth, drawHeight;
		while(x < rx)
			{
			//Work out how much of the block width we want to draw this iteration
			if(nextX > rx) drawWidth    = rx - x;
			else drawWidth     = bW;
			
			yy      = cy;
			nextY        = cy + bh;
			while(yy < by)
				{
				//Work out if we are on the last block height. If so, reduce the clip
				if(nextY > by) drawHeight    = by - yy;
				else drawHeight     = bh;
				
				// Tiles start at cx, cy with no offset; the last column and row are clipped to the
				// region.
				g.setClip(x, yy, drawWidth, drawHeight);
				drawSprite(g, pattern, x, yy);
				yy = nextY;
				nextY += bh;
				}

			x = nextX;
			nextX += bW;
			}

		popClip(g);
		}
}
