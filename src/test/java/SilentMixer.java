/*
 * Registers one mixer through MixerProvider. Its mixer and lines are dynamic proxies, each with a
 * fresh SilentMixer as handler, so every line keeps its own format and open flag. invoke answers
 * by method name; any other method gets a default from its return type: 0, an empty array or null.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test stand-in for a sound card: one mixer whose output line takes the sound
 * at its real pace and discards it, so that the MIDI player opens on a machine
 * that has no audio device.
 */
public final class SilentMixer extends MixerProvider implements InvocationHandler {
	/**
	 * Mixer.Info has a protected constructor, hence the empty anonymous subclass.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "discards the sound", "1") {
	};
	private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, (AudioFormat) null);
	/**
	 * This stays the format until open passes one: 44100 frames a second, 4 bytes each.
	 */
	private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
	private boolean open;

	public final Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public final Mixer getMixer(Mixer.Info info) {
		return (Mixer) proxy(Mixer.class);
	}

	private static Object proxy(Class type) {
		return Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class[] { type }, new SilentMixer());
	}

	public final Object invoke(Object self, Method m, Object[] args) throws Throwable {
		String name = m.getName();
		if (name.equals("getLine")) {
			return proxy(SourceDataLine.class);
		} else if (name.equals("open")) {
			// open() without arguments keeps the current format.
			if (args != null && args.length > 0) {
				format = (AudioFormat) args[0];
			}
			open = true;
		} else if (name.equals("close")) {
			open = false;
		} else if (name.equals("write")) {
			int length = ((Integer) args[2]).intValue();
			// Sleeps as long as the bytes would take to play, so 17640 bytes at 44100 × 4 bytes a
			// second take 100 ms, then reports all of them written.
			Thread.sleep((long) (1000L * length / (format.getFrameRate() * format.getFrameSize())));
			return args[2];
		} else if (name.equals("getFormat")) {
			return format;
		} else if (name.equals("getMixerInfo")) {
			return INFO;
		} else if (name.equals("getLineInfo")) {
			return LINE;
		} else if (name.equals("getSourceLineInfo")) {
			return new Line.Info[] { LINE };
		} else if (name.equals("getBufferSize") || name.equals("available")) {
			return Integer.valueOf(4096);
		} else if (name.equals("getMaxLines")) {
			// -1 is AudioSystem.NOT_SPECIFIED, meaning no limit on lines.
			return Integer.valueOf(-1);
		} else if (name.equals("hashCode")) {
			return Integer.valueOf(System.identityHashCode(self));
		} else if (name.equals("equals")) {
			return Boolean.valueOf(self == args[0]);
		} else if (name.equals("toString")) {
			return "SilentMixer";
		}
		Class type = m.getReturnType();
		if (type == Boolean.TYPE) {
			// isLineSupported is always true and isControlSupported always false; other boolean
			// queries such as isOpen follow the open flag.
			return Boolean.valueOf(name.equals("isLineSupported") || open && !name.equals("isControlSupported"));
		} else if (type == Integer.TYPE) {
			return Integer.valueOf(0);
		} else if (type == Long.TYPE) {
			return Long.valueOf(0);
		} else if (type == Float.TYPE) {
			return Float.valueOf(0);
		} else if (type.isArray()) {
			return java.lang.reflect.Array.newInstance(type.getComponentType(), 0);
		}
		return null;
	}
}
