package telvavio;

import static org.junit.Assert.*;
import static telvavio.GameHarness.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRulesTest
	{
	@BeforeClass
	public static void start()
		{
		toMainMenu(1);
		}

	//Text wrapping (ResourceIndex.splitLines): a line takes the words that fit, "\n" breaks, a word wider than
	//a line is cut, and '!' after a space stays with the word before it
	@Test
	public void linesBreakToTheWidth()
		{
		// The width is exactly that of "aaaa bbbb"; adding " cccc" would overflow, and "\n" breaks
		// before "dd" even though it would fit
		assertEquals(Arrays.asList("aaaa bbbb", "cccc", "dd"), lines("aaaa bbbb cccc\ndd", "aaaa bbbb"));
		// The width fits "aaaa !" exactly, so the '!' is kept on the first line instead of opening
		// the second
		assertEquals(Arrays.asList("aaaa !", "bbbb"), lines("aaaa ! bbbb", "aaaa !"));
		List<String> cut = lines("abcdefghijklmnop", "abcdefgh");
		StringBuffer joined = new StringBuffer();
		for(String s : cut)
			{
			// Every piece of the cut word fits the width of "abcdefgh"
			assertTrue(s, TextMetrics.stringWidth(s, 6) <= TextMetrics.stringWidth("abcdefgh", 6));
			joined.append(s);
			}
		// Checks that the word was cut and that no letters were lost
		assertTrue(cut.size() > 1);
		assertEquals("abcdefghijklmnop", joined.toString());
		}

	private static List<String> lines(String text, String widest)
		{
		// Start and end per line: 40 ints give room for 20 lines
		int[] bounds = new int[40];
		int n = ResourceIndex.splitLines(bounds, 6, text, TextMetrics.stringWidth(widest, 6));
		List<String> lines = new ArrayList<String>();
		// Bounds may take in the spaces around a line, hence trim
		for(int i = 0; i < n; i++) lines.add(text.substring(bounds[2 * i], bounds[2 * i + 1]).trim());
		return lines;
		}

	//String formatting: %1 and %2 take the values in their places, always from the template, so it formats again
	@Test
	public void templatesTakeTheirValues()
		{
		ResourceManager.formatTwoStrings(16, "2", "5");
		assertEquals("Round 2 of 5", ResourceManager.getString(16));
		// Formatting again starts from the template, since the first result no longer holds %1 or
		// %2
		ResourceManager.formatTwoStrings(16, "3", "5");
		assertEquals("Round 3 of 5", ResourceManager.getString(16));
		assertEquals("Round %1 of %2", ResourceManager.getTemplate(16));
		ResourceManager.formatStrings(0, new String[] {"Tinlet", "1.0"});
		assertEquals("Tinlet v1.0", ResourceManager.getString(0));
		// With null, the string comes out as "Cash: " and nothing more
		ResourceManager.formatString(13, null);
		assertEquals("Cash: ", ResourceManager.getString(13));
		}
	}
