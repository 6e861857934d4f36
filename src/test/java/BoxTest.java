/*
 * Finds the first box in area 1 and tries to open it with a full inventory, which leaves it shut.
 * It opens it again with the real inventory, which gives one item, turns tile 59 into 60, and
 * after that the box reports itself empty.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BoxTest
{
	@Test
	public void boxGivesAnItemThenSeemsEmpty() throws Exception
	{
		RuneXGameCanvas game = Phone.newGame();
		Phone.enter(1);
		// Boxes stand on room centres.
		int room = 0;
		// Rooms are numbered row by row, 5 to a row, each 7 cells wide, so room r has its centre
		// at (r % 5 * 7 + 3, r / 5 * 7 + 3).
		while(Phone.tile(room % 5 * 7 + 3, room / 5 * 7 + 3) != 59)
			room++;
		int x = room % 5 * 7 + 3, y = room / 5 * 7 + 3;
		// Standing one cell below the box, facing up.
		Phone.place(x, y + 1, 3);
		// A full inventory leaves the box shut.
		int[] held = game.items.clone();
		for(int i = 0; i < 24; i++)
			game.items[i] = 1;
		Phone.press(Phone.SELECT);
		assertTrue(game.messageText.startsWith("Can't hold anymore."));
		Phone.dismiss();
		assertEquals(59, Phone.tile(x, y));
		// The clone taken before filling brings back the starting 7 and 9.
		game.items = held;
		Phone.press(Phone.SELECT);
		assertTrue(game.messageText.startsWith("You received"));
		// Boxes hold items 1 to 6, which sort before the 7 and 9 held.
		int got = game.items[0];
		assertTrue(got >= 1 && got <= 6 && game.items[1] == 7);
		assertTrue(game.messageText.trim().endsWith(RuneXGameCanvas.itemNames[got]));
		Phone.dismiss();
		assertEquals(60, Phone.tile(x, y));
		Phone.press(Phone.SELECT);
		assertTrue(game.messageText.startsWith("Seems empty."));
		Phone.dismiss();
		assertEquals(10, game.screen);
	}
}
