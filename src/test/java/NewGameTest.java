/*
 * Starts a new game from the title, pages through the story and checks the player's starting
 * stats, position and inventory in town.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class NewGameTest
{
	@Test
	public void storyThenTownWithTheStartingStats() throws Exception
	{
		RuneXGameCanvas game = Phone.start();
		Phone.press(Phone.SELECT);
		assertEquals(2, game.screen);
		// Each page holds until select lets it run on; '#' jumps to the next page.
		Phone.press(Phone.POUND, 2);
		// screenTimer advances 80 per page, so dividing it gives the page now shown.
		assertEquals(1, game.screenTimer / 80);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.POUND);
		assertEquals(2, game.screenTimer / 80);
		Phone.press(Phone.POUND);
		Phone.waitFor(() -> game.screen == 10, 20);
		// The values are, in order: area, max HP, HP, max AP, AP, strength, defense, agility and
		// gold.
		assertArrayEquals(new int[] {0, 100, 100, 30, 30, 20, 15, 15, 50}, new int[] {game.areaIndex, game.maxHp, game.hp, game.maxAp, game.ap, game.strength, game.defense, game.agility, game.gold});
		assertEquals(17, game.tileX * 7 + game.roomX);
		assertEquals(25, game.tileY * 7 + game.roomY);
		int[] items = new int[24];
		items[0] = 7;
		items[1] = 9;
		assertArrayEquals(items, game.items);
	}
}
