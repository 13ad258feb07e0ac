package game;

import static org.junit.Assert.assertTrue;
import static telvavio.GameHarness.*;

import java.lang.reflect.Field;

import telvavio.ResourceIndex;
import telvavio.TextMetrics;

//Steps of a game the tests share: setup values, the way from the shop into the round, turns, aim and shots
final class Games
	{
	static TankBattle game() { return TankBattle.instance; }

	/**
	 * Reads a field declared on the owner's own class, not an inherited one; any failure fails the
	 * test.
	 */
	static Object get(Object owner, String name)
		{
		try
			{
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
			}
		catch(Exception e) { throw new AssertionError(e); }
		}

	static int num(String name) { return (Integer) get(game(), name); }

	//From the main menu: Play, left/right on each setup row until it holds the value, then Start (the first shop)
	static void setup(int players, int cpus, int rounds, int difficulty)
		{
		press(FIRE);
		waitPage(15);
		String[] rows = {"menuPlayers", "menuCpus", "menuRounds", "menuDifficulty"};
		int[] want = {players, cpus, rounds, difficulty};
		for(int row = 0; row < 4; row++)
			{
			// At most 10 presses a row, so a value that can never be reached fails the test
			// instead of looping on.
			for(int n = 0; num(rows[row]) != want[row]; n++)
				{
				assertTrue(rows[row], n < 10);
				press(num(rows[row]) < want[row] ? RIGHT : LEFT);
				}
			// DOWN goes to the next row, so the names in rows must stand in the page's row order.
			press(DOWN);
			}
		press(FIRE);
		waitPage(18);
		}

	//From a shop: next for each human, OK on the first-game help, until the round runs
	static void enterRound()
		{
		// Mode 2 is the round. Page 21 takes FIRE; any other page takes SOFT2. Six presses at
		// most.
		for(int n = 0; ResourceIndex.getMode() != 2; n++)
			{
			assertTrue("into the round", n < 6);
			press(ResourceIndex.getCurrentPage() == 21 ? FIRE : SOFT2);
			}
		}

	//Waits until a human may act, or the round is over (a page); true for a human's turn
	static boolean waitHuman()
		{
		// && binds before ||. The wait ends when the round has ended, or when no shot flies, the
		// game is ready and the current tank is on side 0.
		waitFor("a human's turn", () -> ResourceIndex.getMode() != 2 || !game().shotFired && game().isReady() && game().getCurrentTank() != null && game().getCurrentTank().side == 0);
		frames(2);
		return ResourceIndex.getMode() == 2;
		}

	//A key pressed and let go between two frames: the game sees it for one tick
	static void tap(int key)
		{
		display().keyPressed(key);
		display().keyReleased(key);
		frames(2);
		}

	//Touch samples (type: 1 press, 2 drag, 3 release; x, y) written to the ring the round reads, which skips what
	//stands in it when it first looks
	static void touch(int... samples)
		{
		// -1 means the round has not looked at the ring yet. Setting 0 and waiting lets that first
		// look pass before samples go in, so they are not skipped.
		if(TextMetrics.sampleCount == -1)
			{
			TextMetrics.sampleCount = 0;
			frames(2);
			}
		for(int i = 0; i < samples.length; i += 3)
			{
			// Ring of 40 samples of three ints; sampleCount is the slot written last. From 39 the
			// next slot is 0, at index 0.
			int at = (TextMetrics.sampleCount + 1) % 40;
			System.arraycopy(samples, i, TextMetrics.sampleBuffer, at * 3, 3);
			TextMetrics.sampleCount = at;
			}
		frames(2);
		}

	//Turns the current tank's barrel to an angle (0 straight up, 90 right), a degree a tick (ticks in a row speed up)
	static void aim(int angle)
		{
		Tank tank = game().getCurrentTank();
		for(int n = 0; tank.turret.angle != angle && ResourceIndex.getMode() == 2; n++)
			{
			assertTrue("aim", n < 200);
			int key = tank.turret.angle > angle ? LEFT : RIGHT;
			display().keyPressed(key);
			display().keyReleased(key);
			// Far from the angle, one frame a tap keeps ticks in a row so the turn speeds up.
			// Within 6 degrees, two frames step it a degree at a time.
			frames(Math.abs(tank.turret.angle - angle) > 6 ? 1 : 2);
			}
		}

	//Holds fire for the given frames in the aim mode (5 charge ticks are the least that fire)
	static void shoot(int frames)
		{
		display().keyPressed(FIRE);
		frames(frames);
		display().keyReleased(FIRE);
		frames(3);
		}
	}
