/**
 * Animates the canvas's loading bar on its own thread, advancing a frame and repainting about
 * every 30 ms until running is cleared.
 */
final class RenderThread extends Thread {
	public volatile boolean running;
	private final MainCanvas owner;

	RenderThread(MainCanvas canvas) {
		owner = canvas;
		running = false;
	}

	public final void run() {
		while (running) {
			owner.loadingBar.nextFrame();
			owner.repaintScreen();
			try {
				sleep(30);
			} catch (InterruptedException e) {
			}
			Thread.yield();
		}
	}
}
