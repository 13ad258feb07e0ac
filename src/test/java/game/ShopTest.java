package game;

import static org.junit.Assert.*;
import static telvavio.GameHarness.*;
import static game.Games.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import telvavio.ResourceIndex;
import telvavio.ResourceManager;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest
	{
	//Job 6: each human in turn buys (right) and sells (left) at the table's prices, the detail page, CPU tanks buy by themselves
	@Test
	public void a_eachHumanShopsInTurnAndCpuTanksBuyThemselves()
		{
		toMainMenu(1);
		setup(2, 1, 5, 1);
		Tank first = game().tanks[0], cpu = game().tanks[2];
		// Two 38s at 100, one sold back at 75: 500 - 200 + 75 = 375.
		press(RIGHT, RIGHT, LEFT);
		assertEquals(500 - 2 * 100 + 75, first.money);
		assertEquals(1, first.getAmmoFor(38));
		press(DOWN, RIGHT);
		assertEquals(375 - 150, first.money);
		assertEquals(1, first.getAmmoFor(31));
		// The detail page's first item is column 12 of row 31 in table 73.
		press(SOFT1);
		waitPage(19);
		assertEquals(ResourceManager.getTableValue(73, 31, 12), ResourceIndex.getPageItemId(19, 0));
		press(SOFT2);
		waitPage(18);
		// SOFT2 passes the shop to the next human.
		press(SOFT2);
		assertSame(game().tanks[1], game().tanks[num("selectedTank")]);
		press(RIGHT);
		assertEquals(400, game().tanks[1].money);
		assertEquals(1, game().tanks[1].getAmmoFor(38));

		int spent = 0;
		// Only weapons with a price in column 2 count. The CPU's spend and money add up to 500,
		// and it spends until less than 100 is left.
		for(int w = 30; w <= 41; w++) if(ResourceManager.getTableValue(73, w, 2) > 0) spent += cpu.getAmmoFor(w) * ResourceManager.getTableValue(73, w, 2);
		assertEquals(500, cpu.money + spent);
		assertTrue(cpu.money < 100);
		}

	//Rule (Tank.buyWeapon, sellWeapon): only what the money covers is bought, a unit sells for 75 % (rounded down), the last one frees its slot
	@Test
	public void b_pricesAndTheirEdges()
		{
		Tank tank = new Tank();
		tank.resetForRound();
		int slots = tank.countWeapons();
		// A buy the money does not cover and sales of weapons not held leave money and slots as
		// they were.
		tank.buyWeapon(32);
		tank.sellWeapon(31);
		tank.sellWeapon(30);
		assertEquals(500, tank.money);
		assertEquals(slots, tank.countWeapons());
		// After three buys 50 is left, so the fourth fails.
		for(int i = 0; i < 4; i++) tank.buyWeapon(31);
		assertEquals(500 - 3 * 150, tank.money);
		assertEquals(3, tank.getAmmoFor(31));
		assertEquals(slots + 1, tank.countWeapons());
		tank.money = 100;
		tank.buyWeapon(38);
		assertEquals(0, tank.money);
		for(int i = 0; i < 3; i++) tank.sellWeapon(31);
		// 75 % of 150 is 112.5, rounded down to 112; three sold make 336.
		assertEquals(3 * 112, tank.money);
		assertEquals(0, tank.getAmmoFor(31));
		// 31's slot is freed and 38 took one, so slots + 1.
		assertEquals(slots + 1, tank.countWeapons());
		}
	}
