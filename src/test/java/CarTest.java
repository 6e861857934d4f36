/*
 * Takes the car from area 3's bottom row to town, arriving at cell (17, 8). It then uses the town
 * car's menu, whose choices grow with maxAreaReached, to travel to area 11.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CarTest
{
	@Test
	public void carTakesThePlayerToTownAndOnToTheAreas() throws Exception
	{
		RuneXGameCanvas game = Phone.newGame();
		Phone.enter(3);
		// Facing right (2) from beside the bottom exit targets the car cell.
		Phone.place(game.spawnRow * 7 + 3, 34, 2);
		Phone.press(Phone.SELECT);
		assertEquals(61, game.screen);
		assertTrue(game.messageText.startsWith(RuneXGameCanvas.messageTexts[26]));
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> game.screen == 10 && game.areaIndex == 0, 10);
		assertEquals(17, game.tileX * 7 + game.roomX);
		assertEquals(8, game.tileY * 7 + game.roomY);
		// In town the car offers one area per five reached, from 1, 6, 11 and 16.
		game.maxAreaReached = 12;
		Phone.place(16, 10, 3);
		Phone.press(Phone.SELECT);
		assertEquals(55, game.screen);
		Phone.press(Phone.DOWN, 3);
		assertEquals(2, game.cursor);
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> game.screen == 10 && game.areaIndex == 11, 10);
	}
}
