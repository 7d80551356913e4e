/*
 * Plays into a fight, opens the pause menu and quits, then checks that record 3 drops from 1 to 0
 * and that the current MIDlet changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 5: ВЫХОД saves the settings with no run in progress and ends the MIDlet.
 */
public class ExitTest extends GameHarness {

	@Test
	public void job05_exitClearsTheSavedRunAndEndsTheMidlet() throws Exception {
		press(FIRE, FIRE, FIRE, DOWN, FIRE);
		finishTalk();
		awaitState(FIGHT_START);
		assertEquals(1, intRecord(3));
		await("the next opponent is loaded", () -> get("ready") == Boolean.TRUE);
		press(FIRE, POUND, DOWN, DOWN, DOWN, FIRE);
		// The instance is kept before quitting, because afterwards MIDletBridge is expected to
		// report a different current MIDlet.
		final Midlet midlet = Midlet.midlet;
		assertEquals(midlet, MIDletBridge.getCurrentMIDlet());
		quitFromMenu();
		assertEquals(0, intRecord(3));
		await("the MIDlet is ended", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
