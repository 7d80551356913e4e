/*
 * Plays from the menu into a fight using only pointerReleased taps on the 240×320 touch phone.
 * Menu rows are tapped at the spacing job 1 paints, then the character spin, the talk bubble,
 * attacks, the combo digits and the pause menu. Each tap is checked against the state, selection
 * or value that the matching key would give.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 15: on the touch phone, taps do what the keys do, from the menu to the pause menu.
 */
public class TouchTest extends GameHarness {

	@Test
	public void job15_tapsPlayTheGame() {
		assertEquals(true, get("hasPointerEvents"));
		final Image[] rows = (Image[]) get("buttonImages");
		final int height = rows[0].getHeight();
		// Rows sit height + 19 apart from menuY + 20, and each tap lands in the middle of its row.
		final int spacing = height + 19;
		final int top = (Integer) get("menuY") + 20;
		tap(120, top + 2 * spacing + height / 2);
		assertEquals(HELP, state());
		// Any tap on a help page goes back to the menu.
		tap(60, 150);
		assertEquals(MENU, state());
		tap(120, top + spacing + height / 2);
		assertEquals(true, get("soundOn"));
		// The bar's left edge sits one pixel inside the centred row image. A tap 41 px in sets the
		// volume to 57, a value the 10-step keys do not give.
		final int barX = 120 - rows[1].getWidth() / 2 + 1;
		tap(barX + 41, top + spacing + height + 8);
		assertEquals(57, get("soundVolume"));
		tap(120, top + height / 2);
		assertEquals(CHARACTERS, state());
		// A tap at the bottom right spins to the next character and a tap at the left spins back.
		// The test waits for the spin to end before it reads the selection.
		tap(215, 295);
		await("the spin ends", () -> get("spinning") == Boolean.FALSE);
		assertEquals(1, get("selection"));
		tap(20, 150);
		await("the spin ends", () -> get("spinning") == Boolean.FALSE);
		assertEquals(0, get("selection"));
		tap(117, 170);
		assertEquals(VERSUS, state());
		tap(120, 305);
		assertEquals(OPPONENT, state());
		tap(120, 72 + height / 2);
		assertEquals(FIGHT, state());
		// Each tap on the bubble's centre must change the phase or the line index, so no tap in
		// the talk is lost.
		while ((Integer) get("phase") != 2) {
			sleep(300L);
			final HitArea bubble = (HitArea) get(get("effects"), "area");
			final String before = get("phase") + "/" + get(get("stage"), "lineIndex");
			tap(bubble.x + bubble.width / 2, bubble.y + bubble.height / 2);
			assertNotEquals(before, get("phase") + "/" + get(get("stage"), "lineIndex"));
		}
		final Fighter player = fighter("leftFighter");
		// Blows are repeated until the combo is offered. Each blow waits for standing before the
		// tap and for the attack after it.
		while (!player.comboReady) {
			await("the player stands", () -> player.state == player.standState);
			tap(150, 250);
			await("the player attacks", () -> player.state != player.standState);
		}
		await("the player stands", () -> player.state == player.standState);
		for (int i = 0; i < player.comboCode.length(); ++i) {
			// Digit d is tapped at x 220, y 196 + 40 × (d − 1), so 1 is at 196, 2 at 236 and 3 at
			// 276.
			tap(220, 196 + 40 * (player.comboCode.charAt(i) - '1'));
		}
		assertEquals(player.comboState, player.state);
		// The pause menu slides in until panelY is 200. Its first row at y 210 closes it, and the
		// fight goes on.
		tap(220, 315);
		assertEquals(true, get("optionsOpen"));
		await("the pause menu is up", () -> (Integer) get("panelY") == 200);
		tap(120, 210 + height / 2);
		assertEquals(false, get("optionsOpen"));
		assertEquals(FIGHT, state());
	}
}
