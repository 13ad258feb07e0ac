package telvavio;

import static org.junit.Assert.*;
import static telvavio.GameHarness.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import game.TankBattle;

public class StartTest
	{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	//Job 1: the splash steps of table 22, the sound question at step 4, the attract scene (step 5), then the
	//main menu with the attract battle behind it
	@Test
	public void bootReachesMainMenu()
		{
		boot();
		waitFor("the first splash", () -> ResourceIndex.getCurrentStep() == 0);
		waitPage(10);
		// The splashes before step 4 run on their own; the sound question stops them there
		assertEquals(4, ResourceIndex.getCurrentStep());
		press(FIRE);
		// FIRE answers yes, which stores 1 in setting 0
		assertEquals(5, ResourceIndex.getCurrentStep());
		waitPage(0);
		assertEquals(1, ResourceIndex.getSetting(0));

		//Behind the menu the CPU tanks take turns; an attract tank ends its turn only by firing
		final TankBattle battle = TankBattle.instance;
		assertTrue(battle.attractMode);
		final int first = battle.currentIndex;
		// currentIndex changes only when the attract tank fires, so a change proves a shot
		waitFor("a shot of the attract battle", () -> battle.currentIndex != first);
		// The attract battle runs behind the menu without leaving page 0
		assertEquals(0, ResourceIndex.getCurrentPage());
		}

	//Job 1: a device language the strings lack makes the boot ask for one (page 28) before the sound question
	@Test
	public void unknownLanguageIsAsked() throws Exception
		{
		// "xx" is not in LanguageTable.languages, so no device language is found
		inChild(tmp.newFolder(), StartTest.class, "chooseLanguage", "-Dmicroedition.locale=xx-XX");
		}

	public static void chooseLanguage()
		{
		waitPage(28);
		// -1 means no language chosen yet
		assertEquals(-1, ResourceIndex.getSetting(4));
		// FIRE picks the first language, index 0
		press(FIRE);
		waitPage(10);
		assertEquals(0, ResourceIndex.getSetting(4));
		press(FIRE);
		waitPage(0);
		}
	}
