package telvavio;

import static telvavio.GameHarness.*;
import static telvavio.Menus.go;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest
	{
	//Job 10: the pause soft key and the MIDlet being hidden both open page 1; Resume goes back to the round
	@Test
	public void pauseKeyAndHidingOpenPage1()
		{
		toMainMenu(1);
		Menus.toRound();
		go(1, SOFT1);
		// FIRE on page 1's first row, Resume
		press(FIRE);
		waitFor("the round again", () -> ResourceIndex.getMode() == 2);

		//Another screen (a call, a system dialog) hides the canvas
		Display display = display().getDisplay();
		Displayable canvas = display.getCurrent();
		// Here the pause comes from the canvas being hidden, not from a key
		display.setCurrent(new Form("call"));
		waitPage(1);
		// Showing the canvas again does not resume; that still takes Resume
		display.setCurrent(canvas);
		press(FIRE);
		waitFor("the round again", () -> ResourceIndex.getMode() == 2);
		}
	}
