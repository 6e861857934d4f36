import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AreasTest
{
	@Test
	public void gateLeadsIntoTheAreasAndBack() throws Exception
	{
		RuneXGameCanvas game = Phone.newGame();
		Phone.place(17, 8, 3);
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> game.screen == 10, 5);
		assertEquals(7, Phone.tile(17, 7));
		Phone.press(Phone.UP);
		Phone.waitFor(() -> game.screen == 10 && game.areaIndex == 1, 10);
		assertEquals(1, game.maxAreaReached);
		assertEquals(2, game.spawnRow);
		// Deeper: the top exit used becomes the bottom entry of the next area.
		int top = game.spawnCol;
		Phone.place(top * 7 + 3, 1, 3);
		Phone.press(Phone.UP);
		Phone.waitFor(() -> game.screen == 10 && game.areaIndex == 2, 10);
		assertEquals(top, game.spawnRow);
		assertEquals(top * 7 + 3, game.tileX * 7 + game.roomX);
		assertEquals(34, game.tileY * 7 + game.roomY);
		// Back: down the bottom exit to area 1, arriving under its top exit.
		Phone.place(top * 7 + 3, 34, 0);
		Phone.press(Phone.DOWN);
		Phone.waitFor(() -> game.screen == 10 && game.areaIndex == 1, 10);
		assertEquals(top, game.spawnCol);
		assertEquals(top * 7 + 3, game.tileX * 7 + game.roomX);
		assertEquals(1, game.tileY * 7 + game.roomY);
		assertEquals(2, game.maxAreaReached);
	}

	@Test
	public void everyMazeHasItsExits() throws Exception
	{
		RuneXGameCanvas game = Phone.newGame();
		Phone.enter(1);
		// Down from a pretended area 21 walks every maze from 20 to 1.
		game.areaIndex = 21;
		for(int area = 20; area > 0; area--)
		{
			Phone.place(game.spawnRow * 7 + 3, 34, 0);
			Phone.press(Phone.DOWN);
			int expected = area;
			Phone.waitFor(() -> game.screen == 10 && game.areaIndex == expected, 10);
			// Boss areas keep their door on the top exit until the boss is beaten; in area 20 the
			// top middle room is RuneX's.
			if(area == 20)
				assertEquals(26, Phone.tile(17, 2));
			else
				assertEquals("area " + area, area % 5 == 0 ? 28 : 7, Phone.tile(game.spawnCol * 7 + 3, 0));
			assertEquals("area " + area, 8, Phone.tile(game.spawnRow * 7 + 3, 34));
			assertEquals("area " + area, 31, Phone.tile(game.spawnRow * 7 + 4, 34));
			if(area == 15)
				assertEquals(61, Phone.tile(game.secretX, game.secretY));
			if(area == 3 || area == 6 || area == 9 || area == 13 || area == 17)
				assertEquals("area " + area, 59, Phone.tile(game.bonusX, game.bonusY));
		}
	}
}
