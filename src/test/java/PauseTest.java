/*
 * Sets the sound level to 3, then drives the MIDlet's lifecycle directly through the host. Pausing
 * and resuming keeps the same canvas, which ignores keys for a few frames. Destroying the MIDlet
 * closes the player and writes the sound level to the "sound" record store.
 */
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PauseTest
{
	@Test
	public void resumeKeepsTheGameAndDestroyStoresTheSound() throws Exception
	{
		RuneXGameCanvas game = Phone.newGame();
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		assertEquals(3, RuneXGameCanvas.soundLevel);
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(10, game.screen);
		// MIDletAccess calls pauseApp, startApp and destroyApp as the host would, without the
		// host's own triggers.
		MIDletAccess host = MIDletBridge.getMIDletAccess(wwsStart.instance);
		host.pauseApp();
		assertTrue(wwsStart.instance.paused);
		host.startApp();
		// Resuming reuses the game canvas rather than starting a new one, so the session state
		// survives.
		assertSame(game, wwsStart.mainLoop);
		// Keys are dropped for a few frames after the resume, then the game goes on.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(10, game.screen);
		Phone.frames(3);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(50, game.screen);
		host.destroyApp(true);
		assertEquals(Player.CLOSED, game.player.getState());
		RecordStore store = RecordStore.openRecordStore("sound", false);
		// The first byte of record 1 is the sound level set in the menu above.
		assertEquals(3, store.getRecord(1)[0]);
		store.closeRecordStore();
	}
}
