/*
 * Enters area 20 and talks to the final boss at the top middle room. This starts a battle of kind
 * 4 with enemy type 9. Overwhelming stats win it, which leads to the ending (screen 3) with track
 * 4, then screen 4, then the title.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RuneXTest
{
	@Test
	public void runeXThenTheEndingThenTheTitle() throws Exception
	{
		RuneXGameCanvas game = Phone.newGame();
		Phone.enter(20);
		// Facing up from (17, 3) targets cell (17, 2), the boss's tile.
		Phone.place(17, 3, 3);
		Phone.press(Phone.SELECT);
		assertTrue(game.messageText.startsWith(RuneXGameCanvas.messageTexts[15]));
		Phone.dismiss();
		Phone.waitFor(() -> game.screen == 31, 20);
		assertEquals(4, game.encounterKind);
		assertEquals(9, game.enemyType[1]);
		game.hp = game.maxHp = 999;
		game.agility = 99;
		Phone.fight(999);
		assertEquals(3, game.screen);
		Phone.waitFor(() -> game.currentTrackIndex == 4, 5);
		Phone.press(Phone.POUND, 3);
		Phone.waitFor(() -> game.screen == 4, 30);
		Phone.waitFor(() -> game.screen == 1, 30);
	}
}
