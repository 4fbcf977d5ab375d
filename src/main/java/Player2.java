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
    
    private Image[] headImages  = new Image[3];
    private Image[] idleImages  = new Image[2];
    private Image[] flashImages = new Image[2];
    
    private int frame = 1;
    private int blinkFrame = 0;
    
    /**
     * Copy images to object.
     *
     * @param headImages
     * @param idleImages
     * @param flashImages
     */
    public final void setImages(Image[] headImages, Image[] idleImages, Image[] flashImages) {
        state = 0;
        this.headImages  = headImages;
        this.idleImages  = idleImages;
        this.flashImages = flashImages;
        
        // Movement limit and center position
        Player2.maxX = FallingHeads.screenWidth - margin - headImages[0].getWidth();
        // Keeps the head 10 pixels above the bottom edge.
        posY = FallingHeads.screenHeight - 10 - headImages[0].getHeight();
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
        // blinkFrame alternates 0 and 1 on every move and picks the flash image.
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
     * @param g1    Memory image graphics
     */
    public final void draw(Graphics g1, int streak, boolean arm) {

        // Draw player
        if ( state == 1 && streak > 0 ) {
            // Draw flash above the player
            if ( arm ) {
                // The flash is drawn 6 pixels above the head.
                g1.drawImage(flashImages[blinkFrame], posX, posY - 6, Graphics.LEFT | Graphics.TOP);
            }

            // Draw head image for the current streak
            g1.drawImage(headImages[3 - streak], posX, posY, Graphics.LEFT | Graphics.TOP);
        } else {
            if ( ! arm ) {
                g1.drawImage(idleImages[0], posX, posY, Graphics.LEFT | Graphics.TOP);
            } else {
                g1.drawImage(idleImages[1], posX, posY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public final Rect getBounds() {
        // The hitbox skips the top 5 pixels of the head image.
        return new Rect(posX, posY + 5, headImages[frame].getWidth(), headImages[frame].getHeight() - 5);
    }
    
}
