/*
 * Holds one particle's position, velocity, size and color and sets them from a shared Random:
 * spawn starts a particle at a given point with a random small velocity and size, while launch
 * places one at a random spot in an area. The Random is static and replaced by each new Particle.
 */
import java.util.Random;

public final class Particle {

    public int velocityX;
    public int velocityY;
    public int x;
    public int y;
    public int  size;
    public int  color;
    public int  active;
    /**
     * Maximum X-coordinate
     */
    public int  areaWidth   = 0;
    /**
     * Maximum Y-coordinate
     */
    public int  areaHeight  = 0;
    public int  kind;
    public int[] palette = {0x880000, 0xff0000, 0xff8800, 0xffff00, 0x888800, 0x888888, 0xaaaaaa, 0x888888, 0x666666, 0x444444, 0x333333};
    private static Random random;

    public Particle() {
        size = 0;
        random = new Random();
    }

    //
    // Starts a particle at the given position with the given color
    //
    public final void spawn(int x, int y, int color) {
        kind = 1;
        this.x = x;
        this.y = y;
        // Masking gives 0..15, modulo 5 gives 0..4, minus 2 gives -2..2; for example 13 becomes 3,
        // then 1.
        this.velocityX = (random.nextInt() & 0xf) % 5 - 2;
        this.velocityY = (random.nextInt() & 0xf) % 5 - 2;
        // Size ranges from 3 to 6: a masked value of 0..255 modulo 4, plus 3; for example 10 gives
        // 2, then 5.
        this.size = (random.nextInt() & 0xff) % 4 + 3;
        this.color = color;
    }

    public final void launch(int x, int y) {
        areaWidth = x;
        areaHeight = y;
        kind = 4;
        // x must be non-zero or the modulo throws. The result can be negative, from
        // -(areaWidth - 1) to areaWidth - 1.
        this.x = random.nextInt() % areaWidth;
        this.y = random.nextInt() % areaHeight;
        if (kind == 2) {
            this.y = -random.nextInt() % 7;
            this.y -= 5;
        } else {
            if ((kind == 3) || (kind == 6)){
                if ((random.nextInt() % 10) > 5) {
                    this.y = -5;
                } else {
                    this.x = -5;
                }
            } else {
                if (kind == 4) {
                    // Puts the particle near the bottom: nextInt() % 6 is -5..5, so y lies from
                    // areaHeight - 10 to areaHeight; with areaHeight 100 and remainder 3, y is 92.
                    this.y = areaHeight - random.nextInt() % 6 - 5;
                }
            }
        }
        this.velocityX = (random.nextInt() & 0xf) % 5 - 2;
        active = 1;
        this.velocityY = (random.nextInt() & 0xf) % 5 - 2;

        if (kind != 1) {
            // Taking the absolute value makes velocityY 0..2, so the particle never moves up.
            this.velocityY = Math.abs(velocityY);
        }

        if (kind != 4) {
            this.size = (random.nextInt() & 0xff) % 4 + 3;
        } else {
            // Launched particles are one pixel wide and get an extra horizontal jitter of -2..2
            // from FallingHeads.random.
            this.size = 1;
            this.x += FallingHeads.random.nextInt() % 3;
        }

        if (kind == 2) {
            this.color = 0xffffff;
        }
        if (kind == 3) {
            this.color = (random.nextInt() & 0xff) % 128;
            this.color <<= 8;
            this.color |= ((random.nextInt() & 0xff) % 128) + 128;
        }
        if (kind == 6) {
            this.color = ((random.nextInt() & 0xff) % 128) + 128;
            this.color <<= 8;
        }
    }

}
