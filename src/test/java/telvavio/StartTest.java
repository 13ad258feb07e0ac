package telvavio;

import static org.junit.Assert.assertEquals;
import static telvavio.GameHarness.*;

import org.junit.Test;

public class StartTest
	{
	//Job 1: the boot asks for sound once, then opens the main menu with the attract battle behind it
	@Test
	public void bootReachesMainMenu()
		{
		toMainMenu(0);
		assertEquals(1, ResourceIndex.getSetting(0));
		}
	}
