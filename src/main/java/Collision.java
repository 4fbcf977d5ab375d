/**
 * Class to determine collision
 */
public final class Collision {
    /**
     * Checks if two rectangles intersect.
     * @param r1 Rectangle 1 to check.
     * @param r2 Rectangle 2 to check.
     * @return true if rectangles intersect, false otherwise
     */
    public static boolean intersects(final Rect r1, final Rect r2) {
        int x1, y1, w1, h1;
        int x2, y2, h2, w2;

        x1 = r1.posX; y1 = r1.posY;
        w1 = r1.width; h1 = r1.height;
        x2 = r2.posX; y2 = r2.posY;
        w2 = r2.width; h2 = r2.height;

        // Strict comparisons, so rectangles that only share an edge do not intersect. Equal to x1
        // < x2 + w2 and x2 < x1 + w1, and likewise on y.
        if ((x1 > (x2 - w1)) &&
                (x1 < (x2 + w2)) &&
                (y1 > (y2 - h1)) &&
                (y1 < (y2 + h2))) {
            return true;
        } else {
            return false;
        }
    }
}
