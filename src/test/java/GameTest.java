import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet under MicroEmulator's headless launcher, presses its keys through the
 * canvas and waits on the game's own state.
 */
public abstract class GameTest
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Starts the MIDlet, or ends it and starts it again; with clear, on an empty record store.
	 * Returns once the intro runs.
	 */
	static void start(boolean clear) throws Exception
	{
		Engine old = CGames.canvas;
		if (old == null)
		{
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "CGames"});
		}
		else
		{
			if (CGames.running)
			{
				CGames.running = false;
			}
			// The old game thread has ended once frames stop.
			long last;
			do
			{
				last = Engine.frameTime;
				Thread.sleep(400);
			}
			while (last != Engine.frameTime);
			if (clear)
			{
				try
				{
					RecordStore.deleteRecordStore("calgames");
				}
				catch (Exception ex)
				{
				}
			}
			// A new phone VM would start with the menus' state.
			Engine.state = 7;
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		waitFor("the intro", () -> CGames.canvas != old && CGames.canvas != null && ScoreScreen.screen == 51);
		frames(2);
	}

	/** From the intro, past the logo, English chosen: the options menu. */
	static void toOptions() throws Exception
	{
		press(FIRE);
		waitFor("the logo", () -> ScoreScreen.screen == 52);
		press(FIRE);
		waitFor("the language list", () -> ScoreScreen.screen == 53);
		press(FIRE);
		waitFor("the options", () -> ScoreScreen.screen == 11);
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + " (screen " + ScoreScreen.screen
						+ ", state " + Engine.state + ", popup " + ScoreScreen.popupType + ")");
			}
			Thread.sleep(2);
		}
	}

	/** Waits until n more frames have started. */
	static void frames(int n) throws Exception
	{
		for (int i = 0; i < n; i++)
		{
			long t = Engine.frameTime;
			waitFor("a frame", () -> Engine.frameTime != t);
		}
	}

	/** Presses and releases a key, and lets the game take it. */
	static void press(int key) throws Exception
	{
		CGames.canvas.keyPressed(key);
		CGames.canvas.keyReleased(key);
		frames(3);
	}

	static void press(int key, int times) throws Exception
	{
		for (int i = 0; i < times; i++)
		{
			press(key);
		}
	}

	/** Waits for popup type to take keys, then moves its cursor down from the top and fires. */
	static void choose(int type, int item) throws Exception
	{
		Condition ready = () -> Engine.state == 8 && ScoreScreen.popupType == type && (Boolean) get("popupReady");
		waitFor("popup " + type, ready);
		// A popup that a frame under way opens may still show the last one's type and readiness.
		frames(1);
		waitFor("popup " + type, ready);
		int cursor = (Integer) get("cursor");
		press(UP, cursor);
		press(DOWN, item);
		press(FIRE);
	}

	/** A private field of ScoreScreen. */
	static Object get(String name) throws Exception
	{
		Field field = ScoreScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** The game's saved record, as the record store holds it. */
	static byte[] saved() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("calgames", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	/** Adds a player from the profile list: a one-letter name, the level left as it is. */
	static void addPlayer(int letterSteps) throws Exception
	{
		String[] items = (String[]) get("menuItems");
		press(UP, items.length - 1 - (Integer) get("profileCount"));
		press(FIRE);
		waitFor("name entry", () -> ScoreScreen.screen == 6);
		for (int i = 0; i < letterSteps; i++)
		{
			CGames.canvas.keyPressed(UP);
			frames(2);
			CGames.canvas.keyReleased(UP);
			frames(2);
		}
		press(FIRE);
		press(FIRE);
	}
}
