package telvavio.midp20;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import handson.LanguageTable;
import telvavio.TextMetrics;

/*
*	The full screen canvas the engine paints on and takes keys from
*/
public final class GameCanvas
	extends Canvas
	{
	public GameCanvas()
		{
		// Full screen mode is set first, so the size read below is the full screen size.
		setFullScreenMode(true);
		//The first size is applied now: the app properties read it before the game thread runs
		TextMetrics.setViewportNow(getWidth(), getHeight());
		}

	protected final void paint(Graphics g)
		{
		TextMetrics.render(g);
		}

	//A press holds the key's bits (and raises the cheat and soft key handling) until released
	protected final void keyPressed(int keyCode)
		{
		TextMetrics.handleKey(keyCode);
		}

	//A repeat holds the key again, so a menu steps on; the soft keys act once a press
	protected final void keyRepeated(int keyCode)
		{
		// These two key codes are not repeated.
		if(keyCode != -6 && keyCode != LanguageTable.getDialogKey()) TextMetrics.handleKey(keyCode);
		}

	//A release marks the key's bits as single frame ones: the next frame still sees them, then
	//they are let go
	protected final void keyReleased(int keyCode)
		{
		TextMetrics.queueKey(keyCode);
		}

	//Sizes from the event thread are stored and applied by the game thread (see updateStep)
	protected final void sizeChanged(int w, int h)
		{
		TextMetrics.applyViewport(w, h, true);
		}

	protected final void showNotify()
		{
		TextMetrics.resumeCanvas();
		}

	protected final void hideNotify()
		{
		TextMetrics.pauseCanvas();
		}
	}
