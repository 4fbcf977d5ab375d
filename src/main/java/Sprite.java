/**
 * Sprite class.
 */
public final class Sprite {
    
    /**
     * Plain mutable data holder with public fields; nothing here moves or draws it.
     */
    public int posX     = 0;
    public int posY     = 0;
    public int width    = 0;
    public int height   = 0;
    public int speedX   = 0;
    public int speedY   = 0;
    public int frame    = 0;
    public int animFrame;
    public int animTick;
    
    /**
     * Visible flag
     */
    public boolean visible = false;
    
    /**
     * The font to draw the sprite
     */
    public BitmapFont font;
    
}
