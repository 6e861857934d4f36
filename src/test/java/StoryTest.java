import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class StoryTest
{
	static void story(RuneXGameCanvas game)
	{
		Phone.press(Phone.POUND);
		assertEquals(3, game.screen);
		Phone.press(Phone.POUND, 3);
		assertEquals(4, game.screen);
		Phone.waitFor(() -> game.screen == 1, 25);
	}

	@Test
	public void poundShowsTheStoryThenTheTitle() throws Exception
	{
		RuneXGameCanvas game = Phone.start();
		// Music off before any track has played: the story ends with no player to close.
		Phone.press(Phone.ZERO, 2);
		assertEquals(0, game.musicOn);
		story(game);
		assertNull(game.player);
		// Music on: the story plays track 04 and closes it on the way back.
		Phone.press(Phone.ZERO);
		story(game);
		assertEquals(4, game.currentTrackIndex);
		assertEquals(Player.CLOSED, game.player.getState());
	}
}
