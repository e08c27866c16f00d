import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ArcadeTest {
	private Phone phone;
	private Object[] cars;

	/** Opens arcade mode on the first track, as a race won there does, and starts it. */
	@Before
	public void start() {
		Phone.wipe();
		phone = Phone.start();
		// The stored count only takes effect after a restart, so the MIDlet is stopped and started
		// again before arcade mode is opened.
		phone.call("RecordStorage", "setUnlockedTracks", new Object[] { Integer.valueOf(2) });
		phone.stop();
		phone = Phone.start();
		phone.choose("arcade mode");
		assertFalse(Phone.flag(phone.screen(), "lockerVisible"));
		phone.choose("start");
		phone.waitState(4, 10000);
		cars = (Object[]) Phone.get(phone.track(), "cars");
	}

	@After
	public void stop() {
		phone.stop();
	}

	/** Lays a bubble of the type on a cell of the route, in place of the one its tile holds. */
	private Object lay(int type, int row, int column) throws Exception {
		Class bubbleClass = phone.midlet.getClass().getClassLoader().loadClass("Bubble");
		Object bubble = bubbleClass.getConstructor(new Class[] { Integer.TYPE, Integer.TYPE }).newInstance(
				new Object[] { Integer.valueOf(row), Integer.valueOf(column) });
		Phone.set(bubble, "type", Integer.valueOf(type));
		((Object[][]) phone.stat("RaceTrack", "obstacles"))[row / 8][column / 8] = bubble;
		return bubble;
	}

	/** Lays a bubble of the type on the cell of the rider's front wheel. */
	private Object layAt(int type, Object rider) throws Exception {
		Object wheel = Phone.get(rider, "frontWheel");
		return lay(type, Phone.number(wheel, "row"), Phone.number(wheel, "column"));
	}

	/** Waits until the player's bubble has flown to its place on the HUD. */
	private void waitLanded(Object bubble) {
		// Gives up after about 10 seconds: 1000 checks, 10 ms apart.
		for (int i = 0; i < 1000 && Phone.flag(bubble, "alive"); i++) {
			Phone.sleep(10);
		}
		assertFalse(Phone.flag(bubble, "alive"));
	}

	/** Keeps the riders the program drives at the start: they gain no speed. */
	private void holdRidersAtStart() {
		for (int i = 1; i < 8; i++) {
			// Index 0 is left as it is.
			Phone.set(cars[i], "lowEnergyGain", Integer.valueOf(0));
		}
	}

	private void waitFor(Object target, String field) {
		for (int i = 0; i < 3000 && !Phone.flag(target, field); i++) {
			Phone.sleep(10);
		}
		assertTrue(field, Phone.flag(target, field));
	}

	@Test
	public void ridersTakeBubblesAndUseThem() throws Exception {
		Object[][] bubbles = (Object[][]) phone.stat("RaceTrack", "obstacles");
		int[][] route = (int[][]) phone.stat("RaceTrack", "routeIndex");
		for (int row = 0; row < bubbles.length; row++) {
			for (int column = 0; column < bubbles[row].length; column++) {
				// Every bubble the track holds sits on a cell whose route index is above zero.
				assertTrue(bubbles[row][column] == null || route[row][column] > 0);
			}
		}
		Object boost = layAt(1, cars[1]);
		waitFor(boost, "active");
		// A boost laid under a program rider acts without attaching. A cow laid under the player
		// attaches, and it sets a focus car with a target.
		assertFalse(Phone.flag(boost, "attached"));
		waitFor(cars[1], "boosted");
		Object player = phone.player();
		Object cow = layAt(2, player);
		waitFor(cow, "active");
		assertTrue(Phone.flag(cow, "attached"));
		Object target = Phone.get(phone.track(), "focusCar");
		assertNotNull(target);
		assertTrue(Phone.flag(target, "hasTarget"));
		waitLanded(cow);
		phone.press(Phone.FIRE);
		boolean dropped = false;
		// Allows about one second for the fired cow to show on any of riders 1 to 7.
		for (int i = 0; i < 100 && !dropped; i++) {
			for (int k = 1; k < 8; k++) {
				dropped |= Phone.flag(cars[k], "cowVisible");
			}
			Phone.sleep(10);
		}
		assertTrue(dropped);
		assertTrue(Phone.number(player, "score") >= 1000);
	}

	@Test
	public void slowJumpAndReversedFireByThemselvesTricksOnlyInTheAir() throws Exception {
		Object player = phone.player();
		// no other bubble, nor another rider, takes the place of the ones laid here
		Object[][] bubbles = (Object[][]) phone.stat("RaceTrack", "obstacles");
		for (int row = 0; row < bubbles.length; row++) {
			// Clears every bubble from the grid, so only the ones laid below can act.
			java.util.Arrays.fill(bubbles[row], null);
		}
		holdRidersAtStart();
		Object slow = layAt(4, player);
		waitFor(player, "slowed");
		assertTrue(Phone.flag(slow, "attached"));

		// Waits up to about 10 seconds for the slow effect to run out before the trick bubble is
		// laid.
		for (int i = 0; i < 1000 && Phone.flag(player, "slowed"); i++) {
			Phone.sleep(10);
		}
		waitFor(phone.track(), "raceStarted");
		Object trick = layAt(7, player);
		waitFor(trick, "active");
		waitLanded(trick);
		Object rear = Phone.get(player, "rearWheel");
		// Waits until the rear wheel's phase has come down to its ground value.
		for (int i = 0; i < 1000 && Phone.number(rear, "phase") > Phone.number(rear, "ground"); i++) {
			Phone.sleep(5);
		}
		phone.down(Phone.FIRE);
		Phone.sleep(150);
		phone.up(Phone.FIRE);
		// A fire press on the ground must leave the trick idle. This is only checked if the wheel
		// was still down at release, because the bike may take off within the 150 ms.
		if (Phone.number(rear, "phase") == Phone.number(rear, "ground")) {
			assertTrue(Phone.flag(trick, "idle"));
		}
		// Up to six jumps. Fire is held through one straight jump at a time until the trick leaves
		// idle.
		for (int jump = 0; jump < 6 && Phone.flag(trick, "idle"); jump++) {
			Phone.waitStraightJump(player);
			phone.down(Phone.FIRE);
			// held for two ticks at least: airborne reads false for a moment within each update
			for (int i = 0; i < 60 && Phone.flag(trick, "idle") && (i < 24 || Phone.flag(player, "airborne")); i++) {
				Phone.sleep(5);
			}
			phone.up(Phone.FIRE);
		}
		assertFalse(Phone.flag(trick, "idle"));
		assertTrue(Phone.number(player, "score") >= 500);
	}

	@Test
	public void aScoreAboveTheRecordAsksForInitials() throws Exception {
		holdRidersAtStart();
		waitFor(phone.track(), "raceStarted");
		Object cow = layAt(2, phone.player());
		waitFor(cow, "active");
		waitLanded(cow);
		phone.press(Phone.FIRE);
		phone.waitResult(120000);
		assertEquals(25, phone.screenInt("screenId"));
		String[] lines = (String[]) Phone.get(phone.screen(), "messageLines");
		assertEquals("you scored 1000 points", lines[0]);
		phone.closePanel();
		phone.press(Phone.FIRE);
		phone.choose("arcade mode");
		assertEquals("AAA...1000", ((String[]) Phone.get(phone.screen(), "infoLines"))[2]);
	}
}
