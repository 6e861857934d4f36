import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Plays the suite the way MicroEmulator's headless host runs it: wwsStart is started with the
 * JAD's properties, keys are pressed as the host presses them and the game's fields are read.
 */
class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int POUND = 35, ZERO = 48;
	static final String JAD = System.getProperty("runex.jad");

	static RuneXGameCanvas game;

	/** Starts a session with the given JAD and host switches and waits for the title. */
	static RuneXGameCanvas start(String jad, String... more) throws Exception
	{
		final String[] args = new String[more.length + 8];
		String[] base = {"--quiet", "--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "--propertiesjad", jad};
		System.arraycopy(base, 0, args, 0, base.length);
		System.arraycopy(more, 0, args, base.length, more.length);
		args[args.length - 1] = "wwsStart";
		final RuneXGameCanvas old = wwsStart.mainLoop;
		new Thread(() -> Headless.main(args)).start();
		waitFor(() -> wwsStart.mainLoop != null && wwsStart.mainLoop != old, 30);
		game = wwsStart.mainLoop;
		waitFor(() -> game.phase == 2 && game.screen == 1, 30);
		return game;
	}

	static RuneXGameCanvas start() throws Exception
	{
		return start(JAD);
	}

	/** From the title: a new game, its story paged with '#', up to the town. */
	static RuneXGameCanvas newGame() throws Exception
	{
		start();
		press(SELECT);
		press(POUND, 4);
		waitFor(() -> game.screen == 10, 20);
		return game;
	}

	/** Waits until the game loop has run n more frames. */
	static void frames(int n)
	{
		int end = game.frameCount + n;
		waitFor(() -> game.frameCount >= end, 10 + n);
	}

	/** A tap, then three frames so that the same key may trigger again. */
	static void press(int key)
	{
		game.keyPressed(key);
		game.keyReleased(key);
		frames(3);
	}

	static void press(int key, int times)
	{
		for(int i = 0; i < times; i++)
			press(key);
	}

	static void waitFor(BooleanSupplier done, int seconds)
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while(!done.getAsBoolean())
		{
			assertTrue("timed out on screen " + (game == null ? -1 : game.screen), System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(20);
			}
			catch(InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/** Pages through a message that waits for select until the game leaves screen 60. */
	static void dismiss()
	{
		while(game.screen == 60)
			press(SELECT);
	}

	/** The tile at world cell (x, y), read by the game's own tileAt. */
	static int tile(int x, int y) throws Exception
	{
		Method m = RuneXGameCanvas.class.getDeclaredMethod("tileAt", int.class, int.class);
		m.setAccessible(true);
		return (Integer) m.invoke(game, x, y);
	}

	/** Stands the player on world cell (x, y), facing 0 down, 1 left, 2 right or 3 up. */
	static void place(int x, int y, int facing)
	{
		game.tileX = x / 7;
		game.roomX = x % 7;
		game.tileY = y / 7;
		game.roomY = y % 7;
		game.facing = facing;
	}

	/** From the town, the Linear Car to area 1, then the top exit of that map into the given area. */
	static void enter(int area)
	{
		place(16, 10, 3);
		press(SELECT);
		press(SELECT);
		waitFor(() -> game.screen == 10 && game.areaIndex == 1, 20);
		if(area > 1)
		{
			game.areaIndex = area - 1;
			place(game.spawnCol * 7 + 3, 1, 3);
			press(UP);
			waitFor(() -> game.screen == 10 && game.areaIndex == area, 20);
		}
	}

	/** The BannerForm on the display, or null. */
	static BannerForm banner()
	{
		Object shown = Display.getDisplay(wwsStart.instance).getCurrent();
		return shown instanceof BannerForm ? (BannerForm) shown : null;
	}

	/**
	 * Walks left and right on the area's bottom row, beside the entry, until a random battle
	 * begins. No pit lies on that row, so the walk costs no HP.
	 */
	static void walkToBattle()
	{
		place(game.spawnRow * 7 + 3, 34, 1);
		for(int i = 0; i < 400 && game.screen == 10; i++)
		{
			// A step takes two frames: the press, then the move.
			game.keyPressed(i % 2 == 0 ? LEFT : RIGHT);
			game.keyReleased(i % 2 == 0 ? LEFT : RIGHT);
			frames(2);
		}
		waitFor(() -> game.screen == 31, 10);
	}

	/** One round with Arm and the Baton on the first target; waits for the next command, the map, the defeat or the ending. */
	static void attack()
	{
		game.cursor = 0;
		press(SELECT);
		press(SELECT);
		press(SELECT);
		waitFor(() -> game.screen == 31 && game.battleSubState == 0 || game.screen == 10 || game.screen == 60 && game.messageNextMode == 39 || game.screen == 3, 60);
	}

	/** Attacks with the given strength until the battle is over. */
	static void fight(int strength)
	{
		game.strength = strength;
		while(game.screen == 31)
			attack();
	}
}
