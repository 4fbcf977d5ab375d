/*
 * Ends games with scores that do not place and drives the upload form against local servers,
 * checking what was sent and when the menu comes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Commands;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Job 9: the upload form sends name and score through ScoreSubmitter to the score server.
 */
public class UploadTest {

	/**
	 * Captures System.out for the whole class, so later tests also see earlier output; each test
	 * looks for a score that only it uses.
	 */
	private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private static HeadsCanvas canvas;
	private static HttpServer scoreServer;

	@BeforeClass
	public static void start() throws Exception {
		System.setOut(new PrintStream(output, true));
		// Shared by the tests; its port builds the upload URLs below.
		scoreServer = StandInServers.start(0, 200);
		canvas = Emulator.startGameAtMenu();
	}

	/**
	 * Ends a game with a score that does not place, so the upload form follows.
	 */
	private static Form uploadForm(final int score, final String url) {
		// Set before the game ends, so every test sends to its own URL.
		System.setProperty("score.server.url", url);
		Emulator.newGame(canvas, '1');
		FallingHeads.pendingScore = score;
		Emulator.endTurn(canvas);
		Emulator.waitForGameOverPause(canvas);
		Emulator.press(canvas, '5');
		Emulator.waitFor("the upload form", () -> Emulator.current() instanceof Form);
		return (Form) Emulator.current();
	}

	@Test
	public void okSendsNameAndScoreToTheScoreServer() {
		// Expects the server's line in the captured output and the body as name and score lines.
		final Form form = uploadForm(77, "http://127.0.0.1:" + scoreServer.getAddress().getPort() + "/score");
		((TextField) form.get(1)).setString("Uploader");
		Commands.fire(form, "Ok");
		Emulator.waitForState(1);
		final String got = output.toString();
		assertTrue(got, got.contains("Score server took /score"));
		assertTrue(got, got.contains("name=Uploader\nscore=77\n"));
	}

	@Test
	public void uploadingHoldsUntilTheRequestIsOverTakenOrNot() throws Exception {
		// A loopback socket that accepts but never answers keeps the request open.
		final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final Form form = uploadForm(55, "http://127.0.0.1:" + silent.getLocalPort() + "/score");
		Commands.fire(form, "Ok");
		final Socket request = silent.accept();
		// While the request hangs, the game stays in state 14 and does not go back to the menu.
		Thread.sleep(500);
		assertEquals(14, FallingHeads.gameState);
		// Closing the socket ends the request without a response, and the menu returns afterwards
		// all the same.
		request.close();
		silent.close();
		Emulator.waitForState(1);
	}

	@Test
	public void exitReturnsToTheMenuAndSendsNothing() {
		final Form form = uploadForm(66, "http://127.0.0.1:" + scoreServer.getAddress().getPort() + "/score");
		// Exit returns to the menu at once and sends nothing, so score=66 never appears.
		Commands.fire(form, "Exit");
		assertEquals(1, FallingHeads.gameState);
		assertFalse(output.toString().contains("score=66"));
	}

}
