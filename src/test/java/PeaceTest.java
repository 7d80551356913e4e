/*
 * The tests run in name order on one game, and each one carries on from the state the one before
 * leaves. Job 10 makes friends by peace. Job 11 resumes a run, loses twice, and makes peace with
 * the code the hint offers. Job 13 restarts without quitting and checks the run written by job 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 10, 11 and 13: peace by choice, peace by code after two lost fights, and a saved run that
 * the next start resumes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PeaceTest extends GameHarness {
	private static final String[] ORDER = { "Emogirl", "Metal", "Soldat", "Raper", "Footfan", "Anime", "Komper" };

	@Test
	public void job10_peaceMakesFriendsUntilOnlyFightsAreLeft() {
		press(FIRE, FIRE);
		assertEquals(VERSUS, state());
		// For each of three opponents, FIRE, DOWN, FIRE chooses the second row, peace. The talk
		// opens with Gopnik's first "peace" line. The opponent joins friends at index met, with
		// the player at 0, and enemyIndex moves on to met.
		for (int met = 1; met <= 3; ++met) {
			final String opponent = fighter("rightFighter").name;
			press(FIRE, DOWN);
			assertEquals(1, get("selection"));
			press(FIRE);
			final Stage stage = (Stage) get("stage");
			assertEquals(Stage.values(Stage.read("/res/", "Gopnik"), "peace").get(0), stage.currentLine());
			finishTalk();
			awaitState(FIGHT_START);
			assertEquals(met, get("enemyIndex"));
			assertEquals(opponent, list("friends").get(met));
			await("the next opponent is loaded", () -> get("ready") == Boolean.TRUE);
		}
		// No fight has been won, so fightIndex stays 0. At the last opponent DOWN leaves the
		// selection on row 0.
		assertEquals(0, get("fightIndex"));
		assertEquals(true, get("lastOpponent"));
		press(FIRE, DOWN);
		assertEquals(OPPONENT, state());
		assertEquals(0, get("selection"));
	}

	@Test
	public void job11_twoLostFightsOfferAPeaceCode() throws Exception {
		// These keys must bring the game back to the menu, since resumeRun waits for MENU before
		// it quits.
		press(POUND, DOWN, DOWN, DOWN, FIRE);
		// One win and next index 1, so the opponent is Metal.
		resumeRun("Gopnik", 1, 1, ORDER, new String[] { "Gopnik" }, new String[] { "Emogirl" });
		press(FIRE, FIRE);
		finishTalk();
		fightUntil(false, () -> state() == LOSS);
		// After one loss STAR shows no hint. After the pause, a tap near the top starts the fight
		// again.
		press(STAR);
		assertEquals(false, get("hintShown"));
		sleep(1500L);
		tap(120, 50);
		assertEquals(FIGHT, state());
		finishTalk();
		fightUntil(false, () -> state() == LOSS);
		press(STAR);
		assertEquals(true, get("hintShown"));
		press(STAR);
		assertEquals(false, get("hintShown"));
		tap(20, 315);
		assertEquals(true, get("hintShown"));
		// The hint's target is a 7-digit code. A wrong digit clears the typed text but leaves the
		// hint up, and POUND does not open the options. The right code makes Metal a friend, moves
		// enemyIndex to 2 and saves 2 wins.
		final String code = (String) get("answerTarget");
		assertEquals(7, code.length());
		typeWrongDigit(code, "answerText");
		assertEquals(true, get("hintShown"));
		press(POUND);
		assertEquals(false, get("optionsOpen"));
		type(code);
		awaitState(FIGHT_START);
		assertEquals(Arrays.asList("Gopnik", "Metal"), list("friends"));
		assertEquals(2, get("enemyIndex"));
		assertEquals(2, intRecord(3));
	}

	@Test
	public void job13_aClosedRunResumesWhereItWas() throws Exception {
		// No quit comes first, so the resumed run depends on what the game saved before the
		// restart.
		await("the next opponent is loaded", () -> get("ready") == Boolean.TRUE);
		restart();
		assertEquals(VERSUS, state());
		assertEquals(true, get("ready"));
		assertEquals("Gopnik", fighter("leftFighter").name);
		assertEquals("Soldat", fighter("rightFighter").name);
		assertEquals(Arrays.asList(ORDER), list("shuffledOpponents"));
		assertEquals(Arrays.asList("Gopnik", "Metal"), list("friends"));
		assertEquals(Arrays.asList("Emogirl"), list("beatenOpponents"));
		assertEquals(1, get("fightIndex"));
		assertTrue(fighter("rightFighter").speech.length() > 0);
	}
}
