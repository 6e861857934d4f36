/*
 * Uses one shared town session for three checks: a townsperson's paged message, the shop's
 * purchase rules, and the hospital restoring HP and AP when the player leaves.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TownTest
{
	static RuneXGameCanvas game;

	@BeforeClass
	public static void town() throws Exception
	{
		game = Phone.newGame();
	}

	@Test
	public void talkingPagesThroughTheMessage() throws Exception
	{
		Phone.place(19, 11, 3);
		Phone.press(Phone.SELECT);
		assertEquals(60, game.screen);
		assertTrue(game.messageText.startsWith(RuneXGameCanvas.messageTexts[3]));
		// Three lines of 22 make a page; the fourth page begins with a space and ends the message.
		int[] starts = {0, 66, 132};
		for(int start : starts)
		{
			assertEquals(60, game.screen);
			assertEquals(start, game.messageStart);
			assertEquals(start + 66, game.messageBreak3);
			Phone.press(Phone.SELECT);
		}
		assertEquals(10, game.screen);
	}

	@Test
	public void shopSellsForGold() throws Exception
	{
		game.gold = 50;
		Phone.place(10, 10, 3);
		// Stepping up from (10, 10) into the doorway opens the shop (screen 20) without a select.
		Phone.press(Phone.UP);
		assertEquals(20, game.screen);
		Phone.press(Phone.SELECT);
		assertTrue(game.messageText.startsWith("Thank you very much."));
		Phone.dismiss();
		// The first item costs 10 (50 down to 40) and lands in slot 0 as item 1.
		assertEquals(40, game.gold);
		assertEquals(1, game.items[0]);
		// Potent Medicine costs 100.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertTrue(game.messageText.startsWith("You don't have enough GOLD."));
		Phone.dismiss();
		assertEquals(40, game.gold);
		// With the last of the 24 slots taken, the full-inventory message appears even though 40
		// gold is still short of 100, so fullness is checked before price.
		game.items[23] = 1;
		Phone.press(Phone.SELECT);
		assertTrue(game.messageText.startsWith("You cannot hold any more."));
		Phone.dismiss();
		game.items[23] = 0;
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(10, game.screen);
		// Leaving the shop puts the player back on row 10, the cell the test stood on.
		assertEquals(10, game.tileY * 7 + game.roomY);
	}

	@Test
	public void hospitalHealsOnLeaving() throws Exception
	{
		game.hp = 10;
		game.ap = 1;
		// The hospital door is entered the same way as the shop, by stepping up from row 10.
		Phone.place(24, 10, 3);
		Phone.press(Phone.UP);
		assertEquals(21, game.screen);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(10, game.screen);
		assertEquals(game.maxHp, game.hp);
		assertEquals(game.maxAp, game.ap);
	}
}
