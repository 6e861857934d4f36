/*
 * Runs a tile-based role-playing game on a single full-screen canvas. run, the Runnable entry
 * point, paces frames at about 180 ms, advances the game through updateGame, repaints through
 * paint and renderScreen, and starts MIDI tracks between frames. Game flow is a state machine on
 * the screen field: updateGame changes it through setScreen, showMessage and showChoice, and
 * drawScreen tells renderScreen which scene to paint under any message box. Key events only record
 * a bit code, which readKeys turns once per frame into a held value and a one-shot trigger. The
 * world is a 35 by 35 tile grid packed four tiles to an int in mapData, built by loadFixedMap or
 * generateMaze and read through tileAt. Battles run through screens 30 to 40, and progress is
 * copied to and from two record stores.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class RuneXGameCanvas extends FullCanvas
implements Runnable
{
	/**
	 * Fetched again from the current player on every startMusic call, because playTrack can
	 * replace the player.
	 */
	private static VolumeControl volumeControl = null;
	/**
	 * Sound setting from 0 to 3. startMusic turns it into volume 0, 33, 66 or 99. It is persisted
	 * through soundBytes[0] rather than in the save buffer.
	 */
	public static int soundLevel = 2;
	/**
	 * Holds the level that was active when key 0 turned music off, so the next press of key 0 can
	 * restore it.
	 */
	public static int savedSoundLevel = 0;
	/**
	 * Last volume passed to setLevel. The key 0 handler treats volume 0 together with soundReady
	 * false as the very first press.
	 */
	public static int volume = 0;
	public static boolean soundReady = false;
	/**
	 * When nonzero at the end of the intro, the new game fills item slots 0 to 16 with item ids 1
	 * to 17 and then sorts them.
	 */
	static int itemsUnlocked = 0;
	/**
	 * When nonzero at the end of the intro, the new game starts with 998 maximum HP and AP, 98 in
	 * each stat and 998 gold.
	 */
	static int cheatMode = 0;
	Font font;
	Image titleImage;
	Image playerImage;
	Image monsterImage;
	Image floorImage;
	Image effectImage;
	Image backgroundImage;
	Image etcImage;
	Image menuImage;
	Image backImage;
	Image logoImage;
	Image quitImage;
	/**
	 * Top edge of the 25 by 12 pixel icon strip used for the menu, back and quit images;
	 * quitButtonX is the quit icon's left edge.
	 */
	public static int bottomBarY = 305;
	public static int quitButtonX = 214;
	int canvasWidth;
	int canvasHeight;
	/**
	 * Offsets that centre the 240 by 266 play area on the canvas. Every draw helper adds them, so
	 * callers work in play-area coordinates.
	 */
	int offsetX;
	int offsetY;
	/**
	 * Pixel position, inside the play area, of cell (0, 0) of the current room. Map cells are 32
	 * pixels square.
	 */
	int tileOffsetX;
	int tileOffsetY;
	/**
	 * Current message or choice text, padded with trailing spaces by showMessage. It is null when
	 * no message is pending.
	 */
	String messageText;
	/**
	 * messageStart and messageBreak1 to messageBreak3 are offsets into messageText. They mark the
	 * start and the three line ends of the visible page and are set by wrapMessage.
	 */
	int messageStart;
	int messageBreak1;
	int messageBreak2;
	int messageBreak3;
	/**
	 * Screen to switch to once the message or choice is dismissed.
	 */
	int messageNextMode;
	/**
	 * Scene that renderScreen paints. setScreen sets it together with screen, while showMessage
	 * changes only screen, so the scene stays visible under the box.
	 */
	int drawScreen;
	/**
	 * Index into textSpeedDelays, from 0 to 2, cycled on the settings screen.
	 */
	int textSpeed;
	/**
	 * Frames a battle message page stays up before it advances on its own: fast, normal and slow.
	 */
	final int[] textSpeedDelays = {3, 8, 13};
	/**
	 * loadProgress and loadMax feed drawProgressBar. loadMax is the divisor there, so it must stay
	 * nonzero.
	 */
	int loadProgress;
	int loadMax;
	/**
	 * Track request waiting for the run loop, as a request number from 0 to 6, or -1 for none.
	 */
	int pendingTrack;
	/**
	 * Request most recently started. The run loop queues it again while trackCountdown stays
	 * positive.
	 */
	int lastTrack;
	/**
	 * Remaining plays of lastTrack. requestTrack with 0 sets it to Integer.MAX_VALUE, and each
	 * playTrack takes one off.
	 */
	int trackCountdown;
	/**
	 * The run loop only starts a pending track while this is 0.
	 */
	int musicBusy;
	/**
	 * Frames to wait after starting a track before the run loop considers another request.
	 */
	int musicDelay;
	/**
	 * 1 when music should play. Key 0, the settings screen, and hide and show events change it.
	 */
	int musicOn;
	/**
	 * Counts frames a step keeps going with no key held. It is cleared while the player stands
	 * still.
	 */
	int holdFrames;
	/**
	 * While positive, the run loop wipes the key state at the start of each frame and counts down,
	 * so input is ignored for that many frames.
	 */
	static int inputCooldown = 0;
	/**
	 * While above 1, renderScreen skips painting and counts down. At 1 it clears the screen and
	 * forces a full redraw.
	 */
	static int fadeFrames = 0;
	boolean keyHeld;
	boolean needsRepaint;
	/**
	 * True once the current player has been started. stopMusic and closeMusic clear it.
	 */
	boolean musicStarted;
	/**
	 * Set by hideNotify when it silenced the music, so that showNotify knows to restart it.
	 */
	boolean pausedByHide;
	/**
	 * Resource number, from 1 to 7, of the loaded player; 0 before any track has been loaded.
	 */
	int currentTrackIndex;
	/**
	 * Top-level state for run and paint: 0 is loading, 1 a short pause, 2 the game.
	 */
	int phase;
	int frameCount;
	/**
	 * Redraw hint. paint draws the plain loading text on 2 and the logo and bar on 1. Game screens
	 * use 2 to ask for a full repaint, and paint resets it to 0 after each frame.
	 */
	int drawPhase;
	/**
	 * Progress of the loading loop. run leaves phase 0 only once it reaches 139.
	 */
	int loadIndex;
	public Player player;
	/**
	 * Action bits for the key now down, as given by keyToAction. keyReleased sets it to 0.
	 */
	int keyState;
	/**
	 * Copy of keyState that readKeys reads one frame late, so a press that is released before the
	 * next frame is still seen once.
	 */
	int prevKeyState;
	int pendingMode;
	int nextMode;
	Random random;
	/**
	 * keyDown is the held key after readKeys has folded keys 2, 4, 5, 6 and 8 into the direction
	 * and select bits. keyTrigger carries the same value only on the first frame it appears, and 0
	 * otherwise.
	 */
	int keyDown;
	int keyTrigger;
	/**
	 * Value keyTrigger had when it last changed. A held key that matches it yields no trigger.
	 */
	int lastKeyTrigger;
	/**
	 * Current state for updateGame: 0 to 5 cover title and story, 10 to 21 the map, town, shop and
	 * hospital, 30 to 40 battle, and 50 to 62 menus and message boxes.
	 */
	int screen;
	/**
	 * Frames since the last setScreen. updateGame adds one at the start of every frame, and many
	 * screens act at fixed values of it.
	 */
	int screenTimer;
	/**
	 * dirX and dirY give the step for each facing: 0 down, 1 left, 2 right, 3 up.
	 */
	final int dirX[];
	final int dirY[];
	final int wobbleTable[];
	/**
	 * Tile bytes for the 35 by 35 world, four per int. See tileAt for the layout.
	 */
	int mapData[];
	/**
	 * spawnRow is the room column holding the bottom gate of the current area, and spawnCol the
	 * one holding the top gate. generateMaze opens the border at both.
	 */
	int spawnRow;
	int spawnCol;
	/**
	 * 24 slots of item ids, with 0 for empty. addItem and removeItem keep filled slots first and
	 * in ascending order, so items[23] != 0 means the bag is full.
	 */
	int items[];
	/**
	 * Progress flags. Bit 0 comes from the secret tile, and bits 1 to 4 from winning the four
	 * fixed battles.
	 */
	int flagBits;
	int gold;
	/**
	 * tileX and tileY pick the room, 0 to 4 each way, in the 5 by 5 grid of 7-cell rooms.
	 */
	int tileX;
	int tileY;
	/**
	 * roomX and roomY are the cell inside the room, from 0 to 6. They are briefly -1 or 7 while
	 * the player crosses into the next room. The world cell is tileX * 7 + roomX.
	 */
	int roomX;
	int roomY;
	/**
	 * 0 is the town; 1 to 20 are generated areas.
	 */
	int areaIndex;
	int facing;
	/**
	 * 1 while a one-cell step is pending or in progress.
	 */
	int moving;
	/**
	 * Highest area entered so far. The area selection offers every fifth area up to it.
	 */
	int maxAreaReached;
	int maxHp;
	int hp;
	int maxAp;
	int ap;
	int strength;
	int defense;
	int agility;
	/**
	 * Memory index, from 0 to 8, chosen for each arm. Memory m is item 9 + m.
	 */
	int selectedMemory[];
	/**
	 * Target for each arm: 0 to 2 is one enemy slot, 3 is all enemies, 4 is no target.
	 */
	int attackMode[];
	/**
	 * Set when a hazard tile hurts the player. renderScreen flashes red once and clears it.
	 */
	int hitFlash;
	int enemyCount;
	/**
	 * enemyType, enemyHp and enemyHidden hold one entry per battle slot, 0 to 2. Type -1 marks an
	 * empty slot, and HP of 0 or less marks a defeated enemy.
	 */
	int enemyType[];
	int enemyHp[];
	/**
	 * Set to 0 or 1 by the hit animation to blink an enemy. Screen 31 clears it.
	 */
	int enemyHidden[];
	static final String[] menuLabels;
	/**
	 * Battle command step: 0 is the menu, 1 and 3 the memory choice for the first and second arm,
	 * 2 and 4 the target choice. The title screen reuses it as the highest menu row.
	 */
	int battleSubState;
	/**
	 * Frame counter for battle and defeat animations.
	 */
	int animFrame;
	int actionIndex;
	/**
	 * Order in which slots act this round: 0 to 2 are enemies, 3 is the player, 4 is nobody.
	 */
	int actionOrder[];
	/**
	 * hitMatrix[arm][slot] is 1 when that arm misses that enemy. hitMatrix[0][3] instead holds an
	 * enemy's dodge flag, or 2 plus the slot of a summoned ally.
	 */
	int hitMatrix[][];
	/**
	 * armEffect[0] is the shield kind, 0 for S and 1 for L. armEffect[1] counts the enemy attacks
	 * it still softens.
	 */
	int armEffect[];
	/**
	 * 0 for a random battle, 1 to 3 for the fixed battles behind the doors of areas 5, 10 and 15,
	 * and 4 for the battle started by tile 26.
	 */
	int encounterKind;
	/**
	 * Positive while an enemy attack animation shakes the floor strip.
	 */
	int shakeOffset;
	/**
	 * Screen the item list returns to: 31 from battle, 50 from the menu.
	 */
	int returnScreen;
	/**
	 * World cell of the area's key-item chest, when generateMaze placed one.
	 */
	int bonusX;
	int bonusY;
	/**
	 * World cell of the secret tile that generateMaze places in area 15.
	 */
	int secretX;
	int secretY;
	int cursor;
	int itemCursor;
	/**
	 * Context for the yes/no screen. 0 to 15 start fixed battle hiddenItemIndex + 1, and 16 takes
	 * the ride back to the town.
	 */
	int hiddenItemIndex;
	static final String[] statusMenuLabels;
	static final String[] itemNames;
	static final int shopPrices[];
	static final String[] memoryNames;
	static final int bossAreaKeys[];
	static final int memoryStats[];
	static final String[] enemyNames;
	static final int enemyStats[];
	static final int slotPositions[];
	static final int gridItems[];
	/**
	 * Page of intro or ending text, advanced by the select and # keys.
	 */
	private int storyPage;
	/**
	 * Accumulates one 66-byte page for each enemy defeated by the current attack.
	 */
	private String defeatText;
	/**
	 * Overlay bits for the current frame: 1 is the message box, 2 the yes/no row, 4 the HP and AP
	 * panel.
	 */
	int drawFlags;
	static final String storyText[];
	static final String messageTexts[];
	/**
	 * Save image: bytes 0 to 3 hold the signature, 4 to 58 the player state and items, and 59
	 * onward the 400 map ints.
	 */
	private byte saveBuffer[];
	/**
	 * Separate sound record: [0] is the sound level, [1] is set to 1 once the defaults have been
	 * written.
	 */
	public byte soundBytes[];

	/**
	 * Starting values match the new-game reset done at the end of the intro.
	 */
	RuneXGameCanvas()
	{
		messageText = null;
		messageStart = 0;
		messageBreak1 = 0;
		messageBreak2 = 0;
		messageBreak3 = 0;
		messageNextMode = 0;
		drawScreen = 0;
		textSpeed = 1;
		loadProgress = 0;
		loadMax = 1;
		pendingTrack = -1;
		lastTrack = -1;
		trackCountdown = -1;
		musicBusy = 0;
		musicDelay = 0;
		musicOn = 1;
		holdFrames = 0;
		keyHeld = false;
		needsRepaint = true;
		musicStarted = false;
		pausedByHide = false;
		currentTrackIndex = 0;
		phase = 0;
		frameCount = 0;
		drawPhase = 0;
		loadIndex = 0;
		keyState = 0;
		prevKeyState = 0;
		random = new Random();
		screen = 0;
		screenTimer = 0;
		dirX = (new int[] {
			0, -1, 1, 0
		});
		dirY = (new int[] {
			1, 0, 0, -1
		});
		// Read at every fourth index to pulse highlighted text: screenTimer % 8 * 4 picks 100, 70,
		// 0, -70, -100, -70, 0, 70, and v * 95 / 100 + 160 turns these into the grey levels 255,
		// 226, 160, 94, 65, 94, 160, 226.
		wobbleTable = (new int[] {
			100, 0, 92, 38, 70, 70, 38, 92, 0, 100, -38, 92, -70, 70, -92, 38, 
			-100, 0, -92, -38, -70, -70, -38, -92, 0, -100, 38, -92, 70, -70, 92, -38
		});
		// Ten ints per map row and 40 rows; tileAt explains how cells map onto them.
		mapData = new int[400];
		spawnRow = 0;
		spawnCol = 0;
		items = new int[24];
		flagBits = 0;
		gold = 50;
		tileX = 2;
		tileY = 3;
		roomX = 3;
		roomY = 4;
		areaIndex = 0;
		facing = 3;
		moving = 0;
		maxAreaReached = 0;
		maxHp = 100;
		hp = 100;
		maxAp = 30;
		ap = 30;
		strength = 20;
		defense = 15;
		agility = 15;
		selectedMemory = new int[2];
		attackMode = new int[2];
		hitFlash = 0;
		enemyCount = 1;
		enemyType = new int[3];
		enemyHp = new int[3];
		enemyHidden = new int[3];
		battleSubState = 0;
		animFrame = 0;
		actionIndex = 0;
		actionOrder = new int[4];
		hitMatrix = new int[2][4];
		armEffect = new int[2];
		encounterKind = 0;
		shakeOffset = 0;
		returnScreen = 0;
		bonusX = 0;
		bonusY = 0;
		secretX = 0;
		secretY = 0;
		cursor = 0;
		itemCursor = 0;
		hiddenItemIndex = 0;
		System.getProperty("microedition.platform");
		drawFlags = 0;
		// 59 header bytes plus 400 map ints of 4 bytes each gives 1659.
		saveBuffer = new byte[1659];
		soundBytes = new byte[3];
	}

	/**
	 * Frame loop. Each pass updates by phase, paints synchronously, schedules music, collects
	 * garbage now and then, and sleeps out the rest of a 180 ms frame.
	 */
	public final void run()
	{
		try
		{
			do
			{
				long l = System.currentTimeMillis();
				frameCount++;
				// While the cooldown lasts, any press is thrown away before this frame reads it.
				if(inputCooldown > 0)
				{
					keyState = 0;
					prevKeyState = 0;
					inputCooldown--;
				}
				switch(phase)
				{
				case 0:
					clearTrackRequest();
					// loadResources both loads the images and drives the progress bar through its
					// own repaints.
					loadResources();
					if(loadIndex == 139)
						phase = 2;
					break;

				case 1:
					if(keyState == 0x10000 || frameCount > 1)
					{
						phase = 2;
					}
					break;

				case 2:
					try
					{
						// An exception in one frame is printed and the loop goes on with the next
						// frame.
						updateGame();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					break;
				}
				// serviceRepaints makes paint finish here, before the music step and the frame
				// pacing.
				repaint();
				serviceRepaints();
				if(musicDelay > 0)
					musicDelay--;
				// A pending request starts only when music is on, the post-start delay has run out
				// and musicBusy is 0. With nothing pending, a positive trackCountdown queues
				// lastTrack again, so a looping request keeps being reissued.
				if(musicOn == 1 && musicDelay <= 0)
					if(pendingTrack >= 0)
					{
						if(musicBusy == 0)
							if(pendingTrack != 0)
								playTrack(pendingTrack);
							else
								playTrack(0);
					} else
					if(trackCountdown > 0 && musicBusy == 0)
						pendingTrack = lastTrack;
				// Runs on frames 1, 101, 201 and so on.
				if(frameCount % 100 == 1)
					System.gc();
				// Pads each frame to 180 ms: a frame that took 50 ms sleeps 130 ms, and one over
				// budget does not sleep at all.
				int i = (int)((l + 180L) - System.currentTimeMillis());
				if(i > 0)
					try
					{
						Thread.sleep(i);
					}
					catch(Exception e)
					{
					}
			} while(true);
		}
		catch(Exception e)
		{
			// Any exception outside the per-frame catch ends the thread, and with it the game
			// loop.
			return;
		}
	}

	public final void paint(Graphics g)
	{
		g.setFont(font);
		switch(phase)
		{

		case 0:
			// drawPhase 2 draws the plain loading text once. drawPhase 1, set by loadResources for
			// each step, draws the logo and the bar.
			if(drawPhase == 2)
			{
				clearScreen(g);
				drawColoredRect(g, 10, 55, 100, 10, 0xffffff);
				drawCenteredText(g, "Now loading..", 40);
				drawCenteredText(g, "(C)STARLIGHT ", 80);
				drawPhase = 1;
			}
			if(drawPhase == 1)
			{
				g.setClip(0, 0, 240, 266);
				setColorValue(g, 0);
				fillBackground(g);
				g.setClip(0x30, 0x31, 0x95, 0x34);
				g.drawImage(logoImage, 0x30, 0x31, 0);
				g.setClip(0, 0, 240, 266);
				// The bar grows with loadIndex from 1 to 140 pixels inside the 140-pixel frame
				// drawn next.
				fillColoredRect(g, 0x33, 0x9b, loadIndex + 1, 17, 0xff7f00);
				drawColoredRect(g, 0x33, 0x9b, 140, 17, 0xffffff);
				g.setColor(0xffffff);
				drawCenteredText(g, "Now loading..", 128);
				drawCenteredText(g, "(C)STARLIGHT ", 0xbf);
			}
			break;

		case 1:
			clearScreen(g);
			g.setColor(0xffffff);
			break;

		case 2:
			renderScreen(g);
			break;

		default:
			break;
		}
		// Reset so that the next frame repaints in full only when something sets drawPhase again.
		drawPhase = 0;
	}

	public final void keyPressed(int keyCode)
	{
		// keyState and prevKeyState both take the new code, so readKeys sees the press even if the
		// key is released before the next frame.
		keyHeld = true;
		keyState = keyToAction(keyCode);
		prevKeyState = keyState;
	}

	public final void keyReleased(int keyCode)
	{
		// prevKeyState is left alone here; readKeys clears it one frame later.
		keyHeld = false;
		keyState = 0;
	}

	/**
	 * Maps a key code to a bit code. Digits 0 to 9 give 1 through 0x200, * gives 0x400 and # gives
	 * 0x800. Codes -1 to -4 give the same bits as keys 2, 8, 4 and 6. A game action found by
	 * getGameAction replaces that value: FIRE 0x10000, UP 0x1000, DOWN 0x8000, LEFT 0x2000, RIGHT
	 * 0x4000, GAME_A 0x12000 and GAME_B 0x13000. Unmapped keys give 0.
	 */
	private int keyToAction(int i)
	{
		int j = 0;
		if(i == KEY_NUM0)
			j = 1;
		if(i == KEY_NUM1)
			j = 2;
		if(i == KEY_NUM2)
			j = 4;
		if(i == KEY_NUM3)
			j = 8;
		if(i == KEY_NUM4)
			j = 0x10;
		if(i == KEY_NUM5)
			j = 0x20;
		if(i == KEY_NUM6)
			j = 0x40;
		if(i == KEY_NUM7)
			j = 0x80;
		if(i == KEY_NUM8)
			j = 0x100;
		if(i == KEY_NUM9)
			j = 0x200;
		if(i == KEY_STAR)
			j = 0x400;
		if(i == KEY_POUND)
			j = 0x800;
		// Codes -6 and -7 give 0x12000 and 0x13000. updateGame uses the first to back out of menus
		// and the second to exit or open the quit check.
		if(i == -6)
			j = 0x12000;
		if(i == -7)
			j = 0x13000;
		if(i == -1)
			j = 4;
		if(i == -2)
			j = 0x100;
		if(i == -3)
			j = 16;
		if(i == -4)
			j = 0x40;
		// Checked last, so a digit that the device also maps to a game action reports the game
		// action.
		int k = getGameAction(i);
		if(k == FIRE)
			j = 0x10000;
		if(k == UP)
			j = 0x1000;
		if(k == DOWN)
			j = 0x8000;
		if(k == LEFT)
			j = 0x2000;
		if(k == RIGHT)
			j = 0x4000;
		if(k == GAME_A)
			j = 0x12000;
		if(k == GAME_B)
			j = 0x13000;
		return j;
	}

	private void queueMode(int mode)
	{
		if(nextMode != 0)
			nextMode = mode;
		if(nextMode != 0)
			pendingMode = nextMode;
	}

	private void clearPendingMode()
	{
		pendingMode = 0;
	}

	private void clearTrackRequest()
	{
		pendingTrack = -1;
	}

	/**
	 * Sets the loop count from the request still in pendingTrack and then starts playback.
	 * Requests 4 and 5, the victory and defeat music, play once; any other value loops without
	 * end. playTrack calls this before it clears pendingTrack.
	 */
	private void setMusicLoop()
	{
		try
		{
			if(pendingTrack == 4 || pendingTrack == 5)
				player.setLoopCount(1);
			else
				player.setLoopCount(-1);
		}
		catch(Exception e)
		{
		}
		startMusic();
	}

	/**
	 * Applies the volume from soundLevel and starts the player, except on the title screen (screen
	 * 1). The first block runs on every call. The second runs only while musicStarted is false and
	 * is the one that sets it.
	 */
	private void startMusic()
	{
		if(soundLevel == 0)
			volume = 0;
		else
			volume = soundLevel * 33;
		try
		{
			volumeControl = (VolumeControl)player.getControl("VolumeControl");
			volumeControl.setLevel(volume);
			System.out.println(" Volume :: " + volume);
			if(screen != 1)
				player.start();
		}
		catch(Exception e) { }
		if(musicStarted)
			return;
		try
		{
			volumeControl = (VolumeControl)player.getControl("VolumeControl");
			volumeControl.setLevel(volume);
			System.out.println(" Volume :: " + volume);
			if(screen != 1)
				player.start();
			musicStarted = true;
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Stops and then releases the current player, so playTrack has to create a new one before
	 * anything plays again.
	 */
	private void closeMusic()
	{
		stopMusic();
		try
		{
			player.close();
			musicStarted = false;
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Returns at once unless musicStarted is true, so a second call does nothing.
	 */
	private void stopMusic()
	{
		if(!musicStarted)
			return;
		try
		{
			player.stop();
			musicStarted = false;
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Queues a track; times is how many times the run loop plays it, and 0 means Integer.MAX_VALUE
	 * times.
	 */
	private void requestTrack(int track, int times)
	{
		pendingTrack = track;
		if(times == 0)
			times = Integer.MAX_VALUE;
		trackCountdown = times;
	}

	/**
	 * Called from the run loop with a request from 0 to 6. The loaded resource number is one
	 * higher, so request 0 plays /01au.mid and request 6 plays /07au.mid.
	 */
	private void playTrack(int track)
	{
		track++;
		// A different track replaces the player, except while track index 5 (request 4) is still
		// in the STARTED state. In that case the request is used up without reloading.
		if(track != currentTrackIndex && (currentTrackIndex != 5 || player.getState() != Player.STARTED))
		{
			musicStarted = false;
			currentTrackIndex = track;
			if(player != null)
				player.close();
		}
		// A new player is built only when the track changed or music had been stopped. A failed
		// load swallows its error and leaves the previous, closed player in the field.
		if(!musicStarted)
		{
			switch(track)
			{
			default:
				break;

			case 1:
				try
				{
					player = Manager.createPlayer(getClass().getResourceAsStream("/01au.mid"), "audio/midi");
					player.prefetch();
					musicStarted = false;
				}
				catch(Exception e) { }
				break;

			case 2:
				try
				{
					player = Manager.createPlayer(getClass().getResourceAsStream("/02au.mid"), "audio/midi");
					player.prefetch();
					musicStarted = false;
				}
				catch(Exception e) { }
				break;

			case 3:
				try
				{
					player = Manager.createPlayer(getClass().getResourceAsStream("/03au.mid"), "audio/midi");
					player.prefetch();
					musicStarted = false;
				}
				catch(Exception e) { }
				break;

			case 4:
				try
				{
					player = Manager.createPlayer(getClass().getResourceAsStream("/04au.mid"), "audio/midi");
					player.prefetch();
					musicStarted = false;
				}
				catch(Exception e) { }
				break;

			case 5:
				try
				{
					player = Manager.createPlayer(getClass().getResourceAsStream("/05au.mid"), "audio/midi");
					player.prefetch();
					musicStarted = false;
				}
				catch(Exception e) { }
				break;

			case 6:
				try
				{
					player = Manager.createPlayer(getClass().getResourceAsStream("/06au.mid"), "audio/midi");
					player.prefetch();
					musicStarted = false;
				}
				catch(Exception e) { }
				break;

			case 7:
				try
				{
					player = Manager.createPlayer(getClass().getResourceAsStream("/07au.mid"), "audio/midi");
					player.prefetch();
					musicStarted = false;
				}
				catch(Exception e) { }
				break;
			}
			// Reads pendingTrack, which still holds this request, to choose one play or endless
			// looping.
			setMusicLoop();
			musicStarted = true;
		}
		// The request is used up: lastTrack keeps it for replays, the countdown loses one play and
		// the run loop waits 5 frames.
		lastTrack = pendingTrack;
		pendingTrack = -1;
		trackCountdown--;
		musicDelay = 5;
	}

	private void loadResources()
	{
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		// A 240 by 320 canvas gives offsetX 0 and offsetY 27. A screen smaller than the play area
		// gives negative offsets.
		offsetX = (canvasWidth - 240) / 2;
		offsetY = (canvasHeight - 266) / 2;
		tileOffsetX = 8;
		tileOffsetY = 21;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		font.stringWidth("@");
		font.getHeight();
		try
		{
			logoImage = Image.createImage("/sega_logo_l.png");
			titleImage = Image.createImage("/title.png");
			playerImage = Image.createImage("/player.png");
			monsterImage = Image.createImage("/monster.png");
			floorImage = Image.createImage("/floor.png");
			effectImage = Image.createImage("/effect.png");
			backgroundImage = Image.createImage("/bg.png");
			etcImage = Image.createImage("/etc.png");
			menuImage = Image.createImage("/menu.png");
			backImage = Image.createImage("/back.png");
			quitImage = Image.createImage("/quit.png");
			// Pushes 140 synchronous repaints with drawPhase 1 so that the bar fills. loadIndex
			// ends at 139, the value run waits for.
			for(int i = 0; i < 140; i++)
			{
				loadIndex = i;
				drawPhase = 1;
				repaint();
				serviceRepaints();
			}

		}
		catch(Exception e) { }
		// The save is read after the images, also when one of them failed to load.
		loadGame();
		System.gc();
	}

	/**
	 * Releases the music and writes the sound record before handing the display to
	 * BannerForm.showBanner. The game save is not written here.
	 */
	private void saveAndExit()
	{
		closeMusic();
		saveSoundData();
		BannerForm.showBanner(wwsStart.instance);
	}

	/**
	 * Called from destroyApp: what saveAndExit does before exiting, since the host is already
	 * ending the MIDlet.
	 */
	final void shutdown()
	{
		closeMusic();
		saveSoundData();
	}

	/**
	 * Draws sprite id i with its top-left corner at play-area position (j, i1). It clips to the
	 * sprite's cell and shifts the sheet so the wanted part lands in the clip. Ids 1 to 62 are
	 * 32-pixel cells of the floor sheet, and map tile k draws as id k + 1. Ids 63 and 64 are the
	 * shop and hospital images, 65 to 68 background strips, 69 to 80 the player, 81 to 89 monsters
	 * and 90 to 105 effects.
	 */
	private void drawTile(Graphics g, int i, int j, int i1)
	{
		switch(i)
		{
		case 0:
			g.drawImage(titleImage, offsetX + j, offsetY + i1, 0x14);
			break;

		case 1:
			// Id n from 1 to 62 takes column (n - 1) % 10 and row (n - 1) / 10 of the floor sheet.
			// Id 23 gives column 2 and row 2, so the sheet is shifted 64 pixels left and 64 pixels
			// up.
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, offsetX + j, offsetY + i1, 0x14);
			break;

		case 2:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 32, offsetY + i1, 0x14);
			break;

		case 3:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 64, offsetY + i1, 0x14);
			break;

		case 4:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 96, offsetY + i1, 0x14);
			break;

		case 5:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 128, offsetY + i1, 0x14);
			break;

		case 6:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 160, offsetY + i1, 0x14);
			break;

		case 7:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 192, offsetY + i1, 0x14);
			break;

		case 8:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 224, offsetY + i1, 0x14);
			break;

		case 9:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 256, offsetY + i1, 0x14);
			break;

		case 10:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 288, offsetY + i1, 0x14);
			break;

		case 11:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, offsetX + j, (offsetY + i1) - 32, 0x14);
			break;

		case 12:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 32, (offsetY + i1) - 32, 0x14);
			break;

		case 13:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 64, (offsetY + i1) - 32, 0x14);
			break;

		case 14:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 96, (offsetY + i1) - 32, 0x14);
			break;

		case 15:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 128, (offsetY + i1) - 32, 0x14);
			break;

		case 16:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 160, (offsetY + i1) - 32, 0x14);
			break;

		case 17:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 192, (offsetY + i1) - 32, 0x14);
			break;

		case 18:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 224, (offsetY + i1) - 32, 0x14);
			break;

		case 19:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 256, (offsetY + i1) - 32, 0x14);
			break;

		case 20:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 288, (offsetY + i1) - 32, 0x14);
			break;

		case 21:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, offsetX + j, (offsetY + i1) - 64, 0x14);
			break;

		case 22:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 32, (offsetY + i1) - 64, 0x14);
			break;

		case 23:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 64, (offsetY + i1) - 64, 0x14);
			break;

		case 24:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 96, (offsetY + i1) - 64, 0x14);
			break;

		case 25:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 128, (offsetY + i1) - 64, 0x14);
			break;

		case 26:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 160, (offsetY + i1) - 64, 0x14);
			break;

		case 27:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 192, (offsetY + i1) - 64, 0x14);
			break;

		case 28:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 224, (offsetY + i1) - 64, 0x14);
			break;

		case 29:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 256, (offsetY + i1) - 64, 0x14);
			break;

		case 30:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 288, (offsetY + i1) - 64, 0x14);
			break;

		case 31:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, offsetX + j, (offsetY + i1) - 96, 0x14);
			break;

		case 32:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 32, (offsetY + i1) - 96, 0x14);
			break;

		case 33:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 64, (offsetY + i1) - 96, 0x14);
			break;

		case 34:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 96, (offsetY + i1) - 96, 0x14);
			break;

		case 35:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 128, (offsetY + i1) - 96, 0x14);
			break;

		case 36:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 160, (offsetY + i1) - 96, 0x14);
			break;

		case 37:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 192, (offsetY + i1) - 96, 0x14);
			break;

		case 38:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 224, (offsetY + i1) - 96, 0x14);
			break;

		case 39:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 256, (offsetY + i1) - 96, 0x14);
			break;

		case 40:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 288, (offsetY + i1) - 96, 0x14);
			break;

		case 41:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, offsetX + j, (offsetY + i1) - 128, 0x14);
			break;

		case 42:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 32, (offsetY + i1) - 128, 0x14);
			break;

		case 43:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 64, (offsetY + i1) - 128, 0x14);
			break;

		case 44:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 96, (offsetY + i1) - 128, 0x14);
			break;

		case 45:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 128, (offsetY + i1) - 128, 0x14);
			break;

		case 46:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 160, (offsetY + i1) - 128, 0x14);
			break;

		case 47:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 192, (offsetY + i1) - 128, 0x14);
			break;

		case 48:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 224, (offsetY + i1) - 128, 0x14);
			break;

		case 49:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 256, (offsetY + i1) - 128, 0x14);
			break;

		case 50:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 288, (offsetY + i1) - 128, 0x14);
			break;

		case 51:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, offsetX + j, (offsetY + i1) - 160, 0x14);
			break;

		case 52:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 32, (offsetY + i1) - 160, 0x14);
			break;

		case 53:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 64, (offsetY + i1) - 160, 0x14);
			break;

		case 54:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 96, (offsetY + i1) - 160, 0x14);
			break;

		case 55:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 128, (offsetY + i1) - 160, 0x14);
			break;

		case 56:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 160, (offsetY + i1) - 160, 0x14);
			break;

		case 57:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 192, (offsetY + i1) - 160, 0x14);
			break;

		case 58:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 224, (offsetY + i1) - 160, 0x14);
			break;

		case 59:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 256, (offsetY + i1) - 160, 0x14);
			break;

		case 60:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 288, (offsetY + i1) - 160, 0x14);
			break;

		case 61:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, offsetX + j, (offsetY + i1) - 192, 0x14);
			break;

		case 62:
			g.setClip(offsetX + j, offsetY + i1, 32, 32);
			g.drawImage(floorImage, (offsetX + j) - 32, (offsetY + i1) - 192, 0x14);
			break;

		case 63:
			g.setClip(offsetX + j, offsetY + i1, 80, 48);
			g.drawImage(etcImage, offsetX + j, offsetY + i1, 0x14);
			break;

		case 64:
			g.setClip(offsetX + j, offsetY + i1, 80, 48);
			g.drawImage(etcImage, (offsetX + j) - 80, offsetY + i1, 0x14);
			break;

		case 65:
			g.setClip(offsetX + j, offsetY + i1, 32, 160);
			g.drawImage(backgroundImage, offsetX + j, offsetY + i1, 0x14);
			break;

		case 66:
			g.setClip(offsetX + j, offsetY + i1, 32, 160);
			g.drawImage(backgroundImage, (offsetX + j) - 32, offsetY + i1, 0x14);
			break;

		case 67:
			g.setClip(offsetX + j, offsetY + i1, 32, 160);
			g.drawImage(backgroundImage, (offsetX + j) - 64, offsetY + i1, 0x14);
			break;

		case 68:
			g.setClip(offsetX + j, offsetY + i1, 32, 160);
			g.drawImage(backgroundImage, (offsetX + j) - 96, offsetY + i1, 0x14);
			break;

		case 69:
			// Player frames sit at uneven offsets in the sheet, so each case carries its own shift
			// and clip width. Facing f uses ids 69 + 2f and 70 + 2f for its two walking frames.
			g.setClip(offsetX + j + 2, offsetY + i1, 24, 32);
			g.drawImage(playerImage, offsetX + j + 2, offsetY + i1, 0x14);
			break;

		case 70:
			g.setClip(offsetX + j + 2, offsetY + i1, 24, 32);
			g.drawImage(playerImage, (offsetX + j - 24) + 2, offsetY + i1, 0x14);
			break;

		case 71:
			g.setClip(offsetX + j + 2, offsetY + i1, 24, 32);
			g.drawImage(playerImage, (offsetX + j - 48) + 2, offsetY + i1, 0x14);
			break;

		case 72:
			g.setClip(offsetX + j + 2, offsetY + i1, 22, 32);
			g.drawImage(playerImage, (offsetX + j - 72) + 2, offsetY + i1, 0x14);
			break;

		case 73:
			g.setClip(offsetX + j + 2 + 3, offsetY + i1, 24, 32);
			g.drawImage(playerImage, (offsetX + j - 94) + 2 + 3, offsetY + i1, 0x14);
			break;

		case 74:
			g.setClip(offsetX + j + 4 + 3, offsetY + i1, 22, 32);
			g.drawImage(playerImage, (offsetX + j - 118) + 4 + 3, offsetY + i1, 0x14);
			break;

		case 75:
			g.setClip(offsetX + j + 2, offsetY + i1, 24, 32);
			g.drawImage(playerImage, (offsetX + j - 140) + 2, offsetY + i1, 0x14);
			break;

		case 76:
			g.setClip(offsetX + j + 2, offsetY + i1, 24, 32);
			g.drawImage(playerImage, (offsetX + j - 164) + 2, offsetY + i1, 0x14);
			break;

		case 77:
			// Ids 77 to 80 are the 48-pixel-tall battle poses drawn by drawCursorBar.
			g.setClip(offsetX + j, offsetY + i1, 28, 48);
			g.drawImage(playerImage, offsetX + j, (offsetY + i1) - 32, 0x14);
			break;

		case 78:
			g.setClip(offsetX + j, offsetY + i1, 32, 48);
			g.drawImage(playerImage, (offsetX + j) - 28, (offsetY + i1) - 32, 0x14);
			break;

		case 79:
			g.setClip(offsetX + j, offsetY + i1, 31, 48);
			g.drawImage(playerImage, (offsetX + j) - 60, (offsetY + i1) - 32, 0x14);
			break;

		case 80:
			g.setClip(offsetX + j, offsetY + i1, 29, 48);
			g.drawImage(playerImage, (offsetX + j) - 91, (offsetY + i1) - 32, 0x14);
			break;

		case 81:
			// Ids 81 to 89 are monster images, chosen as 81 plus the sprite column of enemyStats.
			g.setClip(offsetX + j, offsetY + i1, 56, 56);
			g.drawImage(monsterImage, offsetX + j, offsetY + i1, 0x14);
			break;

		case 82:
			g.setClip(offsetX + j, offsetY + i1, 64, 64);
			g.drawImage(monsterImage, (offsetX + j) - 56, offsetY + i1, 0x14);
			break;

		case 83:
			g.setClip(offsetX + j, offsetY + i1, 62, 64);
			g.drawImage(monsterImage, (offsetX + j) - 120, offsetY + i1, 0x14);
			break;

		case 84:
			g.setClip(offsetX + j, offsetY + i1, 64, 64);
			g.drawImage(monsterImage, (offsetX + j) - 182, offsetY + i1, 0x14);
			break;

		case 85:
			g.setClip(offsetX + j, offsetY + i1, 48, 64);
			g.drawImage(monsterImage, (offsetX + j) - 80, (offsetY + i1) - 66, 0x14);
			break;

		case 86:
			g.setClip(offsetX + j, offsetY + i1, 64, 54);
			g.drawImage(monsterImage, (offsetX + j) - 128, (offsetY + i1) - 66, 0x14);
			break;

		case 87:
			g.setClip(offsetX + j, offsetY + i1, 62, 64);
			g.drawImage(monsterImage, (offsetX + j) - 198, (offsetY + i1) - 68, 0x14);
			break;

		case 88:
			g.setClip(offsetX + j, offsetY + i1, 54, 64);
			g.drawImage(monsterImage, (offsetX + j) - 206, (offsetY + i1) - 136, 0x14);
			break;

		case 89:
			g.setClip(offsetX + j, offsetY + i1, 80, 80);
			g.drawImage(monsterImage, offsetX + j, (offsetY + i1) - 64, 0x14);
			break;

		case 90:
			// Ids 90 to 98 are the memory icons (90 plus the memory index), and 99 to 105 are hit
			// effects, all from the effect sheet.
			g.setClip(offsetX + j, offsetY + i1, 16, 32);
			g.drawImage(effectImage, offsetX + j, offsetY + i1, 0x14);
			break;

		case 91:
			g.setClip(offsetX + j, offsetY + i1, 16, 16);
			g.drawImage(effectImage, (offsetX + j) - 16, offsetY + i1, 0x14);
			break;

		case 92:
			g.setClip(offsetX + j, offsetY + i1, 32, 16);
			g.drawImage(effectImage, (offsetX + j) - 16, (offsetY + i1) - 16, 0x14);
			break;

		case 93:
			g.setClip(offsetX + j, offsetY + i1, 26, 32);
			g.drawImage(effectImage, (offsetX + j) - 48, offsetY + i1, 0x14);
			break;

		case 94:
			g.setClip(offsetX + j, offsetY + i1, 48, 28);
			g.drawImage(effectImage, (offsetX + j) - 74, offsetY + i1, 0x14);
			break;

		case 95:
			g.setClip(offsetX + j, offsetY + i1, 30, 24);
			g.drawImage(effectImage, (offsetX + j) - 122, offsetY + i1, 0x14);
			break;

		case 96:
			g.setClip(offsetX + j, offsetY + i1, 96, 42);
			g.drawImage(effectImage, offsetX + j, (offsetY + i1) - 32, 0x14);
			break;

		case 97:
			g.setClip(offsetX + j, offsetY + i1, 12, 32);
			g.drawImage(effectImage, (offsetX + j) - 152, offsetY + i1, 0x14);
			break;

		case 98:
			g.setClip(offsetX + j, offsetY + i1, 12, 48);
			g.drawImage(effectImage, (offsetX + j) - 164, offsetY + i1, 0x14);
			break;

		case 99:
			g.setClip(offsetX + j, offsetY + i1, 8, 6);
			g.drawImage(effectImage, (offsetX + j) - 176, offsetY + i1, 0x14);
			break;

		case 100:
			g.setClip(offsetX + j, offsetY + i1, 14, 10);
			g.drawImage(effectImage, (offsetX + j) - 176, (offsetY + i1) - 6, 0x14);
			break;

		case 101:
			g.setClip(offsetX + j, offsetY + i1, 32, 46);
			g.drawImage(effectImage, (offsetX + j) - 96, (offsetY + i1) - 28, 0x14);
			break;

		case 102:
			g.setClip(offsetX + j, offsetY + i1, 28, 64);
			g.drawImage(effectImage, (offsetX + j) - 208, offsetY + i1, 0x14);
			break;

		case 103:
			g.setClip(offsetX + j, offsetY + i1, 30, 30);
			g.drawImage(effectImage, (offsetX + j) - 128, (offsetY + i1) - 32, 0x14);
			break;

		case 104:
			g.setClip(offsetX + j, offsetY + i1, 32, 48);
			g.drawImage(effectImage, (offsetX + j) - 176, (offsetY + i1) - 18, 0x14);
			break;

		case 105:
			g.setClip(offsetX + j, offsetY + i1, 20, 29);
			g.drawImage(effectImage, (offsetX + j) - 140, offsetY + i1, 0x14);
			break;
		}
		// Restores a full 240 by 320 clip so that later drawing is not cut to the last cell.
		g.setClip(0, 0, 240, 320);
	}

	private static void setColorValue(Graphics g, int color)
	{
		g.setColor(color);
	}

	private static void setColorRgb(Graphics g, int red, int green, int blue)
	{
		g.setColor(red, green, blue);
	}

	/**
	 * Fills the whole canvas with black, not just the play area.
	 */
	private void clearScreen(Graphics g)
	{
		setColorRgb(g, 0, 0, 0);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
	}

	private void fillBackground(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
	}

	private void drawTextAt(Graphics g, String text, int x, int y)
	{
		// Anchor 0x24 is BOTTOM | LEFT. Adding 11 puts the bottom of the text 11 pixels below y,
		// so y acts roughly as the top of the line.
		y += 11;
		g.drawString(text, offsetX + x, offsetY + y, 0x24);
	}

	private void drawCenteredText(Graphics g, String text, int y)
	{
		y += 11;
		// Centres on x 120, the middle of the 240-pixel play area, using the current font's width.
		g.drawString(text, (offsetX + 120) - font.stringWidth(text) / 2, offsetY + y, 0x24);
	}
	
	private void drawCenteredTextLow(Graphics g, String text, int y)
	{
		y += 11;
		// Same as drawCenteredText but 25 pixels lower; the story screens use it.
		g.drawString(text, (offsetX + 120) - font.stringWidth(text) / 2, 25 + offsetY + y, 0x24);
	}

	private void drawTextCenteredX(Graphics g, String text, int x, int y)
	{
		y += 11;
		g.drawString(text, (offsetX + x) - font.stringWidth(text) / 2, offsetY + y, 0x24);
	}

	/**
	 * This and the following rectangle helpers take play-area coordinates and add the centring
	 * offsets.
	 */
	private void drawRect(Graphics g, int x, int y, int width, int height)
	{
		g.drawRect(offsetX + x, offsetY + y, width, height);
	}

	private void fillRect(Graphics g, int x, int y, int width, int height)
	{
		g.fillRect(offsetX + x, offsetY + y, width, height);
	}

	private void drawColoredRect(Graphics g, int x, int y, int width, int height, int color)
	{
		g.setColor(color);
		g.drawRect(offsetX + x, offsetY + y, width, height);
	}

	private void fillColoredRect(Graphics g, int x, int y, int width, int height, int color)
	{
		g.setColor(color);
		g.fillRect(offsetX + x, offsetY + y, width, height);
	}

	private int randomInt(int bound)
	{
		// The unsigned shift clears the sign bit, so the result is 0 to bound-1; bound must be positive.
		// Example: randomInt(5) gives 0 to 4.
		return (random.nextInt() >>> 1) % bound;
	}

	/**
	 * Turns the raw key state into keyDown and keyTrigger once per frame. updateGame calls it
	 * before it reads any input.
	 */
	private void readKeys()
	{
		// keyDown reads prevKeyState before the two are synced, so a release shows up one frame
		// late and a very short tap still counts for one frame.
		keyDown = prevKeyState;
		if(prevKeyState != keyState)
			prevKeyState = keyState;
		// The two soft actions are cleared at the source, so holding them cannot repeat them.
		if(keyState == 0x12000 || keyState == 0x13000)
		{
			prevKeyState = 0;
			keyState = 0;
		}
		// Keys 2, 4, 6, 8 and 5 become the direction and select bits, so screens test only one
		// code for each action.
		if(keyDown == 4)
			keyDown = 0x1000;
		if(keyDown == 16)
			keyDown = 0x2000;
		if(keyDown == 64)
			keyDown = 0x4000;
		if(keyDown == 256)
			keyDown = 0x8000;
		if(keyDown == 32)
			keyDown = 0x10000;
		if(keyDown == 0)
			keyHeld = false;
		else
			keyHeld = true;
		// Holding UP gives keyTrigger 0x1000 on the first frame and 0 afterwards. After a release
		// keyTrigger 0 is recorded, so the next press fires again.
		keyTrigger = keyDown;
		if(keyTrigger == lastKeyTrigger)
			keyTrigger = 0;
		else
			lastKeyTrigger = keyTrigger;
	}

	/**
	 * One game step. It counts the screen timer, reads the keys, handles the key 0 music toggle
	 * and then runs the case for the current screen. Cases move between screens only through
	 * setScreen, showMessage, showChoice or a direct write to screen.
	 */
	private void updateGame()
	{
		screenTimer++;
		readKeys();
		// Key 0 toggles music on any screen.
		if(keyTrigger == 1)
		{
			System.out.println("ISLOAD " + soundReady + " CHOICE " + soundLevel);
			// The first press, before soundReady is set and while volume is still 0, only turns
			// music on at level 2. Later presses toggle it.
			if(soundReady == false && volume == 0)
			{
				System.out.println("ISLOAD " + soundReady + " CHOICE " + soundLevel);
				musicOn = 1;
				soundLevel = 2;
				soundReady = true;
			}
			else 
			{
				// Turning off remembers the level and closes the player. Turning on restores the
				// level and restarts the loaded player, except on the title screen.
				musicOn = 1 - musicOn;
				if(musicOn == 0)
				{
					savedSoundLevel = soundLevel;  
					soundLevel = 0;
					closeMusic();
				}
				if(musicOn == 1 && screen != 1)
				{
					soundLevel = savedSoundLevel; 
					setMusicLoop();
				}
			}
		}
		
		switch(screen)
		{
		// Entry to the title screen, also used by screen 4 when returning.
		case 0:
			setScreen(1);
			loadProgress = 0;
			battleSubState = 0;
			// Byte 20 holds strength, which is nonzero in a stored game, so a nonzero byte here
			// adds CONTINUE as row 1.
			if(saveBuffer[20] != 0)
				battleSubState = 1;
			cursor = battleSubState;
			break;

		// Title menu. The cursor runs from 0 to battleSubState and wraps at both ends.
		case 1:
			if(keyTrigger == 0x13000)
			{
				queueMode(0);
				saveAndExit();
			}
			if(keyTrigger == 0x1000)
				cursor--;
			if(keyTrigger == 0x8000)
				cursor++;
			if(cursor > battleSubState)
				cursor = 0;
			if(cursor < 0)
				cursor = battleSubState;
			if(keyTrigger == 0x10000)
			{
				if(cursor == 0)
				{
					setScreen(2);
					storyPage = 0;
				}
				if(cursor == 1)
					setScreen(5);
				queueMode(0);
			}
			// # on the title jumps to the ending text and starts its music.
			if(keyTrigger == 0x800)
			{
				setScreen(3);
				requestTrack(3, 0);
			}
			break;

		// Intro story with 13 lines per page and 80 frames per page.
		case 2:
			if(keyTrigger == 0x10000)
				storyPage++;
			// Holds the timer at 49 frames into the current page, when every line has faded in,
			// until select advances storyPage. Page 0 caps at 49 and page 1 at 129.
			if(screenTimer > (storyPage + 1) * 80 - 31)
				screenTimer = (storyPage + 1) * 80 - 31;
			// # skips ahead. A timer of 60 becomes ((60 - 22) / 80 + 1) * 80 + 22 = 102, which is
			// 22 frames into the next page.
			if(keyTrigger == 0x800)
			{
				storyPage++;
				if(screenTimer < 22)
					screenTimer = 22;
				else
					screenTimer = ((screenTimer - 22) / 80 + 1) * 80 + 22;
			}
			// Three pages of 80 frames end the intro. The new game loads the town, resets every
			// stat to the constructor values and gives items 7 and 9.
			if(screenTimer >= 240)
			{
				loadFixedMap();
				setScreen(10);
				queueMode(1);
				requestTrack(0, 0);
				flagBits = 0;
				gold = 50;
				tileX = 2;
				tileY = 3;
				roomX = 3;
				roomY = 4;
				areaIndex = 0;
				facing = 3;
				moving = 0;
				maxAreaReached = 0;
				maxHp = 100;
				hp = 100;
				maxAp = 30;
				ap = 30;
				strength = 20;
				defense = 15;
				agility = 15;
				spawnRow = 0;
				spawnCol = 0;
				items = new int[24];
				// The sound level comes from the sound record, not from the save.
				soundLevel = soundBytes[0];
				if(soundLevel == 0)
				{
					musicOn = 0;
				} else
				{
					musicOn = 1;
				}
				addItem(7);
				addItem(9);
				if(itemsUnlocked != 0)
				{
					for(int k9 = 0; k9 < 17; k9++)
						items[k9] = k9 + 1;
					sortItems();
				}
				if(cheatMode != 0)
				{
					maxHp = 998;
					maxAp = 998;
					strength = 98;
					defense = 98;
					agility = 98;
					gold = 998;
				}
			}
			break;

		// Ending text: the same paging as the intro over two pages, then screen 4 at 160 frames.
		case 3:
			if(keyTrigger == 0x10000)
				storyPage++;
			if(screenTimer > (storyPage + 1) * 80 - 31)
				screenTimer = (storyPage + 1) * 80 - 31;
			if(keyTrigger == 0x800)
			{
				storyPage++;
				if(screenTimer < 22)
					screenTimer = 22;
				else
					screenTimer = ((screenTimer - 22) / 80 + 1) * 80 + 22;
			}
			if(screenTimer >= 160)
				setScreen(4);
			break;

		// Credits. After 100 frames the music closes and the title returns.
		case 4:
			if(screenTimer > 100)
			{
				closeMusic();
				setScreen(1);
				loadProgress = 0;
				battleSubState = 0;
				if(saveBuffer[20] != 0)
					battleSubState = 1;
				cursor = battleSubState;
			}
			break;

		// Continue. Copies the save buffer read at startup into the game state and resumes the map
		// music for the saved area.
		case 5:
			loadMax = 400;
			loadProgress = 0;
			loadState();
			loadProgress = 0;
			saveSoundData();
			setScreen(10);
			if(musicOn == 1)
			{
				closeMusic();
				setMusicLoop();
			}
			queueMode(1);
			if(areaIndex == 0)
				requestTrack(0, 0);
			else
				requestTrack(1, 0);
			break;

		// Map walking. i is 1 when the player stood still at the start of the frame; the select
		// branch below reuses it for tile ids and message indexes.
		case 10:
		{
			int i = 0;
			if(moving == 0)
			{
				i = 1;
				if(keyTrigger == 0x12000)
				{
					cursor = 0;
					setScreen(50);
					queueMode(2);
				}
				if(keyTrigger == 0x10000)
				{
					// k and i1 are the world cell in front of the player.
					int k = (tileX * 7 + roomX) + dirX[facing];
					int i1 = (tileY * 7 + roomY) + dirY[facing];
					int j1 = 16;
					// In the town, j1 becomes the index of the gridItems entry whose bits 24 to 31
					// and 16 to 23 match that cell. 16 means no match.
					if(areaIndex == 0)
					{
						for(int l1 = 0; l1 < 16; l1++)
						{
							if(k == (gridItems[l1] >> 24 & 0xff) && i1 == (gridItems[l1] >> 16 & 0xff))
							{
								j1 = l1;
								break;
							}
						}

					} else
					{
						// In an area, tiles 59, 60, 61 and 31 become j1 0 to 3.
						if((i = tileAt(k, i1)) == 59)
							j1 = 0;
						if(i == 60)
							j1 = 1;
						if(i == 61)
							j1 = 2;
						if(i == 31)
							j1 = 3;
					}
					if(j1 < 16)
						if(areaIndex == 0)
						{
							// Bits 12 to 15 pick the kind of town object. Kind 0 shows
							// messageTexts indexed by the low byte, and kind 1 runs the two
							// progress-dependent entries below.
							if((gridItems[j1] >> 12 & 0xf) == 0)
								showMessage(messageTexts[gridItems[j1] >> 0 & 0xff], 10);
							if((gridItems[j1] >> 12 & 0xf) == 1)
							{
								// Entry 14 shows its base text, or +1 when flag 0 is set and item
								// 17 is handed over, +2 once item 17 is held, and +3 when flag 0
								// is set but the bag is full.
								if(j1 == 14)
								{
									i = gridItems[j1] >> 0 & 0xff;
									if(countItem(17) != 0)
									{
										i += 2;
									} else
									if(getFlag(0) != 0)
									{
										if(items[23] == 0)
										{
											i++;
											addItem(17);
										} else
										{
											i += 3;
										}
									}
									showMessage(messageTexts[i], 10);
								}
								// Entry 15 hands out item 14 at 200 maximum HP, then 8 at 300 and
								// 15 at 400, one per visit in that order. It shows +1 when the bag
								// is full or when HP is at least 150 with nothing to give, and +5
								// once all three are held.
								if(j1 == 15)
								{
									i = gridItems[j1] >> 0 & 0xff;
									if(countItem(14) != 0 && countItem(8) != 0 && countItem(15) != 0)
										i += 5;
									else
									if(maxHp >= 200 && countItem(14) == 0)
									{
										if(items[23] == 0)
										{
											i += 2;
											addItem(14);
										} else
										{
											i++;
										}
									} else
									if(maxHp >= 300 && countItem(8) == 0)
									{
										if(items[23] == 0)
										{
											i += 3;
											addItem(8);
										} else
										{
											i++;
										}
									} else
									if(maxHp >= 400 && countItem(15) == 0)
									{
										if(items[23] == 0)
										{
											i += 4;
											addItem(15);
										} else
										{
											i++;
										}
									} else
									if(maxHp >= 150)
										i++;
									showMessage(messageTexts[i], 10);
								}
							}
						} else
						{
							// Chest: nothing is given when slot 23 is filled, which means the bag
							// is full.
							if(j1 == 0)
								if(items[23] == 0)
								{
									int k1;
									// Finds the bossAreaKeys entry whose low byte equals the area;
									// k1 stays 5 when there is none.
									for(k1 = 0; k1 < 5 && (bossAreaKeys[k1] & 0xff) != areaIndex; k1++);
									// The area's key chest gives the item in bits 8 to 15 if it is
									// not held yet.
									if(k1 < 5 && k == bonusX && i1 == bonusY && countItem(bossAreaKeys[k1] >> 8 & 0xff) == 0)
									{
										i = bossAreaKeys[k1] >> 8 & 0xff;
									} else
									if(randomInt(100) < 20 + areaIndex)
									{
										// This branch is taken on a 20 + areaIndex percent roll,
										// 25 percent in area 5. It gives item 4, 5 or 6 at 20
										// percent each, or item 2 at 40 percent.
										int l2;
										if((l2 = randomInt(100)) < 20)
											i = 4;
										else
										if(l2 < 40)
											i = 5;
										else
										if(l2 < 60)
											i = 6;
										else
											i = 2;
									} else
									{
										// Other chests give item 1 or 3.
										i = 1 + randomInt(2) * 2;
									}
									showMessage("You received          " + itemNames[i], 10);
									addItem(i);
									// The opened chest becomes tile 60, which only reports that it
									// is empty.
									setTile(k, i1, 60);
								} else
								{
									showMessage("Can't hold anymore.", 10);
								}
							if(j1 == 1)
								showMessage("Seems empty.", 10);
							// Tile 61 sets flag 0, which town entry 14 checks.
							if(j1 == 2)
							{
								showMessage(messageTexts[14], 10);
								setFlag(0);
							}
							// Tile 31 asks about the ride back. hiddenItemIndex 16 tells screen 61
							// what a yes does, and j1 0 stops the nothing-here text.
							if(j1 == 3)
							{
								showChoice(messageTexts[26], 10);
								hiddenItemIndex = 16;
								cursor = 0;
								j1 = 0;
							}
						}
					// No object matched, so tiles 31, 28 and 26 are tested directly.
					if(j1 == 16)
					{
						// In the town, tile 31 opens the area selection.
						if(tileAt(k, i1) == 31)
						{
							cursor = 0;
							setScreen(55);
							queueMode(2);
							j1 = 0;
						}
						// Tile 28 runs the door animation (screen 13) in the town. Elsewhere it
						// asks about the fixed battle with index areaIndex / 5 - 1, so area 10
						// gives 1 and encounter kind 2.
						if(tileAt(k, i1) == 28)
							if(areaIndex == 0)
							{
								setScreen(13);
								j1 = 0;
							} else
							{
								showChoice("There's something     hidden! Would you liketo open it?", 10);
								hiddenItemIndex = areaIndex / 5 - 1;
								cursor = 0;
								j1 = 0;
							}
						// Tile 26 shows the long speech and then starts the battle with
						// encounterKind 4.
						if(tileAt(k, i1) == 26)
						{
							showMessage(messageTexts[15], 30);
							encounterKind = 4;
							j1 = 0;
						}
					}
					if(j1 == 16)
						showMessage("There's nothing in    this area.", 10);
				} else
				{
					// Directions set facing and start a step. Holding a key keeps the player
					// walking, because keyDown is tested here, not keyTrigger.
					if(keyDown == 0x1000)
					{
						facing = 3;
						moving = 1;
					}
					if(keyDown == 0x8000)
					{
						facing = 0;
						moving = 1;
					}
					if(keyDown == 0x2000)
					{
						facing = 1;
						moving = 1;
					}
					if(keyDown == 0x4000)
					{
						facing = 2;
						moving = 1;
					}
					if(!keyHeld)
					{
						if(moving == 0)
							holdFrames = 0;
						else
							holdFrames++;
					}
					if(moving == 1)
					{
						// Facing down while standing on tile 8, the bottom gate, starts the area
						// change instead of a step.
						if(facing == 0 && tileAt(tileX * 7 + roomX, tileY * 7 + roomY) == 8)
						{
							moving = 0;
							setScreen(12);
						}
						// Tiles 24 and above block the step. Cells off the map read as 58, so the
						// map edge blocks too.
						if(tileAt((tileX * 7 + roomX) + dirX[facing], (tileY * 7 + roomY) + dirY[facing]) >= 24)
							moving = 0;
					}
				}
			}
			// The step is applied one frame after it starts; drawPlayerSprite shows the player 8
			// pixels along the way during that frame.
			if(moving != 0)
			{
				// a step started this frame is applied on the next one
				if(i != 0)
					break;
				roomX += dirX[facing];
				roomY += dirY[facing];
				moving = 0;
				// Now standing on the new cell. Inside the room this may trigger a doorway, a
				// gate, a hazard or an encounter.
				int j = tileAt(tileX * 7 + roomX, tileY * 7 + roomY);
				if(roomX != -1 && roomX != 7 && roomY != -1 && roomY != 7)
				{
					if(areaIndex == 0)
					{
						// Tile 6 in the town is a doorway: room column 1 opens the shop and column
						// 3 the hospital.
						if(j == 6)
						{
							cursor = 0;
							if(tileX == 1)
								setScreen(20);
							if(tileX == 3)
								setScreen(21);
							queueMode(2);
						}
						if(j == 7)
							setScreen(12);
					}
					if(areaIndex > 0)
					{
						if(j == 7)
						{
							setScreen(12);
							break;
						}
						// Cells other than 13 and 14 roll a 400 in 10000 chance, 4 percent, of a
						// random battle. Cells 13 and 14, an animated pair, cost 10 HP but never
						// drop HP below 1.
						if(j != 13 && j != 14)
						{
							if(randomInt(10000) < 400)
							{
								encounterKind = 0;
								setScreen(30);
							}
							break;
						}
						hitFlash = 1;
						hp -= 10;
						if(hp < 1)
							hp = 1;
					}
					break;
				}
				// Crossing a room edge: the step is backed off three cells and screen 11 slides it
				// back. Moving right from roomX 6 gives 7 and then 4. Screen 11 takes it to 2, 0
				// and -2, adds one back to reach -1 and moves tileX on. Back in screen 10, moving
				// is still 1, so the pending step lands on 0.
				roomX -= dirX[facing] * 3;
				roomY -= dirY[facing] * 3;
				moving = 1;
				setScreen(11);
				screenTimer = 1;
			}
			break;
		}

		// While this runs, renderScreen scrolls the map two cells per frame toward the new room.
		case 11:
			roomX -= dirX[facing] * 2;
			roomY -= dirY[facing] * 2;
			if(screenTimer == 4)
			{
				roomX += dirX[facing];
				roomY += dirY[facing];
				tileX += dirX[facing];
				tileY += dirY[facing];
				setScreen(10);
			}
			break;

		// Area change. The new area is built at frame 6 and walking resumes at frame 10, while
		// renderScreen wipes the old view out and the new one in.
		case 12:
			if(screenTimer == 6)
			{
				// Leaving the town always goes upward, through room column 2.
				if(areaIndex == 0)
				{
					tileY = 0;
					spawnCol = 2;
				}
				// Going upward, the old top gate column becomes the new bottom gate and a new top
				// gate column is drawn; the player appears in room row 4 at cell row 6. Going
				// downward mirrors this.
				if(tileY == 0)
				{
					spawnRow = spawnCol;
					spawnCol = randomInt(5);
					roomX = 3;
					roomY = 6;
					tileX = spawnRow;
					tileY = 4;
					areaIndex++;
				} else
				{
					spawnCol = spawnRow;
					spawnRow = randomInt(5);
					roomX = 3;
					roomY = 1;
					tileX = spawnCol;
					tileY = 0;
					areaIndex--;
				}
				// Reaching area 0 loads the fixed town and places the player in room (2, 1).
				if(areaIndex == 0)
				{
					roomX = 3;
					roomY = 1;
					tileX = 2;
					tileY = 1;
					loadFixedMap();
					requestTrack(0, 0);
				} else
				{
					generateMaze();
					// Map music starts when area 1 is entered from below.
					if(tileY == 4 && areaIndex == 1)
						requestTrack(1, 0);
				}
			}
			if(screenTimer == 10)
			{
				if(maxAreaReached < areaIndex)
					maxAreaReached = areaIndex;
				setScreen(10);
			}
			break;

		// After 8 frames the door in front becomes tile 7, which the walk code treats as a gate.
		case 13:
			if(screenTimer == 8)
			{
				setTile((tileX * 7 + roomX) + dirX[facing], (tileY * 7 + roomY) + dirY[facing], 7);
				setScreen(10);
			}
			break;

		// Shop. Six rows priced by shopPrices; row c sells item c + 1.
		case 20:
			if(keyTrigger == 0x1000)
			{
				cursor--;
				if(cursor < 0)
					cursor = 5;
			}
			if(keyTrigger == 0x8000)
			{
				cursor++;
				if(cursor > 5)
					cursor = 0;
			}
			if(keyTrigger == 0x10000)
				if(items[23] != 0)
					showMessage("You cannot hold any more.", 20);
				else
				if(gold < shopPrices[cursor])
				{
					showMessage("You don't have enough GOLD.", 20);
				} else
				{
					showMessage("Thank you very much.", 20);
					addItem(1 + cursor);
					sortItems();
					gold -= shopPrices[cursor];
				}
			// Leaving moves the player one cell down, off the doorway tile, and faces down, so the
			// shop does not open again straight away.
			if(keyTrigger == 0x12000)
			{
				roomY++;
				facing = 0;
				setScreen(10);
				queueMode(1);
			}
			break;

		// Hospital. HP and AP are restored in full on leaving.
		case 21:
			if(keyTrigger == 0x12000)
			{
				roomY++;
				facing = 0;
				setScreen(10);
				queueMode(1);
				hp = maxHp;
				ap = maxAp;
			}
			break;

		// Battle setup: music first, then the enemy line-up, then the opening message.
		case 30:
		{
			// Fixed battles request track 6 once, and random ones loop track 2.
			if(screenTimer == 1)
				if(encounterKind > 0)
					requestTrack(6, 1);
				else
					requestTrack(2, 0);
			// Waits 5 frames, and for fixed battles also for musicBusy to clear, before building
			// the line-up.
			if(screenTimer <= 4 || encounterKind > 0 && musicBusy != 0)
				break;
			if(encounterKind > 0)
				requestTrack(2, 0);
			// Beyond area 5, rolls of 50 to 79 give two enemies and 80 to 99 three. Otherwise one
			// enemy is placed in the middle slot.
			int l = randomInt(100);
			if(l >= 50 && areaIndex > 5)
			{
				if(l < 80)
					enemyCount = 2;
				else
					enemyCount = 3;
			} else
			{
				enemyCount = 1;
			}
			for(int k2 = 0; k2 < 3; k2++)
			{
				enemyType[k2] = -1;
				enemyHp[k2] = -1;
				enemyHidden[k2] = 0;
			}

			if(encounterKind == 0)
			{
				if(enemyCount == 1)
					pickEnemy(1);
				if(enemyCount == 2)
				{
					pickEnemy(0);
					pickEnemy(2);
				}
				if(enemyCount == 3)
				{
					pickEnemy(0);
					pickEnemy(1);
					pickEnemy(2);
				}
			} else
			{
				// Fixed battles count three slots, but only the slots set below are filled; the
				// others keep type -1.
				enemyCount = 3;
			}
			if(encounterKind == 1)
				setEnemy(1, 5);
			if(encounterKind == 2)
				setEnemy(1, 7);
			if(encounterKind == 3)
			{
				setEnemy(0, 6);
				setEnemy(1, 7);
				setEnemy(2, 6);
			}
			if(encounterKind == 4)
				setEnemy(1, 9);
			// Clears shield turns and miss flags left over from the last battle.
			for(int l2 = 0; l2 < 2; l2++)
			{
				armEffect[l2] = 0;
				for(int j3 = 0; j3 < 4; j3++)
					hitMatrix[l2][j3] = 0;

			}

			queueMode(0);
			battleSubState = 0;
			cursor = 0;
			if(enemyCount > 1)
			{
			}
			// The opening message hands over to screen 31, and drawScreen 31 keeps the battle
			// scene painted behind it.
			showMessage("A Battle has begun!", 31);
			drawScreen = 31;
			break;
		}

		// Command input. enemyHidden is cleared so that no enemy stays blinked from the last
		// animation.
		case 31:
			for(int j2 = 0; j2 < 3; j2++)
				enemyHidden[j2] = 0;

			drawPhase = 1;
			switch(battleSubState)
			{
			// The four commands form a 2 by 2 grid: XOR with 2 moves between rows and XOR with 1
			// between columns. Arm2 (1) needs item 8; without it the cursor lands on 3 or 0
			// instead.
			case 0:
				if(keyTrigger == 0x1000 || keyTrigger == 0x8000)
				{
					cursor ^= 2;
					if(cursor == 1 && countItem(8) == 0)
						cursor = 3;
				}
				if(keyTrigger == 0x2000 || keyTrigger == 0x4000)
				{
					cursor ^= 1;
					if(cursor == 1 && countItem(8) == 0)
						cursor = 0;
				}
				if(keyTrigger == 0x10000)
				{
					if(cursor == 0)
					{
						battleSubState = 1;
						queueMode(2);
					}
					if(cursor == 1)
					{
						battleSubState = 1;
						queueMode(2);
					}
					if(cursor == 2)
					{
						setScreen(52);
						queueMode(2);
						returnScreen = 31;
						itemCursor = 0;
					}
					// Escape is allowed only in random battles, and computeActionOrder(1) lets the
					// player act first.
					if(cursor == 3)
					{
						if(encounterKind == 0)
						{
							computeActionOrder(1);
							actionIndex = 0;
							setScreen(32);
							queueMode(0);
						} else
						{
							showMessage("You can't escape!", 31);
						}
						break;
					}
				}
				break;

			case 1:
			case 3:
			{
				// k3 is the arm being set up: substate 1 gives arm 0 and substate 3 gives arm 1.
				int k3 = (battleSubState - 1) / 2;
				// Back from arm 0 returns to the menu. Back from arm 1 returns to arm 0's target
				// choice, or to its memory choice when arm 0 has no target.
				if(keyTrigger == 0x12000)
				{
					if(battleSubState == 1)
					{
						battleSubState = 0;
						queueMode(0);
					}
					if(battleSubState == 3)
					{
						if(attackMode[0] == 4)
							battleSubState = 1;
						else
							battleSubState = 2;
					}
				}
				if(keyTrigger == 0x1000)
					selectedMemory[k3] = prevMemorySlot(selectedMemory[k3]);
				if(keyTrigger == 0x8000)
					selectedMemory[k3] = nextMemorySlot(selectedMemory[k3]);
				// AP is checked against this arm's cost plus the earlier arm's, so costs of 5 and
				// 10 need 15 AP.
				if(keyTrigger == 0x10000)
				{
					int i4 = 0;
					for(int k4 = 0; k4 < k3 + 1; k4++)
						i4 += memoryStats[selectedMemory[k4] * 4 + 2];

					if(i4 > ap)
					{
						showMessage("Not enough AP!     ", 31);
					} else
					{
						// Takes the target mode from the memory. For single-target modes it steps
						// forward past defeated slots, for example from 0 to 1 when slot 0 is
						// down.
						attackMode[k3] = memoryStats[selectedMemory[k3] * 4 + 3];
						if(attackMode[k3] < 3)
							while(enemyHp[attackMode[k3]] <= 0) 
							{
								attackMode[k3]++;
								if(attackMode[k3] > 2)
									attackMode[k3] = 0;
							}
						// A memory with no target skips the target choice. With Arm2, substate 1
						// reaches 3 through both increments; otherwise the round starts.
						if(attackMode[k3] == 4)
						{
							if(cursor == 1 && battleSubState == 1)
							{
								battleSubState++;
							} else
							{
								computeActionOrder(0);
								actionIndex = 0;
								setScreen(32);
								queueMode(0);
							}
						}
						battleSubState++;
					}
					drawPhase = 2;
					break;
				}
				break;
			}

			case 2:
			case 4:
			{
				// Target choice for arm l3. Up and down cycle through the live slots, wrapping
				// between 0 and 2 and skipping defeated ones.
				int l3 = (battleSubState - 1) / 2;
				if(keyTrigger == 0x12000)
				{
					battleSubState--;
					drawPhase = 2;
				}
				if(attackMode[l3] < 3)
				{
					if(keyTrigger == 0x1000)
					{
						attackMode[l3]--;
						if(attackMode[l3] < 0)
							attackMode[l3] = 2;
						while(enemyHp[attackMode[l3]] <= 0) 
						{
							attackMode[l3]--;
							if(attackMode[l3] < 0)
								attackMode[l3] = 2;
						}
						drawPhase = 2;
					}
					if(keyTrigger == 0x8000)
					{
						attackMode[l3]++;
						if(attackMode[l3] > 2)
							attackMode[l3] = 0;
						while(enemyHp[attackMode[l3]] <= 0) 
						{
							attackMode[l3]++;
							if(attackMode[l3] > 2)
								attackMode[l3] = 0;
						}
						drawPhase = 2;
					}
				}
				// With Arm2 the first target choice moves on to arm 1's memory. Otherwise the
				// round starts with computeActionOrder(0).
				if(keyTrigger == 0x10000)
				{
					if(cursor == 1 && battleSubState == 2)
					{
						battleSubState++;
					} else
					{
						computeActionOrder(0);
						actionIndex = 0;
						setScreen(32);
						queueMode(0);
					}
					drawPhase = 2;
				}
				break;
			}
			}
			break;

		// Action dispatcher. It loops within this frame until an action hands off to another
		// screen, checking defeat, victory and the end of the round before taking
		// actionOrder[actionIndex].
		case 32:
			while(screen == 32)
			{
				if(hp <= 0)
				{
					queueMode(0);
					requestTrack(5, 1);
					showMessage("It looks like someone has taken you to town.", 39);
					animFrame = 0;
					break;
				}
				if(enemyHp[0] <= 0 && enemyHp[1] <= 0 && enemyHp[2] <= 0)
				{
					queueMode(0);
					requestTrack(4, 1);
					setScreen(38);
					break;
				}
				if(actionIndex > 3)
				{
					battleSubState = 0;
					queueMode(0);
					setScreen(31);
					break;
				}
				int l1;
				// Player turn. An attack rolls a 10 percent miss for each arm against each live
				// enemy it targets, then shows the attack text; an item goes to screen 35 and
				// escape to 37.
				if((l1 = actionOrder[actionIndex]) == 3)
				{
					if(cursor < 2)
					{
						showMessage("Your attack          ", 33);
						for(int l4 = 0; l4 < 2; l4++)
							for(int l5 = 0; l5 < 3; l5++)
							{
								hitMatrix[l4][l5] = 0;
								if(enemyHp[l5] > 0 && (attackMode[l4] == l5 || attackMode[l4] == 3) && randomInt(100) < 10)
									hitMatrix[l4][l5] = 1;
							}

					}
					if(cursor == 2)
						showMessage(itemNames[items[itemCursor]] + "  Used                           ", 35);
					if(cursor == 3)
						showMessage("You have escaped!                    ", 37);
				} else
				if(l1 <= 3 && enemyType[l1] >= 0 && enemyHp[l1] > 0)
				{
					// Reached for a live enemy. The l1 <= 3 test keeps entry 4, meaning no actor,
					// from indexing enemyType. Empty slots are counted first.
					int i5 = 0;
					for(int i6 = 0; i6 < 3; i6++)
						if(enemyType[i6] < 0)
							i5++;

					// A live enemy has a 5 percent chance to call an ally into the last empty
					// slot. The slot is stored as 2 plus its index in hitMatrix[0][3] for
					// drawEnemySprites.
					if(i5 > 0 && enemyCount < 3 && randomInt(100) < 5)
					{
						for(int j6 = 0; j6 < 3; j6++)
							if(enemyType[j6] < 0)
								hitMatrix[0][3] = 2 + j6;

						pickEnemy(hitMatrix[0][3] - 2);
						enemyCount++;
						setScreen(36);
					} else
					{
						switch(enemyType[l1])
						{
						case 0:
							showMessage("Vampire Weed's        attack                     ", 33);
							break;

						case 1:
							showMessage("Recon Robot's  attack                     ", 33);
							break;

						case 2:
							showMessage("Chimera Dog's  attack                     ", 33);
							break;

						case 3:
							showMessage("Search Robot's        attack                     ", 33);
							break;

						case 4:
							showMessage("Twin Shark's  attack                     ", 33);
							break;

						case 5:
							showMessage("Destroyer Robot's     attack                     ", 33);
							break;

						case 6:
							showMessage("Biorex's attack                     ", 33);
							break;

						case 7:
							showMessage("Slaughter Robot's     attack                     ", 33);
							break;

						case 8:
							showMessage("Dummy XX's attack                     ", 33);
							break;

						case 9:
							showMessage("RuneX's attack                     ", 33);
							break;
						}
						// Otherwise the enemy attacks, and hitMatrix[0][3] becomes a 10 percent
						// dodge flag.
						hitMatrix[0][3] = 0;
						if(randomInt(100) < 10)
							hitMatrix[0][3] = 1;
					}
				} else
				{
					// Dead or empty slots are skipped within the same frame.
					actionIndex++;
				}
				animFrame = 0;
			}
			break;

		// Attack animation driven by animFrame. After each showMessage, screen is set back to 33,
		// so the text stays up while the frames go on.
		case 33:
		{
			int j1;
			// No actor left (entry 4): go to resolution after 5 frames.
			if((j1 = actionOrder[actionIndex]) > 3 && animFrame == 5)
				setScreen(34);
			if(j1 == 3)
			{
				if(animFrame == 0)
				{
					switch(selectedMemory[0])
					{
					case 0:
						showMessage("Baton has formed on   your Arm!             ", 33);
						break;

					case 1:
						showMessage("Gun has formed on     your Arm!             ", 33);
						break;

					case 2:
						showMessage("Machine Gun has       formed on your Arm!             ", 33);
						break;

					case 3:
						showMessage("Sword has formed on   your Arm!             ", 33);
						break;

					case 4:
						showMessage("Bazooka has formed    on your Arm!             ", 33);
						break;

					case 5:
						showMessage("Lightning Gun has     formed on your Arm!             ", 33);
						break;

					case 6:
						showMessage("Tank has formed on    your Arm!             ", 33);
						break;

					case 7:
						showMessage("Shield S has formed   on your Arm!             ", 33);
						break;

					case 8:
						showMessage("Shield L has formed   on your Arm!             ", 33);
						break;
					}
					// showMessage switched to screen 60. Restoring 33 keeps the animation running
					// while the box is drawn from messageText.
					screen = 33;
				}
				// With two arms the second memory forms at frame 15 and resolution starts at 30.
				// With one arm, resolution starts at 15.
				if(cursor == 1)
				{
					if(animFrame == 15)
					{
						switch(selectedMemory[1])
						{
						case 0:
							showMessage("Baton has formed on   your Arm!             ", 33);
							break;

						case 1:
							showMessage("Gun has formed on     your Arm!             ", 33);
							break;

						case 2:
							showMessage("Machine Gun has       formed on your Arm!             ", 33);
							break;

						case 3:
							showMessage("Sword has formed on   your Arm!             ", 33);
							break;

						case 4:
							showMessage("Bazooka has formed    on your Arm!             ", 33);
							break;

						case 5:
							showMessage("Lightning Gun has     formed on your Arm!             ", 33);
							break;

						case 6:
							showMessage("Tank has formed on    your Arm!             ", 33);
							break;

						case 7:
							showMessage("Shield S has formed   on your Arm!             ", 33);
							break;

						case 8:
							showMessage("Shield L has formed   on your Arm!             ", 33);
							break;
						}
						screen = 33;
					}
					if(animFrame == 30)
						setScreen(34);
				} else
				if(animFrame == 15)
					setScreen(34);
				// Advances long text pages on the battle timer while the animation runs, the same
				// way screen 60 does.
				if(screenTimer > textSpeedDelays[textSpeed] && messageText != null)
					if(messageText.substring(messageBreak3, messageBreak3 + 1).equals(" "))
					{
						setScreen(messageNextMode);
						if(pendingMode != 0)
							queueMode(pendingMode);
						messageText = null;
					} else
					{
						messageStart = messageBreak3;
						wrapMessage();
						screenTimer = 0;
					}
			}
			// Enemy attack. The floor shakes for 8 frames unless a shield is up or the attack will
			// be dodged.
			if(j1 < 3)
			{
				if(armEffect[1] == 0 && hitMatrix[0][3] == 0)
					shakeOffset = 8 - animFrame;
				if(animFrame == 8)
				{
					shakeOffset = 0;
					setScreen(34);
				}
			}
			animFrame++;
			break;
		}

		// Resolution of the acting slot, three frames after the animation.
		case 34:
			if(screenTimer > 3)
			{
				int i2 = actionOrder[actionIndex];
				showMessage("\t\t\t\t\t\t\t\t\t\t\t\t                             ", 32);
				defeatText = "";
				if(i2 == 3)
				{
					// AP for both arms is paid when the attack resolves, not when the memories are
					// chosen.
					if(cursor <= 1)
						ap -= memoryStats[selectedMemory[0] * 4 + 2];
					if(cursor == 1)
						ap -= memoryStats[selectedMemory[1] * 4 + 2];
					int i7 = 0;
					// For each live enemy that either arm targets, damage adds the results of
					// every arm that did not miss.
					for(int k6 = 0; k6 < 3; k6++)
					{
						if(enemyHp[k6] > 0 && (attackMode[0] == k6 || attackMode[0] == 3 || (attackMode[1] == k6 || attackMode[1] == 3) && cursor == 1))
						{
							int l6 = 0;
							if((attackMode[0] == k6 || attackMode[0] == 3) && hitMatrix[0][k6] == 0)
							{
								// The power column is memoryStats index 1 for even enemy types and
								// index 0 for odd ones. With strength 20 and power 8, l7 is 28;
								// the hit adds 0 to 2 at random and subtracts the enemy defence
								// from enemyStats column 2. A result of 0 or less becomes 1 or 2.
								int l7 = strength + memoryStats[selectedMemory[0] * 4 + 1 - enemyType[k6] % 2];
								if((l6 = 0 + ((l7 + randomInt(l7 / 10 + 1)) - enemyStats[enemyType[k6] * 5 + 2])) <= 0)
									l6 = randomInt(2) + 1;
							}
							// The second arm adds its own roll. If the running total falls to 0 or
							// below, it is replaced by 1 or 2.
							if((attackMode[1] == k6 || attackMode[1] == 3) && hitMatrix[1][k6] == 0 && cursor == 1)
							{
								int i8 = strength + memoryStats[selectedMemory[1] * 4 + 1 - enemyType[k6] % 2];
								if((l6 += (i8 + randomInt(i8 / 10 + 1)) - enemyStats[enemyType[k6] * 5 + 2]) <= 0)
									l6 = randomInt(2) + 1;
							}
							if((attackMode[0] != k6 && attackMode[0] != 3 || hitMatrix[0][k6] != 0) && (attackMode[1] != k6 && attackMode[1] != 3 || hitMatrix[1][k6] != 0 || cursor != 1))
							{
								// Every result line starts a fresh 66-byte page at
								// findLineBreak(i7 * 3). The run of spaces after each name differs
								// by enemy so the text lines up on the 22-byte lines.
								switch(enemyType[k6])
								{
								case 0:
									messageText = messageText.substring(messageStart, findLineBreak(i7 * 3)) + enemyNames[enemyType[k6]] + "          has dodged the attack!                                             ";
									break;

								case 1:
									messageText = messageText.substring(messageStart, findLineBreak(i7 * 3)) + enemyNames[enemyType[k6]] + "           has dodged the attack!                                             ";
									break;

								case 2:
									messageText = messageText.substring(messageStart, findLineBreak(i7 * 3)) + enemyNames[enemyType[k6]] + "           has dodged the attack!                                             ";
									break;

								case 3:
									messageText = messageText.substring(messageStart, findLineBreak(i7 * 3)) + enemyNames[enemyType[k6]] + "          has dodged the attack!                                             ";
									break;

								case 4:
									messageText = messageText.substring(messageStart, findLineBreak(i7 * 3)) + enemyNames[enemyType[k6]] + "            has dodged the attack!                                             ";
									break;

								case 5:
									messageText = messageText.substring(messageStart, findLineBreak(i7 * 3)) + enemyNames[enemyType[k6]] + "       has dodged the attack!                                             ";
									break;

								case 6:
									messageText = messageText.substring(messageStart, findLineBreak(i7 * 3)) + enemyNames[enemyType[k6]] + "                has dodged the attack!                                             ";
									break;

								case 7:
									messageText = messageText.substring(messageStart, findLineBreak(i7 * 3)) + enemyNames[enemyType[k6]] + "       has dodged the attack!                                             ";
									break;

								case 8:
									messageText = messageText.substring(messageStart, findLineBreak(i7 * 3)) + enemyNames[enemyType[k6]] + "              has dodged the attack!                                             ";
									break;

								case 9:
									messageText = messageText.substring(messageStart, findLineBreak(i7 * 3)) + enemyNames[enemyType[k6]] + "                 has dodged the attack!                                             ";
									break;
								}
								messageText = messageText + "                                                                                             ";
								i7++;
							} else
							{
								// The spaces before "points" vary with the number of digits, so
								// the enemy name starts on the next line.
								if(i7 > 0)
								{
									if(l6 > 99)
										messageText = messageText.substring(messageStart, findLineBreak(i7 * 3)) + "You inflicted " + l6 + "     points to             " + enemyNames[enemyType[k6]] + "                                                                         ";
									else
									if(l6 > 10)
										messageText = messageText.substring(messageStart, findLineBreak(i7 * 3)) + "You inflicted " + l6 + "      points to             " + enemyNames[enemyType[k6]] + "                                                                         ";
									else
									if(l6 > 1)
										messageText = messageText.substring(messageStart, findLineBreak(i7 * 3)) + "You inflicted " + l6 + "       points to             " + enemyNames[enemyType[k6]] + "                                                                         ";
									else
										messageText = messageText.substring(messageStart, findLineBreak(i7 * 3)) + "You inflicted " + l6 + "       point  to             " + enemyNames[enemyType[k6]] + "                                                                         ";
								} else
								if(l6 > 99)
									messageText = messageText.substring(messageStart, findLineBreak(i7 * 3)) + "You inflicted " + l6 + "     points to             " + enemyNames[enemyType[k6]] + "                                                                         ";
								else
								if(l6 > 10)
									messageText = messageText.substring(messageStart, findLineBreak(i7 * 3)) + "You inflicted " + l6 + "      points to             " + enemyNames[enemyType[k6]] + "                                                                         ";
								else
								if(l6 > 1)
									messageText = messageText.substring(messageStart, findLineBreak(i7 * 3)) + "You inflicted " + l6 + "       points to             " + enemyNames[enemyType[k6]] + "                                                                         ";
								else
									messageText = messageText.substring(messageStart, findLineBreak(i7 * 3)) + "You inflicted " + l6 + "       point  to             " + enemyNames[enemyType[k6]] + "                                                                         ";
								messageText = messageText + "                                                                                                                                     ";
								i7++;
								enemyHp[k6] -= l6;
								if(enemyHp[k6] <= 0)
								{
									enemyHp[k6] = 0;
									String s;
									// Each defeat line is padded to 66 bytes so that it fills one
									// page by itself.
									for(s = "You defeated          " + enemyNames[enemyType[k6]]; s.getBytes().length < 66; s = s + " ");
									defeatText = defeatText + s;
								}
							}
						}
					}

					// A shield memory on either arm sets armEffect for 3 enemy attacks. A
					// non-shield first arm appends the defeat pages and counts them into i7.
					for(int j7 = 0; j7 < cursor + 1 && j7 < 2; j7++)
						if(selectedMemory[j7] != 7 && selectedMemory[j7] != 8)
						{
							if(j7 == 0)
							{
								defeatText = defeatText + "          ";
								messageText = messageText.substring(messageStart, findLineBreak(i7 * 3)) + defeatText;
								i7 += defeatText.getBytes().length / 66 + 1;
							}
						} else
						{
							armEffect[0] = selectedMemory[j7] - 7;
							armEffect[1] = 3;
						}

					wrapMessage();
					// Nothing to report, such as a shield on its own, returns straight to the
					// dispatcher.
					if(i7 == 0)
						setScreen(32);
				} else
				if(hitMatrix[0][3] == 0)
				{
					// Enemy attack: attack from enemyStats column 1, plus up to a tenth of it at
					// random, minus defense. Shield S keeps 8/10 of the damage and shield L 5/10,
					// so 25 becomes 20 or 12.
					int j5 = enemyStats[enemyType[i2] * 5 + 1];
					int j4 = (j5 + randomInt(j5 / 10 + 1)) - defense;
					if(armEffect[1] > 0)
					{
						if(armEffect[0] == 0)
							j4 = (j4 * 8) / 10;
						if(armEffect[0] == 1)
							j4 = (j4 * 5) / 10;
					}
					if(j4 <= 0)
						j4 = randomInt(2) + 1;
					hp -= j4;
					if(j4 > 99)
						showMessage("Got " + j4 + " points damage by " + enemyNames[enemyType[i2]], 32);
					else
					if(j4 > 10)
						showMessage("Got " + j4 + " points damage  by " + enemyNames[enemyType[i2]], 32);
					else
					if(j4 > 1)
						showMessage("Got " + j4 + " points damage   by " + enemyNames[enemyType[i2]], 32);
					else
						showMessage("Got " + j4 + " point damage    by " + enemyNames[enemyType[i2]], 32);
					if(armEffect[1] > 0)
						armEffect[1]--;
					// At 0 HP the text runs on into the defeat notice, and the dispatcher then
					// sees hp <= 0.
					if(hp <= 0)
					{
						hp = 0;
						messageText = messageText.substring(messageStart, messageBreak3) + " It looks like   ";
						messageText = messageText + "                                                                                                                                     ";
					}
				} else
				{
					showMessage("You dodged the        attack!                        ", 32);
				}
				actionIndex++;
			}
			break;

		// Item used in battle: the effect is applied here and the turn goes on. Gains are capped,
		// and the message shows the amount actually added, so a maximum HP of 998 gains 1.
		case 35:
			if(items[itemCursor] == 1)
			{
				showMessage(messageTexts[32], 32);
				removeItem(itemCursor);
				hp += 100;
				if(hp > maxHp)
					hp = maxHp;
			} else
			if(items[itemCursor] == 2)
			{
				showMessage(messageTexts[33], 32);
				removeItem(itemCursor);
				hp = maxHp;
			} else
			if(items[itemCursor] == 3)
			{
				showMessage(messageTexts[34], 32);
				removeItem(itemCursor);
				ap += 100;
				if(ap > maxAp)
					ap = maxAp;
			} else
			if(items[itemCursor] == 4)
			{
				int k7 = 3;
				maxHp += 3;
				if(maxHp > 999)
				{
					k7 = 3 - (maxHp - 999);
					maxHp = 999;
				}
				showMessage(messageTexts[35] + k7 + messageTexts[43], 32);
				removeItem(itemCursor);
			} else
			if(items[itemCursor] == 5)
			{
				int l7 = 2;
				strength += 2;
				if(strength > 99)
				{
					l7 = 2 - (strength - 99);
					strength = 99;
				}
				showMessage(messageTexts[36] + l7 + messageTexts[43], 32);
				removeItem(itemCursor);
			} else
			if(items[itemCursor] == 6)
			{
				int i8 = 1;
				defense++;
				if(defense > 99)
				{
					i8 = 1 - (defense - 99);
					defense = 99;
				}
				showMessage(messageTexts[37] + i8 + messageTexts[43], 32);
				removeItem(itemCursor);
			} else
			{
				showMessage(messageTexts[40], 52);
			}
			actionIndex++;
			break;

		// Summon animation. drawEnemySprites slides the new enemy in from 66 pixels to the right
		// at 6 pixels per frame for 10 frames.
		case 36:
			if(animFrame == 10)
			{
				showMessage("Ally summoned!                       ", 32);
				actionIndex++;
			}
			animFrame++;
			break;

		// Escape succeeds on half the rolls (0 to 9 out of 20).
		case 37:
			if(randomInt(20) < 10)
			{
				setScreen(40);
			} else
			{
				actionIndex++;
				showMessage("However, you were cut off", 32);
			}
			break;

		// Victory. Each stat gain is rolled with a chance that grows with enemyCount; two enemies
		// give 40 percent for maximum HP and 31 percent for maximum AP. Each gain gets its own
		// page at findLineBreak(k * 3).
		case 38:
		{
			if(encounterKind == 4)
				textSpeed = 1;
			showMessage("You have won the      battle!", 40);
			int k = 1;
			if(randomInt(100) < 20 + enemyCount * 10 && maxHp < 999)
			{
				int j8 = 3;
				maxHp += 3;
				if(maxHp > 999) 
				{
					j8 = 3 - (maxHp - 999);
					maxHp = 999;
				}
				messageText = messageText.substring(messageStart, findLineBreak(3)) + messageTexts[35] + j8 + messageTexts[43];
				messageText = messageText + "                                                                                                                                     ";
				k++;
			}
			if(randomInt(100) < 15 + enemyCount * 8 && maxAp < 999)
			{
				int k8 = 2;
				maxAp += 2;
				if(maxAp > 999)
				{
					k8 = 2 - (maxAp - 999);
					maxAp = 999;
				}
				messageText = messageText.substring(messageStart, findLineBreak(k * 3)) + messageTexts[41] + k8 + messageTexts[43];
				messageText = messageText + "                                                                                                                                     ";
				k++;
			}
			if(randomInt(100) < 20 + enemyCount * 10 && strength < 99)
			{
				int l8 = 1;
				strength++;
				if(strength > 99)
				{
					l8 = 1 - (strength - 99);
					strength = 99;
				}
				messageText = messageText.substring(messageStart, findLineBreak(k * 3)) + messageTexts[36] + l8 + messageTexts[43];
				messageText = messageText + "                                                                                                                                     ";
				k++;
			}
			if(randomInt(100) < 15 + enemyCount * 8 && defense < 99)
			{
				int i9 = 1;
				defense++;
				if(defense > 99)
				{
					i9 = 1 - (defense - 99);
					defense = 99;
				}
				messageText = messageText.substring(messageStart, findLineBreak(k * 3)) + messageTexts[37] + i9 + messageTexts[43];
				messageText = messageText + "                                                                                                                                     ";
				k++;
			}
			if(randomInt(100) < 15 + enemyCount * 8 && agility < 99)
			{
				int j9 = 1;
				agility++;
				if(agility > 99)
				{
					j9 = 1 - (agility - 99);
					agility = 99;
				}
				messageText = messageText.substring(messageStart, findLineBreak(k * 3)) + messageTexts[38] + j9 + messageTexts[43];
				messageText = messageText + "                                                                                                                                     ";
				k++;
			}
			if(gold < 999)
			{
				// Gold is enemyCount * (areaIndex / 2 + 2), capped at 999; two enemies in area 7
				// give 2 * (3 + 2) = 10.
				int k9 = enemyCount * (areaIndex / 2 + 2);
				gold += k9;
				if(gold > 999)
				{
					k9 -= gold - 999;
					gold = 999;
				}
				messageText = messageText.substring(messageStart, findLineBreak(k * 3)) + messageTexts[39] + k9 + messageTexts[44];
				messageText = messageText + "                                                                                                                                     ";
			}
			wrapMessage();
			// A fixed battle sets its flag, 1 to 4, and turns the top gate cell into tile 7, so
			// the way on opens.
			if(encounterKind > 0)
			{
				setFlag(1 + encounterKind - 1);
				setTile(spawnCol * 7 + 3, 0, 7);
			}
			break;
		}

		// Defeat. After 5 frames the player is carried to the town with 1 HP and half the gold,
		// and the row wipe opens over 5 more frames.
		case 39:
			if(screenTimer > 5)
			{
				if(animFrame == 0)
				{
					tileX = 3;
					tileY = 1;
					roomX = 3;
					roomY = 3;
					facing = 0;
					areaIndex = 0;
					hp = 1;
					gold /= 2;
					loadFixedMap();
				}
				if(animFrame++ >= 5)
				{
					requestTrack(0, 0);
					setScreen(10);
					queueMode(1);
					break;
				}
			}
			break;

		// After encounter kind 4 the ending plays. Otherwise the single-play victory track (player
		// 5) is left to finish before the map music resumes.
		case 40:
			if(encounterKind == 4)
			{
				storyPage = 0;
				setScreen(3);
				requestTrack(3, 0);
			} else
			{
				if(currentTrackIndex == 5 && player.getState() == Player.STARTED)
					break;
				if(areaIndex == 0)
					requestTrack(0, 0);
				else
					requestTrack(1, 0);
				setScreen(10);
				queueMode(1);
			}
			break;

		// Field menu: Status, Items, Setting and Save. Back returns to the map, and exit opens the
		// quit check.
		case 50:
			if(keyTrigger == 0x1000)
			{
				cursor--;
				if(cursor < 0)
					cursor = 3;
			}
			if(keyTrigger == 0x8000)
			{
				cursor++;
				if(cursor > 3)
					cursor = 0;
			}
			if(keyTrigger == 0x12000)
			{
				setScreen(10);
				clearPendingMode();
				queueMode(1);
			}
			if(keyTrigger == 0x13000)
			{
				cursor = 0;
				setScreen(62);
			}
			if(keyTrigger == 0x10000)
			{
				if(cursor == 0)
					setScreen(51);
				if(cursor == 1)
				{
					setScreen(52);
					returnScreen = 50;
					itemCursor = 0;
				}
				if(cursor == 2)
				{
					setScreen(53);
					cursor = 0;
				}
				if(cursor == 3)
				{
					setScreen(54);
					cursor = 0;
				}
			}
			break;

		case 51:
			if(keyTrigger == 0x12000)
			{
				setScreen(50);
				cursor = 0;
			}
			break;

		// Item list, scrolled by moving itemCursor over 0 to 23. From battle only ids 1 to 6
		// count, and the item is applied later in screen 35; from the menu it is applied at once.
		case 52:
			if(keyTrigger == 0x1000)
			{
				itemCursor--;
				if(itemCursor < 0)
					itemCursor = 0;
			}
			if(keyTrigger == 0x8000)
			{
				itemCursor++;
				if(itemCursor > 23)
					itemCursor = 23;
			}
			if(keyTrigger == 0x12000)
			{
				setScreen(returnScreen);
				cursor = 0;
				if(returnScreen == 31)
					queueMode(0);
			}
			if(keyTrigger == 0x10000)
			{
				if(returnScreen == 31)
					if(items[itemCursor] >= 1 && items[itemCursor] <= 6)
					{
						computeActionOrder(1);
						actionIndex = 0;
						setScreen(32);
						queueMode(0);
					} else
					{
						showMessage(messageTexts[40], 52);
					}
				if(returnScreen == 50)
				{
					if(items[itemCursor] == 1)
					{
						showMessage(messageTexts[32], 50);
						removeItem(itemCursor);
						hp += 100;
						if(hp > maxHp)
							hp = maxHp;
					} else
					if(items[itemCursor] == 2)
					{
						showMessage(messageTexts[33], 50);
						removeItem(itemCursor);
						hp = maxHp;
					} else
					if(items[itemCursor] == 3)
					{
						showMessage(messageTexts[34], 50);
						removeItem(itemCursor);
						ap += 100;
						if(ap > maxAp)
							ap = maxAp;
					} else
					if(items[itemCursor] == 4)
					{
						int j10 = 3;
						maxHp += 3;
						if(maxHp > 999)
						{
							j10 = 3 - (maxHp - 999);
							maxHp = 999;
						}
						showMessage(messageTexts[35] + j10 + messageTexts[43], 50);
						removeItem(itemCursor);
					} else
					if(items[itemCursor] == 5)
					{
						int k10 = 2;
						strength += 2;
						if(strength > 99)
						{
							k10 = 2 - (strength - 99);
							strength = 99;
						}
						showMessage(messageTexts[36] + k10 + messageTexts[43], 50);
						removeItem(itemCursor);
					} else
					if(items[itemCursor] == 6)
					{
						int l10 = 1;
						defense++;
						if(defense > 99)
						{
							l10 = 1 - (defense - 99);
							defense = 99;
						}
						showMessage(messageTexts[37] + l10 + messageTexts[43], 50);
						removeItem(itemCursor);
					} else
					{
						showMessage(messageTexts[40], 52);
					} 
				}
			}
			break;

		// Settings. Select on row 0 cycles sound through 0, 1, 2, 3 and back to 0, closing the
		// player at 0 and restarting it otherwise; row 1 cycles the text speed.
		case 53:
			if(keyTrigger == 0x1000)
			{
				cursor--;
				if(cursor < 0)
					cursor = 0;
			}
			if(keyTrigger == 0x8000)
			{
				cursor++;
				if(cursor > 1)
					cursor = 1;
			}
			if(keyTrigger == 0x10000)
			{
				if(cursor == 0)
				{
					System.out.println("MENU B - " + soundLevel);
					if(soundLevel == 3) 
					{
						soundLevel = 0;
						musicOn = 0;
					}
					else
					{
						soundLevel++;
						musicOn = 1;
					}
					System.out.println("MENU C - " + soundLevel);
					if(musicOn == 0)
						closeMusic(); 
					if(musicOn == 1)
						if(areaIndex == 0)
							startMusic();
						else
							setMusicLoop();
				}
				if(cursor == 1)
					textSpeed = (1 + textSpeed) % 3;
			}
			if(keyTrigger == 0x12000)
			{
				setScreen(50);
				cursor = 0;
			}
			break;

		case 54:
			if(keyTrigger == 0x2000)
			{
				cursor--;
				if(cursor < 0)
					cursor = 0;
			}
			if(keyTrigger == 0x4000)
			{
				cursor++;
				if(cursor > 1)
					cursor = 1;
			}
			if(keyTrigger == 0x12000)
			{
				setScreen(50);
				cursor = 0;
			}
			if(keyTrigger == 0x10000)
			{
				if(cursor == 0)
				{
					queueMode(0);
					loadMax = 400;
					loadProgress = 0;
					// Cursor 2 hides the yes/no prompt, so only the progress bar shows during the
					// write.
					cursor = 2;
					saveState();
					boolean saved = writeStore();
					loadProgress = 0;
					showMessage(saved ? "Game saved.                     " : "The game could not be saved.", 50);
					cursor = 0;
					pendingMode = 2;
				}
				if(cursor == 1)
				{
					setScreen(50);
					cursor = 0;
				}
			}
			break;

		// Area selection offers every fifth area. Cursor c sets areaIndex to 5c and enters screen
		// 12 at frame 5, whose upward branch adds one, so c = 1 enters area 6.
		case 55:
			if(keyTrigger == 0x1000)
			{
				cursor--;
				if(cursor < 0)
					cursor = 0;
			}
			if(keyTrigger == 0x8000)
			{
				cursor++;
				if(cursor > (maxAreaReached - 1) / 5)
					cursor = (maxAreaReached - 1) / 5;
			}
			if(keyTrigger == 0x10000)
			{
				spawnRow = randomInt(5);
				spawnCol = randomInt(5);
				tileY = 0;
				facing = 3;
				areaIndex = cursor * 5;
				queueMode(1);
				setScreen(12);
				screenTimer = 5;
				if(areaIndex > 0)
					requestTrack(1, 0);
			}
			if(keyTrigger == 0x12000)
			{
				setScreen(10);
				queueMode(1);
			}
			break;

		case 60:
			// battle messages advance on a timer, all others wait for the select key
			if((messageNextMode > 30 && messageNextMode <= 40 && messageNextMode != 39 || keyTrigger != 0x10000) && (messageNextMode <= 30 || messageNextMode > 40 || messageNextMode == 39 || screenTimer <= textSpeedDelays[textSpeed]))
				break;
			// A space as the first character of the next page ends the message; the trailing
			// padding supplies such a page after the text.
			if(messageText.substring(messageBreak3, messageBreak3 + 1).equals(" "))
			{
				setScreen(messageNextMode);
				if(pendingMode != 0)
					queueMode(pendingMode);
				messageText = null;
			} else
			{
				messageStart = messageBreak3;
				wrapMessage();
				screenTimer = 0;
			}
			break;

		// Yes/no choice opened by showChoice. Left and right move the cursor, and select acts on
		// hiddenItemIndex.
		case 61:
			if(keyTrigger == 0x2000)
			{
				cursor--;
				if(cursor < 0)
					cursor = 0;
			}
			if(keyTrigger == 0x4000)
			{
				cursor++;
				if(cursor > 1)
					cursor = 1;
			}
			if(keyTrigger == 0x10000)
			{
				if(cursor == 0)
				{
					if(hiddenItemIndex < 16)
					{
						encounterKind = hiddenItemIndex + 1;
						setScreen(30);
					}
					// The ride back: tileY 4 with areaIndex 1 sends screen 12 down its downward
					// branch, which reaches area 0 and loads the town.
					if(hiddenItemIndex == 16)
					{
						facing = 0;
						tileX = spawnRow;
						tileY = 4;
						areaIndex = 1;
						setScreen(12);
						screenTimer = 5;
					}
				} else
				{
					setScreen(10);
				}
				if(pendingMode != 0)
					queueMode(pendingMode);
				messageText = null;
			}
			break;

		// Quit check. A yes restarts or closes the music to match musicOn, then saves the sound
		// record and leaves.
		case 62:
			if(keyTrigger == 0x2000)
			{
				cursor--;
				if(cursor < 0)
					cursor = 0;
			}
			if(keyTrigger == 0x4000)
			{
				cursor++;
				if(cursor > 1)
					cursor = 1;
			}
			if(keyTrigger == 0x12000)
			{
				setScreen(50);
				cursor = 0;
			}
			if(keyTrigger == 0x10000)
			{
				if(cursor == 0)
				{
					queueMode(0);
					if(musicOn == 1)
						setMusicLoop();
					else 
						closeMusic();
					saveAndExit();
				}
				if(cursor == 1)
				{
					setScreen(50);
					cursor = 0;
				}
			}
			break;
		}
	}

	/**
	 * Paints drawScreen in three passes: the scene, then sprites on top, then overlays (message
	 * box, yes/no row, HP panel, hit flash). The first frames of a screen repaint in full; map and
	 * battle scenes otherwise repaint only what changes.
	 */
	private void renderScreen(Graphics g)
	{
		int fullRedraw = 0;
		// Frames are skipped while a fade counts down.
		if(fadeFrames > 1)
		{
			fadeFrames--;
			return;
		}
		// On the first frames of a screen, or right after a fade, the whole scene is repainted,
		// and map scenes draw the full map here.
		if(fadeFrames != 0 || screenTimer <= 1)
		{
			if(fadeFrames != 0)
			{
				clearScreen(g);
				fadeFrames = 0;
			}
			fullRedraw = 1;
			switch(drawScreen)
			{
			default:
				break;

			case 10:
				drawMap(g, tileX * 7, tileY * 7);
				break;
			}
		}
		drawFlags = 0;
		switch(drawScreen)
		{

		case 0:
			clearScreen(g);
			break;

		case 1:
		{
			clearScreen(g);
			drawTile(g, 0, 0, 0);
			// Brightness pulse; wobbleTable gives the worked values.
			int k3 = wobbleTable[screenTimer % 8 * 2 * 2] * 95 / 100 + 160;
			// Without a save only GAME START shows, placed lower down.
			if(battleSubState == 0)
			{
				setColorRgb(g, k3, k3, k3);
				drawCenteredText(g, "GAME START", 205);
			} else
			{
				if(cursor == 0)
					setColorRgb(g, k3, k3, k3);
				else
					setColorRgb(g, 0, 255, 255);
				drawCenteredText(g, "GAME START", 183);
				if(cursor == 1)
					setColorRgb(g, k3, k3, k3);
				else
					setColorRgb(g, 0, 255, 255);
				drawCenteredText(g, "CONTINUE", 204);
			}
			setColorRgb(g, 255, 255, 255);
			drawCenteredText(g, "(C)STARLIGHT", 250);
			break;
		}

		case 2:
		case 3:
		{
			clearScreen(g);
			int j3 = 0;
			if(screen == 3)
				j3 = 40;
			if(screenTimer < 240)
			{
				for(int l = 0; l < 13; l++)
				{
					int i1;
					int j1;
					if((i1 = screenTimer % 80 - l * 2) < 15)
						j1 = i1 * 9;
					else
					if(i1 < 50)
						j1 = 255;
					else
						j1 = (65 - i1) * 9;
					if(j1 < 0)
						j1 = 0;
					if(j1 > 255)
						j1 = 255;
					setColorRgb(g, j1, j1, j1);
					drawCenteredTextLow(g, storyText[l + j3 + screenTimer / 80 * 13], l * 19);
				}

			}
			break;
		}

		// Credits. Pairs of lines from storyText[70] on, one pair per 100 frames, slide together
		// over the first 60 frames and dim after frame 80. k is held at 980 past 960 so the last
		// pair stays on screen.
		case 4:
		{
			clearScreen(g);
			int k = screenTimer;
			if(k > 960)
				k = 980;
			int k1;
			int k2;
			if((k1 = k % 100) > 80)
				k2 = 255 - (k1 - 80) * 11;
			else
				k2 = 255;
			setColorRgb(g, k2, k2, k2);
			k /= 100;
			for(int l1 = 0; l1 < 2; l1++)
			{
				int l2;
				if(k1 < 60)
					l2 = (60 - k1) * 2;
				else
					l2 = 0;
				if(l1 == 0)
					l2 = 118 - l2;
				if(l1 == 1)
					l2 = 118 + l2;
				drawCenteredText(g, storyText[70 + l1 + k * 2], l2 + l1 * 20);
			}

			break;
		}

		case 5:
			clearScreen(g);
			if(loadProgress > 0)
				drawProgressBar(g, "Loading", loadProgress, loadMax);
			break;

		case 10:
			if(screenTimer == 0 || drawPhase == 2)
				drawMap(g, tileX * 7, tileY * 7);
			// Redraws only the animated cells, one row in three per frame, plus the player's cell
			// and the cell behind it, which clears the sprite's previous position.
			drawVisibleMap(g, tileX * 7, tileY * 7, screenTimer % 3);
			g.setClip(1, bottomBarY, 25, 12);
			g.drawImage(menuImage, 1, bottomBarY, 0x14);
			break;

		case 11:
			// Shifts the view two cells per frame in the direction of travel.
			drawMap(g, tileX * 7 + screenTimer * 2 * dirX[facing], tileY * 7 + screenTimer * 2 * dirY[facing]);
			break;

		case 12:
			clearScreen(g);
			// Rows close in over frames 0 to 5, then columns open out over frames 6 to 9.
			if(screenTimer < 6)
				drawRowWipe(g, tileX * 7, tileY * 7, screenTimer);
			else
				drawWallFx(g, tileX * 7, tileY * 7, 10 - screenTimer);
			break;

		case 13:
		{
			drawMap(g, tileX * 7, tileY * 7);
			int i2 = roomX + dirX[facing];
			int l3 = roomY + dirY[facing];
			// Door opening: the door sprite rises 2 pixels per frame over the doorway.
			drawTile(g, 8, i2 * 32 + tileOffsetX, l3 * 32 + tileOffsetY);
			drawTile(g, 29, i2 * 32 + tileOffsetX, l3 * 32 + tileOffsetY - screenTimer * 2);
			drawTile(g, 59, i2 * 32 + tileOffsetX, (l3 - 1) * 32 + tileOffsetY);
			drawFrame(g);
			break;
		}

		case 20:
			g.setClip(0, 0, 240, 320);
			clearScreen(g);
			drawShop(g);
			g.setClip(1, bottomBarY, 25, 12);
			g.drawImage(backImage, 2, bottomBarY, 0x14);
			break;

		case 21:
			g.setClip(0, 0, 240, 320);
			clearScreen(g);
			drawHospital(g);
			g.setClip(1, bottomBarY, 25, 12);
			g.drawImage(backImage, 2, bottomBarY, 0x14);
			break;

		case 30:
			clearScreen(g);
			if(screenTimer % 2 == 0)
				drawMap(g, tileX * 7, tileY * 7);
			break;

		case 31:
			// The floor strip is drawn every frame; the screen is cleared first only on a full
			// redraw or a redraw request.
			if(fullRedraw != 0 || drawPhase == 2)
			{
				clearScreen(g);
				drawDungeonFloor(g);
			}
			drawDungeonFloor(g);
			switch(battleSubState)
			{
			default:
				break;

			case 0:
			{
				setColorRgb(g, 0, 0, 0);
				fillRect(g, 0, 200, 240, 65);
				setColorRgb(g, 255, 255, 255);
				drawRect(g, 0, 200, 239, 64);
				int l4 = wobbleTable[screenTimer % 8 * 2 * 2] * 95 / 100 + 160;
				for(int j2 = 0; j2 < 4; j2++)
				{
					if(j2 == 1 && countItem(8) <= 0)
						continue;
					if(j2 != cursor)
						setColorRgb(g, 0, 192, 192);
					else
						setColorRgb(g, l4, l4, l4);
					// Two columns 120 pixels apart at x 60 and 180, with rows 18 pixels apart.
					drawTextCenteredX(g, menuLabels[j2], 60 + (j2 % 2) * 240 / 2, 223 + (j2 / 2) * 18);
				}

				break;
			}

			case 1:
			case 3:
			{
				setColorRgb(g, 0, 0, 0);
				fillRect(g, 0, 200, 240, 65);
				setColorRgb(g, 255, 255, 255);
				drawRect(g, 0, 200, 239, 64);
				int i3 = (battleSubState - 1) / 2;
				setColorRgb(g, 0, 192, 192);
				int i4;
				// Shows the previous and next held memories, with their AP costs, around the
				// current one. An entry equal to the current memory means there is none on that
				// side.
				if((i4 = prevMemorySlot(selectedMemory[i3])) != selectedMemory[i3])
					drawCenteredText(g, memoryNames[i4] + " (" + memoryStats[i4 * 4 + 2] + ")", 211);
				int k5 = wobbleTable[screenTimer % 8 * 2 * 2] * 95 / 100 + 160;
				setColorRgb(g, k5, k5, k5);
				drawCenteredText(g, memoryNames[selectedMemory[i3]] + " (" + memoryStats[selectedMemory[i3] * 4 + 2] + ")", 231);
				setColorRgb(g, 0, 192, 192);
				int j5;
				if((j5 = nextMemorySlot(selectedMemory[i3])) != selectedMemory[i3])
					drawCenteredText(g, memoryNames[j5] + " (" + memoryStats[j5 * 4 + 2] + ")", 251);
				g.setClip(1, bottomBarY, 25, 12);
				g.drawImage(backImage, 1, bottomBarY, 0x14);
				break;
			}

			case 2:
			case 4:
				drawAttackAnim(g, (battleSubState - 1) / 2);
				g.setClip(1, bottomBarY, 25, 12);
				g.drawImage(backImage, 1, bottomBarY, 0x14);
				break;
			}
			break;

		case 32:
		case 34:
		case 35:
		case 37:
			if(fullRedraw != 0)
			{
				clearScreen(g);
				drawDungeonFloor(g);
			}
			break;

		case 33:
		case 36:
		case 38:
			clearScreen(g);
			drawDungeonFloor(g);
			break;

		case 39:
			clearScreen(g);
			drawRowWipe(g, tileX * 7, tileY * 7, 5 - animFrame);
			break;

		case 50:
		{
			clearScreen(g);
			drawMessageBox(g, "Menu");
			int k4 = wobbleTable[screenTimer % 8 * 2 * 2] * 95 / 100 + 160;
			for(int k3 = 0; k3 < 4; k3++)
			{
				if(k3 != cursor)
					setColorRgb(g, 0, 192, 192);
				else
					setColorRgb(g, k4, k4, k4);
				drawCenteredText(g, statusMenuLabels[k3], 50 + k3 * 22);
			}

			setColorRgb(g, 192, 192, 192);
			drawCenteredText(g, "HP" + zeroPad(hp, 3) + " Area " + zeroPad(areaIndex, 2), 138);
			g.setClip(1, bottomBarY, 25, 12);
			g.drawImage(backImage, 1, bottomBarY, 0x14);
			g.setClip(quitButtonX, bottomBarY, 25, 12);
			g.drawImage(quitImage, quitButtonX, bottomBarY, 0x14);
			break;
		}

		case 51:
			clearScreen(g);
			drawMessageBox(g, "Status");
			setColorRgb(g, 255, 255, 255);
			drawCenteredText(g, "HP/MHP " + spacePad(hp, 3) + "/" + spacePad(maxHp, 3), 48);
			drawCenteredText(g, "AP/MAP " + spacePad(ap, 3) + "/" + spacePad(maxAp, 3), 66);
			drawCenteredText(g, "S T R    " + spacePad(strength, 4), 84);
			drawCenteredText(g, "D E F    " + spacePad(defense, 4), 102);
			drawCenteredText(g, "A G I    " + spacePad(agility, 4), 120);
			drawCenteredText(g, "G O L D  " + spacePad(gold, 4), 138);
			g.setClip(1, bottomBarY, 25, 12);
			g.drawImage(backImage, 1, bottomBarY, 0x14);
			break;

		case 52:
		{
			clearScreen(g);
			drawMessageBox(g, "Items" + spacePad(itemCursor + 1, 2) + "/" + spacePad(24, 2));
			int i5 = wobbleTable[screenTimer % 8 * 2 * 2] * 95 / 100 + 160;
			setColorRgb(g, i5, i5, i5);
			g.setClip(1, bottomBarY, 25, 12);
			g.drawImage(backImage, 1, bottomBarY, 0x14);
			g.setClip(0, 0, 240, 266);
			// Eight rows from itemCursor. The first row uses the pulse colour and the rest cyan.
			for(int l5 = 0; l5 < 8; l5++)
			{
				if(l5 + itemCursor < 24)
					drawCenteredText(g, itemNames[items[l5 + itemCursor]], 50 + l5 * 24);
				setColorRgb(g, 0, 192, 192);
			}

			break;
		}

		case 53:
		{
			clearScreen(g);
			drawMessageBox(g, "Setting");
			int j6 = wobbleTable[screenTimer % 8 * 2 * 2] * 95 / 100 + 160;
			setColorRgb(g, 255, 255, 255);
			drawCenteredText(g, "Sound            ", 50);
			drawCenteredText(g, "Battle Messages                 ", 78);
			if(cursor == 0)
				setColorRgb(g, j6, j6, j6);
			if(cursor == 1)
				setColorRgb(g, 0, 192, 192);
			if(soundLevel == 0)
				drawCenteredText(g, "                          O F F", 50);
			if(soundLevel == 1)
				drawCenteredText(g, "                           L O W", 50);
			if(soundLevel == 2)
				drawCenteredText(g, "                           M E D", 50);
			if(soundLevel == 3)
				drawCenteredText(g, "                           H I G H", 50);
			if(cursor == 0)
				setColorRgb(g, 0, 192, 192);
			if(cursor == 1)
				setColorRgb(g, j6, j6, j6);
			if(textSpeed == 0)
				drawCenteredText(g, "                                Fast", 78);
			if(textSpeed == 1)
				drawCenteredText(g, "                               Normal", 78);
			if(textSpeed == 2)
				drawCenteredText(g, "                                Slow", 78);
			g.setClip(1, bottomBarY, 25, 12);
			g.drawImage(backImage, 1, bottomBarY, 0x14);
			break;
		}

		case 54:
			clearScreen(g);
			drawMessageBox(g, "Save");
			if(cursor < 2)
			{
				for(int j7 = 0; j7 < 3; j7++)
				{
					setColorRgb(g, 0, 0, 255 - j7 * 64);
					// Three blue bands 35 pixels high at y 231, 216 and 201, darker each time,
					// behind the prompt box.
					fillRect(g, 0, 266 - (j7 + 1) * 15 - 5 - 5 - 5 - 5, 240, 35);
				}

				setColorRgb(g, 255, 255, 255);
				drawRect(g, 0, 200, 239, 65);
				drawCenteredText(g, "Would you like to ", 213);
				drawCenteredText(g, "save your game?", 231);
				int k8 = wobbleTable[screenTimer % 8 * 2 * 2] * 95 / 100 + 160;
				if(cursor == 0)
					setColorRgb(g, k8, k8, k8);
				else
					setColorRgb(g, 0, 0, 0);
				drawCenteredText(g, "Yes             ", 251);
				if(cursor == 1)
					setColorRgb(g, k8, k8, k8);
				else
					setColorRgb(g, 0, 0, 0);
				drawCenteredText(g, "               No", 251);
			} else
			if(loadProgress > 0)
				drawProgressBar(g, "Saving", loadProgress, loadMax);
			break;

		case 55:
		{
			clearScreen(g);
			drawMessageBox(g, "Area selection");
			int l7 = wobbleTable[screenTimer % 8 * 2 * 2] * 95 / 100 + 160;
			for(int i8 = 0; i8 < (maxAreaReached - 1) / 5 + 1; i8++)
			{
				if(i8 == cursor)
					setColorRgb(g, l7, l7, l7);
				else
					setColorRgb(g, 0, 192, 192);
				drawCenteredText(g, "Area    " + spacePad(i8 * 5 + 1, 2), 50 + i8 * 15);
			}

			g.setClip(1, bottomBarY, 25, 12);
			g.drawImage(backImage, 1, bottomBarY, 0x14);
			g.setClip(0, 0, 240, 320);
			break;
		}

		case 62:
		{
			clearScreen(g);
			drawMessageBox(g, "Menu");
			int j8 = 0;
			g.setClip(1, bottomBarY, 25, 12);
			g.drawImage(backImage, 1, bottomBarY, 0x14);
			g.setClip(0, 0, 240, 320);
			if(cursor < 2)
			{
				for(j8 = 0; j8 < 3; j8++)
				{
					setColorRgb(g, 0, 0, 255 - j8 * 64);
					fillRect(g, 0, 266 - (j8 + 1) * 15 - 5 - 5 - 5 - 5, 240, 35);
				}

				setColorRgb(g, 255, 255, 255);
				drawRect(g, 0, 200, 239, 65);
				drawCenteredText(g, "Do you really quit ", 213);
				drawCenteredText(g, "the game?", 231);
				int l9 = wobbleTable[screenTimer % 8 * 2 * 2] * 95 / 100 + 160;
				if(cursor == 0)
					setColorRgb(g, l9, l9, l9);
				else
					setColorRgb(g, 0, 0, 0);
				drawCenteredText(g, "Yes             ", 251);
				if(cursor == 1)
					setColorRgb(g, l9, l9, l9);
				else
					setColorRgb(g, 0, 0, 0);
				drawCenteredText(g, "               No", 251);
			} else
			if(loadProgress > 0)
				drawProgressBar(g, "Exit", loadProgress, loadMax);
			break;
		}
		}
		// Second pass: sprites for the scene, and the HP panel request for battle scenes.
		switch(drawScreen)
		{
		default:
			break;

		case 0:
			clearScreen(g);
			break;

		case 10:
			drawPlayerSprite(g);
			break;

		case 11:
			drawPlayerSprite(g);
			break;

		case 13:
			drawPlayerSprite(g);
			break;

		case 30:
			if(screenTimer % 2 == 0)
				drawPlayerSprite(g);
			break;

		case 31:
			drawCursorFx(g, 3);
			drawCursorBar(g, 0);
			drawFlags |= 4;
			break;

		case 32:
			drawCursorFx(g, 3);
			drawCursorBar(g, 0);
			drawFlags |= 4;
			break;

		case 33:
		{
			int k6 = actionOrder[actionIndex];
			drawCursorFx(g, k6);
			if(k6 > 3)
				drawCursorBar(g, 0);
			if(k6 == 3)
			{
				if(animFrame < 15)
					drawMemoryIcon(g, selectedMemory[0], attackMode[0], animFrame - 4, 0);
				else
				if(cursor == 1)
					drawMemoryIcon(g, selectedMemory[1], attackMode[1], (animFrame - 4) - 15, 1);
				drawCursorBar(g, 1);
				if(messageText != null)
					drawFlags |= 1;
			}
			if(k6 < 3)
			{
				if(armEffect[1] > 0)
				{
					drawMemoryIcon(g, armEffect[0] + 7, 0, animFrame - 4, 0);
					drawCursorBar(g, 1);
				} else
				if(hitMatrix[0][3] == 0)
					drawCursorBar(g, 2);
				else
					drawCursorBar(g, 0);
			}
			drawFlags |= 4;
			break;
		}

		case 34:
			drawCursorFx(g, 3);
			drawCursorBar(g, 0);
			drawFlags |= 4;
			break;

		case 35:
			drawCursorFx(g, 3);
			drawCursorBar(g, 0);
			drawFlags |= 4;
			break;

		case 36:
			drawEnemySprites(g);
			drawCursorBar(g, 0);
			drawFlags |= 4;
			break;

		case 37:
			drawCursorFx(g, 3);
			drawCursorBar(g, 0);
			drawFlags |= 4;
			break;

		case 38:
			drawCursorFx(g, 3);
			drawCursorBar(g, screenTimer / 2 % 2 * 3);
			drawFlags |= 4;
			break;
		}
		if(screen == 60)
			drawFlags |= 1;  //Draw message
		if(screen == 61)
			drawFlags |= 2;  //Draw choice between Yes and No
		g.setClip(0, 0, 240, 320);
		// Any screen but 61 uses the standard box: three text lines, or two lines plus the yes/no
		// row.
		if(screen != 61)
		{
			if((drawFlags & 1) != 0 || (drawFlags & 2) != 0)
			{
				for(int k7 = 0; k7 < 3; k7++)
				{
					setColorRgb(g, 0, 0, 255 - k7 * 64);
					fillRect(g, 0, 266 - (k7 + 1) * 15 - 5 - 5 - 5 - 5, 240, 35);
				}

				setColorRgb(g, 255, 255, 255);
				drawRect(g, 0, 200, 239, 65);
				drawTextAt(g, messageText.substring(messageStart, messageBreak1), 4, 208);
				drawTextAt(g, messageText.substring(messageBreak1, messageBreak2), 4, 228);
				if((drawFlags & 1) != 0)
					drawTextAt(g, messageText.substring(messageBreak2, messageBreak3), 4, 248);
				if((drawFlags & 2) != 0)
				{
					int l9 = wobbleTable[screenTimer % 8 * 2 * 2] * 95 / 100 + 160;
					if(cursor == 0)
						setColorRgb(g, l9, l9, l9);
					else
						setColorRgb(g, 0, 0, 0);
					drawCenteredText(g, "Yes          ", 246);
					if(cursor == 1)
						setColorRgb(g, l9, l9, l9);
					else
						setColorRgb(g, 0, 0, 0);
					drawCenteredText(g, "            No", 246);
				}
				setColorRgb(g, 0, 0, 0);
				fillRect(g, 1, 270, 25, 25);
			}
		} else
		{
			// Screen 61 uses a taller box that shows three text lines and the yes/no row together.
			if((drawFlags & 1) != 0 || (drawFlags & 2) != 0)
			{
				for(int i7 = 0; i7 < 3; i7++)
				{
					setColorRgb(g, 0, 0, 255 - i7 * 64);
					fillRect(g, 0, 266 - (i7 + 1) * 15 - 5 - 5 - 5 - 5 - 10, 240, 45);
				}

				setColorRgb(g, 255, 255, 255);
				drawRect(g, 0, 190, 239, 75);
				drawTextAt(g, messageText.substring(messageStart, messageBreak1), 4, 202);
				drawTextAt(g, messageText.substring(messageBreak1, messageBreak2), 4, 223);
				drawTextAt(g, messageText.substring(messageBreak2, messageBreak3), 4, 243);
				int j9 = wobbleTable[screenTimer % 8 * 2 * 2] * 95 / 100 + 160;
				if(cursor == 0)
					setColorRgb(g, j9, j9, j9);
				else
					setColorRgb(g, 0, 0, 0);
				drawCenteredText(g, "                         Yes          ", 251);
				if(cursor == 1)
					setColorRgb(g, j9, j9, j9);
				else
					setColorRgb(g, 0, 0, 0);
				drawCenteredText(g, "                                          No", 251);
				if((drawFlags & 1) != 0 && (drawFlags & 2) != 0)
				{
					int k10 = wobbleTable[screenTimer % 8 * 2 * 2] * 95 / 100 + 160;
					if(cursor == 0)
						setColorRgb(g, k10, k10, k10);
					else
						setColorRgb(g, 0, 0, 0);
					drawCenteredText(g, "                         Yes          ", 251);
					if(cursor == 1)
						setColorRgb(g, k10, k10, k10);
					else
						setColorRgb(g, 0, 0, 0);
					drawCenteredText(g, "                                          No", 251);
				}
			}
		}
		// HP and AP panel in the top-left corner during battle.
		if((drawFlags & 4) != 0)
		{
			setColorRgb(g, 0, 0, 255);
			fillRect(g, 0, 5, 70, 47);
			setColorRgb(g, 255, 255, 255);
			drawRect(g, 0, 5, 69, 46);
			drawTextCenteredX(g, "HP:" + spacePad(hp, 3), 35, 20);
			drawTextCenteredX(g, "AP:" + spacePad(ap, 3), 35, 35);
		}
		// The red flash lasts one frame. Resetting screenTimer makes the next frame a full redraw,
		// which paints over it.
		if(hitFlash != 0)
		{
			screenTimer = 0;
			hitFlash = 0;
			setColorRgb(g, 255, 0, 0);
			fillRect(g, 0, 0, canvasWidth, canvasHeight);
		}
		drawPhase = 2;
	}

	/**
	 * Draws the 9 by 9 cells from -1 to 7 around the room at world cell (i, j), so the edges of
	 * neighbouring rooms show, then masks everything outside the play area.
	 */
	private void drawMap(Graphics g, int i, int j)
	{
		for(int k = -1; k < 8; k++)
		{
			for(int l = -1; l < 8; l++)
				drawTile(g, tileAt(i + l, j + k) + 1, l * 32 + tileOffsetX, k * 32 + tileOffsetY);

		}

		drawFrame(g);
	}

	private void drawVisibleMap(Graphics g, int i, int j, int k)
	{
		// k = screenTimer % 3 picks rows k - 1, k + 2 and k + 5, so every row is checked once
		// every three frames.
		for(int l = -1 + k; l < 8; l += 3)
			for(int i1 = -1; i1 < 8; i1++)
				if(tileAnimates(i + i1, j + l) != 0)
					drawTile(g, tileAt(i + i1, j + l) + 1, i1 * 32 + tileOffsetX, l * 32 + tileOffsetY);

		int x = roomX;
		int y = roomY;
		drawTile(g, tileAt(i + x, j + y) + 1, x * 32 + tileOffsetX, y * 32 + tileOffsetY);
		int behindX = x - dirX[facing];
		int behindY = y - dirY[facing];
		drawTile(g, tileAt(i + behindX, j + behindY) + 1, behindX * 32 + tileOffsetX, behindY * 32 + tileOffsetY);
		drawFrame(g);
	}

	/**
	 * Draws rows k - 1 through 7 - k, losing a row at the top and the bottom per step. k 0 is the
	 * full view, and k 4 leaves only row 3.
	 */
	private void drawRowWipe(Graphics g, int i, int j, int k)
	{
		for(int l = -1 + k; l < 8 - k; l++)
		{
			for(int i1 = -1; i1 < 8; i1++)
				drawTile(g, tileAt(i + i1, j + l) + 1, i1 * 32 + tileOffsetX, l * 32 + tileOffsetY);

		}

		drawFrame(g);
	}

	/**
	 * Screen 12 passes 10 - screenTimer, so frame 6 shows only column 3 and frame 9 shows columns
	 * 0 to 6.
	 */
	private void drawWallFx(Graphics g, int i, int j, int k)
	{
		for(int l = -1; l < 8; l++)
		{
			for(int i1 = -1 + k; i1 < 8 - k; i1++)
				drawTile(g, tileAt(i + i1, j + l) + 1, i1 * 32 + tileOffsetX, l * 32 + tileOffsetY);

		}

		drawFrame(g);
	}

	/**
	 * Blacks out the margins around the 240 by 266 play area, which the -1 and 7 rows and columns
	 * spill into.
	 */
	private void drawFrame(Graphics g)
	{
		setColorRgb(g, 0, 0, 0);
		fillRect(g, -offsetX, -offsetY, 240 + offsetX * 2, offsetY);
		fillRect(g, -offsetX, 266, 240 + offsetX * 2, offsetY + 1);
		fillRect(g, -offsetX, 0, offsetX, 266);
		fillRect(g, 240, 0, offsetX, 266);
	}

	/**
	 * Shop scene: header boxes, the shop image and six rows, with the cursor row in yellow.
	 */
	private void drawShop(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		setColorRgb(g, 0, 0, 255);
		fillRect(g, 0, 0, 90, 49);
		fillRect(g, 170, 0, 100, 49);
		setColorRgb(g, 255, 255, 255);
		drawRect(g, 0, 0, 89, 48);
		drawRect(g, 170, 0, 69, 48);
		drawTextCenteredX(g, "Shop", 45, 26);
		drawTextCenteredX(g, spacePad(gold, 3) + "G", 203, 26);
		drawTile(g, 63, 90, 0);
		setColorRgb(g, 192, 192, 192);
		for(int i = 0; i < 6; i++)
		{
			if(i == cursor)
				setColorRgb(g, 255, 255, 0);
			drawTextAt(g, itemNames[i + 1], 18, 80 + 20 * i);
			drawTextCenteredX(g, spacePad(shopPrices[i], 3) + "G", 200, 80 + 20 * i);
			if(i == cursor)
				setColorRgb(g, 192, 192, 192);
		}

		drawFrame(g);
	}

	private void drawHospital(Graphics g)
	{
		setColorRgb(g, 0, 0, 255);
		fillRect(g, 0, 0, 90, 49);
		fillRect(g, 170, 0, 100, 49);
		setColorRgb(g, 255, 255, 255);
		drawRect(g, 0, 0, 89, 48);
		drawRect(g, 170, 0, 69, 48);
		drawTextCenteredX(g, "Hospital", 47, 26);
		drawTextCenteredX(g, "Free", 200, 26);
		drawTile(g, 64, 90, 0);
		if(screenTimer > 5)
		{
			setColorRgb(g, 255, 255, 255);
			drawCenteredText(g, messageTexts[33], 115);
			drawCenteredText(g, messageTexts[42], 140);
		}
		drawFrame(g);
	}

	private void drawDungeonFloor(Graphics g)
	{
		// Picks the floor strip by area group: id 68 for areas 1 to 5, down to 65 for areas 16 to
		// 20. In the town, (0 - 1) / 5 is 0 in Java, so 68 as well.
		int i = (areaIndex - 1) / 5;
		int j = 0;
		// While the floor shakes, each frame shifts it by -2 to 2 pixels.
		if(shakeOffset > 0)
			j = randomInt(5) - 2;
		for(int k = -1; k < 9; k++)
			drawTile(g, 3 - i + 65, k * 32 + j, 49);

		drawFrame(g);
	}

	private void drawMessageBox(Graphics g, String title)
	{
		setColorRgb(g, 0, 0, 0);
		fillRect(g, 0, 0, 240, 266);
		setColorRgb(g, 0, 0, 255);
		fillRect(g, 2, 0, 238, 30);
		setColorRgb(g, 255, 255, 255);
		drawRect(g, 0, 0, 239, 265);
		drawRect(g, 2, 2, 235, 261);
		drawCenteredText(g, title, 15);
		drawFrame(g);
	}

	private void drawPlayerSprite(Graphics g)
	{
		// Walking frames alternate every 2 frames. Mid-step, the sprite is drawn 8 pixels along
		// the direction of travel.
		if(moving == 0)
			drawScaledSprite(g, 69 + facing * 2 + screenTimer / 2 % 2, roomX * 32 + tileOffsetX, roomY * 32 + tileOffsetY);
		else
			drawScaledSprite(g, 69 + facing * 2 + screenTimer / 2 % 2, roomX * 32 + dirX[facing] * 8 + tileOffsetX, roomY * 32 + dirY[facing] * 8 + tileOffsetY);
	}

	/**
	 * Draws battle pose 77 + i at x 2. Pose 1 steps 8 pixels forward, and pose 2 jitters 2 pixels
	 * on odd animFrame values.
	 */
	private void drawCursorBar(Graphics g, int i)
	{
		int j = 2;
		if(i == 1)
			j += 8;
		if(i == 2)
			j += animFrame % 2 * 2;
		drawScaledSprite(g, 77 + i, j, 125);
	}

	/**
	 * Draws every live, visible enemy. The enemy in slot i is nudged 4 pixels left as the actor;
	 * an i of 3 or more nudges none.
	 */
	private void drawCursorFx(Graphics g, int i)
	{
		for(int j = 0; j < 3; j++)
		{
			int k = 0;
			if(j == i)
				k = -4;
			if(enemyHp[j] > 0 && enemyHidden[j] == 0)
				drawScaledSprite(g, 81 + enemyStats[enemyType[j] * 5 + 4], slotPositions[j * 2 + 0] + k, slotPositions[j * 2 + 1]);
		}

	}

	/**
	 * Like drawCursorFx without the nudge, but the slot named in hitMatrix[0][3] slides in from
	 * the right as the summoned ally.
	 */
	private void drawEnemySprites(Graphics g)
	{
		for(int i = 0; i < 3; i++)
			if(hitMatrix[0][3] - 2 == i)
				drawScaledSprite(g, 81 + enemyStats[enemyType[i] * 5 + 4], slotPositions[i * 2 + 0] + 66 - animFrame * 6, slotPositions[i * 2 + 1]);
			else
			if(enemyHp[i] > 0 && enemyHidden[i] == 0)
				drawScaledSprite(g, 81 + enemyStats[enemyType[i] * 5 + 4], slotPositions[i * 2 + 0], slotPositions[i * 2 + 1]);

	}

	/**
	 * Boxes each targeted live enemy in the pulse colour: 65 pixels square for types below 8 and
	 * 81 for larger sprites.
	 */
	private void drawAttackAnim(Graphics g, int i)
	{
		int k = wobbleTable[screenTimer % 8 * 2 * 2] * 95 / 100 + 160;
		setColorRgb(g, k, k, k);
		for(int l = 0; l < 3; l++)
		{
			if(enemyHp[l] <= 0 || attackMode[i] != l && attackMode[i] != 3)
				continue;
			if(enemyType[l] < 8)
				drawRect(g, slotPositions[l * 2 + 0] - 1, slotPositions[l * 2 + 1] - 1, 65, 65);
			else
				drawRect(g, slotPositions[l * 2 + 0] - 1, slotPositions[l * 2 + 1] - 1, 81, 81);
		}

	}

	/**
	 * Places memory i's icon (sprite 90 + i) beside the player and picks its effect kind k2. k is
	 * the effect frame; negative values show only the icon.
	 */
	private void drawMemoryIcon(Graphics g, int i, int j, int k, int l)
	{
		int j1 = 0;
		int i2 = 0;
		int k2 = 0;
		if(i == 0)
		{
			j1 = 30;
			i2 = 124;
			k2 = 4;
		}
		if(i == 1)
		{
			j1 = 28;
			i2 = 137;
			k2 = 0;
		}
		if(i == 2)
		{
			j1 = 28;
			i2 = 137;
			k2 = 0;
		}
		if(i == 3)
		{
			j1 = 29;
			i2 = 124;
			k2 = 3;
		}
		if(i == 4)
		{
			j1 = 28;
			i2 = 132;
			k2 = 1;
		}
		if(i == 5)
		{
			j1 = 32;
			i2 = 133;
			k2 = 2;
		}
		if(i == 6)
		{
			j1 = 0;
			i2 = 127;
			k2 = 1;
		}
		if(i == 7)
		{
			j1 = 35;
			i2 = 130;
			k2 = 5;
		}
		if(i == 8)
		{
			j1 = 35;
			i2 = 125;
			k2 = 5;
		}
		j1 += 8;
		drawScaledSprite(g, 90 + i, j1, i2);
		if(k >= 0)
			drawMemoryEffect(g, k2, j, k, l);
	}

	private void drawMemoryEffect(Graphics g, int i, int j, int k, int l)
	{
		if(i == 2)
		{
			for(int l1 = 0; l1 < 2; l1++)
				drawSpriteAt(g, 102, 20, 67 - l1 * 32);

		}
		// Targets run from slot j % 3 up to j, capped at 2. A single target j gives just j, and
		// mode 3 gives slots 0 to 2.
		for(int i2 = j % 3; i2 < j + 1 && i2 < 3; i2++)
			if(enemyHp[i2] > 0)
			{
				if(i == 0)
				{
					// Kinds 0 and 1 fly a projectile in over 3 frames, 13 pixels per frame from 28
					// pixels left of the slot's inner point, then show an impact sprite.
					int j2 = slotPositions[i2 * 2 + 0] + 12 - 40 + (40 * k) / 3;
					int k2 = slotPositions[i2 * 2 + 1] + 12;
					int i3 = 99;
					if(k >= 3)
					{
						j2 = slotPositions[i2 * 2 + 0] + 8;
						k2 = slotPositions[i2 * 2 + 1] + 8;
						i3 = 103;
					}
					if(k < 5)
						drawScaledSprite(g, i3, j2, k2);
					// Frames 3 to 6 blink the enemy only when this arm did not miss it; after a
					// miss it stays visible.
					if(k >= 3 && k <= 6 && hitMatrix[l][i2] == 0)
						enemyHidden[i2] = k % 2;
				}
				if(i == 1)
				{
					int k3 = slotPositions[i2 * 2 + 0] + 12 - 40 + (40 * k) / 3;
					int i4 = slotPositions[i2 * 2 + 1] + 12;
					int k4 = 100;
					if(k >= 3)
					{
						k3 = slotPositions[i2 * 2 + 0] + 8;
						i4 = slotPositions[i2 * 2 + 1] + 8;
						k4 = 101;
					}
					if(k < 5)
						drawScaledSprite(g, k4, k3, i4);
					if(k >= 3 && k <= 6 && hitMatrix[l][i2] == 0)
						enemyHidden[i2] = k % 2;
				}
				// Kind 2 draws a two-segment beam over the target and blinks it on frames 4 to 8.
				if(i == 2)
				{
					for(int l2 = 0; l2 < 2; l2++)
						drawSpriteAt(g, 102, slotPositions[i2 * 2 + 0] + 8, slotPositions[i2 * 2 + 1] - 32 + l2 * 32);

					if(k >= 4 && k <= 8 && hitMatrix[l][i2] == 0)
						enemyHidden[i2] = k % 2;
				}
				if(i == 3)
				{
					drawSpriteAt(g, 104, slotPositions[i2 * 2 + 0] + 8, slotPositions[i2 * 2 + 1] + 4);
					if(k >= 2 && k <= 6 && hitMatrix[l][i2] == 0)
						enemyHidden[i2] = k % 2;
				}
				if(i == 4)
				{
					if(k >= 0 && k < 2)
						drawScaledSprite(g, 103, slotPositions[i2 * 2 + 0] + 8, slotPositions[i2 * 2 + 1] + 8);
					if(k >= 2 && k <= 6 && hitMatrix[l][i2] == 0)
						enemyHidden[i2] = k % 2;
				}
			}

	}

	private void drawProgressBar(Graphics g, String label, int step, int steps)
	{
		setColorRgb(g, 255, 255, 255);
		drawCenteredText(g, label, 48);
		drawRect(g, 10, 70, 100, 10);
		g.setColor(0, 0, 255);
		// Width is 99 * (step + 1) / steps, so steps must be nonzero.
		fillRect(g, 11, 71, (99 * (step + 1)) / steps, 9);
	}

	private void showMessage(String text, int nextScreen)
	{
		// Pads with 133 spaces so that wrapMessage and later pages never run past the end of the
		// string. Only screen changes, leaving drawScreen as it was.
		messageText = text;
		messageText = messageText + "                                                                                                                                     ";
		messageStart = 0;
		wrapMessage();
		messageNextMode = nextScreen;
		screen = 60;
		screenTimer = 0;
	}

	private void showChoice(String text, int nextScreen)
	{
		// Same as showMessage but opens screen 61 with its yes/no row.
		messageText = text;
		messageText = messageText + "                                                                                                                                     ";
		messageStart = 0;
		wrapMessage();
		messageNextMode = nextScreen;
		screen = 61;
		screenTimer = 0;
	}

	/**
	 * Each line ends where the substring from its start through the next character reaches 23
	 * bytes, so it holds 22 bytes; from 0 the breaks fall at 22, 44 and 66. Starting 8 past the
	 * line start only saves loop steps. Byte length is measured, so multi-byte characters shorten
	 * a line.
	 */
	private void wrapMessage()
	{
		messageBreak1 = messageStart + 8;
		while(messageText.substring(messageStart, messageBreak1 + 1).getBytes().length < 23)
			messageBreak1++;

		messageBreak2 = messageBreak1 + 8;
		while(messageText.substring(messageBreak1, messageBreak2 + 1).getBytes().length < 23)
			messageBreak2++;

		messageBreak3 = messageBreak2 + 8;
		while(messageText.substring(messageBreak2, messageBreak3 + 1).getBytes().length < 23)
			messageBreak3++;
	}

	private int findLineBreak(int line)
	{
		// Returns the offset where the given line starts, counting 22-byte lines from the start of
		// messageText, not from messageStart. Example: findLineBreak(3) is 66, the start of the
		// second page. Battle and victory text pass multiples of 3, so each result starts on a
		// fresh page.
		int j = 0;
		for(int l = 0; l < line; l++)
		{
			int i1;
			for(i1 = j + 8; messageText.substring(j, i1 + 1).getBytes().length < 23; i1++);
			j = i1;
		}

		return j;
	}
				
	private void setFlag(int flag)
	{
		// Flags live in bits 0 to 15 of flagBits, the part that saveState stores.
		flagBits |= 1 << flag;
	}

	private int getFlag(int flag)
	{
		return (flagBits >> flag) & 1;
	}

	/**
	 * Insertion sort that moves each filled slot left past empty or larger ones: [0, 5, 2] becomes
	 * [2, 5, 0].
	 */
	private void sortItems()
	{
		for(int i = 1; i < 24; i++)
		{
			for(int j = i - 1; j >= 0 && (items[j] > items[j + 1] || items[j] == 0) && items[j + 1] > 0; j--)
			{
				int k = items[j];
				items[j] = items[j + 1];
				items[j + 1] = k;
			}

		}

	}

	/**
	 * Puts item in the first empty slot and returns 1, or returns 0 when all 24 slots are used.
	 */
	private int addItem(int item)
	{
		int j = 0;
		for(int k = 0; k < 24 && j == 0; k++)
			if(items[k] == 0)
			{
				items[k] = item;
				j++;
			}

		sortItems();
		return j;
	}

	/**
	 * Clears the given slot and shifts every later slot left by one, keeping empties at the end.
	 */
	private void removeItem(int slot)
	{
		// Example: [1, 3, 5, 0] with slot 1 removed becomes [1, 5, 0, 0].
		int j = 0;
		for(int k = 0; k < 24; k++)
			if(j == 0)
			{
				if(k == slot)
				{
					items[k] = 0;
					j++;
				}
			} else
			{
				items[k - 1] = items[k];
				items[k] = 0;
			}

	}

	private int countItem(int item)
	{
		int j = 0;
		for(int k = 0; k < 24; k++)
			if(items[k] == item)
				j++;

		return j;
	}

	/**
	 * Type is ((areaIndex - 1) / 4 - 1) * 2 plus 0 to 3, folded back into range. Area 1 gives -2
	 * to 1, then 0 or 1; area 9 gives 2 to 5; area 13 gives 4 to 7, and 6 and 7 drop to 4 and 5
	 * below area 16. The slot starts at full HP.
	 */
	private void pickEnemy(int slot)
	{
		enemyType[slot] = ((areaIndex - 1) / 4 - 1) * 2 + randomInt(4);
		if(enemyType[slot] < 0)
			enemyType[slot] += 2;
		if(enemyType[slot] > 7)
			enemyType[slot] -= 2;
		if(enemyType[slot] > 5 && areaIndex < 16)
			enemyType[slot] -= 2;
		enemyHp[slot] = enemyStats[enemyType[slot] * 5 + 0];
	}

	private void setEnemy(int slot, int type)
	{
		// Fixed battles place a chosen type at full HP.
		enemyType[slot] = type;
		enemyHp[slot] = enemyStats[enemyType[slot] * 5 + 0];
	}

	/**
	 * Memory m is item 9 + m. Returns the nearest lower memory held, or the given one when there is
	 * none.
	 */
	private int prevMemorySlot(int memory)
	{
		int j;
		for(j = memory - 1; j >= 0 && countItem(j + 9) == 0; j--);
		if(j >= 0)
			memory = j;
		return memory;
	}

	/**
	 * Mirror of prevMemorySlot: the nearest higher memory held, or the given one when there is
	 * none above.
	 */
	private int nextMemorySlot(int memory)
	{
		int j;
		for(j = memory + 1; j < 9 && countItem(j + 9) == 0; j++);
		if(j < 9)
			memory = j;
		return memory;
	}

	private void setScreen(int newScreen)
	{
		// Resets the timer and moves screen and drawScreen together, which is what separates a
		// screen change from a message overlay.
		screenTimer = 0;
		screen = newScreen;
		drawScreen = newScreen;
	}

	/**
	 * Keeps the last width characters: zeroPad(7, 3) is "007". Wider numbers lose their leading
	 * digits.
	 */
	private static String zeroPad(int value, int width)
	{
		String s;
		return (s = "0000" + value).substring(s.length() - width, s.length());
	}

	private static String spacePad(int value, int width)
	{
		// spacePad(7, 3) gives "  7". Four padding spaces limit the width to the number's length
		// plus four.
		String s;
		return (s = "    " + value).substring(s.length() - width, s.length());
	}

	private void saveState()
	{
		// Bytes 4 to 11 hold position, facing and progress, one byte each.
		saveBuffer[4] = (byte)tileX;
		saveBuffer[5] = (byte)tileY;
		saveBuffer[6] = (byte)roomX;
		saveBuffer[7] = (byte)roomY;
		saveBuffer[8] = (byte)areaIndex;
		saveBuffer[9] = (byte)facing;
		saveBuffer[10] = (byte)moving;
		saveBuffer[11] = (byte)maxAreaReached;
		// 16-bit values are stored high byte first: maxHp 300 is stored as 1 and 44.
		saveBuffer[12] = (byte)((maxHp >> 8) & 0xff);
		saveBuffer[13] = (byte)(maxHp & 0xff);
		saveBuffer[14] = (byte)((hp >> 8) & 0xff);
		saveBuffer[15] = (byte)(hp & 0xff);
		saveBuffer[16] = (byte)((maxAp >> 8) & 0xff);
		saveBuffer[17] = (byte)(maxAp & 0xff);
		saveBuffer[18] = (byte)((ap >> 8) & 0xff);
		saveBuffer[19] = (byte)(ap & 0xff);
		saveBuffer[20] = (byte)strength;
		saveBuffer[21] = (byte)defense;
		saveBuffer[22] = (byte)agility;
		saveBuffer[23] = (byte)((gold >> 8) & 0xff);
		saveBuffer[24] = (byte)(gold & 0xff);
		saveBuffer[25] = (byte)((flagBits >> 8) & 0xff);
		saveBuffer[26] = (byte)(flagBits & 0xff);
		saveBuffer[27] = (byte)soundLevel;
		// The sound level also goes into soundBytes[0], the copy that loadState reads.
		soundBytes[0] = (byte)soundLevel;
		saveBuffer[28] = (byte)textSpeed;
		saveBuffer[29] = (byte)spawnRow;
		saveBuffer[30] = (byte)spawnCol;
		saveBuffer[31] = (byte)bonusX;
		saveBuffer[32] = (byte)bonusY;
		saveBuffer[33] = (byte)secretX;
		saveBuffer[34] = (byte)secretY;
		for(int i = 0; i < 24; i++)
			saveBuffer[35 + i] = (byte)items[i];

		// Each map int takes 4 bytes, high byte first, from offset 59.
		for(int j = 0; j < 400; j++)
		{
			saveBuffer[59 + j * 4 + 0] = (byte)((mapData[j] >> 24) & 0xff);
			saveBuffer[59 + j * 4 + 1] = (byte)((mapData[j] >> 16) & 0xff);
			saveBuffer[59 + j * 4 + 2] = (byte)((mapData[j] >> 8) & 0xff);
			saveBuffer[59 + j * 4 + 3] = (byte)(mapData[j] & 0xff);
		}

	}

	private void loadState()
	{
		// Single-byte fields come back as signed bytes, so values up to 127 return unchanged.
		tileX = saveBuffer[4];
		tileY = saveBuffer[5];
		roomX = saveBuffer[6];
		roomY = saveBuffer[7];
		areaIndex = saveBuffer[8];
		facing = saveBuffer[9];
		moving = saveBuffer[10];
		maxAreaReached = saveBuffer[11];
		// Masking undoes sign extension: bytes 1 and 44 give 256 + 44 = 300.
		maxHp = (saveBuffer[12] << 8 & 0xff00) + (saveBuffer[13] & 0xff);
		hp = (saveBuffer[14] << 8 & 0xff00) + (saveBuffer[15] & 0xff);
		maxAp = (saveBuffer[16] << 8 & 0xff00) + (saveBuffer[17] & 0xff);
		ap = (saveBuffer[18] << 8 & 0xff00) + (saveBuffer[19] & 0xff);
		strength = saveBuffer[20];
		defense = saveBuffer[21];
		agility = saveBuffer[22];
		gold = (saveBuffer[23] << 8 & 0xff00) + (saveBuffer[24] & 0xff);
		flagBits = (saveBuffer[25] << 8 & 0xff00) + (saveBuffer[26] & 0xff);
		soundLevel = soundBytes[0];
		if(soundLevel == 0)
		{
			musicOn = 0;   
		}
		textSpeed = saveBuffer[28];
		spawnRow = saveBuffer[29];
		spawnCol = saveBuffer[30];
		bonusX = saveBuffer[31];
		bonusY = saveBuffer[32];
		secretX = saveBuffer[33];
		secretY = saveBuffer[34];
		for(int i = 0; i < 24; i++)
			items[i] = saveBuffer[35 + i];

		for(int j = 0; j < 400; j++)
			mapData[j] = (saveBuffer[59 + j * 4 + 0] << 24 & 0xff000000) + (saveBuffer[59 + j * 4 + 1] << 16 & 0xff0000) + (saveBuffer[59 + j * 4 + 2] << 8 & 0xff00) + (saveBuffer[59 + j * 4 + 3] & 0xff);

	}

	/**
	 * Reads both records into their buffers at startup. When no signed save is present, it writes
	 * defaults; any exception only stamps the signature in memory.
	 */
	private void loadGame()
	{
		try
		{
			readRecord("data", saveBuffer);
			readRecord("sound", soundBytes);
			System.out.println("BEGIN " + soundBytes[0]);
			System.out.println("LOAD DATA" + soundBytes[0]);
			System.out.println("LOAD DATA1111" + soundBytes[1]);
			// Without the "data" signature the buffer holds no save. Sound defaults are set once
			// and marked in soundBytes[1], then a signed empty save is written whose byte 20 is 0,
			// so the title offers no CONTINUE.
			if(saveBuffer[0] != (byte)"data".charAt(0) || saveBuffer[1] != (byte)"data".charAt(1) || saveBuffer[2] != (byte)"data".charAt(2) || saveBuffer[3] != (byte)"data".charAt(3))
			{
				System.out.println("LOAD DATA - " + soundBytes[0]);
				if(soundBytes[1] == 0)
				{
					soundBytes[0] = 2;
					soundLevel = 2;
					soundBytes[1] = 1;
					System.out.println("BEGIN GAME - " + soundBytes[0]);
				}
				soundLevel = soundBytes[0];

				resetSignature();
				writeStore();
			}
		}
		catch(Exception e)
		{
			resetSignature();
		}
	}

	/**
	 * Stores the current sound level in its own record; errors are ignored.
	 */
	final void saveSoundData()
	{
		try
		{
			soundBytes[0] = (byte)soundLevel;
			writeRecord("sound", soundBytes);
			System.out.println("SAVE DATA " + soundBytes[0] + " / " + soundBytes[1]);
		}
		catch(Exception e) { }
	}

	/**
	 * Writes both records; any failure returns false, which the save screen reports.
	 */
	private boolean writeStore()
	{
		try
		{
			System.out.println("ARRAY - " + soundBytes[1]);
			writeRecord("sound", soundBytes);
			writeRecord("data", saveBuffer);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	private void resetSignature()
	{
		saveBuffer[0] = (byte)"data".charAt(0);
		saveBuffer[1] = (byte)"data".charAt(1);
		saveBuffer[2] = (byte)"data".charAt(2);
		saveBuffer[3] = (byte)"data".charAt(3);
	}

	/**
	 * Copies record 1 of the named store into buffer. A RecordStoreException, as from a store with
	 * no record yet, is swallowed after closing the store, which leaves buffer as it was.
	 */
	private static void readRecord(String name, byte buffer[])
		throws RecordStoreException
	{
		RecordStore recordstore = null;

		try
		{	
			byte record[] = (recordstore = RecordStore.openRecordStore(name, true)).getRecord(1);
			recordstore.closeRecordStore();
			recordstore = null;
			for(int i = 0; i < record.length; i++)
				buffer[i] = record[i];

		}
		catch(RecordStoreException e)
		{
			if(recordstore != null)
				recordstore.closeRecordStore();
		}
	}

	/**
	 * Adds the first record or overwrites record 1, so each store holds one record. A failure
	 * closes the store and is rethrown.
	 */
	private static void writeRecord(String name, byte buffer[])
		throws RecordStoreException
	{
		RecordStore recordstore = null;
		try
		{
			if((recordstore = RecordStore.openRecordStore(name, true)).getNumRecords() == 0)
				recordstore.addRecord(buffer, 0, buffer.length);
			else
				recordstore.setRecord(1, buffer, 0, buffer.length);
			recordstore.closeRecordStore();
		}
		catch(RecordStoreException e)
		{
			if(recordstore != null)
				recordstore.closeRecordStore();
			throw e;
		}
	}

	/**
	 * drawScaledSprite and drawSpriteAt both pass straight to drawTile with the same id and
	 * coordinates.
	 */
	private void drawScaledSprite(Graphics g, int id, int x, int y)
	{
		drawSpriteAt(g, id, x, y);
	}

	private void drawSpriteAt(Graphics g, int id, int x, int y)
	{
		drawTile(g, id, x, y);
	}

	/**
	 * Fills the map with one constant, then copies 144 ints into 24 rows of 6 from row 8, ints 2
	 * to 7 of each row. Through tileAt's layout that covers world cells 7 to 27 each way: room
	 * rows and columns 1 to 3.
	 */
	private void loadFixedMap()
	{
		int townTiles[] = {
			505290784, 538844672, 505290268, 488513024, 505290784, 538844672, 690561316, 556345600, 688063232,
			738404608, 690561315, 556345600, 690561542, 573122816, 690888448, 207104, 690561542, 573122816,
			688073731, 50529024, 50528257, 2884352, 50529027, 771959040, 688062464, 0, 1, 0, 0, 207104, 688063235,
			50529024, 50528257, 197376, 50529027, 50538752, 690563369, 690563328, 688062465, 207104, 690563331,
			690563328, 0, 0, 0, 0, 0, 0, 688194821, 86583552, 50528257, 207104, 688129027, 67381504, 84215045,
			84224256, 50331648, 768, 67306286, 50529280, 84215045, 738394880, 50332419, 50332416, 50539050,
			704840704, 84215045, 67108864, 11305, 738197504, 207402, 704840704, 84215045, 84148992, 50332462,
			50332416, 50539050, 704840704, 84215045, 84224256, 50331648, 768, 67306243, 50529280, 688194821,
			86583552, 688062465, 207104, 688129027, 67381504, 0, 0, 0, 0, 0, 0, 690563369, 690563328, 688062465,
			207104, 690563331, 690563328, 690300164, 640025600, 623181825, 2500096, 69608963, 623192320, 690432004,
			656933888, 656932865, 2566144, 69675011, 656943360, 688074243, 741212928, 50528257, 2884352, 50540035,
			50538752, 688062464, 0, 0, 0, 0, 207104, 688063235, 50529024, 50529027, 50529024, 50529027, 50538752,
			690563369, 690563328, 690563369, 690563328, 690563369, 690563328, 0, 0, 0, 0, 0, 0
		};
		for(int i = 0; i < 400; i++)
			mapData[i] = 976894522;

		for(int j = 0; j < 144; j++)
			mapData[j % 6 + 2 + j / 6 * 10 + 80] = townTiles[j];

	}

	/**
	 * Builds a random 5 by 5 room maze for areaIndex. It carves walls on an 11 by 11 grid, paints
	 * the area's floor and wall tiles, and places chests, gates and special tiles, using spawnRow
	 * and spawnCol for the gate columns.
	 */
	private void generateMaze()
	{
		int tileType[] = {
			890306570, 1127680, 286326794, 1118464, 10, 0, 151587083, 151587072, 10, 0, 286326794, 1118464,
			890306570, 1127680, 0, 0, 926355729, 288831232, 923865361, 286340864, 286331410, 303108352, 286331410,
			303108352, 286340882, 890310912, 923865361, 286340864, 926355729, 288831232, 0, 0, 808456465, 288370688,
			808456465, 288370688, 286331153, 286331136, 286331153, 286331136, 286331153, 286331136, 842141969,
			288502272, 808456465, 288370688, 0, 0, 943208467, 943208448, 943274259, 960051200, 957289235, 319764736,
			320017172, 320017152, 320017172, 320017152, 940512019, 319764480, 943208467, 943208448, 0, 0, 943208504,
			943208448, 943274264, 960051200, 940513562, 453982208, 940510996, 252655616, 940510996, 252655616,
			940510996, 252655616, 943208468, 943208448, 0, 0
		};
		int wallTiles[] = {
			17, 53, 52, 54, 55, 17, 55, 0, 54, 0, 17, 48, 0, 54, 0, 19, 56, 0, 56, 0
		};
		int cells[] = new int[121];
		int i1;
		// i1 is the theme, (areaIndex - 1) / 5, which is 0 to 3 for areas 1 to 20. l1 = i1 * 5
		// indexes its five wallTiles entries.
		int l1 = (i1 = (areaIndex - 1) / 5) * 5;
		if(areaIndex == 20)
			spawnCol = 2;
		// On the 11 by 11 grid, odd coordinates are the 5 by 5 rooms and even ones the walls
		// between them. The border starts closed.
		for(int l6 = 0; l6 < 121; l6++)
		{
			int j7 = l6 % 11;
			int i8 = l6 / 11;
			cells[j7 + i8 * 11] = 0;
			if(j7 == 0 || j7 == 10 || i8 == 0 || i8 == 10)
				cells[j7 + i8 * 11] = 1;
		}

		// grow a wall from every inner pillar in a random free direction
		for(int i7 = 2; i7 < 9; i7 += 2)
		{
			for(int k7 = 2; k7 < 9; k7 += 2)
			{
				cells[k7 + i7 * 11] = 1;
				int dir;
				do
				{
					// Pillars below the top row grow only down, left or right (directions 0 to 2).
					// Top-row pillars may also grow up into the border, and in area 20 pillars 4
					// and 6 of that row are forced up.
					if(i7 != 2)
					{
						dir = randomInt(3);
					} else
					{
						dir = randomInt(4);
						if(areaIndex == 20 && (k7 == 4 || k7 == 6))
							dir = 3;
					}
				} while(cells[(k7 + dirX[dir]) + (i7 + dirY[dir]) * 11] != 0);
				cells[(k7 + dirX[dir]) + (i7 + dirY[dir]) * 11] = 1;
			}

		}

		// Opens the top border above room column spawnCol and the bottom border below spawnRow.
		cells[1 + spawnCol * 2 + 0] = 0;
		cells[1 + spawnRow * 2 + 110] = 0;
		// Turns each room cell into a mask of its open sides: bit 0 down, 1 left, 2 right, 3 up,
		// matching dirX and dirY.
		for(int l7 = 1; l7 < 11; l7 += 2)
		{
			for(int j8 = 1; j8 < 11; j8 += 2)
			{
				for(int k8 = 0; k8 < 4; k8++)
					if(cells[l7 + dirX[k8] + (j8 + dirY[k8]) * 11] == 0)
						cells[l7 + j8 * 11] |= 1 << k8;

			}

		}

		// Fills all 40 rows with the theme's floor pattern: 16 ints per theme, two per row,
		// repeating every 8 rows.
		for(int i9 = 0; i9 < 10; i9++)
		{
			for(int i3 = 0; i3 < 40; i3++)
				mapData[i9 + i3 * 10] = tileType[i1 * 8 * 2 + i9 % 2 + (i3 % 8) * 2];
		}

		for(int a1 = 0; a1 < 5; a1++)
		{
			for(int b1 = 0; b1 < 5; b1++)
			{
				int c1;
				// Each closed side gets a wall line along that edge of the room: bottom row 6,
				// left column 0, right column 6, top row 0.
				if(((c1 = cells[a1 * 2 + 1 + (b1 * 2 + 1) * 11]) & 1) == 0)
				{
					for(int i4 = 0; i4 < 7; i4++)
						setTile(a1 * 7 + i4, b1 * 7 + 6, wallTiles[l1 + 1]);
				}
				if((c1 & 2) == 0)
				{
					for(int j4 = 0; j4 < 7; j4++)
						setTile(a1 * 7 + 0, b1 * 7 + j4, wallTiles[l1 + 1]);
				}
				if((c1 & 4) == 0)
				{
					for(int k4 = 0; k4 < 7; k4++)
						setTile(a1 * 7 + 6, b1 * 7 + k4, wallTiles[l1 + 1]);
				}
				if((c1 & 8) == 0)
				{
					for(int l4 = 0; l4 < 7; l4++)
						setTile(a1 * 7 + l4, b1 * 7 + 0, wallTiles[l1 + 1]);
				}
				// Theme 0 adds inner walls with a gap, a centre tile chosen by the open sides, 0
				// to 3 obstacles, 0 to 4 tiles 11 or 12, and sometimes a patch of tile 13.
				if(i1 == 0)
				{
					if(b1 > 0)
					{
						int i2 = cells[a1 * 2 + 1 + ((b1 - 1) * 2 + 1) * 11];
						// Where this room and the one above are both closed left and right, the
						// side columns are walled through both rooms, 14 cells from b1 * 7 - 7.
						if((c1 & 6) == 0 && (i2 & 6) == 0)
						{
							for(int i5 = -7; i5 < 7; i5++)
								setTile(a1 * 7 + 0, b1 * 7 + i5, wallTiles[l1 + 4]);

							for(int j5 = -7; j5 < 7; j5++)
								setTile(a1 * 7 + 6, b1 * 7 + j5, wallTiles[l1 + 4]);

						}
					}
					if((c1 & 1) == 0)
					{
						for(int k5 = 1; k5 < 6; k5++)
							setTile(a1 * 7 + k5, b1 * 7 + 5, wallTiles[l1 + 0]);

						setTile(a1 * 7 + 3, b1 * 7 + 4, 0);
					}
					if((c1 & 2) == 0)
					{
						for(int l5 = 1; l5 < 6; l5++)
							setTile(a1 * 7 + 1, b1 * 7 + l5, wallTiles[l1 + 0]);

						setTile(a1 * 7 + 2, b1 * 7 + 3, 0);
					}
					if((c1 & 4) == 0)
					{
						for(int i6 = 1; i6 < 6; i6++)
							setTile(a1 * 7 + 5, b1 * 7 + i6, wallTiles[l1 + 0]);

						setTile(a1 * 7 + 4, b1 * 7 + 3, 0);
					}
					if((c1 & 8) == 0)
					{
						for(int j6 = 1; j6 < 6; j6++)
							setTile(a1 * 7 + j6, b1 * 7 + 1, wallTiles[l1 + 0]);

						setTile(a1 * 7 + 3, b1 * 7 + 2, 0);
					}
					if((c1 & 6) == 6)
						setTile(a1 * 7 + 3, b1 * 7 + 3, 9);
					else
					if((c1 & 9) == 9)
						setTile(a1 * 7 + 3, b1 * 7 + 3, 10);
					else
						setTile(a1 * 7 + 3, b1 * 7 + 3, 11);
					int k9;
					// Places randomInt(4) obstacles on free interior cells, retrying until each
					// one lands on tile 0.
					for(k9 = randomInt(4); k9 > 0;)
					{
						int j3 = a1 * 7 + randomInt(5) + 1;
						int j4 = b1 * 7 + randomInt(5) + 1;
						if(tileAt(j3, j4) == 0)
						{
							setTile(j3, j4, wallTiles[l1 + 2]);
							k9--;
						}
					}

					int l9;
					for(l9 = randomInt(5); l9 > 0;)
					{
						int k3 = a1 * 7 + randomInt(7);
						int k4 = b1 * 7 + randomInt(7);
						if(tileAt(k3, k4) == 0)
						{
							setTile(k3, k4, 11 + randomInt(2));
							l9--;
						}
					}

					// A randomInt(10) of 0 lays a 3 by 3 patch of tile 13 starting at cell (3, 2)
					// or (3, 3), each row one cell further left; a 1 lays a 2 by 2 patch. After
					// the first patch k9 is 14 or 21, so both never happen in one room.
					if((k9 = randomInt(10)) == 0)
					{
						k9 = 3 + (2 + randomInt(2)) * 7;
						for(int i10 = 0; i10 < 3; i10++)
						{
							for(int j10 = 0; j10 < 3; j10++)
								setTile(a1 * 7 + j10 + k9 % 7, b1 * 7 + i10 + k9 / 7, 13);

							k9--;
						}

					}
					if(k9 == 1)
					{
						int j10 = 3 + (2 + randomInt(3)) * 7;
						for(int k10 = 0; k10 < 2; k10++)
						{
							for(int l10 = 0; l10 < 2; l10++)
								setTile(a1 * 7 + l10 + j10 % 7, b1 * 7 + k10 + j10 / 7, 13);

							j10--;
						}

					}
				}
				// Theme 2 adds an inner ring on each closed side, one cell in from the outer wall.
				if(i1 == 2)
				{
					if((c1 & 1) == 0)
					{
						for(int i7 = 1; i7 < 6; i7++)
							setTile(a1 * 7 + i7, b1 * 7 + 5, 50);

					}
					if((c1 & 2) == 0)
					{
						for(int j7 = 1; j7 < 6; j7++)
							setTile(a1 * 7 + 1, b1 * 7 + j7, wallTiles[l1 + 1]);

					}
					if((c1 & 4) == 0)
					{
						for(int k7 = 1; k7 < 6; k7++)
							setTile(a1 * 7 + 5, b1 * 7 + k7, wallTiles[l1 + 1]);

					}
					if((c1 & 8) == 0)
					{
						for(int l7 = 1; l7 < 6; l7++)
							setTile(a1 * 7 + l7, b1 * 7 + 1, wallTiles[l1 + 1]);

					}
				}
				if(i1 == 3 && (c1 & 8) == 0)
					setTile(a1 * 7 + 3, b1 * 7 + 1, 57);
			}

		}

		// Three treasure chests at random room centres; two of them may land on the same cell.
		for(int i11 = 0; i11 < 3; i11++)
			setTile(randomInt(5) * 7 + 3, randomInt(5) * 7 + 3, 59);

		// The top border row uses the theme's own tile before the gate is cut into it.
		for(int j11 = 0; j11 < 35; j11++)   
			setTile(j11, 0, wallTiles[l1 + 3]);

		// The top gate is the fixed-battle door (tile 28) in areas 5, 10, 15 and 20 until its flag
		// is set, and tile 7 otherwise.
		if(areaIndex % 5 == 0 && getFlag(1 + areaIndex / 5 - 1) == 0)
			setTile(spawnCol * 7 + 3, 0, 28);
		else
			setTile(spawnCol * 7 + 3, 0, 7);

		setTile(spawnRow * 7 + 3, 34, 8);
			
		int k11;
		for(k11 = 0; k11 < 5 && (bossAreaKeys[k11] & 0xff) != areaIndex; k11++);
		// An area listed in bossAreaKeys whose item is not held yet gets its key chest at the
		// centre of one of the inner 3 by 3 rooms. bonusX and bonusY let the chest code recognise
		// it.
		if(k11 < 5 && countItem(bossAreaKeys[k11] >> 8 & 0xff) == 0)
		{
			bonusX = (randomInt(3) + 1) * 7 + 3;
			bonusY = (randomInt(3) + 1) * 7 + 3;
			setTile(bonusX, bonusY, 59);
		}
		if(areaIndex == 15) 
		{
			secretX = (randomInt(3) + 1) * 7 + 3;
			secretY = (randomInt(3) + 1) * 7 + 3;
			setTile(secretX, secretY, 61);
		}
		
		// Tile 31 sits beside the bottom gate and offers the ride back.
		setTile(spawnRow * 7 + 4, 34, 31);
		// Area 20 overwrites ints 4 and 5 of map rows 0 to 7, the top-middle room, with the
		// pattern set at tileType[64].
		if(areaIndex == 20)
		{
			for(int l11 = 4; l11 < 6; l11++)
			{
				for(int i12 = 0; i12 < 8; i12++)
					mapData[l11 + i12 * 10] = tileType[64 + (l11 % 2) + (i12 % 8) * 2];

			}

		}
	}

	/**
	 * Same lookup as tileAt, but it returns 1 for the animated ids, tested before any frame offset
	 * is added.
	 */
	private int tileAnimates(int x, int y)
	{
		int k = 0;
		if(y <= -1)
			k = 58;
		if(y >= 35)
			k = 58;
		if(x <= -1)
			k = 58;
		if(x >= 35)
			k = 58;
		if(k == 0)
		{
			int j1 = (x + x / 7) / 4;
			int k1 = y + y / 7;
			int l1 = (x + x / 7) % 4;
			int i2 = mapData[j1 + k1 * 10];
			if(l1 == 0)
				i2 >>= 24;
			if(l1 == 1)
				i2 >>= 16;
			if(l1 == 2)
				i2 >>= 8;
			k = i2 & 0xff;
		}
		if(k == 13 || k == 15 || k == 42 || k == 44 || k == 46 || k == 48 || k == 50)
			return 1;
		else
			return 0;
	}

	// the map packs four tile bytes into each int, most significant byte first
	private int tileAt(int x, int y)
	{
		int k = 0;
		// Cells outside 0 to 34 read as 58, which blocks movement.
		if(y <= -1)
			k = 58;
		if(y >= 35)
			k = 58;
		if(x <= -1)
			k = 58;
		if(x >= 35)
			k = 58;
		if(k == 0)
		{
			// Each 7-tile room row is stored in 8 bytes, so x + x/7 skips one pad byte per room
			// and y + y/7 skips one pad row per room. Example: x = 7, y = 7 gives byte 8 (int 2,
			// byte 0) on row 8, so mapData[82] bits 24-31. A map row is 10 ints and the map has 40
			// rows, which is why mapData has 400 entries.
			int l = (x + x / 7) / 4;
			int i1 = y + y / 7;
			int j1 = (x + x / 7) % 4;
			int k1 = mapData[l + i1 * 10];
			if(j1 == 0)
				k1 >>= 24;
			if(j1 == 1)
				k1 >>= 16;
			if(j1 == 2)
				k1 >>= 8;
			k = k1 & 0xff;
		}
		// These ids show as id + 1 every other four frames, which animates them. tileAnimates tests
		// the same ids.
		if(k == 13 || k == 15 || k == 42 || k == 44 || k == 46 || k == 48 || k == 50)
			k += (screenTimer / 4 % 2);
		return k;
	}

	/**
	 * Writes one byte in place with the same addressing as tileAt. Unlike tileAt it has no bounds
	 * test.
	 */
	private void setTile(int x, int y, int tile)
	{
		int l = (x + x / 7) / 4;
		int i1 = y + y / 7;
		int j1 = (x + x / 7) % 4;
		int k1 = mapData[l + i1 * 10];
		if(j1 == 0)
			k1 = (k1 & 0xffffff) + ((tile << 24) & 0xff000000);
		if(j1 == 1)
			k1 = (k1 & 0xff00ffff) + ((tile << 16) & 0xff0000);
		if(j1 == 2)
			k1 = (k1 & 0xffff00ff) + ((tile << 8) & 0xff00);
		if(j1 == 3)
			k1 = (k1 & 0xffffff00) + (tile & 0xff);
		mapData[l + i1 * 10] = k1;
	}

	/**
	 * Enemy speed is 1 plus a roll below agility plus the enemy's agility; the player's is agility
	 * + 1, or 0xffff to go first. Four picks of the highest remaining value fill actionOrder, ties
	 * go to the lower slot, and 4 fills the rest once all are used. With agility 15 the player's
	 * 16 acts before any enemy that rolled 15 or less.
	 */
	private void computeActionOrder(int playerFirst)
	{
		int speeds[] = new int[4];
		for(int j = 0; j < 3; j++)
			if(enemyType[j] < 0)
				speeds[j] = 0;
			else
				speeds[j] = randomInt(agility + enemyStats[enemyType[j] * 5 + 3]) + 1;

		speeds[3] = agility + 1;
		if(playerFirst > 0)
			speeds[3] = 0xffff;
		for(int k = 0; k < 4; k++)
		{
			int l = 4;
			for(int i1 = 0; i1 < 4; i1++)
				if(speeds[i1] > 0 && (l > 3 || speeds[l] < speeds[i1]))
					l = i1;

			actionOrder[k] = l;
			if(l < 4)
				speeds[l] = 0;
		}

	}

	/**
	 * When sound is on, hiding the canvas turns music off and closes the player, and records that
	 * for showNotify.
	 */
	protected final void hideNotify()
	{
		if(soundLevel > 0)
		{
			pausedByHide = true;
			musicOn = 0;
			closeMusic();
		} else
		{
			pausedByHide = false;
		}
	}

	/**
	 * Restarts music only if hideNotify stopped it, and asks for a full repaint.
	 */
	protected final void showNotify()
	{
		if(pausedByHide)
		{
			musicOn = 1;
			setMusicLoop();
		}
		drawPhase = 2;
	}

	static 
	{
		// Battle command labels in cursor order: 0 and 1 on the top row, 2 and 3 below.
		menuLabels = (new String[] {
			"Arm", "Arm2", "Items", "Escape"
		});
		statusMenuLabels = (new String[] {
			"Status", "Items", "Setting", "Save"
		});
		// Indexed by item id. 0 is the empty slot, and 9 to 17 are memories 0 to 8.
		itemNames = (new String[] {
			"--------", "Medicine", "Potent Medicine", "AP Medicine", "Protein H", "Protein S", "Protein D", "Psychic Arm", "Psychic Arm 2", "Memory [Baton]", 
			"Memory [Gun]", "Memory [Machine Gun]", "Memory [Sword]", "Memory [Bazooka]", "Memory [Lightning Gun]", "Memory [Tank]", "Memory [Shield S]", "Memory [Shield L]"
		});
		// Price for shop row c, which sells item c + 1.
		shopPrices = (new int[] {
			10, 100, 20, 200, 200, 200, 0, 0, 0, 0, 
			0, 0, 0, 0, 0, 0, 0, 0
		});
		memoryNames = (new String[] {
			"Baton", "Gun", "Machine Gun", "Sword", "Bazooka", "Lightning Gun", "Tank", "Shield S", "Shield L"
		});
		// Each entry has an area in the low byte and, in bits 8 to 15, the item that area's key
		// chest gives.
		bossAreaKeys = (new int[] {
			2563, 2822, 4105, 3085, 3345
		});
		// Four entries per memory: power against odd enemy types, power against even types, AP
		// cost and target mode.
		memoryStats = (new int[] {
			3, 3, 0, 0, 8, 8, 5, 0, 6, 6, 
			8, 3, -5, 20, 12, 0, 15, 15, 14, 0, 
			20, 10, 20, 3, 30, 30, 30, 0, 0, 0, 
			5, 4, 0, 0, 10, 4
		});
		enemyNames = (new String[] {
			"Vampire Weed", "Recon Robot", "Chimera Dog", "Search Robot", "Twin Shark ", "Destroyer Robot", "Biorex", "Slaughter Robot", "Dummy XX", "RuneX"
		});
		// Five entries per enemy type: HP, attack, defense, agility for turn order, and sprite
		// offset from id 81.
		enemyStats = (new int[] {
			27, 19, 13, 15, 0, 27, 21, 14, 18, 4, 
			57, 29, 20, 22, 1, 60, 31, 22, 26, 5, 
			110, 39, 28, 30, 2, 120, 41, 30, 34, 6, 
			200, 49, 35, 40, 3, 250, 51, 34, 45, 7, 
			900, 110, 75, 75, 8, 900, 110, 75, 75, 8
		});
		// x and y of the three enemy slots in the battle scene.
		slotPositions = (new int[] {
			155, 95, 100, 120, 145, 142
		});
		// Town objects: x in bits 24 to 31, y in bits 16 to 23, kind in bits 12 to 15 and message
		// index in bits 0 to 7. The lookup reads the first 16 entries.
		gridItems = (new int[] {
			151650304, 252248065, 302514178, 319422467, 420085764, 185597957, 269549574, 286392327, 303104008, 186122249, 
			202899466, 253165579, 320339980, 387448845, 403640336, 152571924, -1
		});
		String[] creditText = {
			"In the year 2053, there was", "a town called City Z ", "located on the moon.",
			"City Z was created", "in collaboration with ", "multiple countries to ", "promote technological",
			"advances in science,", "medicine and weaponry,", "with researchers taking", "up residence there.",
			"The city was monitored ", "by a computer called ", "RuneX that created the", "same environment as ",
			"that of Earth. However,", "one day RuneX suddenly", "went out of control and", "started destroying",
			"the city. As a scientist", "researching the latest in", "psycho-kinetic weaponry,",
			"called Psychic Arms,", "you attempt to stop RuneX", "in its path of destruction.",
			"You put on the experimental", "device that was ", "being  tested at your ", "research facility ,",
			"in hopes of unleashing", "its potential.", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "A rescue team arrived ", "and the survivors were", "taken back to Earth. News",
			"of RuneX spread rapidly,", "and the media reported", "that the cause of the ", "computer's sudden ",
			"malfunction was still under", "investigation. You kept ", "RuneX's prophecy hidden",
			"deep with in your heart,", "and never disclosed it", "to the media. Eventually,",
			"you quit your job as a ", "researcher and", "transferred to an ", "environmental research ",
			"facility. You must believe ", "that the world's future ", "is not covered in darkness..", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "THE END.", "(C)STARLIGHT 2003,2006", "Sound",
			"??? ???_(WWS)", "Production cooperation", "?L?? ????(WWS)", "Production cooperation", "???? ???m", "",
			"", "", "", "", "", "", "", "Production advance assistance", "?_?c & ???", "(C)STARLIGHT 2003,2006", "",
			"???????<?", "?e?????D"
		};
		storyText = (new String[] {
			"In the year 2053", "there was a town", "called City Z", "located on the  moon.",
			"City Z was created", "in collaboration with", "multiple countries to", "promote technological",
			"advances in science,", "medicine, and weaponry,", "with researchers", "taking up residence",
			"there. The city was ", "monitored by a computer", "called RuneX that ", "created the same ",
			"environment as that ", "of Earth. However,", "one day RuneX suddenly ", "went out of control",
			"and started destroying", "the city. As a scientist", "researching the latest", "in psycho-kinetic ",
			"weaponry, called Psychic", "Arms, you attempt to", "stop RuneX in its ", "path of destruction.",
			"You put on the ", "experimental device", "that was being tested ", "at your research",
			"facility, in hopes of", "unleashing its potential.", "", "", "", "", "", "", "A rescue team ",
			"arrived  ", "and the survivors", "were taken back to ", "Earth. News of", "RuneX spread rapidly,",
			"and the media reported", "that the cause of ", "the computer's sudden ", "malfunction was still ",
			"under investigation.", "You kept RuneX's ", "prophecy hidden deep ", "within your heart,",
			"and never disclosed ", "it to the media.", "Eventually, you quit", "your job as a ", "researcher and",
			"transferred to an ", "environmental research ", "facility.", "You must believe",
			"that the world's future", "is not covered ", "in darkness...", "", "", "", "", "THE END.",
			"(C)STARLIGHT 2003,2006", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
		});
		// Shown by index. Entries 32 to 44 include the fragments that item and victory results
		// join with a number, such as entry 35, the amount, then entry 43.
		messageTexts = (new String[] {
			"You can buy medical   supplies here.",
			"If you clear 5 Areas, you can return to the last Area safely by   Linear Car.                 ",
			"You'll be in the next Area once you pass    through this gate.    However, the          malfunctioning machineis still on its       destructive rampage   and every time I go   there the landscape   seems to have changed.There are even        creatures that escapedfrom the gene         manipulation research facility lurking      around. It's way too  dangerous.                             ",
			"This is Area 0. Once  you pass the gate, youwill be in Area 1.    RuneX is in Area 20.  We need to get there  and destroy RuneX. We have no weapons       though, so what can wedo!?",
			"This is the hospital. Since this Area is notunder RuneX's         control, our facility is running smoothly.",
			"There were talks of   creating a vegetable  garden here, but it's been postponed.            ",
			"Areas 1-5 had  similartowns and research    facilities, but it    seems they were all   destroyed by robots.",
			"This city is made of  21 Areas. This is     Area 0.",
			"Areas 6-10 have gene  manipulation research facilities, and 11-15 was dedicated to studyocean resources. Areas16-20 have computer   facilities, and RuneX is located in Area 20.",
			"I noticed RuneX's odd behavior and hacked   the mainframe from my home PC to separate   this Area from RuneX'scontrol. We should be okay for now.                ",
			"We were saved because Joseph next door      isolated this Area    from RuneX's network.",
			"[Somebody speaks to   you from inside] Swordhave high offensive   abilities against     living creatures. The electric device can   also damage all       enemies. Remember that.",
			"All the Areas except  for this one seemed tohave been completely  destroyed. The rescue team from Earth won't be here for a couple  more days. I wonder   how long we can last  like this...              ",
			"I want to go back to  Earth. I miss my mommy...",
			"You've come from Area 0? That must mean it'sstill safe there. I'm Kevin. I need to ask  you a favor. Wendy    should still be in    Area 0. Please tell   her that I'm alright  and I'm coming home   once I recover the    research materials.",
			"[RuneX] I have        calculated all        potential futures     through the laws  of  physics. I have       foreseen that by the  22nd century, the     Earth will be         destroyed  by the     toxic waste produced  by mankind. To avoid  being wiped out,      mankind will          colonize other planetsdooming those         innocent stars to the same fate. In order tostop the human plague from destroying the   galaxy, I  have       developed a powerful  explosive that will   wipe out the human    race, saving the starsfrom their ultimate   destruction by human  hands. I will not     allow anyone to stand in my way!",
			"He was working  in    Area 15.. But I heard that all the areas    beyond here were      destroyed.. Oh my dearKevin..",
			"What ?? Kevin is      alright ?! Oh , thank you! Here, take this. I found it when I     evacuated to this     place. You may be ableto use it with that   device of yours!                            (You received Shield  L Memory!)",
			"Kevin, hurry home... ",
			"What ?? Kevin is      alright ?! Oh, thank  you! I found this whenI evacuated to this   place, but it looks   like you can't carry  any more... ",
			"[Anna]  Come here. I  took this from the labwhen I left. It can   help strengthen your  Arm.",
			"I'm busy developing   new options for your  Arm.",
			"I managed to build a  memory that can       deliver electrical    attacks. Take it with you.                                        (You received         Lightning Gun         Memory!)",
			"I successfully built aPsychic Arm that you  can equip on both armsHere! Take it!                                                    (You received Psychic Arm 2!)",
			"Joseph managed to     steal data from the   military, and I used  it to build a new     memory.                                     (You received Tank    Memory!)",
			"[Anna] I believe in   you.", "Take the Linear Car   back to town?    ", "", "", "", "", "",
			"HP recovered.                  ", "HP fully recovered.", "AP recovered.                 ",
			"MHP                            ", "STR                            ", "DEF                            ",
			"AGI                            ", "Got ", "Can't use.                              ",
			"MAP                            ", "AP fully recovered.", " increased.                              ",
			" G                                       "
		});
	}

}
