/*
 * Plays through the rules on one shared canvas: player count, scoring, lives, level change, turns
 * and what follows game over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.lcdui.Form;

/**
 * Jobs 4 to 7: the player count, play and its rules, turns, and what follows a game.
 */
public class PlayTest {

	/**
	 * Shared by every test, and the tests depend on newGame to bring the canvas back from any
	 * state to a fresh game.
	 */
	private static HeadsCanvas canvas;

	@BeforeClass
	public static void startAtMenu() {
		canvas = Emulator.startGameAtMenu();
		// A seeded generator replaces the game's own after start, so the tests see the same random
		// sequence on every run.
		FallingHeads.random = new Random(7);
	}

	private static int get(final String name) {
		return Emulator.getInt(canvas, name);
	}

	@Test
	public void startGameAsksForThePlayerCount() {
		canvas.menuIndex = 0;
		// Start leads to state 2; Fire takes the default of one player, and # then ends the game
		// back to the menu.
		Emulator.press(canvas, '5');
		assertEquals(2, FallingHeads.gameState);
		Emulator.press(canvas, '5');
		assertEquals(3, FallingHeads.gameState);
		assertEquals(1, get("playerCount"));
		Emulator.press(canvas, '#');

		canvas.menuIndex = 0;
		Emulator.press(canvas, '5');
		Emulator.press(canvas, '3');
		assertEquals(3, FallingHeads.gameState);
		assertEquals(3, get("playerCount"));
		Emulator.press(canvas, '#');
		assertEquals(1, FallingHeads.gameState);
	}

	@Test
	public void aCatchScoresWithTheComboAndFillsTheGreenBar() {
		Emulator.newGame(canvas, '1');
		// Type 1 goes into slot 9 just above the bat, so the catch comes within a few frames.
		Emulator.drop(canvas, 1);
		Emulator.waitFor("the catch", () -> FallingHeads.pendingScore > 0);
		// combo 2 on the first catch: (1 + 1) * 2 * level multiplier 1
		assertEquals(4, FallingHeads.pendingScore);
		// Each catch raises fillLevel by one and leaves the three lives alone.
		assertEquals(1, get("fillLevel"));
		assertEquals(3, get("lives"));
	}

	@Test
	public void pastAHundredComesHeadFrenzy() {
		Emulator.newGame(canvas, '1');
		// A catch at 100 brings fillLevel to 101, and crossing 100 sets frenzy.
		Emulator.set(canvas, "fillLevel", Integer.valueOf(100));
		Emulator.drop(canvas, 0);
		Emulator.waitFor("the frenzy", () -> ((Boolean) Emulator.get(canvas, "frenzy")).booleanValue());
		assertEquals(101, get("fillLevel"));
	}

	@Test
	public void anvilsAndHellHeadsCostLivesAndNoLivesEndsTheTurn() {
		Emulator.newGame(canvas, '1');
		// An anvil costs one life and scores nothing.
		Emulator.drop(canvas, -1);
		Emulator.waitFor("a life lost", () -> get("lives") == 2);
		assertEquals(0, FallingHeads.pendingScore);

		Emulator.drop(canvas, 4);
		Emulator.waitFor("a life lost", () -> get("lives") == 1);
		// after a hell head, the next anvil takes every life left
		Emulator.set(canvas, "lives", Integer.valueOf(3));
		Emulator.drop(canvas, -1);
		Emulator.waitForState(4);
		assertEquals(0, get("lives"));
		// The turn ends on lives before levelTimer reaches the 399 that the time-up test uses
		// below.
		assertTrue(get("levelTimer") < 400);
	}

	@Test
	public void aNewParticleLaunchesInTheAreaItIsGiven() {
		final Particle particle = new Particle();
		// With launch(50, 100), x lands within 51 either way of 0 and y between 90 and 100.
		particle.launch(50, 100);
		assertTrue(Math.abs(particle.x) <= 51);
		assertTrue(particle.y >= 90 && particle.y <= 100);
	}

	@Test
	public void timeUpWithTheLineReachedMovesToTheNextLevel() {
		Emulator.newGame(canvas, '1');
		// At time-up with fillLevel at the goal the game moves to level 1: mode 1, multiplier 2,
		// goal 60, and a new intro hint.
		Emulator.set(canvas, "fillLevel", Integer.valueOf(get("goalLevel")));
		Emulator.set(canvas, "levelTimer", Integer.valueOf(399));
		Emulator.waitFor("the next level", () -> get("level") == 1);
		assertEquals(3, FallingHeads.gameState);
		assertEquals(1, get("playerMode"));
		assertEquals(2, get("scoreMultiplier"));
		assertEquals(60, get("goalLevel"));
		assertTrue(((Boolean) Emulator.get(canvas, "showIntroHint")).booleanValue());

		Emulator.dismissHint(canvas);
		// Time-up with fillLevel under the goal ends the game (state 4) and leaves the level at 1.
		Emulator.set(canvas, "fillLevel", Integer.valueOf(0));
		Emulator.set(canvas, "levelTimer", Integer.valueOf(399));
		Emulator.waitForState(4);
		assertEquals(1, get("level"));
	}

	@Test
	public void playersTakeTurnsAndATieGoesToTheLaterPlayer() {
		// With two players, ending the first turn makes currentPlayer 2; Fire starts that turn,
		// and the next end moves it past the last player to 3.
		Emulator.newGame(canvas, '2');
		Emulator.endTurn(canvas);
		assertEquals(2, get("currentPlayer"));
		Emulator.waitForGameOverPause(canvas);
		Emulator.press(canvas, '5');
		Emulator.dismissHint(canvas);
		Emulator.endTurn(canvas);
		assertEquals(3, get("currentPlayer"));
		// Both turns end on the same score, and the tie goes to player 2; a game that has ended
		// offers no Continue.
		assertEquals(2, get("winnerNumber"));
		assertFalse(canvas.continueAvailable);
	}

	@Test
	public void afterTheGameZeroRestartsAndFireChecksTheScore() {
		Emulator.newGame(canvas, '1');
		FallingHeads.pendingScore = 30;
		Emulator.endTurn(canvas);
		Emulator.waitForGameOverPause(canvas);
		// Key 0 starts again straight into play, with pendingScore at 0 and three lives.
		Emulator.press(canvas, '0');
		assertEquals(3, FallingHeads.gameState);
		assertEquals(0, FallingHeads.pendingScore);
		assertEquals(3, get("lives"));

		Emulator.dismissHint(canvas);
		FallingHeads.pendingScore = 30;
		Emulator.endTurn(canvas);
		Emulator.waitForGameOverPause(canvas);
		// Fire leads to state 15, where the score is checked before the upload form.
		Emulator.press(canvas, '5');
		Emulator.waitForState(15);
		// 30 does not place, so the upload form follows at once
		Emulator.waitFor("the upload form", () -> Emulator.current() instanceof Form);
		javax.microedition.lcdui.Commands.fire(Emulator.current(), "Exit");
		assertEquals(1, FallingHeads.gameState);
	}

}
