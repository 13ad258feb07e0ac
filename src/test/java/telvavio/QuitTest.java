package telvavio;

import static org.junit.Assert.*;
import static telvavio.GameHarness.*;
import static telvavio.Menus.go;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest
	{
	//Job 12: Yes on the quit question stores the records and ends the MIDlet
	@Test
	public void quitStoresRecordsAndEnds() throws Exception
		{
		toMainMenu(1);
		// The right soft key on the main menu opens the quit question, which opens on "No"
		go(9, SOFT2);
		press(UP);
		// Kept before the quit, since the context lookup below needs the MIDlet after it has ended
		final Tinlet midlet = Tinlet.instance;
		// tap, not press: press would wait for frames, which stop when the MIDlet ends
		Menus.tap(FIRE);
		waitFor("the MIDlet's end", () -> MIDletBridge.getMIDletContext(midlet) == null);
		assertFalse(TextMetrics.running);
		assertArrayEquals(ResourceIndex.settings, Menus.stored(ResourceIndex.getStoreName(0) + "_opt"));
		}
	}
