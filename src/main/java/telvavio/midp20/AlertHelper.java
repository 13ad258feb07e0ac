package telvavio.midp20;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import telvavio.Tinlet;

/*
*	MIDP 2.0 helpers: a blocking alert, vibration and pixel table drawing
*/
public final class AlertHelper
	implements CommandListener
	{
	//How long an alert stays up unless dismissed first
	private static final int ALERT_TIME = 5000;

	//Set once the alert has been dismissed or has timed out
	private boolean done;

	/*
	*	Shows the text in an alert on the MIDlet's display and returns once it is dismissed or
	*	has timed out; the previous screen is then shown again
	*/
	public static final void show(MIDlet midlet, String text)
		{
		Display display = Display.getDisplay(midlet);
		Displayable previous = display.getCurrent();
		AlertHelper listener = new AlertHelper();

		Alert alert = new Alert(null, text, null, AlertType.INFO);
		alert.setTimeout(ALERT_TIME);
		// Once a listener is set, the alert no longer changes screens on its own, neither on
		// dismissal nor on timeout, so the previous screen is restored below.
		alert.setCommandListener(listener);
		display.setCurrent(alert);

		//Wait for the dismissal, and no longer than the alert's time if that never comes
		long end = System.currentTimeMillis() + ALERT_TIME + 1000;
		// Short waits let the deadline be checked even if no command arrives. If this runs on the
		// UI event thread the dismissal cannot be delivered, so the call lasts the full six
		// seconds.
		synchronized(listener)
			{
			while(!listener.done && System.currentTimeMillis() < end)
				{
				try
					{
					listener.wait(100);
					}
				catch(InterruptedException e) { }
				}
			}

		// Nothing is restored if no screen was current before.
		if(previous != null) display.setCurrent(previous);
		}

	public final synchronized void commandAction(Command c, Displayable d)
		{
		done = true;
		notifyAll();
		}

	/*
	*	Vibrates for the given number of milliseconds
	*/
	public static final void vibrate(int millis)
		{
		if(Tinlet.instance != null) Display.getDisplay(Tinlet.instance).vibrate(millis);
		}

	/*
	*	Draws a pixel table with its anchor point at x,y
	*/
	public static final void drawRgb(Graphics g, int[] rgb, int x, int y, int w, int h, int scanlength, boolean processAlpha, int anchor)
		{
		// Only the position changes: HCENTER with w = 20 and x = 100 draws from x = 90.
		if((anchor & Graphics.HCENTER) != 0) x -= w >> 1;
		else if((anchor & Graphics.RIGHT) != 0) x -= w;

		if((anchor & Graphics.VCENTER) != 0) y -= h >> 1;
		else if((anchor & Graphics.BOTTOM) != 0) y -= h;

		g.drawRGB(rgb, 0, scanlength, x, y, w, h, processAlpha);
		}
	}
