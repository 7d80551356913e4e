/*
 * Checks the game's classes directly, without keys. It covers image packs, text wrapping, how a
 * blow lands and is answered through Fighter.fight, the combo after two blows, a talk's
 * alternating speakers and its peace mode, and the bubble's hit area. Each test makes its own
 * fighters, stage or effects, so none depends on another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the jobs rest on: the packs, the font's wrapping, blows and answers, the combo, the
 * talk and the bubble. The game runs beside them, so the phone's images and font are there.
 */
public class RulesTest extends GameHarness {

	@Test
	public void aPackGivesThePictureByIndexAndTheFirstOnes() {
		// Index 18 of the pack is a 160×26 image. A count of 3 returns the first three images, a
		// count of -1 returns all 21, and a pack that is missing returns null.
		final Image bar = ResourceUtil.loadImage("/res/Images.res", 18);
		assertEquals(160, bar.getWidth());
		assertEquals(26, bar.getHeight());
		final Image[] first = ResourceUtil.loadImages("/res/Images.res", 3);
		assertEquals(3, first.length);
		assertEquals(45, first[1].getWidth());
		assertEquals(21, ResourceUtil.loadImages("/res/Images.res", -1).length);
		assertNull(ResourceUtil.loadImages("/res/none.res", 1));
	}

	@Test
	public void textWrapsWithinItsWidthOrStaysOneLine() {
		final TextRenderer font = new TextRenderer("/res/Images.res");
		// With wrapping on, the sentence breaks into more than two lines, none wider than 135 px.
		// With wrapping off it stays a single line.
		font.wrapWidth = 135;
		final String help = "После двух ударов вы можете нанести супер-удар, для этого быстро наберите комбинацию";
		final Image[] lines = font.renderText(help, -1, true);
		assertTrue(lines.length > 2);
		for (Image line : lines) {
			assertTrue(line.getWidth() <= 135);
		}
		assertEquals(1, font.renderText(help, -1, false).length);
	}

	@Test
	public void aBlowLandsOnceAndHealthStopsAtZero() {
		final Fighter player = new Fighter("Gopnik");
		final Fighter opponent = new Fighter("Metal");
		player.setState(player.attackState);
		// Twenty calls each return 0, yet the opponent loses BASE_POWER only once, so one attack
		// lands one blow and then returns to standing.
		for (int i = 0; i < 20; ++i) {
			assertEquals(0, player.fight(opponent, false, null, false));
		}
		assertEquals(Fighter.BASE_HEALTH - Fighter.BASE_POWER, opponent.health);
		assertEquals(player.standState, player.state);
		opponent.setHealth(Fighter.BASE_POWER / 2);
		player.setState(player.attackState);
		int result = 0;
		// With BASE_POWER / 2 health left, the blow brings health to 0 rather than below it, and
		// the last of the twenty calls returns 2.
		for (int i = 0; i < 20; ++i) {
			result = player.fight(opponent, false, null, false);
		}
		assertEquals(0, opponent.health);
		assertEquals(2, result);
		// With its health at 0, an opponent set to attack returns 0 and leaves the player at full
		// health.
		opponent.setState(opponent.attackState);
		assertEquals(0, opponent.fight(player, true, null, false));
		assertEquals(Fighter.BASE_HEALTH, player.health);
	}

	@Test
	public void theOpponentAnswersOnlyAnEndedAttack() {
		final Fighter player = new Fighter("Gopnik");
		final Fighter opponent = new Fighter("Metal");
		// While the player stands, the opponent never answers.
		for (int i = 0; i < 20; ++i) {
			assertEquals(0, opponent.fight(player, true, null, false));
		}
		player.setState(player.attackState);
		int answers = 0;
		// The calls alternate each tick. The opponent returns 1 exactly once, when the player is
		// standing again and the opponent has moved to attacking, and the player loses one
		// BASE_POWER.
		for (int i = 0; i < 20; ++i) {
			player.fight(opponent, false, null, false);
			if (opponent.fight(player, true, null, false) == 1) {
				++answers;
				assertEquals(player.standState, player.state);
				assertEquals(opponent.attackState, opponent.state);
			}
		}
		assertEquals(1, answers);
		assertEquals(Fighter.BASE_HEALTH - Fighter.BASE_POWER, player.health);
	}

	@Test
	public void theSecondBlowOffersTheComboAndTheComboCountsAgain() {
		final Fighter player = new Fighter("Gopnik");
		final Fighter opponent = new Fighter("Metal");
		// Health of 1000 keeps two blows and a combo from reaching 0, so the loss can be measured.
		opponent.setHealth(1000);
		// A length of 5 gives a five-digit code made only of the digits 1 to 3.
		Fighter.prepare(5, player);
		assertEquals(5, player.comboCode.length());
		for (char digit : player.comboCode.toCharArray()) {
			assertTrue(digit >= '1' && digit <= '3');
		}
		for (int blow = 1; blow <= 2; ++blow) {
			assertFalse(player.comboReady);
			player.setState(player.attackState);
			for (int i = 0; i < 20; ++i) {
				player.fight(opponent, false, null, false);
			}
		}
		assertTrue(player.comboReady);
		player.setState(player.comboState);
		for (int i = 0; i < 20; ++i) {
			player.fight(opponent, false, null, false);
		}
		assertFalse(player.comboReady);
		// The combo alone must take more than the two normal blows together, that is more than 2 ×
		// BASE_POWER.
		assertTrue(1000 - 2 * Fighter.BASE_POWER - opponent.health > 2 * Fighter.BASE_POWER);
	}

	@Test
	public void aTalkAlternatesItsSpeakersAndPeaceIsAnotherTalk() {
		final Stage stage = new Stage("/res/");
		stage.loadFighter("Gopnik", 1);
		stage.loadFighter("Metal", 2);
		stage.setMatch("Gopnik", "Metal");
		stage.setMode(0, 0);
		final String opening = stage.line(0);
		// In mode (0, 0) even lines are spoken by L and odd lines by R, and the talk is done after
		// three lines. Mode (0, 1) opens with a different first line.
		for (stage.lineIndex = 0; !stage.isDone(); stage.next()) {
			assertEquals(stage.lineIndex % 2 == 0 ? 'L' : 'R', stage.sideOf(stage.lineIndex));
		}
		assertEquals(3, stage.lineIndex);
		stage.setMode(0, 1);
		assertNotEquals(opening, stage.line(0));
	}

	@Test
	public void aTapHitsTheBubbleOnly() {
		final Effects effects = new Effects(240, 320);
		effects.load("/res/Images.res", 3);
		// The bubble is started on side 'R'. Its area is only set by draw, so draw has to come
		// before the hit checks.
		effects.start("Слышь, есть чё?", new TextRenderer("/res/Images.res"), 'R', -1);
		effects.draw(Image.createImage(240, 320).getGraphics(), true);
		final HitArea bubble = (HitArea) get(effects, "area");
		// On the right side the bubble starts past the screen's middle. Points 2 px inside it hit,
		// while points 2 px to its left or below it miss.
		assertTrue(bubble.x > 120);
		assertTrue(effects.hitAt(bubble.x + 2, bubble.y + 2));
		assertFalse(effects.hitAt(bubble.x - 2, bubble.y + 2));
		assertFalse(effects.hitAt(bubble.x + 2, bubble.y + bubble.height + 2));
	}
}
