/*
 * Runs the whole game as one full-screen canvas driven by an integer state: 0 builds the
 * sub-objects, 1 and 2 each show a still image for two seconds, 3 hands keys and drawing to
 * screen, 4 to game, 6 to menu, and 5 animates a loading bar while another thread loads. Each call
 * to tick reads the keys gathered by keyPressed and keyReleased, advances the current state and
 * repaints through repaintScreen. setState performs the resource swaps between states. The result,
 * quit and resume methods are how the other objects switch state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas {

	public static Display display;
	static {
		display = null;
	}

	/**
	 * Vibrates only once a Display has been obtained and Music.vibration is 0.
	 */
	public static final void vibrate(int duration) {
		if (display != null && Music.vibration == 0) {
			display.vibrate(duration);
		}
	}

	private Graphics graphics;
	private RenderThread renderThread;
	/**
	 * Bit set of held keys, one bit per flag from mapKeyToFlag; the key callbacks write it and
	 * tick reads it, hence volatile and the synchronized accessors.
	 */
	private volatile int pendingKeys;
	private RaceTrack game;
	private MessageMenu screen;
	SpriteSheet loadingBar;
	private GameMIDlet midlet;
	/**
	 * state selects what tick and paint do; previousState is restored when the loading thread
	 * stops; returnState is where resume goes after state 6; nextState is the target of the
	 * setState call in progress.
	 */
	private int state, previousState, returnState, nextState;
	private Image splashImage;
	private PauseMenu menu;
	private boolean loaded;

	public MainCanvas(GameMIDlet midlet) {
		super(false);
		renderThread = null;
		pendingKeys = 0;
		game = null;
		screen = null;
		state = -1;
		splashImage = null;
		previousState = -1;
		nextState = -1;
		menu = null;
		loaded = false;
		returnState = 1;
		setFullScreenMode(true);
		graphics = getGraphics();
		this.midlet = midlet;
		MainCanvas.display = Display.getDisplay(midlet);
		// State 0 defers building the sub-objects to the first tick.
		setState(0);
	}

	/**
	 * Performs the side effects of entering newState and only then stores it, so the old value of
	 * state is still visible inside the switch, which cases 4 and 6 rely on.
	 */
	private final void setState(int newState) {
		// Set before any loading so startRenderThread can save it as the state to restore.
		nextState = newState;
		switch (newState) {
		case 1:
			splashImage = ResourceLoader.loadImage("mlogol");
			break;
		case 2:
			System.out.println("Loading splash");
			splashImage = ResourceLoader.loadImage("splash");
			break;
		// The bar thread runs while race resources are released and the screen's are loaded, so
		// paint shows state 5 during the work; music 0 starts only after the thread is joined.
		case 3:
			Music.stop();
			startRenderThread();
			ResourceLoader.sleep(500);
			game.unloadResources();
			screen.load();
			ResourceLoader.settleMemory();
			stopRenderThread();
			loaded = true;
			Music.play(0);
			break;
		case 4:
			// Resources are swapped only when arriving from state 3; from state 6 the race is
			// already loaded and only the music restarts.
			if (state == 3) {
				Music.stop();
				startRenderThread();
				ResourceLoader.sleep(500);
				screen.unload();
				RaceTrack.loadHeadings();
				game.loadResources();
				game.resetRace();
				stopRenderThread();
			}
			Music.play(1);
			break;
		case 6:
			// Entering 6 from another state records that state in returnState; the menu is full
			// when coming from state 4 and reduced otherwise, and a repeated call while in 6 only
			// stops the music.
			if (state != 6) {
				returnState = state;
				switch (state) {
				case 4:
					try {
						menu.reducedMenu = false;
						menu.show(false);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					try {
						menu.reducedMenu = true;
						menu.show(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				Music.stop();
			}
			break;
		case 5:
		default:
		}
		state = newState;
	}

	/**
	 * Switches paint to the loading bar and starts a RenderThread to animate it; stopRenderThread
	 * must follow on the same thread.
	 */
	public final void startRenderThread() {
		previousState = nextState;
		state = 5;
		renderThread = new RenderThread(this);
		renderThread.running = true;
		renderThread.start();
	}

	public final void stopRenderThread() {
		// Join waits for the thread's last repaint, so it cannot overlap the next state's drawing.
		ResourceLoader.sleep(100);
		renderThread.running = false;
		try {
			renderThread.join();
		} catch (InterruptedException e) {
		}
		renderThread = null;
		// Restores the setState target saved by startRenderThread.
		state = previousState;
	}

	public final void releaseGame() {
		if (game != null) {
			game.unloadResources();
			game = null;
		}
	}

	public final void showQuitResult() {
		// Clears held keys so a key still down does not act on the result screen.
		pendingKeys = 0;
		setState(3);
		try {
			// Passes fixed values: place 8, 99 minutes, 59 seconds, 99 millis and score 0.
			screen.showResult(game.getTrackIndex(), 8, 99, 59, 99, 0);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public final void showRaceResult(int place, int minutes, int seconds, int millis, int score) {
		pendingKeys = 0;
		setState(3);
		screen.showResult(game.getTrackIndex(), place, minutes, seconds, millis, score);
	}

	public final void quit() {
		// -10 matches no case in setState, tick or paint, so the canvas does nothing more before
		// the MIDlet exits.
		setState(-10);
		midlet.exit();
	}

	public final int getPlayerIndex() {
		return screen.getPlayerIndex();
	}

	public final Image getTrackImage(int i) {
		return RaceTrack.getTrackImage(i);
	}

	/**
	 * Reads and clears in one synchronized step, so a press arriving between the read and the
	 * clear is not lost.
	 */
	private final synchronized int takeKeys() {
		int keys = pendingKeys;
		pendingKeys = 0;
		return keys;
	}

	protected final synchronized void keyPressed(int keyCode) {
		// Presses set the key's bit and keyReleased clears it, so several held keys combine.
		pendingKeys |= mapKeyToFlag(keyCode);
	}

	/**
	 * Tries number keys first, then game actions, then key names, with 32768 for anything
	 * unrecognised; keys 4, 6, 2, 8 and 5 share bits with LEFT, RIGHT, UP, DOWN and FIRE, and
	 * codes -6 and -7 share bits with GAME_A/GAME_B and the names SOFT1/SOFT2.
	 */
	private final int mapKeyToFlag(int keyCode) {
		int value;
		switch (keyCode) {
		case KEY_NUM4:
			value = 1;
			break;
		case KEY_NUM2:
			value = 4;
			break;
		case KEY_NUM6:
			value = 2;
			break;
		case KEY_NUM8:
			value = 8;
			break;
		case KEY_NUM1:
			value = 32;
			break;
		case KEY_NUM5:
			value = 16;
			break;
		case KEY_NUM3:
			value = 64;
			break;
		case KEY_NUM7:
			value = 256;
			break;
		case KEY_NUM9:
			value = 512;
			break;
		case KEY_POUND:
			value = 1024;
			break;
		case KEY_NUM0:
			value = 2048;
			break;
		case KEY_STAR:
			value = 4096;
			break;
		case -6:
			value = 8192;
			break;
		case -7:
			value = 16384;
			break;
		default:
			switch (getGameAction(keyCode)) {
			case UP:
				value = 4;
				break;
			case DOWN:
				value = 8;
				break;
			case FIRE:
				value = 16;
				break;
			case RIGHT:
				value = 2;
				break;
			case LEFT:
				value = 1;
				break;
			case GAME_A:
				value = 8192;
				break;
			case GAME_B:
				value = 16384;
				break;
			default:
				// Reached only when getGameAction returns none of the listed actions.
				String s = getKeyName(keyCode);
				if (s.equals("UP")) {
					value = 4;
				} else if (s.equals("DOWN")) {
					value = 8;
				} else if (s.equals("SELECT")) {
					value = 16;
				} else if (s.equals("RIGHT")) {
					value = 2;
				} else if (s.equals("LEFT")) {
					value = 1;
				} else if (s.equals("SOFT1")) {
					value = 8192;
				} else if (s.equals("SOFT2")) {
					value = 16384;
				} else {
					value = 32768;
				}
				break;
			}
			break;
		}

		return value;
	}

	protected final synchronized void keyReleased(int keyCode) {
		pendingKeys &= ~mapKeyToFlag(keyCode);
	}

	/**
	 * All drawing assumes a 240 by 260 screen.
	 */
	public final void paint(Graphics g) {
		switch (state) {
		case 1:
			if (splashImage != null) {
				g.setColor(0xffffff);
				g.setClip(0, 0, 240, 260);
				g.fillRect(0, 0, 240, 260);
				// Subtraction binds tighter than the shift, so this centres the image: a width of
				// 100 gives (240 - 100) >> 1 = 70.
				int x = 240 - splashImage.getWidth() >> 1;
				int y = 260 - splashImage.getHeight() >> 1;
				g.drawImage(splashImage, x, y, 0);
				// Dropping the reference after one draw frees the image; later repaints in this
				// state draw nothing new.
				splashImage = null;
			}
			break;
		case 2:
			g.setClip(0, 0, 240, 260);
			System.out.println("Preparing to paint splash...");
			if (splashImage != null) {
				System.out.println("Splash image is not null");
				g.drawImage(splashImage, 0, 0, 0);
				splashImage = null;
			}
			break;
		case 3:
			screen.paint(g);
			break;
		case 4:
			g.setClip(0, 0, 240, 260);
			game.paint(g);
			break;
		case 5:
			g.setColor(0xfbc633);
			// Fills a band 3 pixels larger above and below the bar, spanning x 10 to 230.
			g.fillRect(10, ((loadingBar.posY - 3)), 220, ((loadingBar.getTileHeight() + 6)));
			loadingBar.draw(g);
			break;
		case 6:
			try {
				menu.paint(g);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	public final void showMenu() {
		setState(6);
	}

	public final void resume(boolean opt) {
		// opt is ignored; returns to the state saved when state 6 was entered.
		setState(returnState);
	}

	public final void restartRace() {
		game.resetRace();
		resume(false);
	}

	public final void notifyStart() {
		if (state == 3) {
			Music.play(0);
		}
	}

	public final void beginPlaying(boolean arcade) {
		setState(4);
	}

	final void repaintScreen() {
		// Draws into the GameCanvas buffer and flushes it; both tick and RenderThread call this.
		paint(graphics);
		flushGraphics();
	}

	public final void tick() {
		switch (state) {
		// The loading image holds three frames side by side, so its width is split by 3 and the
		// bar is centred. An exception escaping the inner catches leaves state at 0, so the next
		// tick repeats this.
		case 0:
			try {
				menu = new PauseMenu(this);
				screen = new MessageMenu(this);
				try {
					game = new RaceTrack(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Image img = ResourceLoader.loadImage("loading");
				try {
					loadingBar = new SpriteSheet(img, img.getWidth() / 3, img.getHeight());
				} catch (Exception e) {
					e.printStackTrace();
				}
				loadingBar.setPosition((240 - loadingBar.getTileWidth()) / 2, (260 - loadingBar.getTileHeight()) / 2);
				setState(1);
			} catch (Exception e1) {
			}
			break;
		case 1:
			// Draws the image once, then holds it for two seconds before state 2.
			repaintScreen();
			ResourceLoader.settleMemory();
			ResourceLoader.sleep(2000);
			setState(2);
			break;
		case 2:
			System.out.println("In splash state");
			repaintScreen();
			ResourceLoader.settleMemory();
			ResourceLoader.sleep(2000);
			setState(3);
			break;
		case 3:
			Thread.yield();
			// Keys are consumed here, so each press reaches screen once; if update changed the
			// state, the repaint is skipped.
			screen.update(takeKeys());
			if (state != 3) {
				break;
			}
			repaintScreen();
			break;
		case 4:
			// Runs once; the race reads pendingKeys without clearing them, so a held key acts on
			// every tick.
			for (int count = 0; count < 1; count++) {
				Thread.yield();
				game.handleKeys(pendingKeys);
				Thread.yield();
				if (state != 4) {
					// Leaving the race inside handleKeys ends the tick before the camera update.
					return;
				}
			}

			game.updateCamera();
			if (state != 4) {
				break;
			}
			repaintScreen();
			break;
		case 6:
			menu.handleKey(takeKeys());
			repaintScreen();
		}
	}

	public final void quitRace() {
		setState(4);
		game.finishPlayer();
	}

	public final void setArcadeMode(boolean arcade) {
		game.setObstaclesEnabled(arcade);
	}

	public final boolean isLoaded() {
		return loaded;
	}
}
