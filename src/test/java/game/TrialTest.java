package game;

import static org.junit.Assert.*;
import static telvavio.GameHarness.*;
import static game.Games.*;

import org.junit.Test;

import telvavio.ResourceManager;

public class TrialTest
	{
	//Rules (TankBattle.endRound, canResume): the round's pay stops at its cap; in trial the trial-end page follows the round and no game goes on
	@Test
	public void trialEndsAfterARoundWhosePayIsCapped()
		{
		toMainMenu(1);
		setup(2, 0, 5, 1);
		enterRound();
		waitHuman();
		press(SOFT1);
		waitPage(1);
		Tank[] tanks = game().tanks;
		// Round 8 would pay 500 + 800 = 1300; the cap holds it at 1000.
		game().roundNumber = 7;
		// Killing tank 2 while paused ends the round on resume.
		tanks[1].takeDamage(1000, null);
		press(FIRE);
		waitPage(22);
		assertEquals(8, game().roundNumber);
		assertArrayEquals(new int[] {1, 0}, new int[] {tanks[0].score, tanks[1].score});
		assertArrayEquals(new int[] {500 + 1000, 500 + 1000}, new int[] {tanks[0].money, tanks[1].money});
		// The record's round number is 0, so nothing is left to continue.
		assertEquals(0, ResourceManager.getRecordInts(2)[3]);
		press(FIRE);
		waitPage(0);
		// Play goes straight to setup (15), not to the Continue page (20).
		press(FIRE);
		waitPage(15);
		}
	}
