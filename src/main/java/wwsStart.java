/*
 * Creates the game canvas on the first startApp and runs it on its own maximum-priority thread.
 * After pauseApp, a later startApp shows the same canvas again and sets two of its static
 * counters.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class wwsStart extends MIDlet{
	public static wwsStart instance; 
	public static RuneXGameCanvas mainLoop;
	boolean paused;

	public wwsStart() {
		paused = false;
		instance=this;
	}

	public void startApp() {
		if(!paused)
		{
			mainLoop = new RuneXGameCanvas();
			Display.getDisplay(this).setCurrent(mainLoop);
			Thread gameRunner = new Thread(mainLoop);
			gameRunner.setPriority(Thread.MAX_PRIORITY);
			gameRunner.start();
		}
		else
		{
			Display.getDisplay(this).setCurrent(mainLoop);
			RuneXGameCanvas.inputCooldown = 4;
			RuneXGameCanvas.fadeFrames = 6;
		}
	}
	public void pauseApp() {
		this.paused = true;
	}

	public void destroyApp(boolean unconditional) {
		// Relies on startApp having already created mainLoop.
		System.out.println("SAVE DATA " + mainLoop.soundBytes[0]);	
		mainLoop.shutdown();
	}

}
