package game;

import static org.junit.Assert.*;
import static telvavio.GameHarness.*;
import static game.Games.*;

import org.junit.Test;

public class RoundTest
	{
	private static int solidPixels()
		{
		int n = 0;
		// A pixel is solid when its alpha byte is not zero.
		for(int p : (int[]) get(game().getTerrain(), "pixels")) if((p & 0xFF000000) != 0) n++;
		return n;
		}

	//Waits for the shot in flight to land and the next tank's turn; the solid pixels of the field then
	private static int afterShot(int next)
		{
		waitFor("tank " + next + "'s turn", () -> game().currentIndex == next);
		return solidPixels();
		}

	//Job 7: pan (keys, a fling that drifts on), aim, pick weapons, move with weapon 41, charge and fire (a tap cancels), wind and gravity, dirt and craters, turns in order with a CPU's
	@Test
	public void aRoundPansAimsFiresAndPassesTurns()
		{
		toMainMenu(1);
		setup(2, 1, 1, 0);
		press(RIGHT);
		enterRound();
		waitHuman();
		TankBattle b = game();
		Tank me = b.tanks[0];
		assertEquals(0, b.currentIndex);
		int scroll = num("scrollGoal");
		press(scroll > 200 ? LEFT : RIGHT);
		assertNotEquals(scroll, num("scrollGoal"));
		frames(10);
		// Press at x 120 and drag 20 pixels against the fling. After the release the view must go
		// on moving the fling's way.
		int fling = b.getTerrain().getViewX() > 120 ? -20 : 20;
		touch(1, 120, 100, 2, 120 - fling, 100, 3, 120 - fling, 100);
		int view = b.getTerrain().getViewX();
		frames(3);
		assertTrue((b.getTerrain().getViewX() - view) * fling > 0);

		press(SOFT2);
		assertEquals(1, b.viewMode);
		int elevation = me.aimAngle;
		press(elevation > 0 ? LEFT : RIGHT);
		assertNotEquals(elevation, me.aimAngle);
		tap(DOWN);
		assertEquals(41, me.getSelectedWeapon());
		int x = me.posX, moves = me.getSelectedAmmo();
		press(RIGHT);
		// If right is blocked, try left.
		if(me.posX == x) press(LEFT);
		// One unit of weapon 41 for each 1024 of posX moved.
		assertEquals(moves - Math.abs(me.posX - x) / 1024, me.getSelectedAmmo());
		assertTrue(me.getSelectedAmmo() < moves);
		tap(DOWN);
		assertEquals(38, me.getSelectedWeapon());

		// A tap is let go before the 5 charge ticks, so nothing fires.
		tap(FIRE);
		assertFalse(b.shotFired);
		aim(0);
		int solid = solidPixels();
		shoot(8);
		assertTrue(b.shotFired);
		Entity shell = ((Entity[]) get(b, "effects"))[0];
		int vx = shell.velX, vy = shell.velY;
		frames(1);
		assertTrue(shell.velY > vy);
		// One frame adds wind to velX and gravity to velY, so Δvy·wind = Δvx·gravity. The product
		// form also holds with no wind and divides by nothing.
		assertEquals((shell.velY - vy) * b.wind, (shell.velX - vx) * b.gravity);
		// Weapon 38 adds dirt, so solid pixels grow. Its only unit is used.
		assertTrue(afterShot(1) > solid);
		assertEquals(0, me.getAmmoFor(38));

		waitHuman();
		Tank second = b.tanks[1];
		assertEquals(30, second.getSelectedWeapon());
		// 45 leans right and -45 left, so the shell goes toward the field's middle and a crater
		// takes pixels away.
		aim(second.posX < b.getTerrain().getScaledWidth() / 2 ? 45 : -45);
		solid = solidPixels();
		shoot(8);
		assertTrue(afterShot(2) < solid);
		waitFor("the CPU's shot", () -> TankBattle.countNonNull((Object[]) get(b, "effects")) > 0);
		assertEquals(2, b.currentIndex);
		waitFor("the next turn", () -> b.currentIndex != 2);
		// The turn wraps to tank 0, or to tank 1 if tank 0 has died.
		assertEquals(me.health > 0 ? 0 : 1, b.currentIndex);
		}
	}
