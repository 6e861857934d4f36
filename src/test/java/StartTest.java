import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest
{
	@Test
	public void loadsThenShowsTheTitle() throws Exception
	{
		RuneXGameCanvas game = Phone.start();
		assertEquals(139, game.loadIndex);
		assertNotNull(game.quitImage);
		// Without a save the title offers GAME START alone.
		assertEquals(0, game.battleSubState);
		assertEquals(0, game.cursor);
	}
}
