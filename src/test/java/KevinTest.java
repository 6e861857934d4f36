/*
 * Follows a chain of town conversations. One townsperson's message changes after the hidden person
 * in area 15 is found (flag bit value 1), and then gives item 17. Another gives one item each as
 * max HP reaches 200, 300 and 400, and a fourth message after that. The final inventory comes out
 * sorted.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class KevinTest
{
	static RuneXGameCanvas game;

	/**
	 * Stands at the given cell and facing, talks, checks that the message begins with the expected
	 * messageTexts entry, and pages it away.
	 */
	static void talk(int x, int y, int facing, int message)
	{
		Phone.place(x, y, facing);
		Phone.press(Phone.SELECT);
		assertTrue(game.messageText.startsWith(RuneXGameCanvas.messageTexts[message]));
		Phone.dismiss();
	}

	@Test
	public void kevinThenWendyThenAnnasGifts() throws Exception
	{
		game = Phone.newGame();
		// Before Kevin is found Wendy only worries.
		talk(24, 14, 0, 16);
		Phone.enter(15);
		talk(game.secretX, game.secretY + 1, 3, 14);
		assertEquals(1, game.flagBits);
		// Facing down onto the bottom row reaches tile 31, the car, which a second select sends to
		// town.
		Phone.place(game.spawnRow * 7 + 4, 33, 0);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> game.screen == 10 && game.areaIndex == 0, 10);
		talk(24, 14, 0, 17);
		assertEquals(17, game.items[2]);
		talk(24, 14, 0, 18);
		// Anna hands out one memory each at max HP 200, 300 and 400.
		for(int i = 0; i < 3; i++)
		{
			game.maxHp = 200 + i * 100;
			talk(9, 25, 3, 22 + i);
		}
		talk(9, 25, 3, 25);
		assertArrayEquals(new int[] {7, 8, 9, 14, 15, 17, 0}, Arrays.copyOf(game.items, 7));
	}
}
