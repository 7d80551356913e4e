/*
 * Plays a saved run to its end: it resumes at the last opponent with three already beaten, wins
 * that fight with the combo, and checks the final scene. The saved wins go back to 0, and the four
 * beaten opponents fall one by one, each with its first "exit" line. A last FIRE then brings the
 * end screen and the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 14: the last opponent won, the final scene lets each beaten opponent fall with its last words
 * and ends in the menu with the saved run cleared.
 */
public class FinalTest extends GameHarness {

	@Test
	public void job14_theFinalSceneWalksTheBeatenAndEndsTheGame() throws Exception {
		// Index 6 is Komper, the seventh in the order, and Gopnik comes in with 3 wins.
		resumeRun("Gopnik", 3, 6, new String[] { "Emogirl", "Metal", "Soldat", "Raper", "Footfan", "Anime", "Komper" },
				new String[] { "Gopnik", "Metal", "Soldat", "Anime" }, new String[] { "Emogirl", "Raper", "Footfan" });
		assertEquals(true, get("lastOpponent"));
		press(FIRE, FIRE);
		finishTalk();
		fightUntil(true, () -> get("finished") == Boolean.TRUE);
		awaitState(WIN);
		// Record 3 is where resumeRun writes the wins, so 0 shows the saved run was cleared.
		assertEquals(0, intRecord(3));
		assertEquals(Arrays.asList("Emogirl", "Raper", "Footfan", "Komper"), list("beatenOpponents"));
		assertEquals(4, list("finalImages").size());
		final Stage stage = (Stage) get("stage");
		// In phase 0 each fallen figure shows its words, and FIRE moves it to phase 1. For the
		// first three, a second FIRE swaps in the next beaten one.
		for (int i = 0; i < 4; ++i) {
			final Fighter falling = fighter("rightFighter");
			assertEquals(list("beatenOpponents").get(i), falling.name);
			final Object words = Stage.values(Stage.read("/res/", falling.name), "exit").get(0);
			await("the figure falls with its last words", () -> (Integer) get("phase") == 0
					&& words.equals(stage.line((Integer) get("animIndex"))));
			press(FIRE);
			assertEquals(1, get("phase"));
			if (i < 3) {
				press(FIRE);
				assertNotEquals(falling, fighter("rightFighter"));
			}
		}
		// Sent without press, so the test waits on gameOverShown instead of pendingKey.
		game.keyPressed(FIRE);
		await("КОНЕЦ ИГРЫ shows", () -> get("gameOverShown") == Boolean.TRUE);
		awaitState(MENU);
		assertEquals(false, get("gameOverShown"));
	}
}
