/*
 * Runs a falling-heads arcade game on an MIDP Canvas, steered by the shared FallingHeads.gameState
 * value, with frame logic in runFrame, drawing in paint and input in the key handlers. Each
 * runFrame call advances the splash, particles and clouds, then in play the catcher, up to ten
 * heads held in parallel slot arrays, collisions, scoring, the sub-level timer and difficulty, and
 * finally repaints and sleeps so frames start about 75 ms apart. paint draws the current state
 * into the off-screen backBuffer and copies it to the screen in one call. Key presses only set
 * flags or switch states, and the next frame acts on them. The sky and ground images exist only
 * after the splash sequence ends, so buildScenery and the game screens depend on that step;
 * startGame resets one player's turn and endPlayerTurn rotates turns and picks a winner. Music
 * goes through a single MMAPI Player that is closed and recreated for each track.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class HeadsCanvas extends Canvas {

    private Graphics skyGraphics;
    private Image skyImage;
    /**
     * Off-screen image the size of the canvas; paint draws every screen into it through
     * backGraphics and copies it to the display with a single drawImage, and the splash frames in
     * runFrame draw straight into it.
     */
    public Image backBuffer;
    public Graphics backGraphics;
    private Graphics groundGraphics;
    private Image groundImage;
    /**
     * Time at which the current frame should end: after each sleep it is set to the current time
     * plus 75 ms, and the next runFrame uses it to work out how long to sleep.
     */
    private long frameTotalTime;
    /**
     * Time read just after repaint in runFrame; only used to compute the sleep length.
     */
    private long frameStartTime;
    public int overlayX;
    public int overlayY;
    private int centerX;
    public int menuY;
    private int spawnY;
    /**
     * Pixel x of each of the ten head slots; headX, headY, headActive and headType are parallel
     * arrays indexed by slot.
     */
    private int[] headX;
    /**
     * Head y in quarter pixels (pixel y times headScale); drawing and collisions shift it right by
     * 2, so a stored 400 is pixel row 100.
     */
    private int[] headY;
    /**
     * 0 for a free slot, otherwise activeTag for a head in play; every head loop tests equality
     * with activeTag rather than non-zero.
     */
    private int[] headActive;
    /**
     * -1 marks an anvil; 0 to 4 index FallingHeads.headImages, and type 4 is the one that sets
     * onFire when caught and leaves a particle trail.
     */
    private int[] headType;
    /**
     * Base fall step in quarter pixels per frame, so 16 is 4 pixels. Each difficulty step adds 1
     * up to maxFallSpeed and each new level subtracts 1.
     */
    private int fallSpeed;
    private int maxFallSpeed; // Limit to how fast the heads can fall
    /**
     * Factor from pixel to stored y units. Drawing and hit tests divide with >>2, so it has to
     * stay 4 for positions to match.
     */
    private int headScale;
    private int difficultyInterval; // How many frames between increases in difficulty
    private int minActiveHeads; // Minimum number of heads that need to be on screen
    /**
     * Head types are rolled as random modulo this value, so types 0 to headTypeCount - 1 can
     * appear; difficulty steps raise it to at most 5.
     */
    private int headTypeCount;
    private int lives; // Number of lives
    /**
     * Set by catching a type 4 head; while set in catching mode the next anvil or type 4 catch
     * takes every remaining life. Cleared at each new level.
     */
    private boolean onFire;
    private boolean frenzy; // Head Frenzy mode activated, extra heads
    private int difficultyTimer; // Increases difficulty when this passes difficultyInterval
    private int spawnChancePercent; // Chance out of 100 that a new head will be released each frame
    private int anvilPercent;
    /**
     * Catch streak factor: raised by one on each scoring catch and reset to 1 when a scoring head
     * reaches the ground or a new level starts.
     */
    private int comboMultiplier;
    private boolean fastFall; // Head falls faster than normal
    /**
     * Magnet charge, drained by 1 per frame while the magnet key is held in play; the gauge bar is
     * twice this many pixels wide, so 50 gives 100.
     */
    private int magnetEnergy;
    /**
     * Green bar height in pixels. Each scoring catch adds comboMultiplier / 2, passing 100 starts
     * the frenzy, and being at or above goalLevel when the timer runs out passes the sub-level.
     */
    private int fillLevel;
    /**
     * The goalLevel that startGame restores for a new turn.
     */
    private int fillGoalStart;
    /**
     * Amount goalLevel rises per passed sub-level, capped at 100.
     */
    private int goalStep;
    /**
     * Fill needed to pass the sub-level, drawn as a double line across the gauge.
     */
    private int goalLevel;
    /**
     * Counts frames; 400 ends the sub-level, and the red bar shows a quarter of it, so it is full
     * at 100 pixels.
     */
    private int levelTimer; // Time limit for the current sub-level
    /**
     * 0 means the catcher sprite catches heads, 1 means a 3-pixel stick tip pops them; it
     * alternates with each new level.
     */
    private int playerMode; // When player changes mode between Bat and Anvils etc
    /**
     * Per-level score factor, raised by one per level, so level n pays n + 1 times the base
     * points.
     */
    private int scoreMultiplier;
    private boolean goalReached;
    private int level;
    /**
     * Main menu entries; keyPressed acts on their indexes (0 start, 1 help, 2 top scores, 3
     * credits, 4 sound, 5 vibrate, 6 exit), and entries 4 and 5 are rewritten when toggled.
     */
    private String[] menuLabels;
    /**
     * Width of the highlight box for each menu entry; layoutMenuWidths recalculates them from
     * label lengths.
     */
    public int[] menuWidths;
    /**
     * Left x of each menu highlight box, read by paint.
     */
    public int[] menuX;
    /**
     * Vertical offset of each menu label below the menu top, 10 pixels apart.
     */
    private int[] menuOffsetsY;
    /**
     * Lowest top used for the menu, so on short screens the list never starts above row 42.
     */
    private int menuBaseY;
    private String continueLabel;
    /**
     * Selected menu entry; -1 selects the Continue line, which is reachable only while
     * continueAvailable is true.
     */
    public int menuIndex;
    /**
     * True while a paused game can be resumed from the menu; it also stops the menu's background
     * heads from moving.
     */
    public boolean continueAvailable;
    private Sprite scorePopup; // To animate popups in game
    /**
     * Y of the frenzy banner and of the game-over text block on larger screens; set by
     * updateLayout.
     */
    private int frenzyY;
    private int frenzyAnim;
    private int playerSpeed;
    public Player2 catcher; // Sprite to control
    private int playerCount;
    /**
     * 1-based number of the player whose turn is running; it passes playerCount once every player
     * has had a turn.
     */
    private int currentPlayer;
    /**
     * Scores of up to four players at index currentPlayer - 1, updated on every scoring catch.
     */
    private int[] playerScores;
    private int winnerNumber;
    /**
     * Best score of the finished match, later copied into pendingScore for high-score entry.
     */
    private int topPlayerScore;
    /**
     * Frames since the turn ended; Fire and the 0 key only act on the game-over screen from 30 on.
     */
    private int gameOverTicks;
    private Collision hitTester;
    private int extraState;
    /**
     * Value stored in headActive for live heads.
     */
    private int activeTag;
    /**
     * x of the last spawned head, or -1 when there is none to keep distance from.
     */
    private int lastHeadX;
    /**
     * While true the heads are frozen and the level intro text shows; the magnet key clears it to
     * begin play.
     */
    private boolean showIntroHint;
    /**
     * Cloud positions in pixels for five clouds that drift left and wrap around.
     */
    private int[] cloudX;
    private int[] cloudY;
    /**
     * RGB triples, entry i at indexes 3i to 3i + 2, filled for entries 1 to 100 by initGradient;
     * entry 0 is never written and stays black because array elements start at zero. Static, so
     * shared by every canvas.
     */
    private static int[] skyPalette = new int[364];
    private int gradRed;
    private int gradGreen;
    private int gradBlue;
    /**
     * Scenery colour tables, all indexed by the scenery stage level / 2 capped at 4; hillColors
     * and groundColors are read up to two entries past that stage, which their lengths of 7 and 9
     * allow.
     */
    private int[] skyTopColors;
    private int[] skyMidColors;
    private int[] hillColors;
    private int[] groundColors;
    /**
     * Help page shown in state 11, 0 to 5; Fire steps through them.
     */
    private int helpPage;
    private int hintState; // 0 = hidden, else index + 1 of the soft key hint image
    private boolean magnetActive; // Magnet key held
    /**
     * Held-key flags set by keyPressed and cleared by keyReleased, read once per frame in
     * runFrame.
     */
    private boolean moveLeft;
    private boolean moveRight;
    /**
     * Fixed pool of 240 particles created once; the first particleCount entries are in use and a
     * full pool reuses random slots.
     */
    private Particle[] particles;
    private int particleCount; // Number of valid particles
    /**
     * Platform key codes for the soft keys, chosen by detectSoftKeys and compared in keyPressed.
     */
    private static int leftSoftKey;
    private static int rightSoftKey;
    /**
     * False when the last loadMusic failed, so start, stop and readiness checks skip the player.
     */
    private boolean musicLoaded;
    private Player musicPlayer;

    /**
     * Sets the default tuning values, then builds the canvas-sized back buffer, the particle pool,
     * the sky palette, the cloud positions and the catcher. The sky and ground images are not made
     * here; runFrame creates them once the splash sequence ends.
     */
    public HeadsCanvas() {
        new Bootstrap();
        frameTotalTime = 0;
        frameStartTime = 0;
        overlayX = 0;
        overlayY = 0;
        centerX = 0;
        menuY = 0;
        spawnY = 0;
        // Ten head slots; every loop over heads uses this fixed count.
        headX = new int[10];
        headY = new int[10];
        headActive = new int[10];
        headType = new int[10];
        fallSpeed = 16;
        maxFallSpeed = 64;
        headScale = 4;
        difficultyInterval = 70;
        minActiveHeads = 3;
        headTypeCount = 3;
        lives = 3;
        onFire = false;
        frenzy = false;
        difficultyTimer = 0;
        spawnChancePercent = 3;
        anvilPercent = 10;
        comboMultiplier = 1;
        fastFall = false;
        magnetEnergy = 50;
        fillLevel = 0;
        fillGoalStart = 50;
        goalStep = 10;
        goalLevel = 60;
        levelTimer = 0;
        playerMode = 1;
        scoreMultiplier = 1;
        goalReached = false;
        level = 0;
        menuLabels = new String[]{"Start Game", "Help", "Top Scores", "Credits", "Sound: Off", "Vibrate: Off", "Exit"};
        menuWidths = new int[]{80, 32, 80, 56, 32, 32, 32};
        menuX = new int[menuWidths.length];
        menuOffsetsY = new int[]{0, 10, 20, 30, 40, 50, 60};
        menuBaseY = 42;
        continueLabel = "Continue";
        menuIndex = 0;
        continueAvailable = false;
        frenzyY = 0;
        frenzyAnim = 0;
        playerSpeed = 0;
        playerCount = 0;
        currentPlayer = 0;
        playerScores = new int[4];
        winnerNumber = 0;
        topPlayerScore = 0;
        gameOverTicks = 0;
        extraState = 0;
        activeTag = 1;
        lastHeadX = -1;
        showIntroHint = false;
        cloudX = new int[5];
        cloudY = new int[5];
        skyTopColors = new int[]{0x664444, 0x553333, 0x443333, 0x331111, 0x110000};
        skyMidColors = new int[]{0x885555, 0x775555, 0x664444, 0x553333, 0x443333};
        hillColors = new int[]{0x775555, 0x664444, 0x553333, 0x443333, 0x331111, 0x220000, 0x110000};
        groundColors = new int[]{0x777777, 0x666666, 0x555555, 0x444444, 0x333333, 0x222222, 0x111111, 0x000000, 0x000000};
        helpPage = 0;
        hintState = 0;
        magnetActive = false;
        moveLeft = false;
        moveRight = false;
        particles = new Particle[240];
        particleCount = 0;

        // Filled white so the splash images drawn later sit on a white screen.
        backBuffer = Image.createImage(getWidth(), getHeight());
        backGraphics = backBuffer.getGraphics();
        backGraphics.setColor(0xFFFFFF);
        backGraphics.fillRect(0, 0, getWidth(), getHeight());

        // The pool must be filled before any frame runs, since the particle code indexes it
        // directly.
        initParticles();
        initGradient();
        initClouds();

        // Horizontal centre used for all centred text.
        centerX = getWidth() >> 1;
        // Top of the menu and text blocks: 30 pixels above the vertical centre, e.g. 78 on a
        // 216-pixel-high canvas.
        menuY = (getHeight() >> 1) - 30;

        scorePopup = new Sprite();

        // Collision detection object
        hitTester = new Collision();

        catcher = new Player2();
    }

    /**
     * Width is scale times label length plus 6; with scale 6, "Start Game" (10 characters) gives
     * 66. The widths are not updated when a label changes, so this has to be called again for them
     * to match.
     */
    public final void layoutMenuWidths(int scale) {
        for (int i = 0; i < menuLabels.length; i++) {
            menuWidths[i] = ((scale * menuLabels[i].length()) + 6);
        }
    }

    /**
     * Called when the canvas is hidden. Only a game in play (state 3) moves to the suspended state
     * 16, with the music stopped; other states are left as they are.
     */
    public final void hideNotify() {
        if (FallingHeads.gameState == 3) {
            FallingHeads.gameState = 16;
            stopMusic();
        }
    }

    /**
     * On return from the suspended state the player lands on the main menu with the Continue line
     * selected and the menu hint shown, instead of going straight back into play.
     */
    public final void showNotify() {
        if (FallingHeads.gameState == 16) {
            FallingHeads.gameState = 1;
            continueAvailable = true;
            menuIndex = -1;
            hintState = 1;
        }
    }

    // Start a new game
    private void startGame() {
        // Hint 3 marks an active game, so # or the right soft key pauses it to the menu.
        hintState = 3;
        // The running score of this turn starts at zero.
        FallingHeads.pendingScore = 0;
        catcher.margin = 0;

        catcher.setImages(FallingHeads.batImages, FallingHeads.batDeadImages, FallingHeads.fireImages);
        catcher.reset();

        playerSpeed = 0;
        scorePopup.visible = false;

        fallSpeed = 16; // Start at normal speed at beginning
        maxFallSpeed = 64;
        headScale = 4;
        minActiveHeads = 3;
        // Only type 0 heads at first; difficulty steps add more types. The constructor's 3 does
        // not apply to play.
        headTypeCount = 1;
        lives = 3;
        onFire = false;
        frenzy = false;
        difficultyTimer = 0;
        comboMultiplier = 1;
        scoreMultiplier = 1;
        magnetEnergy = 50;
        spawnChancePercent = 3;
        // Slightly higher anvil chance than the constructor's 10.
        anvilPercent = 12;
        fastFall = false;
        fillLevel = 0;
        goalLevel = fillGoalStart;
        levelTimer = 0;
        // Each turn starts in catching mode.
        playerMode = 0;
        // Heads stay frozen until the player presses the magnet key.
        showIntroHint = true;
        magnetActive = false;
        level = 0;

        // Free every slot so no head from the last turn or the menu carries over.
        for (int count = 0; count < 10; count++) {
            headActive[count] = 0;
        }

        // No earlier head, so the first spawn may go anywhere.
        lastHeadX = -1;

        goalReached = false;

        // One head is placed now; it stays still while the intro hint shows.
        spawnHead();
        // Redraws the level 0 sky and ground. This needs skyImage and groundImage, which exist
        // only after the splash sequence.
        buildScenery();
        // Music starts only when the player dismisses the intro.
        stopMusic();
        FallingHeads.gameState = 3;

    }   // End of method startGame()

    /**
     * Fills the first free slot with one new head and returns; when all ten slots are busy nothing
     * is spawned. Type, anvil chance, x and start y are all rolled here.
     */
    private void spawnHead() {
        for (int i = 0; i < 10; i++) {
            if (headActive[i] == 0) {
                // Masking with 0xFFFF keeps the random value non-negative before the modulo; with
                // headTypeCount 3 the type is 0, 1 or 2.
                headType[i] = (FallingHeads.random.nextInt() & 0xFFFF) % headTypeCount;
                // An anvil (type -1) replaces the rolled type with anvilPercent chance, but
                // never during frenzy.
                if (((FallingHeads.random.nextInt() & 0xFFFF) % 100) < anvilPercent && !frenzy) {
                    headType[i] = -1;
                }
                // x runs from 0 to screen width minus the width of head image 3, minus 1, so that
                // head fits on screen.
                headX[i] = (FallingHeads.random.nextInt() & 0xFFFF) % (FallingHeads.screenWidth - FallingHeads.headImages[3].getWidth());
                // With a previous head, x is rerolled until it lies 20 to 75 pixels from it. E.g.
                // with last x 50, a roll of 60 (10 away) is rejected and 100 (50 away) is
                // accepted, which changes lastHeadX and so ends the loop.
                if (lastHeadX != -1) {
                    // Keep the new head between 20 and 75 pixels away from the previous one
                    for (int previousX = lastHeadX; previousX == lastHeadX;) {
                        if (Math.abs(headX[i] - lastHeadX) >= 20 && Math.abs(headX[i] - lastHeadX) <= 75) {
                            lastHeadX = headX[i];
                        } else {
                            headX[i] = (FallingHeads.random.nextInt() & 0xFFFF) % (FallingHeads.screenWidth - FallingHeads.headImages[3].getWidth());
                        }
                    }
                }
                // Recorded for the next spawn's spacing check.
                lastHeadX = headX[i];
                // After updateLayout, spawnY is -50, so a new head starts at -200 units, 50
                // pixels above the top edge.
                headY[i] = spawnY * headScale;
                // Marks the slot live; all head loops look for activeTag.
                headActive[i] = activeTag;

                // During the frenzy, type 4 heads are turned into type 3.
                if (frenzy && headType[i] > 3) {
                    headType[i] = 3;
                }

                // Stops after one head.
                break;
            }
        }
    }

    /**
     * Moves every live head one frame down, pulls it toward the catcher while the magnet works,
     * and frees it with a splash when it reaches the ground strip. Also runs on the game-over and
     * menu screens.
     */
    private void updateHeads() {
        for (int i = 0; i < 10; i++) {
            if (headActive[i] == activeTag) {
                if (headType[i] == 4) {
                    // Type 4 heads leave a trail particle at their current position each frame; y
                    // is turned into pixels with >>2.
                    int trailX = headX[i];
                    int trailY = headY[i];
                    // Below 240 the next unused entry is taken; at 240 a random slot 0 to 239 is
                    // overwritten, so the pool never grows.
                    if (particleCount < 240) {
                        particles[particleCount].launch(4, getHeight());
                        particles[particleCount].x = trailX;
                        particles[particleCount].y = trailY >> 2;
                        particleCount++;
                    } else {
                        int slot = (FallingHeads.random.nextInt() & 0xFF) % 240;
                        particles[slot].launch(4, getHeight());
                        particles[slot].x = trailX;
                        particles[slot].y = trailY >> 2;
                    }
                }
                // Normal step is fallSpeed plus twice the type: fallSpeed 16 and type 2 give 20
                // units, 5 pixels a frame; with fastFall it is 80 units, 20 pixels.
                if (headType[i] >= 0) {
                    if (!fastFall) {
                        headY[i] += fallSpeed + (headType[i] << 1);
                    }
                    if (fastFall) {
                        headY[i] += (fallSpeed + (headType[i] << 1)) << 2;
                    }
                } else {
                    // Anvils fall by fallSpeed + 8, as fast as a type 4 head.
                    if (!fastFall) {
                        headY[i] += fallSpeed + 8;
                    }
                    if (fastFall) {
                        headY[i] += (fallSpeed + 8) << 2;
                    }
                }
                // Deal with magnet
                if (magnetActive && magnetEnergy > 0) {
                    // Moves the head 2 pixels toward the catcher's x. Within 3 pixels of it both
                    // tests hold, so the head stays put instead of jittering.
                    if (headX[i] < catcher.posX + 3) {
                        headX[i] += 2;
                    }
                    if (headX[i] > catcher.posX - 3) {
                        headX[i] -= 2;
                    }
                }
                if (headY[i] >= (FallingHeads.screenHeight * headScale) - 25 * headScale) {
                    // Splash where the head hits the ground
                    int splashX = headX[i];
                    // The splash sits on the ground line and gets size 7 after launch.
                    int splashY = FallingHeads.screenHeight - 25;
                    if (particleCount < 240) {
                        particles[particleCount].launch(4, getHeight());
                        particles[particleCount].x = splashX;
                        particles[particleCount].y = splashY;
                        particles[particleCount].size = 7;
                        particleCount++;
                    } else {
                        int slot = (FallingHeads.random.nextInt() & 0xFF) % 240;
                        particles[slot].launch(4, getHeight());
                        particles[slot].x = splashX;
                        particles[slot].y = splashY;
                        particles[slot].size = 7;
                    }
                    // Frees the slot.
                    headActive[i] = 0;
                    // Missing a scoring head (types 0 to 3) breaks the combo; missed anvils and
                    // type 4 heads do not.
                    if (headType[i] < 4 && headType[i] != -1) {
                        comboMultiplier = 1; // Reset because a good head was missed
                    }
                }
            } // Only process if headActive[i] is the same as activeTag
        }
    }

    /**
     * Number of live slots, 0 to 10.
     */
    private int countActiveHeads() {
        int count = 0;
        for (int i = 0; i < 10; i++) {
            if (headActive[i] == activeTag) {
                count++;
            }
        }
        return count;
    }

    private void drawHeads(Graphics g) {
        for (int i = 0; i < 10; i++) {
            if (headActive[i] == activeTag) {
                if (headType[i] >= 0) {
                    // Stored y is in quarter pixels, so >>2 gives the draw row.
                    g.drawImage(FallingHeads.headImages[headType[i]], headX[i], headY[i] >> 2, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(FallingHeads.anvilImage, headX[i], headY[i] >> 2, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Five clouds placed at random. x uses the raw random value, so it may be negative and a cloud
     * can start off the left edge; y stays in the top half.
     */
    private void initClouds() {
        for (int i = 0; i < 5;) {
            cloudX[i] = FallingHeads.random.nextInt() % getWidth();
            cloudY[i] = (FallingHeads.random.nextInt() & 0xFFFF) % (getHeight() >> 1); // Top half of screen only
            i++;
        }
    }

    /**
     * Builds the sky palette from entry 100 down to 1. Entry 100 is (120, 200, 235) and each lower
     * entry loses 2 red, 3 green and 2 blue, each clamped at 0, so entry 99 is (118, 197, 233) and
     * red reaches 0 at entry 40.
     */
    private void initGradient() {
        // Make the gradient table
        gradRed = 120;
        gradGreen = 200;
        gradBlue = 235;
        int i = 100;
        while (i > 0) {
            skyPalette[i * 3] = gradRed;
            skyPalette[(i * 3) + 1] = gradGreen;
            skyPalette[(i * 3) + 2] = gradBlue;
            if (gradBlue > 1) {
                gradBlue -= 2;
            } else {
                gradBlue = 0;
            }
            if (gradGreen > 2) {
                gradGreen -= 3;
            } else {
                gradGreen = 0;
            }
            if (gradRed > 1) {
                gradRed -= 2;
            } else {
                gradRed = 0;
            }
            i--;
        }
    }

    /**
     * Redraws the level's sky and ground images. The sky is a palette gradient that darkens as
     * level rises, with a moon from level 4; the ground gets three hill bands, a brick wall, a
     * poster and a floor with perspective lines, coloured by scenery stage. Both images must
     * already exist.
     */
    private void buildScenery() {
        // Sky
        Graphics g = skyGraphics;
        Image i = skyImage;
        // Clears the whole sky image to black before the bands.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, i.getWidth(), i.getHeight());
        // Starting palette entry: 99 - 16 * level, not below 10, and 0 (black) from level 8. Level
        // 2 gives 67; level 6 gives 3, which is raised to 10.
        int shade = 99;

        // Select palette depending on what level we're on
        shade -= level * 16;
        if (shade < 10) {
            shade = 10;
        }
        if (level >= 8) {
            shade = 0;
        }

        // Bands are 4 pixels apart and 8 tall, so each overlaps the next. The loop runs from the
        // bottom band up, stepping shade down by 2, so the sky darkens toward the top; e.g. a
        // 106-pixel sky gives 26 bands at rows 100 down to 0.
        int j = skyImage.getHeight();
        j--;
        j = j >> 2;
        while (--j >= 0) {
            gradRed = skyPalette[shade * 3];
            gradGreen = skyPalette[(shade * 3) + 1];
            gradBlue = skyPalette[(shade * 3) + 2];
            g.setColor(gradRed, gradGreen, gradBlue);
            g.fillRect(0, j << 2, FallingHeads.screenWidth, 8);
            g.drawLine(0, (j << 2) + 10, FallingHeads.screenWidth, (j << 2) + 10);
            // Clamped so the index never goes below entry 0.
            shade -= 2;
            if (shade < 0) {
                shade = 0;
            }
        }

        // From level 4 a moon is drawn, 20 pixels further left and up per level: level 4 puts it
        // 30 pixels in from the right and bottom edges of the sky.
        if (level >= 4) {
            int moonX = 0;
            int moonY = 0;
            // Calculate moon position according to level
            moonX = FallingHeads.screenWidth - 30 - ((level - 4) * 20);
            moonY = skyImage.getHeight() - 30 - ((level - 4) * 20);
            // Finally, draw it
            if (level >= 6) {
                // Moon image 1 from level 6, image 0 at levels 4 and 5.
                g.drawImage(FallingHeads.moonImages[1], moonX, moonY, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(FallingHeads.moonImages[0], moonX, moonY, Graphics.LEFT | Graphics.TOP);
            }
        }

        // Ground image: cleared to black, then filled in the stage's colours.
        g = groundGraphics;
        i = groundImage;
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, i.getWidth(), i.getHeight());
        j = level >> 1; // Every 2 levels the scenery type changes
        // Capped at 4, the last entry of skyTopColors and skyMidColors.
        if (j > 4) {
            j = 4;
        }

        // A 5-pixel strip at the top, then the middle colour down to 57 pixels above the bottom.
        g.setColor(skyTopColors[j]);
        g.fillRect(0, 0, getWidth(), 5); // Uses skyTopColors[]

        g.setColor(skyMidColors[j]);
        g.fillRect(0, 5, getWidth(), groundImage.getHeight() - 57); // Uses skyMidColors[]

        // Three hill bands from 57 pixels above the bottom, 8, 4 and 2 pixels tall and stacked
        // downward, each using the next hillColors entry after the stage index.
        int bandHeight = 16;
        int bandTop = groundImage.getHeight() - 57;
        for (int k = 0; k < 3; k++) {
            g.setColor(hillColors[k + j]);
            g.fillRect(0, bandTop, getWidth(), bandHeight >> 1);
            bandHeight = bandHeight >> 1;
            bandTop += bandHeight;
        }

        // Brick wall
        int brickY = 0;
        // The first brick row is clipped to its top 3 pixels; after that full rows every 10 pixels
        // start at y 3 and continue while the row top is more than 40 pixels above the bottom.
        g.setClip(0, 0, i.getWidth(), 3);
        // Bricks are tiled every 10 pixels across the width.
        for (int k = 0; k < getWidth(); k += 10) {
            g.drawImage(FallingHeads.brickImage, k, brickY, Graphics.LEFT | Graphics.TOP);
        }
        brickY += 3;
        // Clip restored to the whole image for the rest of the drawing.
        g.setClip(0, 0, i.getWidth(), i.getHeight());
        while (brickY < i.getHeight() - 40) {
            for (int k = 0; k < getWidth(); k += 10) {
                g.drawImage(FallingHeads.brickImage, k, brickY, Graphics.LEFT | Graphics.TOP);
            }
            brickY += 10;
        }

        // Poster
        if (j >= 2) {
            // Stages 2 and up use poster image 1, earlier stages image 0.
            g.drawImage(FallingHeads.posterImages[1], 20, 5, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(FallingHeads.posterImages[0], 20, 5, Graphics.LEFT | Graphics.TOP);
        }

        g = groundGraphics;
        i = groundImage;
        j = level >> 1;
        if (j > 4) {
            j = 4;
        }

        // Floor: the bottom 33 pixels in the colour one entry past the stage.
        g.setColor(groundColors[j + 1]);
        g.fillRect(0, groundImage.getHeight() - 33, getWidth(), 33);

        // Three bands above the floor, 4, 2 and 1 pixels tall, stacked upward to 40 pixels from
        // the bottom, each using the next groundColors entry.
        bandHeight = 4;
        bandTop = groundImage.getHeight() - 37;
        for (int k = 0; k < 3; k++) {
            g.setColor(groundColors[k + j + 2]);
            g.fillRect(0, bandTop, getWidth(), bandHeight);
            bandHeight = bandHeight >> 1;
            bandTop -= bandHeight;
        }

        j = level >> 1;
        if (j > 4) {
            j = 4;
        }

        g.setColor(2236962);
        g.drawLine(0, groundImage.getHeight() - 21, getWidth(), groundImage.getHeight() - 21);

        int lean = 0;
        for (int k = 0; k < (getWidth() >> 1); k += 20) {
            g.drawLine((getWidth() >> 1) + k, groundImage.getHeight() - 40, (getWidth() >> 1) + k + lean, groundImage.getHeight());
            g.drawLine((getWidth() >> 1) - k, groundImage.getHeight() - 40, (getWidth() >> 1) - k - lean, groundImage.getHeight());
            lean += 3;
        }

        // Second pass one pixel to the right in the stage's ground colour, doubling each line.
        g.setColor(groundColors[j]);
        lean = 0;
        for (int k = 0; k < (getWidth() >> 1); k += 20) {
            g.drawLine((getWidth() >> 1) + k + 1, groundImage.getHeight() - 40, (getWidth() >> 1) + k + lean + 1, groundImage.getHeight());
            g.drawLine((getWidth() >> 1) - k + 1, groundImage.getHeight() - 40, (getWidth() >> 1) - k - lean + 1, groundImage.getHeight());
            lean += 3;
        }

        // In that same colour, a second line one row below the dark line.
        g.drawLine(0, groundImage.getHeight() - 20, getWidth(), groundImage.getHeight() - 20);
    }   // End of method buildScenery()

    /**
     * Clears all four slots, including those beyond playerCount, so the scoreboard shows 0 for
     * them.
     */
    private void resetScores() {
        playerScores[0] = 0;
        playerScores[1] = 0;
        playerScores[2] = 0;
        playerScores[3] = 0;
    }

    /**
     * Sets state 4 and stores the finished turn's score. currentPlayer then points at the next
     * player; once it passes playerCount the match is over and the winner is found among the
     * playerCount players of the match. The >= means a later player wins a tie.
     */
    private void endPlayerTurn() {
        // Hint hidden on the game-over screen.
        hintState = 0;
        FallingHeads.gameState = 4;
        playGameOverSound();
        FallingHeads.vibrate(500);
        // Store score for player whose turn just ended
        if (currentPlayer <= playerCount) {
            // Only reached while currentPlayer is within playerCount, so the index currentPlayer -
            // 1 stays inside the scores.
            playerScores[currentPlayer - 1] = FallingHeads.pendingScore;
        }
        currentPlayer++;
        if (currentPlayer > playerCount) { // All players played
            // One player: the top score is this turn's score. Otherwise the scan starts from
            // player 1 and each later equal or higher score takes over, e.g. scores 40, 55, 55
            // make player 3 the winner.
            if (playerCount == 1) {
                topPlayerScore = FallingHeads.pendingScore;
            } else {
                topPlayerScore = playerScores[0];
            }
            winnerNumber = 1;
            if (playerCount > 1) {
                for (int i = 1; i < playerCount; i++) {
                    if (playerScores[i] >= topPlayerScore) {
                        topPlayerScore = playerScores[i];
                        winnerNumber = i + 1;
                    }
                }
            }
            // A finished match leaves nothing to continue, and the menu selection returns to Start
            // Game.
            continueAvailable = false;
            menuIndex = 0;
        }
        // Restarts the 30-frame wait before the game-over screen accepts keys.
        gameOverTicks = 0;
    }

    /**
     * Sets frenzyY to 40 pixels, plus the screen height beyond 220 on tall screens (a 240-pixel
     * screen gives 60), and the spawn height to -50 pixels in both cases. Screens under 160 pixels
     * keep the previous frenzyY.
     */
    public final void updateLayout() {
        if (FallingHeads.screenHeight >= 160) {
            if (FallingHeads.screenHeight > 220) {
                frenzyY = 40 + (FallingHeads.screenHeight - 220);
            } else {
                frenzyY = 40;
            }
            spawnY = -50;
        } else {
            spawnY = -50;
        }
        frenzyAnim = 0;
    }

    /**
     * Multi-player header: a 40-pixel black box with the four player scores down the left and the
     * top three high scores from the middle, rows 9 pixels apart.
     */
    private void drawScoreboard(Graphics g) {
        g.setColor(0);
        g.fillRoundRect(0, 0, FallingHeads.screenWidth - 1, 40, 2, 2);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(0, 0, FallingHeads.screenWidth - 1, 40, 2, 2);
        FallingHeads.fontRenderer.drawString("P1: " + playerScores[0], 2, 2, g);
        FallingHeads.fontRenderer.drawString("P2: " + playerScores[1], 2, 11, g);
        FallingHeads.fontRenderer.drawString("P3: " + playerScores[2], 2, 20, g);
        FallingHeads.fontRenderer.drawString("P4: " + playerScores[3], 2, 29, g);
        FallingHeads.fontRenderer.drawString("TOP SCORES", FallingHeads.screenWidth >> 1, 2, g);
        FallingHeads.fontRenderer.drawString("1: " + FallingHeads.highScores[0], FallingHeads.screenWidth >> 1, 11, g);
        FallingHeads.fontRenderer.drawString("2: " + FallingHeads.highScores[1], FallingHeads.screenWidth >> 1, 20, g);
        FallingHeads.fontRenderer.drawString("3: " + FallingHeads.highScores[2], FallingHeads.screenWidth >> 1, 29, g);
    }

    /**
     * Common backdrop: black fill, the sky image at the top, the five clouds, then the ground
     * image aligned to the bottom of the game screen.
     */
    private void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.drawImage(skyImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        for (int i = 0; i < 5; i++) {
            g.drawImage(FallingHeads.cloudImage, cloudX[i], cloudY[i], Graphics.LEFT | Graphics.TOP);
        }

        g.drawImage(groundImage, 0, FallingHeads.screenHeight - groundImage.getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the screen for the current gameState into backBuffer, then copies the buffer to g.
     * Several state blocks can draw in one call (in state 1 both the menu and the fire button), in
     * the order written.
     */
    public final void paint(Graphics g) {

        // Requested again on every paint.
        setFullScreenMode(true);

        Graphics gg = backGraphics;
        // Resets any clip left by earlier drawing to the whole game screen.
        gg.setClip(0, 0, FallingHeads.screenWidth, FallingHeads.screenHeight);

        // State 17 asks whether to use sound; * and # (or the soft keys) answer it in keyPressed.
        if (FallingHeads.gameState == 17) {
            drawBackground(gg);
            gg.drawImage(FallingHeads.titleImage, overlayX, overlayY, Graphics.TOP | Graphics.HCENTER);

            FallingHeads.fontRenderer.centered = true;
            FallingHeads.fontRenderer.drawString("Use Sound?", centerX, menuY + 10, gg);
            FallingHeads.fontRenderer.drawString("* - Yes", centerX, menuY + 25, gg);
            FallingHeads.fontRenderer.drawString("# - No", centerX, menuY + 35, gg);
            FallingHeads.fontRenderer.centered = false;

            // Yes hint in the bottom-left corner to the right of the * image, and the No hint
            // bottom-right, left of the # image.
            gg.drawImage(FallingHeads.yesImage, FallingHeads.asterImage.getWidth() + 1, FallingHeads.screenHeight - FallingHeads.yesImage.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
            gg.drawImage(FallingHeads.asterImage, 0, FallingHeads.screenHeight - FallingHeads.yesImage.getHeight() - 1, Graphics.TOP | Graphics.LEFT);

            gg.drawImage(FallingHeads.noImage, FallingHeads.screenWidth - FallingHeads.noImage.getWidth() - 1 - FallingHeads.hashImage.getWidth(), FallingHeads.screenHeight - FallingHeads.noImage.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
            gg.drawImage(FallingHeads.hashImage, FallingHeads.screenWidth - FallingHeads.hashImage.getWidth(), FallingHeads.screenHeight - FallingHeads.noImage.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
        }

        // State 3: the game in play.
        if (FallingHeads.gameState == 3) {
            drawBackground(gg);

            // Scoreboard only for multi-player games on screens at least 160 pixels tall.
            if (FallingHeads.screenHeight >= 160 && playerCount > 1) {
                drawScoreboard(gg);
            }

            // Right-edge gauge 10 wide and 100 tall, its bottom at the canvas bottom on canvases
            // under 140 pixels and 40 pixels above it otherwise. Clipped so bars longer than 100
            // stay inside.
            gg.setClip(getWidth() - 10, ((getHeight() < 140) ? getHeight() : getHeight() - 40) - 100, 10, 100);
            gg.setColor(0xFF0000);
            // Red timer bar of levelTimer / 4 pixels, full at 400.
            gg.fillRect(getWidth() - 10, ((getHeight() < 140) ? getHeight() : getHeight() - 40) - (levelTimer >> 2), 10, (levelTimer >> 2));
            gg.setColor(0x00FF00);
            // Green fill bar of fillLevel pixels, drawn over the red one.
            gg.fillRect(getWidth() - 10, ((getHeight() < 140) ? getHeight() : getHeight() - 40) - fillLevel, 10, fillLevel);
            // Goal marker: two adjacent rows at goalLevel and goalLevel - 1 pixels above the gauge
            // bottom.
            gg.drawLine(getWidth() - 10, ((getHeight() < 140) ? getHeight() : getHeight() - 40) - goalLevel, getWidth(), ((getHeight() < 140) ? getHeight() : getHeight() - 40) - goalLevel);
            gg.drawLine(getWidth() - 10, ((getHeight() < 140) ? getHeight() : getHeight() - 40) - (goalLevel - 1), getWidth(), ((getHeight() < 140) ? getHeight() : getHeight() - 40) - (goalLevel - 1));
            // From levelTimer 360 (the last 40 frames) the frame flashes red on odd frames.
            if ((levelTimer >> 2) >= 90 && (levelTimer & 1) == 1) {
                gg.setColor(0xFF0000);
            } else {
                gg.setColor(0xFFFFFF);
            }
            gg.drawRect(getWidth() - 10, ((getHeight() < 140) ? getHeight() : getHeight() - 40) - 100, 9, 99);
            // Clip restored for the rest of the screen.
            gg.setClip(0, 0, getWidth(), getHeight());

            {
                // Magnet gauge sits at the top, or one row below frenzyY in multi-player games so
                // it clears the scoreboard.
                int gaugeY = 1;
                if (frenzyY > 0 && playerCount > 1) {
                    gaugeY = frenzyY + 1;
                }
                if (magnetEnergy > 0) {
                    gg.drawImage(FallingHeads.buttonImage, 0, gaugeY, Graphics.LEFT | Graphics.TOP);
                    gg.drawImage(FallingHeads.magnetImage, 10, gaugeY, Graphics.LEFT | Graphics.TOP);
                    gg.setColor(0x00FF00);
                    // Bar width is 2 * magnetEnergy; the whole gauge is hidden once the charge is
                    // gone.
                    gg.fillRect(20, gaugeY + 3, magnetEnergy << 1, 4);
                }
            }

            // Catching mode draws the catcher sprite; stick mode draws the stick at the same x as
            // its hit box, 15 pixels higher for each remaining life.
            if (playerMode == 0) {
                catcher.draw(backGraphics, lives, onFire);
            } else {
                // The same x the stick hit box uses.
                int stickX = catcher.posX + (catcher.getBounds().width >> 1);
                gg.drawImage(FallingHeads.stickImage, stickX, getHeight() - (lives * 15), Graphics.TOP | Graphics.HCENTER);
            }

            // Particles are drawn before heads so heads appear on top.
            if (particleCount > 0) {
                drawParticles(gg);
            }

            drawHeads(gg);

            // Draw possible popup sprite
            {
                // The popup shows the points of the last catch (animTick 1) at its current
                // position.
                Sprite ss = scorePopup;
                if (ss.visible) {
                    if (ss.animTick == 0) {
                        gg.drawImage(null, ss.posX, ss.posY, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (ss.animTick == 1) {
                        ss.font.centered = true;
                        ss.font.drawString(String.valueOf(ss.animFrame), ss.posX, ss.posY, gg);
                        ss.font.centered = false;
                    }
                }
            }

            // Running score of the turn at the bottom-left.
            FallingHeads.fontRenderer.drawString(String.valueOf(FallingHeads.pendingScore), 1, FallingHeads.screenHeight - 9, gg);

            // Frenzy banner centred at frenzyY.
            if (frenzy) {
                FallingHeads.fontRenderer.centered = true;
                FallingHeads.fontRenderer.drawString("Head Frenzy!", FallingHeads.screenWidth >> 1, frenzyY + 1, gg);
                FallingHeads.fontRenderer.centered = false;
            }

            // Intro overlay while play waits to start: a level-up image from level 1, the mode's
            // instruction, on level 0 a two-line hint about the bars, and the fire button image.
            if (showIntroHint) {
                FallingHeads.fontRenderer.centered = true;

                if (level > 0) {
                    gg.drawImage(FallingHeads.levelUpImage, overlayX, overlayY, Graphics.TOP | Graphics.HCENTER);
                }
                if (playerMode == 0) {
                    FallingHeads.fontRenderer.drawString("Catch Em!", FallingHeads.screenWidth >> 1, (FallingHeads.screenHeight >> 1) + 15, gg);
                }
                if (playerMode == 1) {
                    FallingHeads.fontRenderer.drawString("Pop Em!", FallingHeads.screenWidth >> 1, (FallingHeads.screenHeight >> 1) + 15, gg);
                }
                if (level == 0) {
                    FallingHeads.fontRenderer.drawString("Fill green up to line", FallingHeads.screenWidth >> 1, (FallingHeads.screenHeight >> 1) + 30, gg);
                    FallingHeads.fontRenderer.drawString("before red bar fills up!", FallingHeads.screenWidth >> 1, (FallingHeads.screenHeight >> 1) + 40, gg);
                }

                FallingHeads.fontRenderer.centered = false;

                gg.drawImage(FallingHeads.buttonImage, FallingHeads.screenWidth >> 1, FallingHeads.screenHeight - 12, Graphics.TOP | Graphics.HCENTER);
            }

        } // State Playing

        // States 1 (main menu) and 2 (choose player count) share the backdrop and title.
        if (FallingHeads.gameState == 1 || FallingHeads.gameState == 2) {
            drawBackground(gg);

            if (particleCount > 0) {
                drawParticles(gg);
            }

            // Heads fall behind the menu only in state 1.
            if (FallingHeads.gameState == 1) {
                drawHeads(gg);
            }

            // A paused catching game also shows the catcher behind the menu.
            if (FallingHeads.gameState == 1 && continueAvailable && playerMode == 0) {
                catcher.draw(backGraphics, lives, onFire);
            }

            gg.drawImage(FallingHeads.titleImage, overlayX, overlayY, Graphics.TOP | Graphics.HCENTER);

            if (FallingHeads.gameState == 1) {
                FallingHeads.fontRenderer.centered = true;
                // Menu top is menuY or 42, whichever is larger.
                int top = menuY > menuBaseY ? menuY : menuBaseY;
                // Select box around one item
                if (menuIndex != -1) {
                    gg.setColor(33, 33, 33);
                    // Highlight box for the selected entry, 11 pixels tall and 4 wider than
                    // menuWidths, at menuX and the entry's offset.
                    gg.fillRect(menuX[menuIndex] - 2, menuOffsetsY[menuIndex] + top - 2, menuWidths[menuIndex] + 4, 11);
                    gg.setColor(255, 100, 100);
                    gg.drawRect(menuX[menuIndex] - 2, menuOffsetsY[menuIndex] + top - 2, menuWidths[menuIndex] + 4, 11);
                } else { // Select Continue
                    gg.setColor(33, 33, 33);
                    // Continue selected: a fixed 68-pixel box one row above the menu, centred on
                    // centerX.
                    gg.fillRect((centerX - 32) - 2, top - 2 - 10, 68, 11);
                    gg.setColor(255, 100, 100);
                    gg.drawRect((centerX - 32) - 2, top - 2 - 10, 68, 11);
                }
                for (int i = 0; i < menuLabels.length; i++) {
                    FallingHeads.fontRenderer.drawString(menuLabels[i], centerX, menuOffsetsY[i] + top, gg);
                }
                // The Continue label sits 10 pixels above the first entry.
                if (continueAvailable && FallingHeads.gameState == 1) {
                    FallingHeads.fontRenderer.drawString(continueLabel, centerX, top - 10, gg);
                }
                FallingHeads.fontRenderer.centered = false;
            } // State Main Menu

            if (FallingHeads.gameState == 2) {
                FallingHeads.fontRenderer.centered = true;
                FallingHeads.fontRenderer.drawString("Number of Players:", centerX, menuY + 10, gg);
                FallingHeads.fontRenderer.drawString("Press 1, 2, 3 or 4", centerX, menuY + 20, gg);
                FallingHeads.fontRenderer.centered = false;
            } // State Mode Select
        } // End of Main Menu related states

        // Fire button image at the bottom centre of the main menu.
        if (FallingHeads.gameState == 1) {
            // Fire button
            gg.drawImage(FallingHeads.buttonImage, FallingHeads.screenWidth >> 1, FallingHeads.screenHeight - 12, Graphics.TOP | Graphics.HCENTER);
        }

        // State 12: credits text, left with Fire.
        if (FallingHeads.gameState == 12) {
            drawBackground(gg);

            FallingHeads.fontRenderer.centered = true;
            FallingHeads.fontRenderer.drawString("Design, Code, GFX:", centerX, menuY - 10, gg);
            FallingHeads.fontRenderer.drawString("Sam Porter", centerX, menuY - 1, gg);
            FallingHeads.fontRenderer.drawString("Logo, GFX: Kim", centerX, menuY + 14, gg);
            FallingHeads.fontRenderer.drawString("Sound: Tidewater", centerX, menuY + 29, gg);
            FallingHeads.fontRenderer.drawString("Copyright 2007", centerX, menuY + 45, gg);
            FallingHeads.fontRenderer.drawString("www.gamesite.example", centerX, menuY + 55, gg);
            FallingHeads.fontRenderer.centered = false;
        }   // Credits screen

        // State 11: help pages, stepped through with Fire.
        if (FallingHeads.gameState == 11) {
            drawBackground(gg);

            FallingHeads.fontRenderer.centered = true;

            // menuY is raised by 10 only while the page text is drawn and restored afterwards, so
            // the shared field ends unchanged.
            menuY -= 10;

            switch (helpPage) {
                case 0: // Introduction
                    FallingHeads.fontRenderer.drawString("Falling Heads", centerX, menuY, gg);
                    FallingHeads.fontRenderer.drawString("The answer to that", centerX, menuY + 15, gg);
                    FallingHeads.fontRenderer.drawString("age-old question:", centerX, menuY + 25, gg);
                    FallingHeads.fontRenderer.drawString("What happens to the", centerX, menuY + 40, gg);
                    FallingHeads.fontRenderer.drawString("heads that fall off", centerX, menuY + 50, gg);
                    FallingHeads.fontRenderer.drawString("the sticks?", centerX, menuY + 60, gg);

                    break;
                case 1: // Game UI
                    FallingHeads.fontRenderer.drawString("Catch the heads to", centerX, menuY, gg);
                    FallingHeads.fontRenderer.drawString("fill up the green bar", centerX, menuY + 10, gg);
                    FallingHeads.fontRenderer.drawString("to the green line.", centerX, menuY + 20, gg);
                    FallingHeads.fontRenderer.drawString("When the red bar fills", centerX, menuY + 35, gg);
                    FallingHeads.fontRenderer.drawString("up the level ends.", centerX, menuY + 45, gg);
                    FallingHeads.fontRenderer.drawString("Dead simple!", centerX, menuY + 60, gg);

                    break;
                case 2: // Control
                    FallingHeads.fontRenderer.drawString("Use 4 and 6 to move,", centerX, menuY, gg);
                    FallingHeads.fontRenderer.drawString("5 to use your magnet,", centerX, menuY + 10, gg);
                    FallingHeads.fontRenderer.drawString("2 or up to speed up.", centerX, menuY + 20, gg);
                    FallingHeads.fontRenderer.drawString("Avoid the anvils and", centerX, menuY + 45, gg);
                    FallingHeads.fontRenderer.drawString("the red Hell Heads!", centerX, menuY + 55, gg);
                    break;
                case 3: // Multi-player
                    FallingHeads.fontRenderer.drawString("Take it in turns", centerX, menuY, gg);
                    FallingHeads.fontRenderer.drawString("with up to 4 friends", centerX, menuY + 10, gg);
                    FallingHeads.fontRenderer.drawString("in a mini-competition!", centerX, menuY + 20, gg);
                    FallingHeads.fontRenderer.drawString("Winner can upload", centerX, menuY + 45, gg);
                    FallingHeads.fontRenderer.drawString("score to scores.example", centerX, menuY + 55, gg);
                    break;
                case 4: // Updates
                    FallingHeads.fontRenderer.drawString("Look out for more", centerX, menuY + 20, gg);
                    FallingHeads.fontRenderer.drawString("Game Snacks!", centerX, menuY + 30, gg);

                    break;
                case 5: // Version
                    FallingHeads.fontRenderer.drawString("Version 1.0", centerX, menuY, gg);
                    FallingHeads.fontRenderer.drawString("MIDP2 Generic build", centerX, menuY + 10, gg);
                    FallingHeads.fontRenderer.drawString("For help, see", centerX, menuY + 35, gg);
                    FallingHeads.fontRenderer.drawString("www.gamesite.example", centerX, menuY + 45, gg);
                    FallingHeads.fontRenderer.drawString("Copyright 2007", centerX, menuY + 55, gg);
                    break;
            }
            menuY += 10;

            // The prompt is placed from the restored menuY.
            FallingHeads.fontRenderer.drawString("Press Fire", centerX, menuY + 69, gg);
            FallingHeads.fontRenderer.centered = false;
        }   // Help screen

        // State 10: the five stored high scores with their names, 10 pixels apart.
        if (FallingHeads.gameState == 10) {
            drawBackground(gg);

            FallingHeads.fontRenderer.centered = true;

            // Same temporary shift as on the help page, here 5 pixels.
            menuY -= 5;

            FallingHeads.fontRenderer.drawString("Top Scores", centerX, menuY - 5, gg);
            for (int i = 0; i < 5; i++) {
                FallingHeads.fontRenderer.drawString(FallingHeads.highScoreNames[i] + "   " + FallingHeads.highScores[i], centerX, menuY + 10 + (i * 10), gg);
            }

            menuY += 5;

            // Fire
            FallingHeads.fontRenderer.drawString("Press Fire", centerX, menuY + 69, gg);
        }

        // State 4: the turn is over and heads keep falling behind the result.
        if (FallingHeads.gameState == 4) {
            drawBackground(gg);

            if (FallingHeads.screenHeight >= 160 && playerCount > 1) {
                drawScoreboard(gg);
            }

            if (playerMode == 0) {
                catcher.draw(backGraphics, lives, onFire);
            }

            if (particleCount > 0) {
                drawParticles(gg);
            }

            drawHeads(gg);

            // A timer below 400 means the lives ran out, so the game-over image shows; otherwise
            // the time-up image.
            if (levelTimer < 400) {
                gg.drawImage(FallingHeads.gameOverImage, overlayX, overlayY, Graphics.TOP | Graphics.HCENTER);
            } else {
                gg.drawImage(FallingHeads.timeUpImage, overlayX, overlayY, Graphics.TOP | Graphics.HCENTER);
            }
            // Screens 128 pixels or taller get a spaced layout below frenzyY; smaller ones pack
            // the text right under the game-over image.
            if (FallingHeads.screenHeight >= 128) {
                {
                    int textY = frenzyY + 26;
                    FallingHeads.fontRenderer.centered = true;
                    FallingHeads.fontRenderer.drawString("Final Score", centerX, textY, gg);
                    FallingHeads.fontRenderer.drawString(String.valueOf(FallingHeads.pendingScore), centerX, textY + 10, gg);
                    // While players remain the next one is announced; after the last turn the
                    // winner and each player's score are listed.
                    if (currentPlayer <= playerCount && playerCount > 1) {
                        FallingHeads.fontRenderer.drawString("Player " + currentPlayer + " Next", centerX, textY + 25, gg);
                    }
                    if (currentPlayer > playerCount && playerCount > 1) {
                        FallingHeads.fontRenderer.drawString("Player " + winnerNumber + " Wins!", centerX, textY + 25, gg);
                        for (int i = 0; i < playerCount; i++) {
                            FallingHeads.fontRenderer.drawString("P" + (i + 1) + " : " + playerScores[i], centerX, textY + 40 + (i * 10), gg);
                        }
                    }
                    // Restart and high-score keys are offered only once the match is over.
                    if (currentPlayer > playerCount || playerCount == 1) {
                        FallingHeads.fontRenderer.drawString("0: Quick Restart", centerX, textY + 85, gg);
                        FallingHeads.fontRenderer.drawString("5: Enter Hi-Score", centerX, textY + 94, gg);
                    }
                    FallingHeads.fontRenderer.centered = false;
                }
            } else {
                {
                    int textY = overlayY + FallingHeads.gameOverImage.getHeight();
                    FallingHeads.fontRenderer.centered = true;
                    FallingHeads.fontRenderer.drawString("Score " + FallingHeads.pendingScore, centerX, textY, gg);
                    if (currentPlayer <= playerCount && playerCount > 1) {
                        FallingHeads.fontRenderer.drawString("Player " + currentPlayer + " Next", centerX, menuY + 35, gg);
                    }
                    if (currentPlayer > playerCount && playerCount > 1) {
                        FallingHeads.fontRenderer.drawString("Player " + winnerNumber + " Wins!", centerX, textY + 7, gg);
                        for (int i = 0; i < playerCount; i++) {
                            FallingHeads.fontRenderer.drawString("P" + (i + 1) + " : " + playerScores[i], centerX, textY + 16 + (i << 3), gg);
                        }
                    }
                    if (currentPlayer > playerCount || playerCount == 1) {
                        FallingHeads.fontRenderer.drawString("0:Replay - 5:Hi Score", centerX, textY + 49, gg);
                    }
                    FallingHeads.fontRenderer.centered = false;
                }
            }
        } // State GameOver

        if (FallingHeads.gameState == 14) {
            drawBackground(gg);

            FallingHeads.fontRenderer.centered = true;

            FallingHeads.fontRenderer.drawString("Uploading...", centerX, menuY, gg);

            FallingHeads.fontRenderer.centered = false;
        } // SendingScore

        // In the splash state a canvas taller than the game screen gets its area below the screen
        // filled white, drawn straight to g.
        if (FallingHeads.gameState == 9 && getHeight() > FallingHeads.screenHeight) {
            g.setClip(0, FallingHeads.screenHeight - 1, getWidth(), getHeight() - FallingHeads.screenHeight + 1);
            g.setColor(255, 255, 255);
            g.fillRect(0, FallingHeads.screenHeight - 1, getWidth(), getHeight() - FallingHeads.screenHeight + 1);
            g.setClip(0, 0, getWidth(), getHeight());
        }

        if (hintState > 0) {
            // hintState selects softKeyImages[hintState - 1], drawn beside the # image in the
            // bottom-right corner.
            gg.drawImage(FallingHeads.softKeyImages[hintState - 1], getWidth() - (FallingHeads.softKeyImages[hintState - 1].getWidth() + 1) - FallingHeads.hashImage.getWidth(), getHeight() - (FallingHeads.softKeyImages[hintState - 1].getHeight() + 1), Graphics.LEFT | Graphics.TOP);
            // The # image in the bottom-right corner.
            gg.drawImage(FallingHeads.hashImage, getWidth() - FallingHeads.hashImage.getWidth(), getHeight() - (FallingHeads.hashImage.getHeight() + 1), Graphics.LEFT | Graphics.TOP);
        }

        // One copy of the finished frame to the display.
        g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

    } // Render the canvas, g argument

    /**
     * Advances one frame: the splash timer, or particles and clouds, then the logic of the current
     * state, then a repaint and a sleep so frames start about 75 ms apart. Held-key flags from the
     * handlers are acted on here.
     */
    public final void runFrame() {

        // State 9 is the splash sequence. Each image stays for 30 frames, and splashIndex counts
        // the images shown and indexes imagePaths. When it reaches 2, the sound prompt (state 17)
        // starts.
        if (FallingHeads.gameState == 9) {
            // Counts down the frames of the current splash image.
            FallingHeads.frameDelay--;
            if (FallingHeads.frameDelay == 0) {
                FallingHeads.splashIndex++;
                if (FallingHeads.splashIndex == 2) {
                    FallingHeads.gameState = 17;

                    // Assign sky and ground images here so we can set their actual heights
                    skyImage = Image.createImage(getWidth(), (getHeight() >> 1) + 2);
                    // The sky is half the canvas plus 2 rows; the ground is half the canvas on
                    // canvases 200 pixels or taller and 100 pixels otherwise. Both are built here,
                    // when the canvas size is known, and drawn for level 0.
                    skyGraphics = skyImage.getGraphics();
                    if (getHeight() >= 200) {
                        groundImage = Image.createImage(getWidth(), getHeight() >> 1);
                    } else {
                        groundImage = Image.createImage(getWidth(), 100);
                    }
                    groundGraphics = groundImage.getGraphics();
                    // First scenery draw; later ones come from startGame and level changes.
                    buildScenery();
                } else {
                    // The next image shows for 30 frames.
                    FallingHeads.frameDelay = 30;
                    try {
                        // A failed load leaves logoImage as it was.
                        FallingHeads.logoImage = Image.createImage(FallingHeads.imagePaths[FallingHeads.splashIndex]);
                    } catch (Exception e) {
                    }
                    // White screen with the image centred.
                    backGraphics.setColor(0xFFFFFF);
                    backGraphics.fillRect(0, 0, FallingHeads.screenWidth, FallingHeads.screenHeight);
                    backGraphics.drawImage(FallingHeads.logoImage, FallingHeads.screenWidth >> 1, FallingHeads.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    FallingHeads.logoImage = null; // Let gc get rid of it before loading next
                }
            }
        } else {
            // Particles here

            if (particleCount > 0) {

                // Steps every particle up to particleCount and counts those still alive; dead ones
                // keep their slots until none is alive, then the count drops to 0 at once.
                int live = 0;
                for (int s = 0; s < particleCount; s++) {
                    boolean active = false;
                    Particle p = particles[s];
                    // size 0 marks a dead particle.
                    if (p.size > 0) {

                        // Kind 1 moves by its velocity, gains 1 of downward speed per frame like
                        // gravity, and shrinks by 1 each frame until size reaches 0.
                        if (p.kind == 1) {
                            p.x += p.velocityX;
                            p.size--;
                            p.y += p.velocityY;
                            p.velocityY++;
                        } else {
                            // Kinds 3 and 6 drift 3 right and 5 down per frame and die past the
                            // right or bottom of their area.
                            if (p.kind == 3 || p.kind == 6) {
                                p.x += 3;
                                p.y += 5;
                                if (p.x > p.areaWidth) {
                                    p.size = 0;
                                }
                                if (p.y > p.areaHeight) {
                                    p.size = 0;
                                }
                            }
                            // Kind 2 sways: velocityX changes by active (used as +1 or -1) and
                            // turns at 3 and -3, while the particle falls 2 pixels a frame.
                            if (p.kind == 2) {
                                p.x += p.velocityX;
                                p.velocityX += p.active;
                                if (p.velocityX >= 3) {
                                    p.active = -1;
                                }
                                if (p.velocityX <= -3) {
                                    p.active = 1;
                                }
                                p.y += 2;
                                if (p.y > p.areaHeight) {
                                    p.size = 0;
                                }
                            }
                            // Kind 4 jitters sideways by -2 to 2 (Java's % keeps the sign) and
                            // grows by 1 per frame until size - 2 passes the last palette index,
                            // then dies.
                            if (p.kind == 4) {
                                p.x += (FallingHeads.random.nextInt() % 3);
                                if (p.size > 0) {
                                    p.size++;
                                    if (p.size - 2 > p.palette.length - 1) {
                                        p.size = 0;
                                    }
                                }
                            }
                        }
                        active = true;
                    }
                    if (active) {
                        live++;
                    }
                }
                // Empty pool once nothing is alive.
                if (live == 0) {
                    particleCount = 0;
                }
            }

            // Cloud positions
            for (int i = 0; i < 5; i++) {
                // Clouds scroll 3 pixels left; one that is fully off the left edge reappears 0 to
                // 99 pixels past the right edge at a new height in the top half.
                cloudX[i] -= 3;
                if (cloudX[i] < -FallingHeads.cloudImage.getWidth()) {
                    cloudX[i] = getWidth() + ((FallingHeads.random.nextInt() & 0xFFFF) % 100);
                    cloudY[i] = (FallingHeads.random.nextInt() & 0xFFFF) % (getHeight() >> 1); // Settle for top half of screen
                }
            }
        }

        if (FallingHeads.gameState == 3) {

            // Animate popups in-game
            {
                // The popup moves by (width, height) per frame, used here as a step, and hides
                // once frame reaches speedY; with the values set on a catch it rises 3 pixels a
                // frame for 9 frames, 27 pixels in all.
                Sprite ss = scorePopup;
                if (ss.visible) {
                    ss.frame++;
                    if (ss.frame >= ss.speedY) {
                        ss.visible = false;
                    } else {
                        ss.posX += ss.width;
                        ss.posY += ss.height;
                        if (ss.animTick == 0) {
                            ss.speedX++;
                            if (ss.speedX == ((Object[]) null).length) {
                                ss.speedX = 0;
                            }
                        }
                    } // No more frames
                } // Was visible
            }

            // One position per frame
            if (moveLeft) {
                // Holding left or right changes the speed by 3 per frame toward 10 or -10. From 0,
                // holding right gives 3, 6, 9, 12, then 10: the cap applies only after it is
                // passed.
                if (playerSpeed > -10) {
                    playerSpeed -= 3;
                } else {
                    playerSpeed = -10;
                }
            }
            if (moveRight) {
                if (playerSpeed < 10) {
                    playerSpeed += 3;
                } else {
                    playerSpeed = 10;
                }
            }
            // Decelerate bat
            if (!moveLeft && !moveRight) {
                // With neither key held the speed moves 3 toward 0 without crossing it.
                if (playerSpeed < 0) {
                    playerSpeed += 3;
                    if (playerSpeed > 0) {
                        playerSpeed = 0;
                    }
                } else {
                    playerSpeed -= 3;
                    if (playerSpeed < 0) {
                        playerSpeed = 0;
                    }
                }
            }

            // A false result from moveBy stops the catcher's speed.
            if (!catcher.moveBy(playerSpeed)) {
                playerSpeed = 0;
            }

            // Heads, timer and difficulty run only after the intro hint is dismissed.
            if (!showIntroHint) {

                updateHeads();

                // The magnet drains while the key is held.
                if (magnetActive && magnetEnergy > 0) {
                    magnetEnergy--;
                }

                for (int head = 0; head < 10; head++) {
                    if (headActive[head] == activeTag) {
                        // Box in pixels for the head or anvil, sized from its image.
                        Rect headBox = new Rect();
                        headBox.posX = headX[head];
                        headBox.posY = headY[head] >> 2;
                        if (headType[head] != -1) {
                            headBox.width = FallingHeads.headImages[headType[head]].getWidth();
                            headBox.height = FallingHeads.headImages[headType[head]].getHeight();
                        } else { // Anvil
                            headBox.width = FallingHeads.anvilImage.getWidth();
                            headBox.height = FallingHeads.anvilImage.getHeight();
                        }
                        boolean hit = false;
                        // Compare head rectangle with catcher or stick
                        if (playerMode == 0) {
                            // Catching mode tests against the catcher's bounds.
                            hit = Collision.intersects(headBox, catcher.getBounds());
                        } else {
                            Rect stickBox = new Rect();
                            // Stick mode tests against a 3x3 box centred on the catcher's middle,
                            // at the drawn stick height.
                            stickBox.posX = catcher.posX + (catcher.getBounds().width >> 1) - 1;
                            stickBox.posY = getHeight() - (lives * 15);
                            stickBox.width = 3;
                            stickBox.height = 3;
                            hit = Collision.intersects(headBox, stickBox);
                        } // In stick mode
                        if (hit) {
                            // Centre of the head, where six particles of random colour burst.
                            int hitX = headBox.posX + (headBox.width >> 1);
                            int hitY = headBox.posY + (headBox.height >> 1);
                            for (int i = 0; i < 6; i++) {
                                int color = FallingHeads.random.nextInt() & 0xFFFFFF;
                                if (particleCount < 240) {
                                    particles[particleCount].spawn(hitX, hitY, color);
                                    particleCount++;
                                } else {
                                    // Replace existing particle
                                    int slot = (FallingHeads.random.nextInt() & 0xFF) % 240;
                                    particles[slot].spawn(hitX, hitY, color);
                                }
                            }
                            // Any hit frees the slot, scoring or not.
                            headActive[head] = 0;
                            // Anvils and type 4 heads cost a life and vibrate.
                            if (headType[head] == -1 || headType[head] == 4) {
                                FallingHeads.vibrate(100);
                                // Once onFire is set in catching mode, any anvil or type 4
                                // head caught takes all remaining lives, and the turn ends this
                                // frame.
                                if (onFire && playerMode == 0) {
                                    lives = 0;
                                } else {
                                    lives--;
                                }
                            }
                            // onFire is set after the life loss above, so the first type 4
                            // catch costs only one life.
                            if (headType[head] == 4) {
                                onFire = true;
                            } else if (headType[head] != -1) { // Award score
                                comboMultiplier++;
                                int points = (headType[head] + 1) * comboMultiplier * scoreMultiplier;
                                {
                                    Sprite s = scorePopup;
                                    // The popup starts at the catcher's centre and top, shows the
                                    // points and lasts 10 frames, rising 3 pixels each.
                                    s.posX = catcher.posX + (catcher.getBounds().width >> 1);
                                    s.posY = catcher.posY;
                                    s.width = 0;
                                    s.height = -3;
                                    s.speedY = 10;
                                    s.frame = 0;
                                    s.speedX = 0;
                                    s.animFrame = points;
                                    s.animTick = 1;
                                    s.font = FallingHeads.fontRenderer;
                                    s.visible = true;
                                }
                                FallingHeads.pendingScore += points;
                                // Keeps the scoreboard current during the turn.
                                playerScores[currentPlayer - 1] = FallingHeads.pendingScore;
                                // Fill rises by half the combo, rounded down: combo 2 or 3 adds 1,
                                // combo 4 adds 2.
                                fillLevel += (comboMultiplier >> 1);
                                // Over 100 starts the frenzy: new heads are never anvils or type
                                // 4, and extra heads spawn. It lasts until the next level.
                                if (fillLevel > 100 && !frenzy) {
                                    frenzy = true;
                                }
                                if (!goalReached && fillLevel >= goalLevel) { // Reached the goal!
                                    goalReached = true;
                                }
                            } // Catch
                        } // Caught
                    } // Was active?
                } // End of heads loop

                // Spawn a head, spaced out to a degree using the spawn chance
                if (countActiveHeads() == 0 || (countActiveHeads() < minActiveHeads && (FallingHeads.random.nextInt() & 0xFF) % 100 < spawnChancePercent)) {
                    // A head is spawned whenever none is live; below minActiveHeads one is added
                    // with spawnChancePercent chance per frame (& 0xFF keeps 0 to 255 before %
                    // 100).
                    spawnHead();
                }
                // During the frenzy a further head comes with a 20 percent chance per frame while
                // a slot is free.
                if (frenzy && countActiveHeads() < 10) { // Only if not at maximum
                    if ((FallingHeads.random.nextInt() & 0xFF) % 100 < 20) {
                        spawnHead();
                    }
                }
                // End of game
                if (lives <= 0) {
                    // Running out of lives ends the turn; the timer check below is skipped because
                    // lives is not above 0.
                    endPlayerTurn();
                }
                // One tick per frame; at 400 the sub-level ends.
                levelTimer++;
                if (levelTimer >= 400 && lives > 0) {
                    // At or above the goal the next level starts; otherwise the turn ends with
                    // time up.
                    if (fillLevel >= goalLevel) {
                        // Next level!
                        stopMusic();
                        // The next level starts frozen behind the intro hint.
                        showIntroHint = true;
                        goalReached = false;
                        magnetActive = false;
                        // headTypeCount drops by 2, and fallSpeed, anvil chance and spawn chance
                        // by 1, 2 and 1, easing the start of the new level; difficulty steps raise
                        // them again.
                        headTypeCount -= 2;
                        fallSpeed--;
                        anvilPercent -= 2;
                        spawnChancePercent--;

                        comboMultiplier = 1;
                        difficultyTimer = 0;
                        levelTimer = 0;
                        // Each level's goal is 10 higher, up to 100.
                        goalLevel += goalStep;
                        if (goalLevel > 100) {
                            goalLevel = 100;
                        }
                        // Fill over 100 carries over, but at most half the new goal: fill 130 with
                        // the goal now 70 gives 30; fill 180 gives 80, cut to 35.
                        fillLevel -= 100;
                        if (fillLevel < 0) {
                            fillLevel = 0;
                        }
                        if (fillLevel > goalLevel >> 1) {
                            fillLevel = goalLevel >> 1;
                        }
                        // The mode alternates between catching (0) and stick (1) each level.
                        playerMode++;
                        scoreMultiplier++;
                        level++;
                        // Lives, magnet charge, fire and frenzy reset for the new level.
                        lives = 3;
                        magnetEnergy = 50;
                        onFire = false;
                        frenzy = false;
                        if (playerMode > 1) {
                            playerMode = 0;
                        }
                        // Clears the heads left from the old level.
                        for (int i = 0; i < 10; i++) {
                            headActive[i] = 0;
                        }

                        // From level 7 on, all five head types are in play from the start.
                        if (level > 6) {
                            headTypeCount = 5;
                        }

                        lastHeadX = -1;

                        // New scenery for the new level.
                        buildScenery();
                        spawnHead();
                    } else {
                        endPlayerTurn();
                    }
                }

                // Difficulty up
                difficultyTimer++;
                // Every 71 frames (timer above 70) difficulty rises: faster falls up to 64, more
                // types up to 5, more heads at once up to 10, spawn chance up to 10 and anvil
                // chance up to 50 percent. On levels 0 and 1 types, heads and spawn chance are
                // held to 3, 5 and 5.
                if (difficultyTimer > difficultyInterval) {
                    if (fallSpeed < maxFallSpeed) {
                        fallSpeed++;
                    }
                    headTypeCount++;
                    if (level < 2 && headTypeCount > 3) {
                        headTypeCount = 3;
                    }
                    if (headTypeCount > 5) {
                        headTypeCount = 5;
                    }
                    if (minActiveHeads < 10) {
                        minActiveHeads++;
                    }
                    if (level < 2 && minActiveHeads > 5) {
                        minActiveHeads = 5;
                    }
                    if (spawnChancePercent < 10) {
                        spawnChancePercent++;
                    }
                    if (level < 2 && spawnChancePercent > 5) {
                        spawnChancePercent = 5;
                    }
                    if (anvilPercent < 50) {
                        anvilPercent++;
                    }
                    difficultyTimer = 0;
                }
                // Not time to start level yet
            } else {
                // Accelerate filling bar
                if (level == 0) {
                    // On level 0 the intro animates the bars: fill grows by 1 and the timer by 8
                    // per frame while the hint shows.
                    fillLevel++;
                    levelTimer += 8;
                }
                // The magnet key dismisses the intro; on level 0 both bars go back to 0, and the
                // game music starts.
                if (magnetActive) {
                    showIntroHint = false;
                    magnetActive = false;
                    if (level == 0) {
                        levelTimer = 0;
                        fillLevel = 0; // Only do this at very beginning
                    }
                    playGameMusic();
                }
            }
        }   // State Playing (game in progress)

        // State 4: heads keep falling to the ground after the turn ends; gameOverTicks gates the
        // keys.
        if (FallingHeads.gameState == 4) { // Let heads hit the ground
            gameOverTicks++;
            updateHeads();
        }

        if (FallingHeads.gameState == 1 && !continueAvailable) { // Heads fall behind the main menu while no game is in progress
            updateHeads();
            // Same spawn rule as in play.
            if (countActiveHeads() == 0 || (countActiveHeads() < minActiveHeads && (FallingHeads.random.nextInt() & 0xFF) % 100 < spawnChancePercent)) {
                spawnHead();
            }
        }

        repaint();
        frameStartTime = System.currentTimeMillis();
        // Sleep aims for the frame end set last frame, minus 10 ms, with 10 ms minimum: if this
        // frame's work took 20 ms, (75 - 20) - 10 = 45 ms. On the first frame frameTotalTime is 0,
        // so 10 ms is used.
        long sleepTime = (frameTotalTime - frameStartTime) - 10L;
        if (sleepTime < 10L) {
            sleepTime = 10L;
        }
        try {
            Thread.sleep(sleepTime);
        } catch (Exception ie) {
        }
        // Prepare for next frame
        frameTotalTime = System.currentTimeMillis();
        // The next frame should end 75 ms after now.
        frameTotalTime += 75L;

        Thread.yield();
        // Waits for the requested repaint to finish before the next frame.
        serviceRepaints();

    } // runFrame()

    /**
     * Shows the menu soft-key hint.
     */
    public final void resumeMenu() {
        hintState = 1;
    }

    /**
     * Key handler. It only sets flags or switches gameState and the menu selection; movement and
     * magnet take effect in runFrame.
     */
    public final void keyPressed(int key) {

        // # or the right soft key, while a hint shows and not at the sound prompt: exit from the
        // menu, back to the menu from info screens (hint 2), or pause a game to the menu with
        // Continue selected (hint 3).
        if ((key == HeadsCanvas.rightSoftKey || key == '#') && hintState != 0 && FallingHeads.gameState != 17) {
            if (FallingHeads.gameState == 1) {
                FallingHeads.exitRequested = true;
            } else {
                if (hintState == 2) {
                    FallingHeads.gameState = 1;
                    hintState = 1;
                }
                if (hintState == 3) {
                    FallingHeads.gameState = 1;
                    continueAvailable = true;
                    menuIndex = -1;
                    hintState = 1;
                }
            }
        }

        // Soft key menu actions
        if ((key == HeadsCanvas.rightSoftKey || key == '#') && FallingHeads.gameState == 17) { // Right soft key: no sound
            // # or the right soft key at the sound prompt: sound off, the vibrate label updated to
            // match, and on to the menu.
            FallingHeads.soundEnabled = false;
            if (FallingHeads.vibrateEnabled) {
                menuLabels[5] = "Vibrate: On";
            }
            FallingHeads.gameState = 1;
            hintState = 1;
        }

        if ((key == HeadsCanvas.leftSoftKey || key == '*') && FallingHeads.gameState == 17) { // Left soft key: use sound
            // * or the left soft key: sound on, the start sound, labels updated, and on to the
            // menu.
            FallingHeads.soundEnabled = true;
            playStartSound();
            menuLabels[4] = "Sound: On";
            if (FallingHeads.vibrateEnabled) {
                menuLabels[5] = "Vibrate: On";
            }
            FallingHeads.gameState = 1;
            hintState = 1;
        }

        // In play, presses set the flags that keyReleased clears: 5 or Fire for the magnet,
        // 6/right and 4/left for movement, 2/up for fast fall.
        if (FallingHeads.gameState == 3) {
            if (key == KEY_NUM5 || getGameAction(key) == FIRE) {
                // Activate magnet
                magnetActive = true;
            }

            if (key == KEY_NUM6 || getGameAction(key) == RIGHT) {
                // Move bat/anvil right
                moveRight = true;
            }

            if (key == KEY_NUM4 || getGameAction(key) == LEFT) {
                // Move bat/anvil left
                moveLeft = true;
            }

            // Fast command!
            if (key == KEY_NUM2 || getGameAction(key) == UP) { // Up
                fastFall = true;
            }
        }

        // Move through menu items with up arrow/2 or down arrow/8
        if ((getGameAction(key) == UP || key == KEY_NUM2) && FallingHeads.gameState == 1) {
            // Up wraps from the top entry to Exit; with Continue available the top is -1
            // (Continue) instead of 0.
            menuIndex--;
            if (!continueAvailable) {
                if (menuIndex < 0) {
                    menuIndex = menuLabels.length - 1;
                }
            } else {
                if (menuIndex < -1) {
                    menuIndex = menuLabels.length - 1;
                }
            }
        }

        if ((getGameAction(key) == DOWN || key == KEY_NUM8) && FallingHeads.gameState == 1) {
            // Down wraps from Exit back to Continue (-1) when a game is paused, otherwise to Start
            // Game.
            menuIndex++;
            if (menuIndex == menuLabels.length) {
                if (!continueAvailable) {
                    menuIndex = 0;
                } else {
                    menuIndex = -1;
                }
            }
        }

        // Fire selects menu items and leaves the info screens
        if ((key == KEY_NUM5 || getGameAction(key) == FIRE) && FallingHeads.gameState != 2) {
            // 5 or Fire in every state but 2. From credits it returns to the menu.
            if (FallingHeads.gameState == 12) {
                FallingHeads.gameState = 1;
                hintState = 1;
            } else {
                if (FallingHeads.gameState == 1) {
                    // Select from menu
                    if (menuIndex == 1) {
                        // Help opens at page 0.
                        FallingHeads.gameState = 11;
                        helpPage = 0;
                        hintState = 2;
                    }
                    // Start Game goes to the player-count screen.
                    if (menuIndex == 0) { // Start game
                        FallingHeads.gameState = 2;
                        hintState = 2;
                        magnetActive = false;
                    } else if (menuIndex == 6) { // Exit
                        FallingHeads.exitRequested = true;
                    } else if (menuIndex == 4) { // Sound on/off
                        // Sound toggle; turning it on also runs the start sound.
                        if (FallingHeads.soundEnabled) {
                            FallingHeads.soundEnabled = false;
                            menuLabels[4] = "Sound: Off";
                        } else {
                            FallingHeads.soundEnabled = true;
                            menuLabels[4] = "Sound: On";
                            playStartSound();
                        }
                    } else if (menuIndex == 5) { // Vibrate on/off
                        if (FallingHeads.vibrateEnabled) {
                            FallingHeads.vibrateEnabled = false;
                            menuLabels[5] = "Vibrate: Off";
                        } else {
                            FallingHeads.vibrateEnabled = true;
                            menuLabels[5] = "Vibrate: On";
                        }
                    } else if (menuIndex == 3) { // Credits
                        FallingHeads.gameState = 12;
                        hintState = 2;
                    } else if (menuIndex == -1) { // Continue
                        // Continue resumes play and restarts the game music.
                        FallingHeads.gameState = 3;
                        playGameMusic();
                        hintState = 3;
                    } else if (menuIndex == 2) { // Top scores
                        FallingHeads.gameState = 10;
                        helpPage = 0;
                        hintState = 2;
                    }
                } else {
                    // On the game-over screen after 30 frames: the next player's turn if one
                    // remains, else the match's best score goes to high-score entry (state 13).
                    if (FallingHeads.gameState == 4 && gameOverTicks >= 30) {
                        if (currentPlayer <= playerCount) {
                            startGame();
                        } else {
                            FallingHeads.pendingScore = topPlayerScore;
                            FallingHeads.gameState = 13;
                        }
                    } else {
                        if (FallingHeads.gameState != 3) { // Fire can be used to exit main menu screens
                            // On top scores Fire returns to the menu; on help it steps through
                            // pages 0 to 5 and returns after the last.
                            if (FallingHeads.gameState == 10) {
                                FallingHeads.gameState = 1;
                                helpPage = 0;
                                hintState = 1;
                            } else {
                                if (FallingHeads.gameState == 11) {
                                    if (helpPage < 5) {
                                        helpPage++;
                                    } else {
                                        FallingHeads.gameState = 1;
                                        helpPage = 0;
                                        hintState = 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // State 2: keys 1 to 4 pick the number of players, and 5 or Fire start a one-player
            // game. Every choice clears the scores and starts player 1's turn.
            if (FallingHeads.gameState == 2) {
                switch (key) {
                    case '5':
                        playerCount = 1;
                        currentPlayer = 1;
                        resetScores();
                        startGame();
                        break;
                    case '1':
                        playerCount = 1;
                        currentPlayer = 1;
                        resetScores();
                        startGame();
                        break;
                    case '2':
                        playerCount = 2;
                        currentPlayer = 1;
                        resetScores();
                        startGame();
                        break;
                    case '3':
                        playerCount = 3;
                        currentPlayer = 1;
                        resetScores();
                        startGame();
                        break;
                    case '4':
                        playerCount = 4;
                        currentPlayer = 1;
                        resetScores();
                        startGame();
                        break;
                }
                if (getGameAction(key) == FIRE) {
                    // One player
                    playerCount = 1;
                    currentPlayer = 1;
                    resetScores();
                    startGame();
                }
            }
        } // Start game

        // Use 0 key to play again
        if (FallingHeads.gameState == 4 && gameOverTicks >= 30) {
            // Quick restart is offered only after all players have played.
            if (key == KEY_NUM0 && currentPlayer > playerCount) {
                // Quick restart with 0 keeps the same player count.
                currentPlayer = 1;
                resetScores();
                startGame();
            }
        }

    }   // End of keyPressed handler

    public final void keyRepeated(int key) {
    }

    /**
     * Clears the held flags set in keyPressed; releases act in every state.
     */
    public final void keyReleased(int key) {
        if (getGameAction(key) == LEFT || key == KEY_NUM4) {
            moveLeft = false;
        }

        if (getGameAction(key) == RIGHT || key == KEY_NUM6) {
            moveRight = false;
        }

        if (key == KEY_NUM5 || getGameAction(key) == FIRE) {
            // Release magnet
            magnetActive = false;
        }

        if (key == KEY_NUM2 || getGameAction(key) == UP) { // Up
            fastFall = false;
        }
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    // Particle code
    private void initParticles() {
        // Each particle gets the canvas size as its bounds.
        for (int i = 0; i < 240; i++) {
            particles[i] = new Particle();
            particles[i].areaWidth = getWidth();
            particles[i].areaHeight = getHeight();
        }
        particleCount = 0;
    }

    /**
     * Draws live particles as circles of size + 1 in their own colour; kind 4 instead takes its
     * colour from its palette and a diameter that shrinks then grows.
     */
    private void drawParticles(Graphics g) {
        for (int i = 0; i < particleCount; i++) {
            Particle s = particles[i];
            if (s.size > 0) {
                int diameter = s.size + 1;
                // Kind 4 grows then shrinks, cycling through its palette
                if (s.kind == 4) {
                    // Kind 4 diameters: size 3 gives 14 - 6 + 4 = 12, size 6 gives 6, size 7 gives
                    // 18. The palette index is size - 2, and out-of-range values map to the last
                    // entry.
                    diameter = s.size > 6 ? s.size << 1 : 14 - (s.size << 1);
                    diameter += 4;
                    int paletteIndex = s.size - 2;
                    if (paletteIndex < 0 || paletteIndex > s.palette.length - 1) {
                        paletteIndex = s.palette.length - 1;
                    }
                    g.setColor(s.palette[paletteIndex]);
                } else {
                    g.setColor(s.color);
                }
                // Filled below size 7; kind 4 from size 7 on is only outlined.
                if (s.kind != 4 || (s.kind == 4 && s.size < 7)) {
                    g.fillRoundRect(s.x, s.y, diameter, diameter, diameter, diameter);
                } else {
                    if (s.kind == 4 && s.size >= 7) {
                        g.drawRoundRect(s.x, s.y, diameter, diameter, diameter, diameter);
                    }
                }
            }
        }
    }

    /**
     * Picks the soft-key codes, starting from -6 and -7. If one of two vendor classes loads, that
     * vendor's codes are set and the method returns. Otherwise the names of keys 21 and -6 are
     * checked for SOFT, then every code from -127 to 126 is scanned and the last name with SOFT
     * and a 1 or 2 wins.
     */
    public final void detectSoftKeys() {
        leftSoftKey = -6;
        rightSoftKey = -7;

        try {
            // Loading succeeds only where that class exists; its codes are -1 and -4.
            Class.forName("com.siemens.mp.game.Light");
            leftSoftKey = -1;
            rightSoftKey = -4;
            return;
        } catch (ClassNotFoundException e) {

        }

        try {
            Class.forName("com.motorola.phonebook.PhoneBookRecord");
            boolean softFound = false;
            // For the second vendor, -21 and -22 are used when key -21 is named as a soft key,
            // else 21 and 22.
            if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                softFound = true;
            }
            if (softFound) {
                leftSoftKey = -21;
                rightSoftKey = -22;
            } else {
                leftSoftKey = 21;
                rightSoftKey = 22;
            }
            return;
        } catch (ClassNotFoundException e) {

        }

        try {
            if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                leftSoftKey = 21;
                rightSoftKey = 22;
            }
            if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                leftSoftKey = -6;
                rightSoftKey = -7;
            }
        } catch (Exception e) {

        }

        // Scan key codes for names like "SOFT1" / "SOFT2"
        for (int code = -127; code < 127; code++) {
            // getKeyName can throw for codes with no key; any exception resets both codes to -6
            // and -7 and the scan goes on, so a later match can still set them.
            try {
                if (getKeyName(code).toUpperCase().indexOf("SOFT") >= 0) {
                    if (getKeyName(code).indexOf("1") >= 0) {
                        leftSoftKey = code;
                    }
                    if (getKeyName(code).indexOf("2") >= 0) {
                        rightSoftKey = code;
                    }
                }
            } catch (Exception e) {
                leftSoftKey = -6;
                rightSoftKey = -7;
            }
        }
    }   // End of detectSoftKeys() method

    /**
     * With sound on, loads the game-over track and then the game track, waiting for each to be
     * prefetched; neither is started, and the game track stays loaded.
     */
    private void playStartSound() {
        if (FallingHeads.soundEnabled) {
            loadMusic("/res/sounds/gameover");
            // isMusicReady returns true after a failed load, so the wait ends then too.
            while (!isMusicReady()) {
            }
            loadMusic("/res/sounds/2step2");
            while (!isMusicReady()) {
            }
        }
    }

    /**
     * Plays the game-over track once (loop count 1), after stopping any current track.
     */
    private void playGameOverSound() {
        if (FallingHeads.soundEnabled) {
            stopMusic();
            loadMusic("/res/sounds/gameover");
            while (!isMusicReady()) {
            }
            startMusic(1);
        }
    }

    /**
     * Loops the game track without end; in MMAPI a loop count of -1 means play indefinitely.
     */
    private void playGameMusic() {
        if (FallingHeads.soundEnabled) {
            stopMusic();
            loadMusic("/res/sounds/2step2");
            while (!isMusicReady()) {
            }
            startMusic(-1);
        }
    }

    /**
     * Closes any previous player first, waiting while it is still started, then
     * prefetches the new MIDI resource. On any failure musicLoaded is false, so start and stop
     * skip the player.
     */
    private void loadMusic(String songName) {
        if (musicPlayer != null) {
            stopMusic();

            while (musicPlayer.getState() == Player.STARTED) {
            }
            musicPlayer.close();
            musicPlayer = null;
        }
        // Set before loading so that only a failure clears it.
        musicLoaded = true;
        try {
            // The track is read from songName plus .mid on the class path.
            InputStream is = this.getClass().getResourceAsStream(songName + ".mid");
            musicPlayer = Manager.createPlayer(is, "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
        } catch (Exception e) {
            musicLoaded = false;
        }
    }

    /**
     * True once the player is prefetched, or when no track is loaded, so callers never wait on a
     * missing player.
     */
    private boolean isMusicReady() {
        if (musicLoaded && musicPlayer != null) {
            if (musicPlayer.getState() == Player.PREFETCHED) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Sets the loop count and starts playback when a track is loaded; errors are printed and
     * otherwise ignored.
     */
    private void startMusic(int loops) {
        if (musicLoaded && musicPlayer != null) {
            try {
                musicPlayer.setLoopCount(loops);
                musicPlayer.start();
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }   // startMusic

    /**
     * Does nothing without a loaded track; stop errors are printed.
     */
    public final void stopMusic() {
        if (musicLoaded && musicPlayer != null) {
            // Only a started player is stopped.
            if (musicPlayer.getState() == Player.STARTED) {
                try {
                    musicPlayer.stop();
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        }
    }   // stopMusic

}   // End of HeadsCanvas class
