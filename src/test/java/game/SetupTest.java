package game;

import static org.junit.Assert.*;
import static telvavio.GameHarness.*;
import static game.Games.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * b_ starts on the main menu where a_ leaves it, with no toMainMenu; the order by name keeps that.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupTest
	{
	//Presses a key a number of times on the setup page, then checks players, CPUs, rounds and difficulty
	private static void keys(int key, int times, int players, int cpus, int rounds, int difficulty)
		{
		for(int i = 0; i < times; i++) press(key);
		assertArrayEquals(new int[] {players, cpus, rounds, difficulty}, new int[] {num("menuPlayers"), num("menuCpus"), num("menuRounds"), num("menuDifficulty")});
		}

	//Rule (TankBattle.adjustSetting): players 1-4, CPUs 0-3, four tanks at most, never a lone tank, rounds 1-5 then fives to 25, difficulty 0-3
	@Test
	public void a_setupValuesKeepTheirLimits()
		{
		toMainMenu(1);
		press(FIRE);
		waitPage(15);
		// Defaults are 1, 2, 5, 1. Players and CPUs push each other so there are 2 to 4 tanks:
		// left on players at 1 raises CPUs to 3.
		keys(LEFT, 1, 1, 3, 5, 1);
		keys(RIGHT, 4, 4, 0, 5, 1);
		keys(LEFT, 3, 1, 1, 5, 1);
		press(DOWN);
		keys(LEFT, 1, 2, 0, 5, 1);
		keys(RIGHT, 4, 1, 3, 5, 1);
		press(DOWN);
		// Rounds stop at 1, step 1 to 5 then by fives (5 → 10), and stop at 25.
		keys(LEFT, 5, 1, 3, 1, 1);
		keys(RIGHT, 5, 1, 3, 10, 1);
		keys(RIGHT, 4, 1, 3, 25, 1);
		keys(LEFT, 1, 1, 3, 20, 1);
		press(DOWN);
		// Difficulty stops at 0 and at 3.
		keys(LEFT, 2, 1, 3, 20, 0);
		keys(RIGHT, 4, 1, 3, 20, 3);
		// Back to the main menu for b_.
		press(SOFT2);
		waitPage(0);
		}

	//Job 5: the setup page opens on its defaults, left/right change each value, Start makes the game of them
	@Test
	public void b_setupChangesTheGameAndStartsIt()
		{
		press(FIRE);
		waitPage(15);
		keys(RIGHT, 1, 2, 2, 5, 1);
		press(DOWN);
		keys(LEFT, 1, 2, 1, 5, 1);
		press(DOWN);
		keys(RIGHT, 1, 2, 1, 10, 1);
		press(DOWN);
		keys(RIGHT, 1, 2, 1, 10, 2);
		press(DOWN, FIRE);
		waitPage(18);
		TankBattle b = game();
		assertArrayEquals(new int[] {2, 1, 10, 2}, new int[] {b.playerCount, b.cpuCount, b.maxRounds, b.difficulty});
		assertEquals(3, TankBattle.countNonNull(b.tanks));
		assertEquals(0, b.tanks[1].side);
		assertEquals(1, b.tanks[2].side);
		assertEquals(500, b.tanks[0].money);
		assertTrue(b.tanks[2].typeId >= 0);
		}
	}
