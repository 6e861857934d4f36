/*
 * Writes changed copies of the built JAD to test the quit banner's JAD-driven lines. With link and
 * caution lines, the banner shows the link and the GPRS warning, and Yes makes the host report a
 * platform request for that link. Without the "banner: true" line, quitting ends the MIDlet with
 * no form.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertTrue;

public class QuitJadTest
{
	/** The built JAD with its banner line replaced. */
	static String jad(String banner) throws Exception
	{
		File file = File.createTempFile("runex", ".jad");
		String text = new String(Files.readAllBytes(new File(Phone.JAD).toPath()), "UTF-8");
		// Only an exact "banner: true" line followed by a newline is replaced; passing "" removes
		// it.
		Files.write(file.toPath(), text.replace("banner: true\n", banner).getBytes("UTF-8"));
		return file.getPath();
	}

	@Test
	public void linkAndCautionComeFromTheJad() throws Exception
	{
		List<String> requests = new Vector<>();
		// MicroEmulator reports the platform request through its Message listeners, so the text
		// collected here shows what was asked to open.
		Message.addListener((level, title, text, error) -> requests.add(text));
		Phone.start(jad("banner: true\nlink: http://more.example/games\ncaution: true\n"));
		Phone.press(Phone.SOFT_RIGHT);
		BannerForm form = Phone.banner();
		assertTrue(QuitTest.shows(form, "http://more.example/games"));
		assertTrue(QuitTest.shows(form, BannerForm.gprsWarning));
		form.commandAction(form.yesCommand, form);
		Phone.waitFor(() -> !requests.isEmpty(), 5);
		assertTrue(requests.get(0).endsWith(": http://more.example/games"));
		// Without banner: true, quitting closes the MIDlet at once, with no form to wait on.
		RuneXGameCanvas game = Phone.start(jad(""));
		game.keyPressed(Phone.SOFT_RIGHT);
		game.keyReleased(Phone.SOFT_RIGHT);
		// The MIDlet counts as closed once the host's current MIDlet is no longer this instance.
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != wwsStart.instance, 5);
	}
}
