package game;

import static org.junit.Assert.*;
import static telvavio.GameHarness.*;
import static game.Games.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * b_ starts on the main menu a_ goes back to.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TurnTest
	{
	//Rule (TankBattle.nextTank): after a shot the turn goes to the next live tank in order, skipping a dead one
	@Test
	public void a_turnsPassInOrderSkippingDeadTanks()
		{
		toMainMenu(1);
		setup(1, 3, 5, 0);
		enterRound();
		waitHuman();
		press(SOFT1);
		waitPage(1);
		// Tank 2 dies before any shot, so the turn from 1 must go to 3.
		game().tanks[2].takeDamage(1000, null);
		press(FIRE);
		waitHuman();
		press(SOFT2);
		shoot(8);
		waitFor("a turn", () -> game().currentIndex != 0);
		assertEquals(1, game().currentIndex);
		waitFor("a turn", () -> game().currentIndex != 1);
		assertEquals(3, game().currentIndex);
		press(SOFT1);
		// The fourth item of the round's menu leads to the main menu.
		press(DOWN, DOWN, DOWN, FIRE);
		waitPage(0);
		}

	//Rule (Tank.takeAiTurn): an expert CPU tank tries the shallow band of angles first (-30 to 30, shuffled) and picks a
	//barrel angle and power whose flight comes down on its target
	@Test
	public void b_expertCpuAimReachesItsTarget()
		{
		setup(1, 1, 5, 3);
		enterRound();
		waitHuman();
		press(SOFT1);
		waitPage(1);
		TankBattle b = game();
		Tank cpu = b.tanks[1], target = b.tanks[0];
		cpu.initWeapons();
		assertFalse(cpu.takeAiTurn());
		// The first 16 candidates are the shallow band: -30 to 30 in steps of 4 is 16 values.
		int[] shallow = Arrays.copyOf((int[]) get(cpu, "candidateAngles"), 16);
		Arrays.sort(shallow);
		for(int i = 0; i < 16; i++) assertEquals(-30 + 4 * i, shallow[i]);
		Entity shell = ((Entity[]) get(b, "effects"))[0];
		assertSame(cpu, shell.owner);
		// long, so the sums over a long flight do not overflow int.
		long x = shell.posX, y = shell.posY, vx = shell.velX, vy = shell.velY;
		// Stepped as the game does, until the shell is falling and level with the target's posY
		// less half its height.
		while(vy < 0 || y < target.posY - target.body.height / 2)
			{
			x += vx;
			y += vy;
			vx += b.wind;
			vy += b.gravity;
			}
		assertTrue(x + " against " + target.posX, Math.abs(x - target.posX) < target.body.width / 3);
		}
	}
