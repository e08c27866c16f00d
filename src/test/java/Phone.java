import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in headless MicroEmulator, presses its keys the way the
 * emulator's keypad does, and reads the game's fields by reflection (the
 * game's classes live in the emulator's own class loader).
 */
public final class Phone {
	/**
	 * Key codes as the emulator's keypad sends them. Navigation keys are negative, and STAR is the
	 * character code of '*'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, STAR = 42;

	public MIDlet midlet;
	/** The canvas states seen while starting, in order. */
	public StringBuffer started = new StringBuffer();
	private MIDletAccess access;

	/** Forgets the record store "MOTO2010". */
	public static void wipe() {
		// Deletes the whole folder depth first, so the next start finds no stored records.
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		// listFiles gives null for a plain file, which ends the recursion.
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	/** Starts the MIDlet and waits for the main menu. */
	public static Phone start() {
		Phone phone = new Phone();
		// Headless.main can return before the new MIDlet is current. The loop waits up to 10
		// seconds (500 checks, 20 ms apart) for one other than the previous MIDlet.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", "GameMIDlet" });
		for (int i = 0; i < 500 && (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null); i++) {
			sleep(20);
		}
		phone.midlet = MIDletBridge.getCurrentMIDlet();
		phone.access = MIDletBridge.getMIDletAccess(phone.midlet);
		int last = -1;
		// Up to 20 seconds, until state 3 shows screen 0 with item 0. Each change of state is
		// recorded once in started.
		for (int i = 0; i < 2000 && (last != 3 || phone.screenInt("screenId") != 0 || phone.screenInt("itemIndex") != 0); i++) {
			// The canvas is null until startApp has built it.
			if (get(phone.midlet, "canvas") != null && phone.state() != last) {
				last = phone.state();
				phone.started.append(last).append(' ');
			}
			sleep(10);
		}
		return phone;
	}

	public void stop() {
		try {
			access.destroyApp(true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		sleep(200);
	}

	public void pause() {
		access.pauseApp();
	}

	public void resume() throws Exception {
		access.startApp();
	}

	/** One press of a key, held over two ticks. */
	public void press(int key) {
		// A 200 ms hold spans about four 51 ms ticks, so at least one tick sees the key down.
		hold(key, 200);
		// && binds before ||. The wait goes on in state 5, or in state 3 while the menu's height
		// is still changing. It waits up to 2 seconds, then 120 ms more.
		for (int i = 0; i < 100 && (state() == 5 || state() == 3 && screenInt("currentHeight") != screenInt("targetHeight")); i++) {
			sleep(20);
		}
		sleep(120);
	}

	public void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	public void hold(int key, int millis) {
		DisplayAccess display = access.getDisplayAccess();
		display.keyPressed(key);
		sleep(millis);
		display.keyReleased(key);
	}

	public void down(int key) {
		access.getDisplayAccess().keyPressed(key);
	}

	public void up(int key) {
		access.getDisplayAccess().keyReleased(key);
	}

	public String label(int item) {
		return ((String[]) get(screen(), "labels"))[item];
	}

	/** The label of the menu item that the cursor is on. */
	public String item() {
		int[][] items = (int[][]) get(screen(), "menuItems");
		// menuItems is indexed by screen first, then by the item's place in that screen.
		return label(items[screenInt("screenId")][screenInt("itemIndex")]);
	}

	/** Moves down the menu to the item and chooses it. */
	public void choose(String label) {
		// At most eight DOWN presses. If the label is still not reached, an AssertionError is
		// thrown rather than firing on the wrong item.
		for (int i = 0; i < 8 && !item().equals(label); i++) {
			press(DOWN);
		}
		if (!item().equals(label)) {
			throw new AssertionError("no item " + label);
		}
		press(FIRE);
	}

	public Object canvas() {
		return get(midlet, "canvas");
	}

	public int state() {
		return ((Integer) get(canvas(), "state")).intValue();
	}

	public Object screen() {
		return get(canvas(), "screen");
	}

	public Object track() {
		return get(canvas(), "game");
	}

	public Object player() {
		return get(track(), "playerCar");
	}

	public int screenInt(String field) {
		return ((Integer) get(screen(), field)).intValue();
	}

	/** A static field of one of the game's classes. */
	public Object stat(String className, String field) {
		try {
			// Game classes are loaded through the MIDlet's class loader. The same name loaded by
			// the test's own loader would be a different class with different statics.
			return get(midlet.getClass().getClassLoader().loadClass(className), field);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls a static method of one of the game's classes. */
	public Object call(String className, String method, Object[] args) {
		try {
			return invoke(midlet.getClass().getClassLoader().loadClass(className), method, args);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object get(Object target, String name) {
		try {
			// A Class target means a static field, which is read with a null instance.
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object target, String name) {
		// getDeclaredField sees only the fields a class declares itself, so superclasses are
		// searched in turn.
		for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new RuntimeException("no field " + name);
	}

	public static Object invoke(Object target, String name, Object[] args) {
		Class c = target instanceof Class ? (Class) target : target.getClass();
		Method[] methods = c.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			// Methods are matched by name and argument count only, and only among those the class
			// itself declares. The first match is called, and anything it throws comes back
			// wrapped.
			if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
				try {
					methods[i].setAccessible(true);
					return methods[i].invoke(target instanceof Class ? null : target, args);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new RuntimeException("no method " + name);
	}

	/** Waits until the menu's field holds the value. */
	public void waitFor(String screenField, int value, int millis) {
		// Up to millis / 20 checks. The canvas and screen can still be null while the game starts.
		for (int i = 0; i < millis / 20; i++) {
			if (get(midlet, "canvas") != null && screen() != null && screenInt(screenField) == value) {
				return;
			}
			sleep(20);
		}
		throw new AssertionError(screenField + " never became " + value);
	}

	public static boolean flag(Object target, String name) {
		return ((Boolean) get(target, name)).booleanValue();
	}

	public static int number(Object target, String name) {
		return ((Integer) get(target, name)).intValue();
	}

	/** Waits until the rider is in the air heading straight along the road (angle 0 or 12), where a trick can start; false if no such jump comes within 30 seconds. */
	public static boolean waitStraightJump(Object rider) {
		for (int i = 0; i < 6000; i++) {
			if (flag(rider, "airborne") && number(rider, "angle") % 12 == 0) {
				return true;
			}
			sleep(5);
		}
		return false;
	}

	/** Waits for the menus to come back with the result panel of a race. */
	public void waitResult(int millis) {
		waitState(3, millis);
		// Waits up to 2 seconds while screenId is -1, then 1 second more before the panel is read.
		for (int i = 0; i < 100 && screenInt("screenId") == -1; i++) {
			sleep(20);
		}
		sleep(1000);
	}

	/** Closes the result panel with fire and waits until it has shrunk away. */
	public void closePanel() {
		press(FIRE);
		for (int i = 0; i < 100 && !flag(screen(), "panelSettled"); i++) {
			sleep(20);
		}
	}

	/** Waits until the canvas is in the state. */
	public void waitState(int value, int millis) {
		for (int i = 0; i < millis / 20 && state() != value; i++) {
			sleep(20);
		}
		if (state() != value) {
			throw new AssertionError("state " + state() + ", not " + value);
		}
	}

	public static void sleep(long millis) {
		try {
			// An interrupt ends the sleep early and is not reported.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
