/*
 * Checks battle rules on one shared session. The class starts a single game in town, and before
 * each test sets HP to 100 and walks into a random battle in area 1, with encounter kind 0. Some
 * tests change strength, defense or agility and set them back before ending, because every later
 * test reads those fields.
 */
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BattleTest
{
	static RuneXGameCanvas game;

	@BeforeClass
	public static void town() throws Exception
	{
		game = Phone.newGame();
		game.textSpeed = 0;
	}

	/** Every test begins with a random battle in area 1. */
	@Before
	public void battle() throws Exception
	{
		// Only the defeat test ends in town (area 0); the others finish on area 1's map, so the
		// car trip runs only after a defeat.
		if(game.areaIndex == 0)
			Phone.enter(1);
		// Earlier tests leave HP at 1 or at 999, so each battle starts from a known 100.
		game.hp = game.maxHp = 100;
		Phone.walkToBattle();
		assertEquals(0, game.encounterKind);
	}

	@Test
	public void winningPaysGoldAndMayGrow() throws Exception
	{
		int gold = game.gold;
		int[] stats = {game.maxHp, game.maxAp, game.defense, game.agility};
		Phone.fight(99);
		assertEquals(10, game.screen);
		assertEquals(gold + game.enemyCount * 2, game.gold);
		int[] grown = {game.maxHp, game.maxAp, game.defense, game.agility};
		for(int i = 0; i < stats.length; i++)
			assertTrue(grown[i] == stats[i] || grown[i] == stats[i] + (i < 2 ? 3 - i : 1));
	}

	@Test
	public void escapeActsFirstAndWorksHalfTheTime() throws Exception
	{
		// 999 HP keeps failed escapes from ending in a defeat while the loop retries.
		game.hp = game.maxHp = 999;
		int tries = 0;
		while(game.screen == 31)
		{
			// Command 3 is escape; the loop runs until the map (screen 10) replaces the battle.
			game.cursor = 3;
			Phone.press(Phone.SELECT);
			assertEquals(3, game.actionOrder[0]);
			Phone.waitFor(() -> game.screen == 31 && game.battleSubState == 0 || game.screen == 10, 30);
			tries++;
		}
		// With a half chance, 20 or more tries would be very unlikely.
		assertTrue(tries < 20);
		assertEquals(1, game.areaIndex);
	}

	@Test
	public void itemUsedInBattleActsFirst() throws Exception
	{
		// Item 1 is the Medicine, placed first so that the first select in the item list (screen
		// 52) uses it; cursor 2 is the Item command.
		game.items[0] = 1;
		game.items[1] = 7;
		game.items[2] = 9;
		game.hp = 30;
		game.cursor = 2;
		Phone.press(Phone.SELECT);
		assertEquals(52, game.screen);
		Phone.press(Phone.SELECT);
		assertEquals(3, game.actionOrder[0]);
		Phone.waitFor(() -> game.screen == 31 && game.battleSubState == 0 || game.screen == 39, 30);
		// Using the Medicine shifts the list left, so 7 moves to slot 0 and slot 2 empties.
		assertEquals(7, game.items[0]);
		assertEquals(0, game.items[2]);
		// Medicine restores 100, up to max HP, before the enemies act.
		assertTrue(game.hp > 90);
		Phone.fight(99);
	}

	@Test
	public void defeatCarriesThePlayerToTownForHalfTheGold() throws Exception
	{
		// Strength 0, defense 0 and 1 HP make a sure loss; 51 gold halves to 25, rounded down.
		game.gold = 51;
		game.hp = 1;
		game.defense = 0;
		Phone.fight(0);
		assertEquals(60, game.screen);
		assertEquals(39, game.messageNextMode);
		Phone.dismiss();
		Phone.waitFor(() -> game.screen == 10, 10);
		assertEquals(0, game.areaIndex);
		assertEquals(25, game.gold);
		assertEquals(1, game.hp);
		// These restore the starting strength and defense seen in a new game for the tests that
		// follow.
		game.defense = 15;
		game.strength = 20;
	}

	@Test
	public void missIsRolledPerTargetSlot() throws Exception
	{
		// Every roll 0: each target is missed, including the lone enemy in slot 1.
		Random dice = game.random;
		// Only the no-argument nextInt is replaced, so only rolls drawn through it come out 0.
		game.random = new Random()
		{
			public int nextInt()
			{
				return 0;
			}
		};
		int hp = game.enemyHp[1];
		assertEquals(1, game.enemyCount);
		Phone.attack();
		// The real generator is put back before the checks so that the rest of the battle rolls
		// normally.
		game.random = dice;
		assertEquals(hp, game.enemyHp[1]);
		Phone.fight(99);
	}

	@Test
	public void damageAndOrderFollowStrengthDefenseAndAgility() throws Exception
	{
		game.agility = 0;
		game.strength = 20;
		game.defense = 15;
		int type = game.enemyType[1];
		int enemy = game.enemyHp[1];
		int hp = game.hp = game.maxHp = 999;
		Phone.attack();
		// One enemy in slot 1 and the empty slots last; with agility 0 the enemy always acts first.
		assertArrayEquals(new int[] {1, 3, 4, 4}, game.actionOrder);
		// Baton: strength 20 + 3 + 0..2 - defense; a miss deals nothing.
		int dealt = enemy - game.enemyHp[1];
		// enemyStats holds 5 values per type: index 1 is attack and index 2 is defense. With
		// defense 5, a hit deals 18 to 20.
		int defense = RuneXGameCanvas.enemyStats[type * 5 + 2];
		assertTrue(dealt == 0 || dealt >= 23 - defense && dealt <= 25 - defense);
		// Enemy: attack + 0..attack/10 - defense 15; a dodge or a summons deals nothing.
		int attack = RuneXGameCanvas.enemyStats[type * 5 + 1];
		assertTrue(hp - game.hp == 0 || hp - game.hp >= attack - 15 && hp - game.hp <= attack + attack / 10 - 15);
		// Agility goes back to its starting 15.
		game.agility = 15;
		Phone.fight(99);
	}
}
