package pack;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.MainMIDlet;

/**
 * Starts the pack headless in MicroEmulator, as the README does, once per JVM (each test class
 * runs in its own JVM), and plays it by keys.
 */
public final class Emulator {
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static synchronized void start() throws Exception {
		if (MainMIDlet.canvas != null)
			return;
		final PrintStream console = System.out;
		System.setOut(new PrintStream(console) {
			public void write(byte[] b, int off, int len) {
				super.write(b, off, len);
				synchronized (printed) {
					printed.write(b, off, len);
				}
			}
		});
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "unnamed.MainMIDlet",
				"--propertiesjad", "pack.jad" });
		waitFor(new Condition() {
			public boolean holds() {
				return MainMIDlet.canvas != null;
			}
		});
	}

	/** Waits up to 20 s for the condition and fails the test when it never holds. */
	public static void waitFor(Condition c) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (c.holds())
				return;
		}
		throw new AssertionError("timed out waiting");
	}

	/** Waits until the static or instance field holds the value. */
	public static void waitFor(final Object owner, final String field, final Object value) throws Exception {
		try {
			waitFor(new Condition() {
				public boolean holds() throws Exception {
					return value.equals(get(owner, field));
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError(field + " is " + get(owner, field) + ", not " + value);
		}
	}

	public static Displayable current() {
		return Display.getDisplay(MainMIDlet.instance).getCurrent();
	}

	/** Presses and releases a key, as the emulator hands it to the current screen, then waits a little. */
	public static void key(int code) throws Exception {
		DisplayAccess d = MIDletBridge.getMIDletAccess(MainMIDlet.instance).getDisplayAccess();
		d.keyPressed(code);
		d.keyReleased(code);
		Thread.sleep(150);
	}

	/** A field by reflection; owner is the object, or its class for a static field. */
	public static Object get(Object owner, String name) throws Exception {
		Field f = field(owner, name);
		return f.get(owner instanceof Class ? null : owner);
	}

	public static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner instanceof Class ? null : owner, value);
	}

	private static Field field(Object owner, String name) throws NoSuchFieldException {
		for (Class c = owner instanceof Class ? (Class) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** What the pack and the emulator printed so far. */
	public static String output() {
		synchronized (printed) {
			return printed.toString();
		}
	}
}
