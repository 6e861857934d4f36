/*
 * Enters area 5, a boss area. Selecting below its top exit reveals a hidden boss, which starts a
 * battle of kind 1 that cannot be escaped. Winning sets flag bit value 2 and opens the exit tile
 * to 7, which then leads up to area 6.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BossTest
{
	@Test
	public void bossDoorOpensOnceTheBossIsBeaten() throws Exception
	{
		RuneXGameCanvas game = Phone.newGame();
		Phone.enter(5);
		// This is the middle column of the top exit's room; standing on row 1 facing up (3)
		// targets the exit cell on row 0.
		int x = game.spawnCol * 7 + 3;
		Phone.place(x, 1, 3);
		Phone.press(Phone.SELECT);
		assertEquals(61, game.screen);
		assertTrue(game.messageText.startsWith("There's something     hidden!"));
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> game.screen == 31, 20);
		assertEquals(1, game.encounterKind);
		assertEquals(5, game.enemyType[1]);
		game.cursor = 3;
		Phone.press(Phone.SELECT);
		assertTrue(game.messageText.startsWith("You can't escape!"));
		Phone.waitFor(() -> game.screen == 31, 5);
		// Full HP and text speed 0 let the strength-99 fight finish without a loss.
		game.hp = game.maxHp = 999;
		game.textSpeed = 0;
		Phone.fight(99);
		assertEquals(10, game.screen);
		assertEquals(2, game.flagBits);
		assertEquals(7, Phone.tile(x, 0));
		Phone.press(Phone.UP);
		Phone.waitFor(() -> game.screen == 10 && game.areaIndex == 6, 10);
	}
}
