package telvavio;

import static org.junit.Assert.*;
import static telvavio.GameHarness.*;
import static telvavio.Menus.*;

import org.junit.Test;

public class CheatTest
	{
	//Job 13: * 2 0 0 then 3 toggles the frame rate flag with an on/off message; * 2 0 0 then 1 opens the string list
	@Test
	public void cheatKeysToggleFlagAndListStrings() throws Exception
		{
		toMainMenu(1);
		press(STAR, K2, K0, K0, K3);
		assertTrue(TextMetrics.hasFlag(3));
		assertEquals("Frame rate On", field(TextMetrics.class, "message"));
		frames(30);                             //the message's time
		press(STAR, K2, K0, K0, K3);
		assertFalse(TextMetrics.hasFlag(3));
		assertEquals("Frame rate Off", field(TextMetrics.class, "message"));

		//Page 14: left/right step through the strings that are not blank, round the ends
		go(14, STAR, K2, K0, K0, K1);
		int count = ResourceManager.getStringCount();
		assertString(0, count);
		int next = 1;
		while(blank(next)) next++;
		press(RIGHT);
		assertString(next, count);
		int last = count - 1;
		while(blank(last)) last--;
		// Back to 0, then round the start to the last string that is not blank.
		press(LEFT, LEFT);
		assertString(last, count);
		go(0, SOFT2);
		}

	private static boolean blank(int index)
		{
		String s = ResourceManager.getTemplate(index);
		return s == null || s.trim().length() == 0;
		}

	private static void assertString(int index, int count)
		{
		assertEquals(ResourceManager.getTemplate(index), ResourceManager.getString(98));
		// The position counts from 1.
		assertEquals("String " + (index + 1) + " of " + count, ResourceManager.getString(9));
		}
	}
