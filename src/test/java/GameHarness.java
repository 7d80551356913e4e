import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the real game on MicroEmulator's headless 240x320 touch phone and drives it as a player
 * does: keys through GameCanvas.keyPressed, taps through pointerReleased. Each test class runs in a
 * JVM of its own, so each starts the game afresh with an empty record store.
 */
public abstract class GameHarness {
	static final int MENU = 0, CHARACTERS = 1, VERSUS = 2, FIGHT = 3, OPPONENT = 4, WIN = 5, HELP = 6,
			CREDITS = 7, LOSS = 8, FIGHT_START = 9;
	static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', STAR = '*', POUND = '#';
	static GameCanvas game;

	@BeforeClass
	public static void startGame() {
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader",
				"system", "Midlet" });
		awaitGame();
	}

	private static void awaitGame() {
		await("the game reaches its loop", () -> Midlet.midlet != null
				&& Display.getDisplay(Midlet.midlet).getCurrent() instanceof GameCanvas
				&& (Boolean) get(Display.getDisplay(Midlet.midlet).getCurrent(), "running"));
		game = (GameCanvas) Display.getDisplay(Midlet.midlet).getCurrent();
	}

	/**
	 * Starts the MIDlet again in the same phone, with the same record store, as the phone does
	 * after the game was closed. Midlet.midlet is cleared as a fresh VM would have it.
	 */
	static void restart() throws Exception {
		Midlet.midlet = null;
		final Field instance = Common.class.getDeclaredField("instance");
		instance.setAccessible(true);
		((Common) instance.get(null)).initMIDlet(true);
		awaitGame();
	}

	static void await(final String what, final BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 30000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
			sleep(20L);
		}
	}

	static void sleep(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each key is pressed once the game has handled the one before.
	 */
	static void press(final int... keys) {
		for (int key : keys) {
			game.keyPressed(key);
			await("key " + (char) key + " is handled", () -> (Integer) get("pendingKey") == 0);
		}
	}

	static void type(final String digits) {
		for (int i = 0; i < digits.length(); ++i) {
			press(digits.charAt(i));
		}
	}

	/**
	 * A tap, and the key it queued handled.
	 */
	static void tap(final int x, final int y) {
		game.pointerReleased(x, y);
		await("the tap is handled", () -> !(Boolean) get("pointerReleased") && (Integer) get("pendingKey") == 0);
		sleep(100L);
		await("the tapped key is handled", () -> (Integer) get("pendingKey") == 0);
	}

	/**
	 * Types the code's first digit, then a wrong second one. What was typed in the buffer must be
	 * cleared sooner than typedTimeout without a key could clear it.
	 */
	static void typeWrongDigit(final String code, final String buffer) {
		press(code.charAt(0));
		assertEquals(code.substring(0, 1), get(buffer));
		final long typed = System.currentTimeMillis();
		press(code.charAt(1) == '1' ? '2' : '1');
		await("a wrong digit clears what was typed", () -> "".equals(get(buffer)));
		assertTrue("the wrong digit, not the timeout, clears what was typed",
				System.currentTimeMillis() - typed < (Long) get("typedTimeout"));
	}

	/**
	 * The picture's pixels, row by row.
	 */
	static int[] pixels(final Image image) {
		final int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	static void awaitState(final int state) {
		await("state " + state, () -> state() == state);
	}

	static int state() {
		return (Integer) get("state");
	}

	static Object get(final String field) {
		return get(game, field);
	}

	static Object get(final Object owner, final String field) {
		try {
			final Field f = owner.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static Fighter fighter(final String field) {
		return (Fighter) get(field);
	}

	static Vector<?> list(final String field) {
		return (Vector<?>) get(field);
	}

	/**
	 * The menu music player's state, such as Player.STARTED.
	 */
	static int musicState() {
		return ((Player) get(get("menuSound"), "player")).getState();
	}

	static byte[] record(final int id) throws Exception {
		final RecordStore store = RecordStore.openRecordStore("Options", false);
		try {
			return store.getRecord(id);
		} finally {
			store.closeRecordStore();
		}
	}

	static int intRecord(final int id) throws Exception {
		return new DataInputStream(new ByteArrayInputStream(record(id))).readInt();
	}

	/**
	 * Quits through the main menu's ВЫХОД and writes a saved run as the game writes it: the player,
	 * its wins, the next opponent's index, the seven opponents in order, up to four friends (the
	 * player first) and up to four beaten opponents. Then the phone starts the game again.
	 */
	static void resumeRun(final String player, final int wins, final int next, final String[] order,
			final String[] friends, final String[] beaten) throws Exception {
		quitFromMenu();
		final Vector<Object> values = new Vector<>();
		values.add(Boolean.FALSE);
		values.add(70);
		values.add(next);
		values.add(player);
		values.add(wins);
		for (int i = 0; i < 15; ++i) {
			final String[] from = i < 7 ? order : i < 11 ? friends : beaten;
			final int at = i < 7 ? i : (i - 7) % 4;
			values.add(at < from.length ? from[at] : "");
		}
		final RecordStore store = RecordStore.openRecordStore("Options", true);
		for (int id = 1; id <= values.size(); ++id) {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			final Object value = values.get(id - 1);
			if (value instanceof Boolean) {
				out.writeBoolean((Boolean) value);
			} else if (value instanceof Integer) {
				out.writeInt((Integer) value);
			} else {
				out.writeUTF((String) value);
			}
			final byte[] data = bytes.toByteArray();
			if (id <= store.getNumRecords()) {
				store.setRecord(id, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
		}
		store.closeRecordStore();
		restart();
	}

	/**
	 * From the main menu, ВЫХОД: the game saves and its loop ends.
	 */
	static void quitFromMenu() {
		awaitState(MENU);
		final Thread loop = gameThread();
		while ((Integer) get("selection") != 4) {
			press(UP);
		}
		press(FIRE);
		await("the game loop ends", () -> !loop.isAlive());
	}

	/**
	 * Moves the menu selection to the row.
	 */
	static void select(final int row) {
		while ((Integer) get("selection") != row) {
			press(DOWN);
		}
	}

	/**
	 * '5' through the talk before a fight, until the fight is idle.
	 */
	static void finishTalk() {
		while ((Integer) get("phase") != 2) {
			press(FIRE);
		}
	}

	/**
	 * '5' whenever the player stands, with the combo typed whenever it is offered when combo is
	 * set, until done.
	 */
	static void fightUntil(final boolean combo, final BooleanSupplier done) {
		final long end = System.currentTimeMillis() + 60000L;
		while (!done.getAsBoolean()) {
			assertTrue("the fight goes on too long", System.currentTimeMillis() < end);
			final Fighter player = fighter("leftFighter");
			if (combo && player.comboReady) {
				type(player.comboCode);
				await("the combo lands", () -> !player.comboReady || done.getAsBoolean());
			} else if (player.state == player.standState && player.health > 0) {
				press(FIRE);
			}
			sleep(20L);
		}
	}

	static Thread gameThread() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : e.getValue()) {
				if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
					return e.getKey();
				}
			}
		}
		throw new AssertionError("no game thread");
	}
}
