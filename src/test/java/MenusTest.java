/*
 * Drives the menus of a freshly wiped game through Phone and checks what each screen shows and
 * keeps. The tests cover start-up, race and arcade setup, options and game settings across a
 * restart, the help pages and exit. The settings tests stop and start the MIDlet again without
 * wiping, so the second start reads what the first one stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenusTest {
	private Phone phone;

	@Before
	public void start() {
		Phone.wipe();
		phone = Phone.start();
	}

	@After
	public void stop() {
		phone.stop();
	}

	private int menu(String field) {
		return phone.screenInt(field);
	}

	private Object stat(String className, String field) {
		return phone.stat(className, field);
	}

	@Test
	public void startShowsLogoSplashLoadingThenMainMenuWithMusic() {
		// Phone records each new canvas state only once the canvas exists, so a first state 0 may
		// be gone before polling sees it; after that the states must come as 1, 2, 5, 3.
		assertTrue(phone.started.toString(), phone.started.toString().matches("(0 )?1 2 5 3 "));
		int[][] items = (int[][]) Phone.get(phone.screen(), "menuItems");
		StringBuffer menu = new StringBuffer();
		for (int i = 0; i < items[0].length; i++) {
			menu.append(phone.label(items[0][i])).append(',');
		}
		assertEquals("race mode,arcade mode,options,game settings,help,exit,", menu.toString());
		assertEquals(Player.STARTED, ((Player) stat("Music", "player")).getState());

		Object bar = Phone.get(phone.canvas(), "loadingBar");
		Image image = (Image) Phone.get(bar, "image");
		// Cutting the bar image into frames a sixth of its width must give six frames, for example
		// a 120-pixel image cut into 20-pixel frames.
		Phone.invoke(bar, "setImage", new Object[] { image, Integer.valueOf(image.getWidth() / 6), Integer.valueOf(image.getHeight()) });
		assertEquals(6, Phone.number(bar, "frameCount"));
	}

	@Test
	public void raceSetupChoosesTrackRiderLapsAndStarts() {
		phone.choose("race mode");
		assertEquals(7, menu("currentScreen"));
		String[] info = (String[]) Phone.get(phone.screen(), "infoLines");
		assertEquals("meadow", info[0]);
		assertTrue(info[1], info[1].matches("[1-9][0-9]* m"));
		// With a wiped store, the record line holds the default initials and time.
		assertEquals("aaa...59:59:99", info[2]);
		assertNotNull(Phone.get(phone.screen(), "trackPreview"));
		assertFalse(Phone.flag(phone.screen(), "lockerVisible"));
		// On the track row, RIGHT shows the next track, which a fresh store keeps locked, and LEFT
		// comes back.
		phone.press(Phone.RIGHT);
		assertEquals("meadow back", info[0]);
		assertTrue(Phone.flag(phone.screen(), "lockerVisible"));
		phone.press(Phone.LEFT);
		assertEquals("meadow", info[0]);

		phone.press(Phone.DOWN);
		assertEquals("rider", phone.item());
		// Three presses right end on index 2 and one left brings 1, which the started race gives
		// the player as its colour index.
		phone.press(Phone.RIGHT, 3);
		assertEquals(2, menu("playerIndex"));
		phone.press(Phone.LEFT);
		assertEquals(1, menu("playerIndex"));

		phone.press(Phone.DOWN);
		assertEquals("laps", phone.item());
		phone.press(Phone.RIGHT, 3);
		assertEquals(Integer.valueOf(4), stat("RaceTrack", "lapCount"));

		phone.choose("start");
		phone.waitState(4, 10000);
		assertEquals(1, ((Integer) Phone.get(phone.player(), "colorIndex")).intValue());
	}

	@Test
	public void arcadeSetupKeepsLockedTrackFromStarting() {
		phone.choose("arcade mode");
		assertEquals(7, menu("currentScreen"));
		assertTrue(Phone.flag(phone.screen(), "lockerVisible"));
		// With the track locked, the test leaves by the back item, three rows down, which returns
		// to the main menu (screen 0, state 3).
		phone.press(Phone.DOWN, 3);
		assertEquals("back", phone.item());
		phone.press(Phone.FIRE);
		assertEquals(0, menu("screenId"));
		assertEquals(3, phone.state());
	}

	@Test
	public void optionsAreKeptAfterRestart() {
		phone.choose("options");
		assertEquals("sound", phone.item());
		// RIGHT on sound stops the music and drops the player, and LEFT starts it again.
		phone.press(Phone.RIGHT);
		assertNull(stat("Music", "player"));
		phone.press(Phone.LEFT);
		assertEquals(Player.STARTED, ((Player) stat("Music", "player")).getState());
		phone.press(Phone.DOWN);
		assertEquals("vibration", phone.item());
		phone.press(Phone.RIGHT);
		assertEquals(Integer.valueOf(1), stat("Music", "vibration"));
		// Sound is turned off again so that the restart can show the off value was stored.
		phone.press(Phone.UP);
		phone.press(Phone.RIGHT);
		assertNull(stat("Music", "player"));

		phone.stop();
		phone = Phone.start();
		assertNull(stat("Music", "player"));
		assertEquals(Integer.valueOf(1), stat("Music", "vibration"));
		phone.choose("options");
		assertEquals(1, menu("cursor"));
	}

	@Test
	public void gameSettingsAreKeptAfterRestart() {
		phone.choose("game settings");
		assertEquals("auto throttle", phone.item());
		phone.press(Phone.RIGHT);
		assertEquals(Boolean.FALSE, stat("Rider", "autoThrottle"));
		phone.press(Phone.DOWN);
		assertEquals("slow motion on tricks", phone.item());
		phone.press(Phone.RIGHT);
		assertEquals(Boolean.FALSE, stat("RaceTrack", "slowMotion"));
		phone.press(Phone.DOWN);
		assertEquals("difficulty", phone.item());
		phone.press(Phone.RIGHT);
		assertEquals(Integer.valueOf(2), stat("RaceTrack", "difficulty"));

		phone.stop();
		phone = Phone.start();
		assertEquals(Boolean.FALSE, stat("Rider", "autoThrottle"));
		assertEquals(Boolean.FALSE, stat("RaceTrack", "slowMotion"));
		assertEquals(Integer.valueOf(2), stat("RaceTrack", "difficulty"));
		phone.choose("game settings");
		assertEquals(1, menu("cursor"));
	}

	@Test
	public void helpTurnsPagesOfHowToPlayAndShowsHints() {
		phone.choose("help");
		assertEquals("how to play", phone.item());
		String[] lines = (String[]) Phone.get(phone.screen(), "wrappedLines");
		// The help text must need more than one page for RIGHT to move to page 1.
		assertTrue(lines.length > menu("linesPerPage"));
		phone.press(Phone.RIGHT);
		assertEquals(1, menu("cursor"));
		phone.press(Phone.LEFT);
		assertEquals(0, menu("cursor"));
		phone.press(Phone.DOWN);
		assertEquals("hints", phone.item());
		String[] hints = (String[]) Phone.get(phone.screen(), "wrappedHints");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < hints.length; i++) {
			// A period may only end a wrapped hint line, so each sentence ends its line; joined
			// with spaces, the lines give back the whole hint text.
			int stop = hints[i].indexOf('.');
			assertTrue(hints[i], stop < 0 || stop == hints[i].length() - 1);
			text.append(i == 0 ? "" : " ").append(hints[i]);
		}
		assertEquals("Brake before the curves. Keep on the road or you go back to the last checkpoint."
				+ " Tricks and cows give points in arcade mode. Win a race to open the next track.", text.toString());
	}

	@Test
	public void exitEndsTheMidlet() {
		phone.choose("exit");
		// The loop thread ends once destroyApp clears running and joins it, and 1.5 s leaves time
		// for that.
		Phone.sleep(1500);
		assertFalse(((Thread) Phone.get(phone.midlet, "loop")).isAlive());
	}
}
