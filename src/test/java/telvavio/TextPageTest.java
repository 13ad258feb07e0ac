package telvavio;

import static org.junit.Assert.*;
import static telvavio.GameHarness.*;
import static telvavio.Menus.go;

import org.junit.Test;

public class TextPageTest
	{
	//Job 4: a text page wraps its string to the screen's width, and down/up page through the lines
	@Test
	public void weaponsPageWrapsAndPages() throws Exception
		{
		toMainMenu(1);
		go(3, DOWN, DOWN, FIRE);
		go(6, DOWN, DOWN, FIRE);                //Weapons: longer than a screen

		byte[][] lines = (byte[][])Menus.field(ResourceIndex.class, "textPages");
		// On, say, a 176-pixel view with a 6-pixel X this is 176 - 8 - 12 = 156
		int width = TextMetrics.getViewWidth() - 8 - 2 * TextMetrics.charWidth('X', 6);
		StringBuffer text = new StringBuffer();
		for(byte[] line : lines)
			{
			// Each line starts with a two-byte label number
			String s = ResourceManager.getLabel(ResourceManager.readShortAt(line, 0));
			assertTrue(s, TextMetrics.stringWidth(s, 6) <= width);
			text.append(s).append(' ');
			}
		// Joined with spaces, the lines give back the whole string: wrapping drops only spaces and
		// breaks
		assertEquals(ResourceManager.getString(71).replace('\n', ' ') + " ", text.toString());

		//The cursor is the first line shown: down shows the next screen, here the last one
		press(DOWN);
		int top = ResourceIndex.getCursor();
		assertTrue(top > 0);
		press(DOWN);
		// At the last screen DOWN leaves the cursor where it is
		assertEquals(top, ResourceIndex.getCursor());
		press(UP);
		// One UP returns to the top, so this text is two screens long
		assertEquals(0, ResourceIndex.getCursor());
		}
	}
