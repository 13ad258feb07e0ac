package telvavio;

import static org.junit.Assert.assertEquals;
import static telvavio.GameHarness.*;
import static telvavio.Menus.go;

import org.junit.Test;

public class MenuTest
	{
	//Job 2: up/down move the selection, select or the left soft key run the item, the right soft key goes back
	@Test
	public void keysWalkThePages()
		{
		toMainMenu(1);
		// Each go waits for its page, so the next keys never land on the page being left
		go(15, FIRE);                           //Play: game setup
		go(0, SOFT2);
		go(2, DOWN, FIRE);                      //Options
		go(28, DOWN, DOWN, FIRE);               //Language
		go(2, SOFT2);
		go(0, SOFT2);
		go(3, DOWN, SOFT1);                     //Help, by the left soft key
		go(4, FIRE);
		go(3, SOFT2);
		go(5, DOWN, FIRE);
		go(3, SOFT2);
		go(6, DOWN, FIRE);
		go(3, SOFT2);
		go(0, SOFT2);
		go(7, DOWN, FIRE);                      //About
		go(0, SOFT2);
		// The question opens on row 1, "No"
		go(9, DOWN, DOWN, FIRE);                //Quit: the question opens on "No"
		assertEquals(1, ResourceIndex.getCursor());
		// FIRE on "No" only closes the question
		go(0, FIRE);
		go(9, SOFT2);                           //page 0's back target
		go(0, SOFT2);
		}
	}
