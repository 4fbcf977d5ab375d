/*
 * Runs a MIDlet game. startApp builds the canvas, picks one of two bitmap fonts by screen size,
 * draws the logo and starts a worker thread. That thread's run loop first loads every sprite image
 * and the saved settings, then calls the canvas's runFrame on each pass. Game progress lives in
 * the static gameState field, which the canvas also reads, and the loop reacts to certain values:
 * it checks a pending score, returns to the menu once a submission finishes, and turns an exit
 * request into destroyApp. Scores, names and the sound and vibrate flags share one record in the
 * "FHeads" store, read in run and written by saveRecords, while score entry and upload use two
 * forms whose commands arrive through commandAction.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class FallingHeads extends MIDlet implements Runnable, CommandListener {

	/**
	 * Defaults only; startApp replaces them with the canvas size, and run updates them again if
	 * the canvas becomes taller.
	 */
	public static int screenWidth = 200;
	public static int screenHeight = 200;
	/**
	 * State code read by run, start, updateLayout, commandAction and checkHighScore; start turns
	 * 16 into 1, run turns 19 into 5 and reacts to 13 and 14.
	 */
	public static int gameState = 0;
	public static boolean isReady = false;
	public static String[] imagePaths = { "/res/gamesnax2wrsml.png",
			"/res/splashscreen.png" };
	public static int frameDelay = 30;
	public static int splashIndex = 0;
	public static Image titleImage;
	public static Image logoImage;
	public static Image gameOverImage;
	public static Image buttonImage;
	public static Image[] batImages = new Image[3];
	public static Image[] batDeadImages = new Image[2];
	public static Image[] fireImages = new Image[2];
	public static Image magnetImage;
	public static Image brickImage;
	public static Image stickImage;
	public static Image levelUpImage;
	public static Image timeUpImage;
	public static Image[] headImages = new Image[5];
	public static Image anvilImage;
	public static Image cloudImage;
	public static Image[] posterImages = new Image[2];
	public static Image[] moonImages = new Image[2];
	public static Image[] softKeyImages = new Image[3];
	public static Image yesImage;
	public static Image noImage;
	public static Image hashImage;
	public static Image asterImage;
	public static BitmapFont fontRenderer;
	private Image fontImage;
	private HeadsCanvas gameCanvas;
	public static Random random = null;
	/**
	 * Kept in descending order, because checkHighScore inserts a new score before the first entry
	 * it beats; run overwrites these defaults when a stored record exists.
	 */
	public static int[] highScores = new int[] { 1000, 800, 600, 400, 200 };
	/**
	 * Each default name is ten characters, so it fills its ten-byte slot when saveRecords copies
	 * it.
	 */
	public static String[] highScoreNames = new String[] { "Player    ",
			"HighScorer", "HighScorer", "HighScorer", "HighScorer" };
	private RecordStore recordStore;
	/**
	 * Score waiting to be checked; run passes it to checkHighScore while gameState is 13.
	 */
	public static int pendingScore = 0;
	/**
	 * When set, run calls destroyApp at the end of the current loop pass.
	 */
	public static boolean exitRequested = false;
	private static Display display;
	private Thread currentThread;
	/**
	 * run keeps looping only while the running thread is this one, so clearing it in stop ends the
	 * loop.
	 */
	private Thread gameThread;
	private boolean initialized;
	private boolean resourcesLoaded;
	private int score;
	private int scorePosition;
	public static boolean soundEnabled = false;
	public static boolean vibrateEnabled = true;
	private static ScoreSubmitter scoreSubmitter = new ScoreSubmitter();
	private Ticker uploadTicker;
	private TextField uploadNameField;
	private Form uploadForm;
	private Command uploadOkCommand;
	private Command uploadExitCommand;
	private ChoiceGroup uploadChoice;
	private Form scoreForm;
	private StringItem topScoreItem;
	private StringItem positionItem;
	private StringItem scoreItem;
	private TextField nameInput;
	private Command scoreOkCommand;

	/**
	 * Clears the thread references and flags so the next startApp repeats first-call setup and run
	 * reloads every resource.
	 */
	public final void resetState() {
		this.currentThread = null;
		this.gameThread = null;
		this.initialized = false;
		this.resourcesLoaded = false;
		this.score = 0;
		this.scorePosition = 0;
	}

	/**
	 * The first call creates the canvas, loads the logo and font, configures the score submitter
	 * and draws the logo into the back buffer; every call then restores the frame delay,
	 * full-screen mode and exit flag and starts the worker thread.
	 */
	public void startApp() {
		if (!this.initialized) {
			random = new Random(System.currentTimeMillis());
			this.gameCanvas = new HeadsCanvas();
			screenWidth = this.gameCanvas.getWidth();
			screenHeight = this.gameCanvas.getHeight();
			try {
				logoImage = Image.createImage(imagePaths[0]);
				fontRenderer = new BitmapFont();
				// Screens wider and taller than 128 pixels get the 8x8 font, others the 6x8 font;
				// each string gives the glyph order in its font image.
				if ((screenWidth > 128) && (screenHeight > 128)) {
					this.fontImage = Image.createImage("/res/font3.png");
					fontRenderer
							.mapGlyphs(
									" !\"'£$#****+,-./0123456789:;(=)?ABCDEFGHIJKLMNOPQRSTUVWXYZ@",
									this.fontImage, 8, 8, true);
					// Spacing is one pixel less than the glyph width, e.g. 7 for the 8-wide font.
					fontRenderer.charSpacing = (fontRenderer.charWidth - 1);
				} else {
					this.fontImage = Image.createImage("/res/font1.png");
					fontRenderer
							.mapGlyphs(
									"_ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!.,()#:-?@/+'*£$ ",
									this.fontImage, 6, 8, true);
					fontRenderer.charSpacing = (fontRenderer.charWidth - 1);
				}
				// Menu widths depend on the spacing, so they can only be computed after a font has
				// been mapped.
				this.gameCanvas.layoutMenuWidths(fontRenderer.charSpacing);
			} catch (IOException e) {
				System.out.println(e.toString());
			}
			ScoreSubmitter.setGameId(0x37);
			ScoreSubmitter.setGameCode("YOUR_GAME_CODE");
			ScoreSubmitter.setMode(9);
			// While gameState is 9, run skips its back-buffer rebuild check.
			gameState = 9;
			this.initialized = true;

			this.gameCanvas.backGraphics.setColor(0xffffff);
			this.gameCanvas.backGraphics.fillRect(0, 0, screenWidth,
					screenHeight);
			this.gameCanvas.backGraphics.drawImage(logoImage,
					screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

			this.gameCanvas.detectSoftKeys();
			Display.getDisplay(this).setCurrent(this.gameCanvas);
			display =  Display.getDisplay(this);
			this.gameCanvas.updateLayout();
		}
		frameDelay = 30;
		this.gameCanvas.setFullScreenMode(true);
		exitRequested = false;
		start();
	}

	/**
	 * Stops the worker thread and sets state 16, which start later uses to reopen the menu with
	 * continue offered.
	 */
	public void pauseApp() {
		stop();
		gameState = 16;
		notifyPaused();
	}

	/**
	 * Stops the loop and saves scores and settings before handing shutdown to WRAPPER.shutdown.
	 */
	public void destroyApp(boolean unconditional) {
		stop();
		saveRecords();
		System.gc();
		Display.getDisplay(this).setCurrent(null);
		 WRAPPER.shutdown(this);
	}

	/**
	 * Synchronized with stop so the thread field is not changed mid-check; a new thread is created
	 * only when none is current.
	 */
	private synchronized void start() {
		if (this.gameThread == null) {
			this.gameThread = new Thread(this);
			this.gameThread.start();
		}
		if (gameState == 16) {
			gameState = 1;
			this.gameCanvas.continueAvailable = true;
			this.gameCanvas.menuIndex = -1;
			this.gameCanvas.resumeMenu();
		}
	}

	/**
	 * Clearing gameThread makes run's loop condition fail, so the thread exits after finishing its
	 * current pass.
	 */
	private synchronized void stop() {
		this.gameThread = null;
		this.gameCanvas.stopMusic();
	}

	/**
	 * Each pass loads resources once, rebuilds the back buffer if the canvas grew, handles the
	 * pending-score and submission states, runs one canvas frame, then acts on an exit request.
	 */
	public void run() {
		this.currentThread = Thread.currentThread();
		while (Thread.currentThread() == this.gameThread) {
			// Loading follows a repaint on this thread, so the logo drawn in startApp stays
			// visible meanwhile; an IOException skips the remaining images but the loop still
			// continues.
			if (!this.resourcesLoaded) {
				this.gameCanvas.repaint();
				this.gameCanvas.serviceRepaints();
				System.gc();
				try {
					titleImage = Image.createImage("/res/title.png");
					gameOverImage = Image.createImage("/res/gameover.png");
					buttonImage = Image.createImage("/res/button.png");
					levelUpImage = Image.createImage("/res/levelup.png");
					timeUpImage = Image.createImage("/res/timeup.png");
					batImages[0] = Image.createImage("/res/bat1.png");
					batImages[1] = Image.createImage("/res/bat2.png");
					batImages[2] = Image.createImage("/res/bat3.png");
					batDeadImages[0] = Image.createImage("/res/batdead1.png");
					batDeadImages[1] = Image.createImage("/res/batdead2.png");
					headImages[0] = Image.createImage("/res/head1.png");
					headImages[1] = Image.createImage("/res/head2.png");
					headImages[2] = Image.createImage("/res/head3.png");
					headImages[3] = Image.createImage("/res/head4.png");
					headImages[4] = Image.createImage("/res/head5.png");

					anvilImage = Image.createImage("/res/anvil.png");
					cloudImage = Image.createImage("/res/cloud.png");
					fireImages[0] = Image.createImage("/res/fire.png");
					fireImages[1] = Image.createImage("/res/fire2.png");
					magnetImage = Image.createImage("/res/magnet.png");
					stickImage = Image.createImage("/res/stick.png");
					brickImage = Image.createImage("/res/brickline.png");
					posterImages[0] = Image.createImage("/res/poster1.png");
					posterImages[1] = Image.createImage("/res/poster2.png");
					moonImages[0] = Image.createImage("/res/moonbig.png");
					moonImages[1] = Image.createImage("/res/moonsml.png");
					softKeyImages[0] = Image.createImage("/res/exitsk.png");
					softKeyImages[1] = Image.createImage("/res/backsk.png");
					softKeyImages[2] = Image.createImage("/res/pausesk.png");
					yesImage = Image.createImage("/res/yes.png");
					noImage = Image.createImage("/res/no.png");
					hashImage = Image.createImage("/res/hash.png");
					asterImage = Image.createImage("/res/aster.png");
				} catch (IOException e) {
					System.out.println(e.toString());
				}
				try {
					// The store is created if missing; a new store has no records, so the defaults
					// stay.
					this.recordStore = RecordStore.openRecordStore("FHeads",
							true);

					// record layout: 5 scores (4 bytes each), 5 names (10 bytes each),
					// sound flag, vibrate flag
					if (this.recordStore.getNumRecords() != 0) {
						// Any error while reading, such as a record shorter than 72 bytes, is
						// caught below and leaves the remaining defaults.
						byte[] record = this.recordStore.getRecord(1);

						int i = 0;
						int j = 0;
						// Each score is four big-endian bytes; e.g. 00 00 03 E8 gives 1000, and
						// masking with 0xFF stops negative bytes from sign-extending.
						while (j < 20) {
							highScores[i] = (0xFF & record[j]) << 24;

							highScores[i] |= (0xFF & record[(j + 1)]) << 16;

							highScores[i] |= (0xFF & record[(j + 2)]) << 8;

							highScores[i] |= 0xFF & record[(j + 3)];

							j += 4;
							i++;
						}
						i = 0;

						// Five names of ten bytes each, starting at offsets 20, 30, 40, 50 and 60.
						for (int j2 = 20; j2 < 70;) {

							highScoreNames[i] = new String(record, j2, 10);

							i++;

							j2 += 10;
						}
						// Any nonzero byte counts as enabled.
						if (record[70] == 0) {
							soundEnabled = false;
						} else {
							soundEnabled = true;
						}
						if (record[71] == 0) {
							vibrateEnabled = false;
						} else {
							vibrateEnabled = true;
						}

						// With a stored record present, updateLayout selects menu entry 0 instead
						// of -1.
						this.gameCanvas.continueAvailable = false;
					}
					this.recordStore.closeRecordStore();
				} catch (Exception e) {
				}
				// The catcher receives the bat and fire images, so this must follow loading.
				this.gameCanvas.catcher.setImages(batImages, batDeadImages, fireImages);

				updateLayout();
				this.resourcesLoaded = true;
			}
			// Only a canvas taller than the recorded height triggers a new full-size back buffer
			// and layout.
			if ((this.gameCanvas.getHeight() > screenHeight)
					&& (gameState != 9)) {
				screenWidth = this.gameCanvas.getWidth();
				screenHeight = this.gameCanvas.getHeight();
				this.gameCanvas.backBuffer = Image
						.createImage(this.gameCanvas.getWidth(),
								this.gameCanvas.getHeight());
				this.gameCanvas.backGraphics = this.gameCanvas.backBuffer
						.getGraphics();
				this.gameCanvas.updateLayout();
			}
			if (gameState == 13) {
				// checkHighScore sets state 15, so each pending score is checked once.
				checkHighScore(pendingScore);
			}
			// Stays in state 14 until the submitter reports finished, then returns to the menu.
			if ((gameState == 14) && (scoreSubmitter.finished)) {
				gameState = 1;
				this.gameCanvas.resumeMenu();
			}
			this.gameCanvas.runFrame();
			// State 19 becomes 5 with an exit request, so destroyApp runs later in this same pass.
			if (gameState == 19) {
				gameState = 5;
				exitRequested = true;
			}
			if (exitRequested) {
				destroyApp(true);
			}
		}
	}

	/**
	 * Sets the starting menu selection unless the state is 10, 11 or 12, places the overlay above
	 * the menu and centers each menu entry horizontally.
	 */
	private void updateLayout() {

		if ((gameState != 11) && (gameState != 12) && (gameState != 10)) {
			if (!this.gameCanvas.continueAvailable) {
				this.gameCanvas.menuIndex = 0;
			} else {
				this.gameCanvas.menuIndex = -1;
			}
		}
		this.gameCanvas.overlayX = (this.gameCanvas.getWidth() >> 1);
		// The overlay sits the title height plus 15 pixels above menuY, or at y 2 if there is no
		// room; e.g. menuY 120 with a 60-pixel title gives 45.
		if (this.gameCanvas.menuY > titleImage.getHeight() + 15) {
			this.gameCanvas.overlayY = (this.gameCanvas.menuY - (titleImage
					.getHeight() + 15));
		} else {
			this.gameCanvas.overlayY = 2;
		}
		// e.g. a canvas width of 176 and an entry width of 80 give x 48.
		for (int i = 0; i < this.gameCanvas.menuX.length; i++) {
			this.gameCanvas.menuX[i] = ((this.gameCanvas.getWidth() - this.gameCanvas.menuWidths[i]) / 2);
		}
	}

	/**
	 * On the upload form, Ok submits the typed name with the score and waits in state 14, and any
	 * other command returns to the menu; on the score form, Ok inserts the entry, saves it, then
	 * returns to the menu or opens the upload form.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (displayable == this.uploadForm) {
			if (command == this.uploadOkCommand) {
				Display.getDisplay(this).setCurrent(this.gameCanvas);
				String str = this.uploadNameField.getString();
				gameState = 14;
				this.gameCanvas.resumeMenu();
				ScoreSubmitter.setScore(str, this.score, String.valueOf(this.score));
				scoreSubmitter.submit();
			} else {
				gameState = 1;
				Display.getDisplay(this).setCurrent(this.gameCanvas);
				this.gameCanvas.resumeMenu();
			}
		}
		if ((displayable == this.scoreForm)
				&& (command == this.scoreOkCommand)) {
			// Shifts lower entries down one slot starting from the bottom, dropping the fifth;
			// e.g. position 1 moves 3 to 4, 2 to 3 and 1 to 2.
			if (this.scorePosition < 4) {
				for (int i = 4; i > this.scorePosition; i--) {
					highScores[i] = highScores[(i - 1)];
					highScoreNames[i] = highScoreNames[(i - 1)];
				}
			}
			highScores[this.scorePosition] = this.score;
			String str = this.nameInput.getString();
			byte[] nameBytes = str.getBytes();
			// Ten spaces, overwritten by the first name bytes so the stored name pads out to its
			// ten-byte slot.
			byte[] paddedBytes = "          ".getBytes();
			int length;
			if ((length = str.length()) > 10) {
				length = 10;
			}
			for (int j = 0; j < length; j++) {
				paddedBytes[j] = nameBytes[j];
			}
			highScoreNames[this.scorePosition] = new String(paddedBytes);
			// Saving happens before the upload choice, so the new entry persists whether or not
			// the player uploads.
			saveRecords();
			if (!this.uploadChoice.isSelected(0)) {
				Display.getDisplay(this).setCurrent(this.gameCanvas);
				gameState = 1;
				this.gameCanvas.resumeMenu();
			}
			if (this.uploadChoice.isSelected(0)) {
				showUploadForm();
			}
		}
	}

	/**
	 * Scans the descending table for the first score beaten, with 10 meaning no place; e.g. 700
	 * against the defaults lands at index 2. Both outcomes set state 15: a place opens the name
	 * form focused on the name field, otherwise the upload form opens directly.
	 */
	private void checkHighScore(int newScore) {
		this.score = newScore;
		this.scorePosition = 10;

		int i = 0;
		while (i < 5) {
			// The scorePosition check keeps only the first matching slot.
			if ((newScore > highScores[i]) && (this.scorePosition == 10)) {
				this.scorePosition = i;
			}
			i++;
		}

		if (this.scorePosition < 10) {
			gameState = 15;

			Display.getDisplay(this).setCurrent(getScoreForm());
			Display.getDisplay(this)
					.setCurrentItem(getScoreForm().get(2) );
		} else {
			gameState = 15;
			showUploadForm();
		}
	}

	/**
	 * Does nothing when vibration is off; any exception, including one from display not yet set by
	 * startApp, is ignored.
	 */
	public static void vibrate(int duration) {
		if (vibrateEnabled) {
			try {
				display.vibrate(duration);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes the 73-byte layout that run reads: five big-endian scores at 0 to 19, five ten-byte
	 * names at 20 to 69, sound and vibrate flags at 70 and 71, and a zero at 72. Record 1 is added
	 * on the first save and replaced after that, and any error is ignored.
	 */
	private void saveRecords() {
		try {
			this.recordStore = RecordStore.openRecordStore("FHeads", true);

			byte[] data = new byte[600];
			int m;
			int i = m = 0;
			while (i < 5) {
				data[m] = (byte) (highScores[i] >>> 24);

				data[(m + 1)] = (byte) (highScores[i] >> 16 & 0xFF);

				data[(m + 2)] = (byte) (highScores[i] >> 8 & 0xFF);

				data[(m + 3)] = (byte) (highScores[i] & 0xFF);

				m += 4;
				i++;
			}
			m = 20;
			i = 0;
			while (i < 5) {
				// Copies exactly ten bytes, so each name must encode to at least ten bytes.
				System.arraycopy(highScoreNames[i].getBytes(), 0, data,
						m, 10);

				m += 10;
				i++;
			}
			if (!soundEnabled) {
				data[70] = 0;
			} else {
				data[70] = 1;
			}
			if (!vibrateEnabled) {
				data[71] = 0;
			} else {
				data[71] = 1;
			}
			data[72] = 0;

			if (this.recordStore.getNumRecords() == 0) {
				this.recordStore.addRecord(data, 0, 73);
			} else {
				this.recordStore.setRecord(1, data, 0, 73);
			}
			this.recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the form once, reusing existing items; every call then replaces item 1 so the shown
	 * position and score match the current values.
	 */
	private Form getScoreForm() {
		if (this.scoreForm == null) {
			Item[] items = new Item[4];
			if (this.topScoreItem == null) {
				this.topScoreItem = new StringItem("Top Score",
						"Enter Your Name");
			}
			items[0] = this.topScoreItem;
			if (this.positionItem == null) {
				this.positionItem = new StringItem("Position "
						+ (this.scorePosition + 1) + ": ",
						String.valueOf(this.score));
			}

			items[1] = this.positionItem;

			if (this.nameInput == null) {
				// Limited to 10 characters to match the record's name slot.
				this.nameInput = new TextField("Name:", "", 10, TextField.ANY);
			}
			items[2] = this.nameInput;
			if (this.uploadChoice == null) {
				// MULTIPLE, so the single option acts as a checkbox, ticked by default.
				this.uploadChoice = new ChoiceGroup(
						"Upload score to RumbleX?", Choice.MULTIPLE, new String[] { "Yes..." },
						new Image[1]);

				this.uploadChoice.setSelectedFlags(new boolean[] { true });
			}
			items[3] = this.uploadChoice;
			this.scoreForm = new Form("Top Score", items);

			if (this.scoreOkCommand == null) {
				this.scoreOkCommand = new Command("Ok", Command.OK, 1);
			}
			this.scoreForm.addCommand(this.scoreOkCommand);

			this.scoreForm.setCommandListener(this);
		}
		try {
			this.scoreForm.set(1, new StringItem("Position "
					+ (this.scorePosition + 1) + ": ",
					String.valueOf(this.score)));
		} catch (Exception e) {
		}
		return this.scoreForm;
	}

	/**
	 * Built once, with a 120-character name field; every call replaces item 0 so the shown score
	 * is current.
	 */
	private Form getUploadForm() {
		if (this.uploadForm == null) {
			Item[] items = new Item[2];
			if (this.scoreItem == null) {
				this.scoreItem = new StringItem("Score ", String.valueOf(this.score));
			}
			items[0] = this.scoreItem;
			if (this.uploadNameField == null) {
				this.uploadNameField = new TextField(
						"Enter name or RumbleX.com ID:", "", 120, TextField.ANY);
			}
			items[1] = this.uploadNameField;
			this.uploadForm = new Form("Upload to RumbleX", items);

			if (this.uploadOkCommand == null) {
				this.uploadOkCommand = new Command("Ok", Command.OK, 1);
			}
			this.uploadForm.addCommand(this.uploadOkCommand);
			if (this.uploadExitCommand == null) {
				this.uploadExitCommand = new Command("Exit", Command.EXIT, 1);
			}
			this.uploadForm.addCommand(this.uploadExitCommand);

			this.uploadForm.setCommandListener(this);
			if (this.uploadTicker == null) {
				this.uploadTicker = new Ticker(
						"Upload your score to RumbleX online high-score table, enter your name or Player ID. Log on to www.rumblex.com for more information...");
			}
			this.uploadForm.setTicker(this.uploadTicker);
		}
		try {
			this.uploadForm.set(0, new StringItem("Score ", String.valueOf(this.score)));
		} catch (Exception e) {
		}
		return this.uploadForm;
	}

	/**
	 * Shows the upload form with focus on its name field.
	 */
	private void showUploadForm() {
		Display.getDisplay(this).setCurrent(getUploadForm());
		Display.getDisplay(this).setCurrentItem(
				getUploadForm().get(1));
	}
}
