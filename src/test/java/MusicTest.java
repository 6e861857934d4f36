/*
 * Checks that the title screen plays track 1, that the 0 key switches music off (level 0, player
 * closed) and back on at level 2, and that an area and then a battle request tracks 2 and 3.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MusicTest
{
	@Test
	public void eachScreenRequestsItsTrackAndZeroTogglesTheMusic() throws Exception
	{
		RuneXGameCanvas game = Phone.newGame();
		Phone.waitFor(() -> game.player != null && game.player.getState() == Player.STARTED, 5);
		assertEquals(1, game.currentTrackIndex);
		Phone.press(Phone.ZERO);
		assertEquals(0, game.musicOn);
		assertEquals(0, RuneXGameCanvas.soundLevel);
		assertEquals(Player.CLOSED, game.player.getState());
		Phone.press(Phone.ZERO);
		assertEquals(2, RuneXGameCanvas.soundLevel);
		Phone.waitFor(() -> game.player.getState() == Player.STARTED, 5);
		Phone.enter(1);
		Phone.waitFor(() -> game.currentTrackIndex == 2, 5);
		Phone.walkToBattle();
		assertEquals(3, game.currentTrackIndex);
	}
}
