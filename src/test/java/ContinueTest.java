import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ContinueTest
{
	@Test
	public void nextSessionContinuesTheSavedGame() throws Exception
	{
		// MicroEmulator keeps its file record stores under user.home.
		System.setProperty("user.home", Files.createTempDirectory("runex").toString());
		RuneXGameCanvas game = Phone.start(Phone.JAD, "--rms", "file");
		Phone.press(Phone.SELECT);
		Phone.press(Phone.POUND, 4);
		Phone.waitFor(() -> game.screen == 10, 20);
		game.gold = 123;
		game.items[2] = 17;
		Phone.place(12, 11, 1);
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.DOWN, 3);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		Phone.dismiss();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SELECT);
		Phone.banner().commandAction(Phone.banner().endCommand, Phone.banner());

		RuneXGameCanvas next = Phone.start(Phone.JAD, "--rms", "file");
		// With a save the title offers CONTINUE as well, and starts on it.
		assertEquals(1, next.battleSubState);
		assertEquals(1, next.cursor);
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> next.screen == 10, 10);
		assertArrayEquals(new int[] {123, 12, 11, 1, 0}, new int[] {next.gold, next.tileX * 7 + next.roomX, next.tileY * 7 + next.roomY, next.facing, next.areaIndex});
		assertArrayEquals(game.items, next.items);
		assertArrayEquals(game.mapData, next.mapData);
		// The sound level set before quitting is the one the next session reads.
		assertEquals(3, next.soundBytes[0]);
		assertEquals(3, RuneXGameCanvas.soundLevel);
	}
}
