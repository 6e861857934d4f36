/*
 * Uses the default JAD's quit banner. From the title, the right soft key shows the banner, and End
 * closes the MIDlet. From the in-game menu, the right soft key opens screen 62, select shows the
 * banner, and Yes asks the host to open the site before closing.
 */
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class QuitTest
{
	/**
	 * Platform requests collect here through the Message listener, checked for the text the host
	 * reports.
	 */
	static final List<String> requests = new Vector<>();

	/**
	 * Scans the form's items for a StringItem whose text equals the given string exactly;
	 * QuitJadTest uses it too.
	 */
	static boolean shows(BannerForm form, String text)
	{
		for(int i = 0; i < form.size(); i++)
			if(form.get(i) instanceof StringItem && text.equals(((StringItem) form.get(i)).getText()))
				return true;
		return false;
	}

	@Test
	public void quitShowsTheBannerThenEndsTheMIDlet() throws Exception
	{
		Message.addListener((level, title, text, error) -> requests.add(text));
		// From the title: End closes the MIDlet.
		Phone.start();
		Phone.press(Phone.SOFT_RIGHT);
		BannerForm form = Phone.banner();
		assertTrue(shows(form, "http://www.acmemobile.example"));
		form.commandAction(form.endCommand, form);
		// This check runs without waiting, so End is expected to close the MIDlet before
		// commandAction returns.
		assertNotEquals(wwsStart.instance, MIDletBridge.getCurrentMIDlet());
		// From the menu: Yes asks the host to open the site, then closes the MIDlet.
		RuneXGameCanvas game = Phone.newGame();
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(62, game.screen);
		Phone.press(Phone.SELECT);
		form = Phone.banner();
		form.commandAction(form.yesCommand, form);
		// Yes first makes a platform request, so the test waits until the listener has seen it.
		Phone.waitFor(() -> !requests.isEmpty(), 5);
		assertTrue(requests.get(0).endsWith(": http://www.acmemobile.example"));
		assertNotEquals(wwsStart.instance, MIDletBridge.getCurrentMIDlet());
	}
}
