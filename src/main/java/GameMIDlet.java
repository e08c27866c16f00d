/*
 * Creates the canvas and its tick thread on the first startApp. A later startApp only calls
 * notifyStart. destroyApp stops the loop, waits for it, then releases the game.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one MainCanvas and runs the thread that ticks it.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
	private MainCanvas canvas;
	private Thread loop;
	private volatile boolean running;

	protected final void startApp() {
		if (canvas != null) {
			canvas.notifyStart();
			return;
		}
		canvas = new MainCanvas(this);
		MainCanvas.display.setCurrent(canvas);
		running = true;
		loop = new Thread(this);
		loop.start();
	}

	public final void run() {
		while (running) {
			long start = System.currentTimeMillis();
			canvas.tick();
			// This aims at one tick per 51 ms, so a tick that took 20 ms sleeps for 31 ms.
			ResourceLoader.sleep(51 - (System.currentTimeMillis() - start));
		}
	}

	protected final void pauseApp() {
		if (canvas.isLoaded()) {
			canvas.showMenu();
		}
	}

	protected final void destroyApp(boolean unconditional) {
		running = false;
		// A call made on the loop thread skips the join, since a thread that joins itself never
		// returns.
		if (Thread.currentThread() != loop) {
			try {
				loop.join();
			} catch (InterruptedException e) {
			}
		}
		canvas.releaseGame();
	}

	public final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
