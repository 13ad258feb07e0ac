package game;

import static org.junit.Assert.*;
import static telvavio.GameHarness.*;
import static game.Games.*;

import org.junit.Test;

import telvavio.ResourceIndex;
import telvavio.ResourceManager;

public class RoundEndTest
	{
	//Player 1 buys two heavy shells and drops them on itself; player 2 fires short shots until player 1 is dead
	private static void playRound()
		{
		waitPage(18);
		// DOWN, RIGHT, RIGHT buys two heavy shells (31) at 150 each: the 300 that assertPaid takes
		// off.
		press(DOWN, RIGHT, RIGHT);
		enterRound();
		Tank first = game().tanks[0];
		while(waitHuman())
			{
			// viewMode 0 pans; SOFT2 turns it to aim.
			if(game().viewMode == 0) press(SOFT2);
			if(game().getCurrentTank() == first)
				{
				for(int n = 0; first.getSelectedWeapon() != 31; n++) { assertTrue(n < 5); tap(UP); }
				// Straight up, so the heavy shell falls back on the tank that fired it.
				aim(0);
				}
			// The round may end while aiming; a shot then would press keys on a page.
			if(ResourceIndex.getMode() == 2) shoot(6);
			}
		waitPage(16);
		}

	//Each tank's score and money when a round is over: survivors won a point, everyone got the round's pay
	private static void assertPaid(int[] scores, int[] money, int pay)
		{
		Tank[] tanks = game().tanks;
		for(int i = 0; i < 2; i++)
			{
			// Only a survivor's score rises by one.
			assertEquals(scores[i] + (tanks[i].health > 0 ? 1 : 0), tanks[i].score);
			assertEquals(money[i] + pay, tanks[i].money);
			scores[i] = tanks[i].score;
			}
		assertTrue(tanks[0].health <= 0 || tanks[1].health <= 0);
		}

	//Job 8: a round ends on the last tank standing, survivors score, all are paid, results, the next round through the shop, the winner
	@Test
	public void roundsEndOnTheLastTankAndTheGameOnItsWinner()
		{
		handson.Platform.setTrial(false);
		toMainMenu(1);
		setup(2, 0, 2, 1);
		int[] scores = {0, 0};
		playRound();
		assertEquals(1, game().roundNumber);
		// Round 1 pays 600 and round 2 pays 700 (500 + 100 a round).
		assertPaid(scores, new int[] {500 - 300, 500}, 500 + 100);
		assertTrue(ResourceManager.getString(15).contains(ResourceManager.getString(331) + 1));
		// The second shop buys two more heavy shells, another 300.
		int[] money = {game().tanks[0].money - 300, game().tanks[1].money};
		press(FIRE);
		playRound();
		assertEquals(2, game().roundNumber);
		assertPaid(scores, money, 500 + 200);
		String winner = game().tanks[scores[1] > scores[0] ? 1 : 0].getLabel();
		press(FIRE);
		waitPage(17);
		assertEquals(winner + " wins!", ResourceManager.getString(18));
		}
	}
