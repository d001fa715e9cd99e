import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Главный класс игры
 */
public class GameMIDlet extends MIDlet implements Runnable {
	Thread thread;
	static GameMIDlet instance;
	static BasketballCanvas canvas = new BasketballCanvas();
	static boolean paused = false;
	static short frameDelay = 100; 	//	мсек
	
	public GameMIDlet() {
		instance = this;
		thread = new Thread(this);
		thread.start();
		// The canvas is a static field, created when the class loads, so it already exists here.
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	public void startApp() {
		

	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {
		thread = null;
	}
	
	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	

	public void run() {
		
		// Redraws the canvas about every frameDelay milliseconds, until destroyApp; a 100 ms delay
		// gives roughly 10 frames per second.
		while (thread != null) {		
			try {
				
			canvas.repaint();
					
			thread.sleep(frameDelay);
				
			} catch (Exception e) {}
		}
	}
}
