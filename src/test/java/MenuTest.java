/*
 * Runs on one game instance in name order, so each test starts from where the one before left the
 * game. Covered here: the painted menu, the wrapping menu selection, the sound switch and volume
 * saved to records 1 and 2 and read back after a restart, the help pages, the credits, and a pause
 * by the phone that holds back the loop, a key and the music until the game is started again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Jobs 1 to 4 and 16: the start, the main menu with its sound setting, help, credits, and the
 * phone pausing the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
	@Test
	public void job01_startReachesTheMenuOfFiveRows() {
		assertEquals(MENU, state());
		assertEquals(6, ((Object[]) get("buttonImages")).length);
		assertEquals(0, get("selection"));
		final Image frame = Image.createImage(240, 320);
		game.paint(frame.getGraphics());
		// Each row's band is inset 3 px on each side of the panel and sits at menuY + 20 + row ×
		// (height + 19). Row 2, for example, starts 2 × (height + 19) below the first row.
		final int left = (Integer) get("menuX") + 3;
		final int width = (Integer) get("menuWidth") - 6;
		final int height = ((Image[]) get("buttonImages"))[0].getHeight();
		final int[] band = new int[width * height];
		for (int row = 0; row < 5; ++row) {
			// The row's band on the menu panel holds white letters.
			frame.getRGB(band, 0, width, left, (Integer) get("menuY") + 20 + row * (height + 19), width, height);
			boolean letters = false;
			for (int pixel : band) {
				// The alpha byte is masked off, so any opaque or translucent pure-white pixel
				// counts as text.
				letters |= (pixel & 0xFFFFFF) == 0xFFFFFF;
			}
			assertTrue("row " + row + " shows its text", letters);
		}
	}

	@Test
	public void job02_menuWrapsAndTheSoundSettingIsKeptAfterARestart() throws Exception {
		// UP from row 0 wraps to row 4. The two DOWNs then pass through 0 and stop on row 1, the
		// sound row.
		press(UP);
		assertEquals(4, get("selection"));
		press(DOWN, DOWN);
		assertEquals(1, get("selection"));
		assertEquals(false, get("soundOn"));
		press(FIRE);
		assertEquals(true, get("soundOn"));
		await("the menu music plays", () -> musicState() == Player.STARTED);
		// One RIGHT gives 80, and three more stop at 100. Ten LEFTs from 100 stop at 10 rather
		// than 0, so the volume is held between 10 and 100.
		press(RIGHT);
		assertEquals(80, get("soundVolume"));
		press(RIGHT, RIGHT, RIGHT);
		assertEquals(100, get("soundVolume"));
		for (int i = 0; i < 10; ++i) {
			press(LEFT);
		}
		assertEquals(10, get("soundVolume"));
		// The first byte of record 1 is the sound switch as a written boolean, and record 2 is the
		// volume as an int.
		assertEquals(1, record(1)[0]);
		assertEquals(10, intRecord(2));
		quitFromMenu();
		restart();
		assertEquals(true, get("soundOn"));
		assertEquals(10, get("soundVolume"));
		await("the menu music plays", () -> musicState() == Player.STARTED);
	}

	@Test
	public void job03_helpPagesWrapAndAnyOtherKeyGoesBack() {
		select(2);
		press(FIRE);
		assertEquals(HELP, state());
		assertEquals(0, get("pageIndex"));
		press(RIGHT);
		// There are four pages: LEFT from 0 wraps to 3, and RIGHT from 3 wraps back to 0.
		assertEquals(1, get("pageIndex"));
		press(LEFT, LEFT);
		assertEquals(3, get("pageIndex"));
		press(RIGHT);
		assertEquals(0, get("pageIndex"));
		press(UP);
		assertEquals(MENU, state());
	}

	@Test
	public void job04_creditsListTheAuthorsAndAnyKeyGoesBack() {
		select(3);
		press(FIRE);
		assertEquals(CREDITS, state());
		assertEquals(7, ((Object[]) get("textImages")).length);
		press(LEFT);
		assertEquals(MENU, state());
	}

	@Test
	public void job16_nothingAdvancesWhileThePhonePausesTheGame() {
		select(1);
		if (get("soundOn") == Boolean.FALSE) {
			press(FIRE);
		}
		await("the menu music plays", () -> musicState() == Player.STARTED);
		final MIDletAccess phone = MIDletBridge.getMIDletAccess(Midlet.midlet);
		phone.pauseApp();
		assertTrue(musicState() != Player.STARTED);
		sleep(200L);
		final Object tick = get("lastTickMillis");
		// Sent without press because press waits for pendingKey to clear, and a paused loop never
		// clears it. The key stays queued until startApp.
		game.keyPressed(DOWN);
		sleep(700L);
		assertEquals(tick, get("lastTickMillis"));
		assertEquals(1, get("selection"));
		assertTrue(musicState() != Player.STARTED);
		try {
			phone.startApp();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		await("the loop goes on", () -> !tick.equals(get("lastTickMillis")));
		// The DOWN queued during the pause takes the selection from 1 to 2 once the loop runs
		// again.
		await("the key is handled", () -> (Integer) get("selection") == 2);
		await("the menu music plays again", () -> musicState() == Player.STARTED);
	}
}
