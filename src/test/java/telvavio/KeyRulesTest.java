package telvavio;

import static org.junit.Assert.*;
import static telvavio.GameHarness.*;
import static telvavio.Menus.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyRulesTest
	{
	@BeforeClass
	public static void start()
		{
		toMainMenu(1);
		}

	//Key mapping: each key code of table 1 gives its key bits; the soft keys and keys not in the table give none
	@Test
	public void keyCodesGiveTheirBits() throws Exception
		{
		// getDeclaredMethod with setAccessible reaches resolveKey whatever its access, so the test
		// calls it directly
		Method resolve = TextMetrics.class.getDeclaredMethod("resolveKey", int.class);
		resolve.setAccessible(true);
		int[] map = ResourceManager.getInts(1);
		for(int row = 0; row < ResourceManager.getHeight(1); row++)
			{
			// Each row of table 1 is three ints, the key code first and its bits second; rows with
			// a code of 1000 or more are left out of this check
			if(map[row * 3] < 1000) assertEquals("key " + map[row * 3], map[row * 3 + 1], resolve.invoke(null, map[row * 3]));
			}
		for(int code : new int[] {SOFT1, SOFT2, 65}) assertEquals(0, resolve.invoke(null, code));
		}

	//Key bits: a press and release between two frames still counts once; a key held down counts once
	@Test
	public void tapAndHoldCountOnce()
		{
		int cursor = ResourceIndex.getCursor();
		// Frames run only after both the press and the release, so this is the case of a tap
		// inside one frame
		tap(DOWN);
		frames(3);
		// The main menu has six rows and wraps, so from row 5 one DOWN gives row 0
		assertEquals((cursor + 1) % 6, ResourceIndex.getCursor());
		// One second held still moves the cursor only one row
		hold(DOWN, 1000);
		assertEquals((cursor + 2) % 6, ResourceIndex.getCursor());
		}

	//Cheat sequence: only * 2 0 0 as typed, then a key of table 27; any other key starts it over
	@Test
	public void brokenSequencesDoNothing()
		{
		press(STAR, STAR, K2, K0, K0, K3);      //a repeated first key is a wrong key
		press(STAR, K2, K0, HASH, K3);
		press(STAR, K2, K0, K0, HASH, K3);      //# is not in table 27
		assertFalse(TextMetrics.hasFlag(3));
		assertEquals(0, ResourceIndex.getCurrentPage());
		}
	}
