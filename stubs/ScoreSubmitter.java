import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Stand-in for the online high-score service's client library, which cannot be had. submit()
 * really sends the score over HTTP to the address in the system property score.server.url.
 */
public final class ScoreSubmitter implements Runnable {

	private static int gameId;
	private static String gameCode;
	private static int mode;
	private static String name;
	private static int score;
	private static String scoreText;

	/**
	 * False from a new score until its upload is over, taken or not.
	 */
	public static volatile boolean finished;

	public static void setGameId(final int id) {
		gameId = id;
	}

	public static void setGameCode(final String code) {
		gameCode = code;
	}

	public static void setMode(final int newMode) {
		mode = newMode;
	}

	public static void setScore(final String playerName, final int playerScore, final String text) {
		finished = false;
		name = playerName;
		score = playerScore;
		scoreText = text;
	}

	/**
	 * Sends the score on a thread of its own.
	 */
	public void submit() {
		new Thread(this).start();
	}

	public void run() {
		try {
			final HttpConnection connection = (HttpConnection) Connector.open(System.getProperty("score.server.url"));
			try {
				connection.setRequestMethod(HttpConnection.POST);
				final OutputStream out = connection.openOutputStream();
				out.write(("game=" + gameId + "\ncode=" + gameCode + "\nmode=" + mode + "\nname=" + name
						+ "\nscore=" + score + "\ntext=" + scoreText + "\n").getBytes());
				out.close();
				System.out.println("Score upload: HTTP " + connection.getResponseCode());
			} finally {
				connection.close();
			}
		} catch (Exception e) {
			System.out.println("Score upload failed: " + e);
		}
		finished = true;
	}

}
