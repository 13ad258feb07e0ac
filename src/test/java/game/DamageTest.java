package game;

import static org.junit.Assert.*;
import static telvavio.GameHarness.*;
import static game.Games.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import telvavio.ResourceIndex;

//Blasts and hits on the tanks of a paused round (a human and three CPU tanks)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DamageTest
	{
	//A shell (weapon 30: damage 30, blast radius 6144) goes off at x, y
	private static void blast(int x, int y, Tank owner)
		{
		Entity shell = Entity.createFromTemplate(30);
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
		toMainMenu(1);
		setup(1, 3, 5, 1);
		enterRound();
		waitHuman();
		press(SOFT1);
		waitPage(1);
		Tank me = game().tanks[0], a = game().tanks[1], b = game().tanks[2];
		int left = a.posX - a.getWidth() / 2, top = a.posY - a.getHeight(), money = me.money;
		blast(left, top - 2000, me);
		assertEquals(100 - 30, a.health);
		blast(left, top - 4608, me);
		assertEquals(70 - (7 + 23 / 2), a.health);
		blast(left, top - 6200, me);
		assertEquals(52, a.health);
		blast(a.posX, top - 2000, me);
		assertEquals(52 - 30, a.health);
		assertEquals(money + 78 * 5, me.money);

		b.setX(a.posX + a.getWidth() + 2048);
		b.placeOnTerrain(game().getTerrain());
		blast((a.posX + b.posX) / 2, (a.posY + b.posY) / 2 - a.getHeight(), me);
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
		c.takeDamage(100, me);
		assertEquals(money + 100 * 5 + 250, me.money);
		assertArrayEquals(new int[] {kills + 1, 1}, new int[] {me.kills, c.deaths});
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
	}
