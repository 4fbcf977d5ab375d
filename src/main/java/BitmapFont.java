import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font for the game.
 */
public final class BitmapFont {
    
    /**
     * Picture with characters
     */
    private Image sheet;
    
    /**
     * Coordinates of characters in the sheet
     * image of 256 characters
     */
    private int[] charX = new int[256];
    /**
     * Indexed by byte value 0 to 255 and holding the glyph's top-left corner in the sheet.
     * Unmapped characters stay at 0,0 and draw the first cell.
     */
    private int[] charY = new int[256];
    
    /**
     * Should we convert any string to upper case
     * before drawing it?
     */
    private boolean upperCase   = true;
    
    /**
     * Is the output aligned by the center?
     * Note that the string is only centered
     * when drawString() method is called.
     */
    public boolean centered     = false;
    
    /**
     * Bold flag
     */
    private boolean bold   = false;
    
    /**
     * Character width
     */
    public int charWidth    = 0;
    
    /**
     * Character height
     */
    private int charHeight   = 0;
    
    /**
     * Space between characters
     */
    public int charSpacing   = 0;
    
    /**
     * Map the characters in the string to the chars set.
     *
     * @param chars the string representing the characters
     *   to map.
     * @param sheet the image with the characters laid out in rows as high as the glyphs.
     */
    public final void mapGlyphs(final String chars, Image sheet, final int width, final int height, final boolean bold) {
        this.sheet = sheet;
        this.upperCase = true;
        
        // Character width and height
        charWidth = width;
        // Spacing equals the glyph width, so glyphs abut.
        charSpacing = charWidth;
        charHeight = height;
        
        // Current character
        int iChr = 0;
        
        // Current image x and y coordinates
        int x = 0;
        int y = 0;
        
        int col = 0;
        // Glyphs fill rows left to right and then wrap. A 64-pixel sheet with width 8 holds 8 per
        // row, so the ninth glyph sits at 0,8.
        int cols = sheet.getWidth() / charWidth;
        
        // Uses the platform default encoding, so characters must be single bytes to line up. A
        // repeated character keeps its last position.
        byte[] indices = chars.getBytes();
        int b = 0; // Byte
        
        // Clear
        for (int i=0; i< charX.length; i++) {
            charX[i] = 0;
            charY[i] = 0;
        }
        
        for (int k=0; k< indices.length; k++) {
            b = indices[k];
            
            // Masks the signed byte to an index of 0 to 255.
            iChr = b & 255;
            charX[iChr] = x;
            charY[iChr] = y;
            
            // Increase row and column
            col++;
            if (col >= cols) {
                col = 0;
                x = 0;
                y += charHeight;
            } else {
                x += charWidth;
            }
        }
    }
    
    /**
     * Draw a string with the specified font.
     *
     * @param text
     * @param x
     * @param y
     * @param g
     */
    public final void drawString(String text, int x, final int y, final Graphics g) {
        // Current character
        int ch  = 0;
        
        // Characters length
        int len = 0;
        
        // Byte array
        byte[] buffer;
        
        // Clip
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        
        // Change character case
        if (upperCase) text = text.toUpperCase();
        
        // Get the bytes of the string
        buffer = text.getBytes();
        len = buffer.length;
        
        // Center the string if needed
        if (centered) {
            // Here x is the centre, e.g. 5 characters with spacing 8 shift left by 20.
            x -= ( len * charSpacing ) >> 1;
        }
        
        // Draw each character
        for (int i=0; i<len; i++) {
            ch = buffer[i];
            
            // Make the char unsigned
            ch &= 0xff;
            
            // The clip is replaced, not intersected, so glyphs can draw outside the caller's clip
            // until it is restored below.
            g.setClip(x, y, charWidth, charHeight);
            g.drawImage(sheet, x - charX[ch], y - charY[ch], Graphics.LEFT | Graphics.TOP);
            
            x += charSpacing;
        }
        
        // Restore the clip
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
}
