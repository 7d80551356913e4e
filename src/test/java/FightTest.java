/*
 * Drives one game through key presses and reads its fields by name. Tests run in name order, and
 * each one starts on the screen the previous one left. So job07 begins at the versus screen and
 * job09 inside the fight that job08 restarted. Renaming or reordering the tests breaks that chain.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 6 to 9 and 12, played in a row: the character choice, the opponent screen, a won and a lost
 * fight, the combo, and the pause menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest extends GameHarness {

	/**
	 * Selections wrap: from 0, LEFT gives 7, so the carousel holds eight characters. Picking one
	 * leaves the other seven as shuffled opponents. The first of them is the opponent, shown by
	 * its display name rather than its plain name.
	 */
	@Test
	public void job06_theCarouselSpinsAndPicksACharacter() {
		press(FIRE);
		assertEquals(CHARACTERS, state());
		press(RIGHT);
		await("the spin ends", () -> get("spinning") == Boolean.FALSE);
		assertEquals(1, get("selection"));
		press(LEFT);
		await("the spin ends", () -> get("spinning") == Boolean.FALSE);
		assertEquals(0, get("selection"));
		press(LEFT);
		await("the spin ends", () -> get("spinning") == Boolean.FALSE);
		assertEquals(7, get("selection"));
		press(RIGHT);
		await("the spin ends", () -> get("spinning") == Boolean.FALSE);
		press(FIRE);
		assertEquals(VERSUS, state());
		assertEquals(true, get("ready"));
		assertEquals("Gopnik", fighter("leftFighter").name);
		assertEquals(7, list("shuffledOpponents").size());
		assertFalse(list("shuffledOpponents").contains("Gopnik"));
		final String opponent = (String) list("shuffledOpponents").get(0);
		assertEquals(opponent, fighter("rightFighter").name);
		assertEquals(Fighter.label(opponent, null), get("platformName"));
		assertNotEquals(opponent, get("platformName"));
	}

	/**
	 * The header must match, pixel for pixel, the speech rendered unwrapped with color -1. That
	 * colour masks to a white fill, so the letters are black. The selection of the two buttons
	 * wraps both ways.
	 */
	@Test
	public void job07_theOpponentSpeaksAndOffersFightOrPeace() {
		press(FIRE);
		assertEquals(OPPONENT, state());
		final String speech = (String) Stage.values(Stage.read("/res/", fighter("rightFighter").name), "speech").get(0);
		final Image[] expected = ((TextRenderer) get("textRenderer")).renderText(speech, -1, false);
		final Image[] header = (Image[]) get("headerImages");
		assertEquals(expected.length, header.length);
		assertArrayEquals(pixels(expected[0]), pixels(header[0]));
		assertEquals(2, ((Object[]) get("buttonImages")).length);
		press(DOWN);
		assertEquals(1, get("selection"));
		press(DOWN);
		assertEquals(0, get("selection"));
		press(UP);
		assertEquals(1, get("selection"));
		press(UP);
		assertEquals(0, get("selection"));
	}

	@Test
	public void job08_aFightIsWonThenLostAndStartedAgain() throws Exception {
		final String first = (String) list("shuffledOpponents").get(0);
		press(FIRE);
		assertEquals(FIGHT, state());
		final Stage stage = (Stage) get("stage");
		assertEquals(0, get("phase"));
		// Three lines of talk bring phase 1, with the fourth line current; one more FIRE starts
		// the fight.
		press(FIRE, FIRE, FIRE);
		assertEquals(1, get("phase"));
		assertEquals(3, stage.lineIndex);
		press(FIRE);
		assertEquals(2, get("phase"));
		final Fighter player = fighter("leftFighter");
		final Fighter opponent = fighter("rightFighter");
		press(FIRE);
		// One blow takes BASE_POWER, so 200 - 20 = 180. The opponent then strikes back on its own,
		// leaving the player at 180 too.
		await("the opponent is hit", () -> opponent.health == Fighter.BASE_HEALTH - Fighter.BASE_POWER);
		await("the opponent answers", () -> player.health == Fighter.BASE_HEALTH - Fighter.BASE_POWER);
		fightUntil(false, () -> get("finished") == Boolean.TRUE);
		assertEquals(0, opponent.health);
		final long won = System.currentTimeMillis();
		awaitState(FIGHT_START);
		// A win holds the screen for over 2.5 s. Then the run moves to opponent and fight index 1,
		// and record 3 holds 1.
		assertTrue(System.currentTimeMillis() - won > 2500L);
		assertEquals(1, get("enemyIndex"));
		assertEquals(1, get("fightIndex"));
		assertTrue(list("beatenOpponents").contains(first));
		assertEquals(1, intRecord(3));
		await("the next opponent is loaded", () -> get("ready") == Boolean.TRUE);
		press(FIRE, FIRE);
		finishTalk();
		fightUntil(false, () -> state() == LOSS);
		assertEquals(0, fighter("leftFighter").health);
		// The first FIRE leaves the loss screen up. After 1.5 s another FIRE restarts the fight
		// with the player's health back at its maximum.
		press(FIRE);
		assertEquals(LOSS, state());
		sleep(1500L);
		press(FIRE);
		assertEquals(FIGHT, state());
		assertEquals(fighter("leftFighter").maxHealth, fighter("leftFighter").health);
	}

	@Test
	public void job09_twoHitsOfferTheComboAndItsCodeStartsIt() {
		finishTalk();
		final Fighter player = fighter("leftFighter");
		final Fighter opponent = fighter("rightFighter");
		// Two ordinary blows set comboReady. A wrong digit of the five-character code drops the
		// player back to standing.
		fightUntil(false, () -> player.comboReady);
		await("the combo bar is up", () -> (Integer) get("slideY") == 26);
		final String code = player.comboCode;
		assertEquals(5, code.length());
		typeWrongDigit(code, "typedText");
		await("the player stands", () -> player.state == player.standState);
		final int health = opponent.health;
		type(code);
		assertEquals(player.comboState, player.state);
		// A combo hits for BASE_POWER times 6, which is 120, so the drop exceeds one ordinary blow
		// of 20.
		await("the combo lands", () -> opponent.health < health - Fighter.BASE_POWER);
	}

	@Test
	public void job12_thePauseMenuResumesTogglesSoundHelpsAndQuits() {
		// POUND opens the options, and FIRE on the first entry closes them. One entry down, FIRE
		// turns sound on; the next entry shows help.
		press(POUND);
		assertEquals(true, get("optionsOpen"));
		press(FIRE);
		assertEquals(false, get("optionsOpen"));
		assertEquals(FIGHT, state());
		press(POUND, DOWN, FIRE);
		assertEquals(true, get("soundOn"));
		press(DOWN, FIRE);
		assertEquals(HELP, state());
		press(FIRE);
		assertEquals(FIGHT, state());
		press(DOWN, FIRE);
		assertEquals(MENU, state());
		assertEquals(false, get("optionsOpen"));
		// From the main menu, two FIREs reach the versus screen. One more starts a fresh run:
		// fight 0, only the player as friend, nobody beaten.
		press(FIRE, FIRE);
		assertEquals(VERSUS, state());
		press(FIRE);
		assertEquals(0, get("fightIndex"));
		assertEquals(Arrays.asList(fighter("leftFighter").name), list("friends"));
		assertTrue(list("beatenOpponents").isEmpty());
	}
}
