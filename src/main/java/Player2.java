import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Small player object
 */
public final class Player2 {
    
    public int posX = 0;
    public int posY = 0;
    public int margin = 10;
    
    /**
     * Static, so they are shared by all players and set by the latest setImages call.
     */
    private static int centerX = 0;
    private static int maxX    = 0;
    
    private int state = 0;
    
    private Image[] batImages  = new Image[3];
    private Image[] deadImages = new Image[2];
    private Image[] fireImages = new Image[2];
    
    private int frame = 1;
    private int blinkFrame = 0;
    
    /**
     * Copy images to object.
     *
     * @param batImages
     * @param deadImages
     * @param fireImages
     */
    public final void setImages(Image[] batImages, Image[] deadImages, Image[] fireImages) {
        state = 0;
        this.batImages  = batImages;
        this.deadImages = deadImages;
        this.fireImages = fireImages;
        
        // Movement limit and center position
        Player2.maxX = FallingHeads.screenWidth - margin - batImages[0].getWidth();
        // Keeps the bat 10 pixels above the bottom edge.
        posY = FallingHeads.screenHeight - 10 - batImages[0].getHeight();
        Player2.centerX = FallingHeads.screenWidth >> 1;
        posX = centerX;
    }
    
    /**
     * Put player to central position.
     */
    public final void reset() {
        posX = centerX; // Put player to center position
        state = 1;

        // Set animation frame
        frame = 1;
    }
    
    /**
     * Moves player.
     * @return true if position changed
     */
    public final boolean moveBy(int x) {
        // blinkFrame alternates 0 and 1 on every move and picks the fire image.
        blinkFrame++;
        if ( blinkFrame > 1 ) blinkFrame = 0;
        // Becomes false when the move was clamped at either edge.
        boolean restX = true;

        x += posX;
        if ( x < margin ) {
            x = margin;
            restX = false;
        }
        if ( x > maxX ) {
            x = maxX;
            restX = false;
        }
        posX = x;

        return restX;
    }
    
    /**
     * Draw player object to memory image.
     *
     * @param g    Memory image graphics
     */
    public final void draw(Graphics g, int lives, boolean onFire) {

        // Draw player
        if ( state == 1 && lives > 0 ) {
            // Draw fire above the player
            if ( onFire ) {
                // The fire is drawn 6 pixels above the bat.
                g.drawImage(fireImages[blinkFrame], posX, posY - 6, Graphics.LEFT | Graphics.TOP);
            }

            // Draw bat image for the lives left
            g.drawImage(batImages[3 - lives], posX, posY, Graphics.LEFT | Graphics.TOP);
        } else {
            if ( ! onFire ) {
                g.drawImage(deadImages[0], posX, posY, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(deadImages[1], posX, posY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public final Rect getBounds() {
        // The hitbox skips the top 5 pixels of the bat image.
        return new Rect(posX, posY + 5, batImages[frame].getWidth(), batImages[frame].getHeight() - 5);
    }
    
}
