package game;

import static org.junit.Assert.*;
import static telvavio.GameHarness.*;
import static game.Games.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import handson.Platform;
import telvavio.ResourceIndex;
import telvavio.ResourceManager;

public class SaveTest
	{
	/**
	 * Home folder of both child JVMs, so the second run finds the first run's records and file.
	 */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * Under user.home, which inChild points at the shared folder.
	 */
	private static File file() { return new File(System.getProperty("user.home"), "tanks.txt"); }

	//What a restore must bring back of each tank, and the round it plays
	private static String tanks()
		{
		TankBattle b = game();
		// First line holds the game's values; then one line per tank with its weapons as "weapon x
		// count".
		String s = b.playerCount + " " + b.cpuCount + " " + b.maxRounds + " " + b.roundNumber + " " + b.difficulty + " " + b.wind + "\n";
		for(int i = 0; i < TankBattle.countNonNull(b.tanks); i++)
			{
			Tank t = b.tanks[i];
			s += t.getLabel() + " " + t.side + " " + t.money + " " + t.score + " " + t.getKind() + " " + t.typeId + " " + t.posX + ":";
			// findNextSlot(-1) gives the first used slot; -1 ends the walk.
			for(int slot = t.findNextSlot(-1); slot != -1; slot = t.findNextSlot(slot)) s += " " + t.getWeapons()[slot] + "x" + t.getAmmo()[slot];
			s += "\n";
			}
		return s;
		}

	//First run: a paid game of a human and a CPU, a heavy shell bought, the round started (and stored)
	public static void startAndStore() throws Exception
		{
		Platform.setTrial(false);
		toMainMenu(1);
		setup(1, 1, 2, 2);
		press(DOWN, RIGHT);
		enterRound();
		Files.write(file().toPath(), tanks().getBytes());
		}

	//Second run: Play offers to go on, Continue brings the stored round back
	public static void continueStored() throws Exception
		{
		Platform.setTrial(false);
		toMainMenu(1);
		press(FIRE);
		waitPage(20);
		press(FIRE);
		waitFor("the round", () -> ResourceIndex.getMode() == 2);
		String stored = new String(Files.readAllBytes(file().toPath()));
		// The heavy shell bought in startAndStore must be in the record.
		assertTrue(stored.contains(" 31x1"));
		assertEquals(stored, tanks());
		}

	//Checks the tanks against a record: per tank money, score, kind, kills, deaths, weapon count, CPU type, then weapon and count
	//pairs; a CPU's money and weapons only when it has not shopped since
	private static int checkTanks(int[] d, boolean cpuShopped)
		{
		// Eight game ints come first: players, CPUs, rounds, round number, then d[4], difficulty,
		// seed, d[7].
		int pos = 8;
		for(int i = 0; i < TankBattle.countNonNull(game().tanks); i++)
			{
			Tank t = game().tanks[i];
			assertArrayEquals(new int[] {d[pos + 1], d[pos + 2], d[pos + 3], d[pos + 4], d[pos + 6]}, new int[] {t.score, t.getKind(), t.kills, t.deaths, t.typeId});
			if(t.side == 0 || !cpuShopped)
				{
				assertEquals(d[pos], t.money);
				assertEquals(d[pos + 5], t.countWeapons());
				int slot = t.findNextSlot(-1);
				for(int n = 0; n < d[pos + 5]; n++, slot = t.findNextSlot(slot))
					assertArrayEquals(new int[] {d[pos + 7 + 2 * n], d[pos + 8 + 2 * n]}, new int[] {t.getWeapons()[slot], t.getAmmo()[slot]});
				}
			// Each tank has 7 fixed ints plus 2 per weapon: 3 weapons take 13 ints.
			pos += 7 + 2 * d[pos + 5];
			}
		return pos;
		}

	//First run: the record written as a round starts, read by its layout; then rewritten as a record taken after round 1
	public static void storeLayout() throws Exception
		{
		Platform.setTrial(false);
		toMainMenu(1);
		setup(1, 2, 3, 2);
		enterRound();
		int[] d = ResourceManager.getRecordInts(2);
		assertArrayEquals(new int[] {1, 2, 3, 0, 0, 2, num("randomSeed"), 0}, java.util.Arrays.copyOf(d, 8));
		// Walking every tank ends on the record's last int; no ints are left over.
		assertEquals(d.length, checkTanks(d, false));
		d[3] = 1;
		d[4] = 1;
		// d[8] is the first tank's money.
		d[8] = 4321;
		// The second tank's block starts after the first tank's 7 + 2·d[13] ints (d[13] is its
		// weapon count). The +1 is its score.
		d[8 + 7 + 2 * d[13] + 1] = 1;
		ResourceManager.setRecordInts(2, d);
		// main ends with Runtime.halt, which runs no shutdown hooks, so the record is written out
		// here.
		ResourceManager.flushRecord(2);
		StringBuilder s = new StringBuilder();
		for(int v : d) s.append(v).append(' ');
		// A text copy of the changed record, for the second run to read.
		Files.write(file().toPath(), s.toString().getBytes());
		}

	//Second run: Continue on a record taken between rounds opens the next round's shop with the record's game and tanks
	public static void restoreBetweenRounds() throws Exception
		{
		Platform.setTrial(false);
		toMainMenu(1);
		press(FIRE);
		waitPage(20);
		press(FIRE);
		waitPage(18);
		String[] text = new String(Files.readAllBytes(file().toPath())).trim().split(" ");
		int[] d = new int[text.length];
		for(int i = 0; i < d.length; i++) d[i] = Integer.parseInt(text[i]);
		TankBattle b = game();
		assertArrayEquals(new int[] {1, 2, 3, 1, 2}, new int[] {b.playerCount, b.cpuCount, b.maxRounds, b.roundNumber, b.difficulty});
		assertEquals(4321, b.tanks[0].money);
		// The CPUs shop again on entering the shop, so their money and weapons are not compared.
		checkTanks(d, true);
		}

	//Rule (TankBattle.saveGame, restoreGame): the record's layout, and a record taken between rounds restored to the next round's shop
	@Test
	public void theRecordLayoutAndItsRestoreBetweenRounds() throws Exception
		{
		// Two JVMs in a row: the second starts the MIDlet anew with only the files the first left.
		inChild(home.getRoot(), SaveTest.class, "storeLayout");
		inChild(home.getRoot(), SaveTest.class, "restoreBetweenRounds");
		}

	//Job 9: the game stored as its round starts comes back after a restart of the MIDlet: the round, tanks, money, weapons
	@Test
	public void continueRestoresTheGameAfterARestart() throws Exception
		{
		inChild(home.getRoot(), SaveTest.class, "startAndStore");
		inChild(home.getRoot(), SaveTest.class, "continueStored");
		}
	}
