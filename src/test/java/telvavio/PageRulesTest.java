package telvavio;

import static org.junit.Assert.*;
import static telvavio.GameHarness.*;
import static telvavio.Menus.go;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * a_ needs the cursor on row 0 of the main menu, where start leaves it, and b_ ends inside a
 * paused round, so a_ must run first
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PageRulesTest
	{
	@BeforeClass
	public static void start()
		{
		toMainMenu(1);
		}

	//Cursor: a list wraps round at either end
	@Test
	public void a_cursorWraps()
		{
		// UP from row 0 wraps to the last of the six rows
		press(UP);
		assertEquals(5, ResourceIndex.getCursor());
		press(DOWN);
		assertEquals(0, ResourceIndex.getCursor());
		}

	//Enabling tags 2 and 3 (language, reset) hold only while page 2's back target is page 0; during a round the
	//items are off, and the cursor skips them going up and stays put rather than moving onto them going down
	@Test
	public void b_tagsAndDisabledItems()
		{
		go(2, DOWN, FIRE);
		assertEnabled(1, 1, 1, 1);
		// Back lands on Options; UP puts the cursor on Play, where toRound starts
		go(0, SOFT2, UP);
		Menus.toRound();
		go(1, SOFT1);
		go(2, DOWN, FIRE);
		assertEnabled(1, 1, 0, 0);
		// From row 0, UP wraps past the disabled rows 3 and 2 onto row 1
		press(UP);
		assertEquals(1, ResourceIndex.getCursor());
		// Row 2 is disabled, so DOWN leaves the cursor on row 1
		press(DOWN);
		assertEquals(1, ResourceIndex.getCursor());
		go(1, SOFT2);
		}

	private static void assertEnabled(int... flags)
		{
		// Byte 4 of an item is its enabling flag
		for(int i = 0; i < flags.length; i++) assertEquals("item " + i, flags[i], ResourceIndex.pageData[2][i][4]);
		}
	}
