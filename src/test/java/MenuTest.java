/*
 * Drives the in-game menu on one shared session, starting from the town map. Screen 50 is the
 * menu, and 51 to 54 are status, items, setting and save. The save checks read the "data" record
 * back and decode its bytes. Both tests return to the map (screen 10) at the end.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MenuTest
{
	static RuneXGameCanvas game;

	@BeforeClass
	public static void town() throws Exception
	{
		game = Phone.newGame();
	}

	@Test
	public void statusItemsSettingAndSave() throws Exception
	{
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(50, game.screen);
		Phone.press(Phone.SELECT);
		assertEquals(51, game.screen);
		Phone.press(Phone.SOFT_LEFT);
		// Items: Medicine heals 100 up to max HP and leaves the list.
		game.items[0] = 1;
		game.items[1] = 7;
		game.items[2] = 9;
		game.hp = 50;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals(52, game.screen);
		Phone.press(Phone.SELECT);
		// Entry 32 of messageTexts is the Medicine's message; 50 + 100 is capped at max HP 100.
		assertTrue(game.messageText.startsWith(RuneXGameCanvas.messageTexts[32]));
		Phone.dismiss();
		assertEquals(50, game.screen);
		assertEquals(100, game.hp);
		assertEquals(7, game.items[0]);
		// Setting: sound from MED to HIGH, then OFF; battle messages from Normal to Slow.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals(53, game.screen);
		Phone.press(Phone.SELECT);
		// Sound level 2 steps to 3, then to 0; level 0 also clears musicOn.
		assertEquals(3, RuneXGameCanvas.soundLevel);
		Phone.press(Phone.SELECT);
		assertEquals(0, RuneXGameCanvas.soundLevel);
		assertEquals(0, game.musicOn);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		// Battle messages step from 1 to 2.
		assertEquals(2, game.textSpeed);
		Phone.press(Phone.SOFT_LEFT);
		// Save writes the layout of saveState into the "data" record store.
		game.gold = 300;
		Phone.press(Phone.DOWN, 3);
		Phone.press(Phone.SELECT);
		assertEquals(54, game.screen);
		Phone.press(Phone.SELECT);
		assertTrue(game.messageText.startsWith("Game saved."));
		Phone.dismiss();
		RecordStore store = RecordStore.openRecordStore("data", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(1659, saved.length);
		assertEquals("data", new String(saved, 0, 4, "US-ASCII"));
		// Multi-byte fields are big-endian. Bytes 12 and 13 hold 100, which HP and max HP both
		// equal here; gold 300 is stored as 0x01 at byte 23 and 0x2C at byte 24.
		assertEquals(100, (saved[12] & 0xff) << 8 | saved[13] & 0xff);
		assertEquals(20, saved[20]);
		assertEquals(300, (saved[23] & 0xff) << 8 | saved[24] & 0xff);
		// Byte 28 holds the text speed set above, and bytes 35 and 36 hold the items left after
		// the Medicine.
		assertEquals(2, saved[28]);
		assertEquals(7, saved[35]);
		assertEquals(9, saved[36]);
		// mapData starts at byte 59 with 4 bytes per int, so entry 82 occupies bytes 387 to 390.
		assertEquals(game.mapData[82], (saved[59 + 82 * 4] & 0xff) << 24 | (saved[60 + 82 * 4] & 0xff) << 16 | (saved[61 + 82 * 4] & 0xff) << 8 | saved[62 + 82 * 4] & 0xff);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(10, game.screen);
	}

	@Test
	public void proteinsStopAtTheirCapsAndShowWhatWasGained() throws Exception
	{
		// Each value sits one below its cap or at it: 999 for max HP and 99 for strength and
		// defense. Items 4, 5 and 6 raise them in turn.
		game.maxHp = 998;
		game.strength = 98;
		game.defense = 99;
		game.items = new int[24];
		game.items[0] = 4;
		game.items[1] = 5;
		game.items[2] = 6;
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.DOWN);
		String[] shown = {"MHP1", "STR1", "DEF0"};
		for(int i = 0; i < 3; i++)
		{
			// The first select opens the list and the second uses its first item; each use shifts
			// the next item into slot 0.
			Phone.press(Phone.SELECT);
			Phone.press(Phone.SELECT);
			// Spaces are stripped because the message is padded to its line width.
			assertTrue(game.messageText.replace(" ", "").startsWith(shown[i] + "increased."));
			Phone.dismiss();
		}
		assertArrayEquals(new int[] {999, 99, 99}, new int[] {game.maxHp, game.strength, game.defense});
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(10, game.screen);
	}
}
