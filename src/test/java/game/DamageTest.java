package game;

import static org.junit.Assert.*;
import static telvavio.GameHarness.*;
import static game.Games.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.dirtfield.DirtFieldBase;
import telvavio.ResourceIndex;
import telvavio.ResourceManager;

//Blasts and hits on the tanks of a paused round (a human and three CPU tanks)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DamageTest
	{
	//A weapon (30, the shell: damage 30, blast radius 6144) goes off at x, y
	private static void blast(int weapon, int x, int y, Tank owner)
		{
		Entity shell = Entity.createFromTemplate(weapon);
		shell.owner = owner;
		shell.posX = x;
		shell.posY = y;
		shell.detonate();
		for(int n = 0; !shell.isDone(); n++)
			{
			assertTrue(n < 100);
			shell.update();
			}
		}

	//Rule (Entity.splashDamage): full damage up to half the radius, then falling linearly to a quarter at the radius, nothing beyond; all tanks in reach
	@Test
	public void a_blastDamageFallsOffWithDistance()
		{
		// Tests run in name order and share the round that is set up and paused here.
		toMainMenu(1);
		setup(1, 3, 5, 1);
		enterRound();
		waitHuman();
		press(SOFT1);
		waitPage(1);
		Tank me = game().tanks[0], a = game().tanks[1], b = game().tanks[2];
		int left = a.posX - a.getWidth() / 2, top = a.posY - a.getHeight(), money = me.money;
		// Radius 6144, half radius 3072: a blast 2000 away is in the full damage zone, 30.
		blast(30, left, top - 2000, me);
		assertEquals(100 - 30, a.health);
		blast(30, left, top - 4608, me);
		// 4608 is halfway from 3072 to 6144, so the damage is 30 minus half of the 23 between 30
		// and its quarter (7): 18.
		assertEquals(70 - (7 + 23 / 2), a.health);
		// Beyond the radius, no damage is done.
		blast(30, left, top - 6200, me);
		assertEquals(52, a.health);
		blast(30, a.posX, top - 2000, me);
		assertEquals(52 - 30, a.health);
		// Pay is 5 per point of health taken: 30 + 18 + 0 + 30 = 78 points.
		assertEquals(money + 78 * 5, me.money);

		// b is placed one tank width plus 2048 to the right of a, so one blast between them
		// reaches both.
		b.setX(a.posX + a.getWidth() + 2048);
		b.placeOnTerrain(game().getTerrain());
		blast(30, (a.posX + b.posX) / 2, (a.posY + b.posY) / 2 - a.getHeight(), me);
		assertTrue(a.health < 22);
		assertTrue(b.health < 100);
		}

	//Rule (Tank.takeDamage): the attacker earns per point of health taken and a bonus per kill, nothing for hurting itself; a dead tank blows up and leaves the field
	@Test
	public void b_damageAndKillsPayTheAttacker()
		{
		Tank me = game().tanks[0], c = game().tanks[3];
		int money = me.money, kills = me.kills;
		c.takeDamage(40, me);
		assertEquals(money + 40 * 5, me.money);
		// c has only 60 health left, so 40 + 60 = 100 points are paid, plus 250 for the kill.
		c.takeDamage(100, me);
		assertEquals(money + 100 * 5 + 250, me.money);
		assertArrayEquals(new int[] {kills + 1, 1}, new int[] {me.kills, c.deaths});
		// A hit on a dead tank and a hit on oneself pay nothing; the self hit still costs 10
		// health.
		c.takeDamage(10, me);
		me.takeDamage(10, me);
		assertEquals(money + 100 * 5 + 250, me.money);
		assertEquals(90, me.health);
		press(FIRE);
		waitFor("the dead tank's explosion", () -> {
			for(Tank t : game().activeTanks) if(t == c) return false;
			return true;
			});
		assertEquals(2, ResourceIndex.getMode());
		}

	//A weapon with one column of its row changed goes off over its owner
	private static void blastAs(int weapon, int column, int value, Tank owner)
		{
		int[] weapons = ResourceManager.getInts(73);
		int kept = weapons[weapon * 25 + column];
		weapons[weapon * 25 + column] = value;
		// Restored in finally, so later tests see the original weapons table even if the blast
		// fails.
		try { blast(weapon, owner.posX, owner.posY - 20000, owner); }
		finally { weapons[weapon * 25 + column] = kept; }
		}

	//Rules (Entity.advanceFuse, spawnBurst, groundSplash; DirtField.settle): the smallest blast (the rolling roller's
	//own radius of 1), a split into one child and a ground splash beside a free tank slot all go off; a field where
	//nothing falls reports no change
	@Test
	public void c_oddBlastsGoOffAndAStillFieldSettles()
		{
		waitHuman();
		press(SOFT1);
		waitPage(1);
		Tank me = game().tanks[0];
		assertTrue(TankBattle.countNonNull(game().activeTanks) < 4);
		blast(39, me.posX, me.posY - 20000, me);
		blastAs(33, 6, 1, me);
		int health = me.health;
		blastAs(30, 1, 4, me);
		assertEquals(health - 30, me.health);

		DirtFieldBase field = game().getTerrain();
		short[] limits = (short[]) get(field, "columnLimits");
		Arrays.fill(limits, Short.MAX_VALUE);
		// settle returns true while it changed something; 1000 passes bound the loop.
		for(int n = 0; field.settle(); n++) assertTrue(n < 1000);
		Arrays.fill(limits, Short.MAX_VALUE);
		// Once the field has settled, a new settle over the same limits must report no change.
		assertFalse(field.settle());
		}

	//Rule (TankBattle.spawnRound): the wind is a random share, either way, of the level's factor, 4000000: up to 4
	@Test
	public void d_windSpansTheLevelsFactor() throws Exception
		{
		Method spawn = TankBattle.class.getDeclaredMethod("spawnRound", boolean.class);
		Field seed = TankBattle.class.getDeclaredField("randomSeed");
		spawn.setAccessible(true);
		seed.setAccessible(true);
		int strongest = 0;
		for(int n = 0; n < 40; n++)
			{
			// 40 fixed seeds keep the test repeatable; the strongest wind must reach 3 and never
			// exceed 4.
			seed.setInt(game(), n);
			spawn.invoke(game(), false);
			strongest = Math.max(strongest, Math.abs(game().wind));
			}
		assertTrue(strongest >= 3 && strongest <= 4);
		}
	}
