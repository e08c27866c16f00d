/*
 * Starts a race on the first track of a wiped store and checks it from inside by reflection. The
 * tests cover the start gate, throttle, minimap, steering and wheelie keys, and the riders the
 * program drives. They also cover collisions, the result panel with its unlock and lap record, and
 * the pause menu. Most tests first wait for raceStarted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RaceTest {
	private Phone phone;

	@Before
	public void start() {
		Phone.wipe();
		phone = Phone.start();
		phone.choose("race mode");
		phone.choose("start");
		phone.waitState(4, 10000);
	}

	@After
	public void stop() {
		phone.stop();
	}

	private void waitStarted() {
		for (int i = 0; i < 200 && !Phone.flag(phone.track(), "raceStarted"); i++) {
			Phone.sleep(20);
		}
		assertTrue(Phone.flag(phone.track(), "raceStarted"));
	}

	@Test
	public void ridersTheProgramDrivesCompleteTheirLaps() {
		Object gate = Phone.get(phone.track(), "startSprite");
		// The gate shows frame 0 before the start and a later frame once the race has begun.
		assertEquals(0, Phone.number(gate, "frame"));
		waitStarted();
		assertTrue(Phone.number(gate, "frame") > 0);
		phone.hold(Phone.UP, 1000);
		assertTrue(Phone.number(phone.player(), "energy") > 0);
		phone.press(Phone.STAR);
		assertTrue(Phone.number(phone.track(), "minimapTimer") > 0);

		Object[] cars = (Object[]) Phone.get(phone.track(), "cars");
		// Checks once a second for up to 60 s. laps starts at 99, so the minimum over riders 1 to
		// 7 decides, and the test passes when every one of them has a lap count of 2.
		for (int second = 0; second < 60; second++) {
			int laps = 99;
			for (int i = 1; i < 8; i++) {
				laps = Math.min(laps, Phone.number(cars[i], "lapCount"));
			}
			if (laps >= 2) {
				int rank = Phone.number(phone.player(), "rank");
				assertTrue(rank >= 1 && rank <= 8);
				return;
			}
			Phone.sleep(1000);
		}
		throw new AssertionError("the riders did not complete a lap");
	}

	@Test
	public void headingTheWrongWayPutsTheRiderBackAtItsCheckpoint() {
		waitStarted();
		Object player = phone.player();
		Phone.sleep(3000);
		phone.down(Phone.UP);
		phone.down(Phone.LEFT);
		// Throttles and steers left until the angle is within 2 of 12, that is 10 to 14, then lets
		// go of LEFT but keeps the throttle.
		for (int i = 0; i < 1000 && Math.abs(Phone.number(player, "angle") - 12) > 2; i++) {
			Phone.sleep(10);
		}
		phone.up(Phone.LEFT);
		boolean warned = false;
		// The static message timer is read on every poll, because a warning seen at any point
		// before the flash starts is enough.
		for (int i = 0; i < 1000 && Phone.number(phone.player(), "flashTimer") == 0; i++) {
			warned |= ((Integer) phone.stat("Rider", "messageTimer")).intValue() > 0;
			Phone.sleep(10);
		}
		phone.up(Phone.UP);
		assertTrue(warned);
		assertTrue(Phone.number(phone.player(), "flashTimer") > 0);
		assertFalse(Phone.flag(phone.player(), "onTrackFlag"));
	}

	@Test
	public void ridersCollideWithEachOtherAndThePlayer() {
		Object[] cars = (Object[]) Phone.get(phone.track(), "cars");
		Object ahead = Phone.get(cars[0], "position");
		Phone.set(cars[0], "lowEnergyGain", Integer.valueOf(0));
		// spawnAt gets a point 14 units right of cars[0] at the same y, and the collide call must
		// then turn at least one of the two bikes.
		Phone.invoke(cars[1], "spawnAt", new Object[] { Integer.valueOf(((Integer) Phone.get(ahead, "x")).intValue() + 14),
				(Integer) Phone.get(ahead, "y") });
		Phone.invoke(cars[0], "collide", new Object[] { cars[1] });
		assertTrue(Phone.number(cars[0], "angle") != 0 || Phone.number(cars[1], "angle") != 0);
	}

	@Test
	public void rampsThrowTheBikeIntoTheAirForTricks() {
		waitStarted();
		Object player = phone.player();
		Object front = Phone.get(player, "frontWheel");
		// Holding key 3 must lift the front wheel above its ground phase within 1 s.
		phone.down('3');
		for (int i = 0; i < 100 && Phone.number(front, "phase") <= Phone.number(front, "ground"); i++) {
			Phone.sleep(10);
		}
		phone.up('3');
		assertTrue(Phone.number(front, "phase") > Phone.number(front, "ground"));
		boolean leaned = false;
		// Up to three straight jumps are tried. In each, LEFT is held for at least 24 × 5 ms = 120
		// ms and at most 300 ms while airborne.
		for (int jump = 0; jump < 3 && !leaned; jump++) {
			assertTrue(Phone.waitStraightJump(player));
			phone.down(Phone.LEFT);
			// held for two ticks at least: airborne reads false for a moment within each update
			for (int i = 0; i < 60 && !leaned && (i < 24 || Phone.flag(player, "airborne")); i++) {
				leaned = Phone.flag(player, "wheelieActive");
				Phone.sleep(5);
			}
			phone.up(Phone.LEFT);
		}
		assertTrue(leaned);
	}

	private String panel() {
		// A space follows every line, so the text always ends in a space.
		StringBuffer text = new StringBuffer();
		String[] lines = (String[]) Phone.get(phone.screen(), "messageLines");
		for (int i = 0; i < lines.length; i++) {
			text.append(lines[i]).append(' ');
		}
		return text.toString();
	}

	@Test
	public void aWinUnlocksTheNextTrackAndKeepsTheBestLap() {
		Object[] cars = (Object[]) Phone.get(phone.track(), "cars");
		// With riders 1 to 7 gaining no energy, the player is expected to finish first without any
		// key, and the panel must then be screen 25.
		for (int i = 1; i < 8; i++) {
			Phone.set(cars[i], "lowEnergyGain", Integer.valueOf(0));
		}
		phone.waitResult(120000);
		assertEquals(25, phone.screenInt("screenId"));
		assertTrue(panel(), panel().indexOf("a new track is unlocked") >= 0);
		assertEquals("[0]", java.util.Arrays.toString((int[]) Phone.get(phone.screen(), "extraValues")));
		assertEquals("RAM", ((String[]) Phone.get(phone.screen(), "extraLines"))[0].toUpperCase());
		phone.closePanel();
		// The initials turn from AAA to ZBA: UP turns the first A back to Z, RIGHT moves on, DOWN
		// turns the second A to B, and FIRE confirms.
		phone.press(Phone.UP);
		phone.press(Phone.RIGHT);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(0, phone.screenInt("screenId"));
		phone.choose("race mode");
		String record = ((String[]) Phone.get(phone.screen(), "infoLines"))[2];
		assertTrue(record, record.startsWith("ZBA...00:"));
		phone.press(Phone.RIGHT);
		assertFalse(Phone.flag(phone.screen(), "lockerVisible"));

		phone.stop();
		phone = Phone.start();
		phone.choose("race mode");
		// After a restart without wiping, the record read back must be the same string.
		assertEquals(record, ((String[]) Phone.get(phone.screen(), "infoLines"))[2]);
	}

	@Test
	public void pauseMenuTogglesSettingsRestartsAndQuitsTheRace() {
		waitStarted();
		// The path array is the game's own, so a missing file for track 1 leaves no music player
		// when the pause menu closes. The path is put back before the restart.
		String[] music = (String[]) phone.stat("Music", "trackPaths");
		music[1] = "/no_such_track.mid";
		phone.press(Phone.SOFT1);
		assertEquals(6, phone.state());
		assertEquals(7, ((Integer) Phone.get(Phone.get(phone.canvas(), "menu"), "itemCount")).intValue());
		phone.press(Phone.FIRE);
		assertEquals(4, phone.state());
		assertNull(phone.stat("Music", "player"));
		music[1] = "/game.mid";

		// The second pause item restarts the race: raceStarted is false again and the music plays.
		phone.hold(Phone.UP, 1500);
		phone.press(Phone.SOFT1);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(4, phone.state());
		assertFalse(Phone.flag(phone.track(), "raceStarted"));
		for (int i = 0; i < 100 && phone.stat("Music", "player") == null; i++) {
			Phone.sleep(20);
		}
		assertEquals(Player.STARTED, ((Player) phone.stat("Music", "player")).getState());
		Phone.sleep(500);

		// SOFT2 opens the same menu. Two rows down, FIRE makes getSound 1 and then 0, and the next
		// three items turn off auto throttle and slow motion, then quit to the result panel.
		phone.press(Phone.SOFT2);
		phone.press(Phone.DOWN, 2);
		phone.press(Phone.FIRE);
		assertEquals(1, ((Integer) phone.call("MessageMenu", "getSound", new Object[0])).intValue());
		phone.press(Phone.FIRE);
		assertEquals(0, ((Integer) phone.call("MessageMenu", "getSound", new Object[0])).intValue());
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(Boolean.FALSE, phone.stat("Rider", "autoThrottle"));
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(Boolean.FALSE, phone.stat("RaceTrack", "slowMotion"));
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitResult(10000);
		assertEquals(0, phone.screenInt("screenId"));
		assertTrue(panel(), panel().matches("(you lose|not this time) try again .*"));

		// Pausing the MIDlet in the menus calls showMenu, which gives a one-item menu in state 6
		// that FIRE closes.
		phone.pause();
		phone.waitState(6, 2000);
		assertEquals(1, ((Integer) Phone.get(Phone.get(phone.canvas(), "menu"), "itemCount")).intValue());
		phone.press(Phone.FIRE);
		assertEquals(3, phone.state());
	}
}
