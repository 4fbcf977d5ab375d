/**
 * Mutable rectangle whose public corner and size fields Collision.intersects reads directly.
 */
public final class Rect {

	public int posX;
	public int posY;
	public int width;
	public int height;

	public Rect() {
	}

	public Rect(int x, int y, int width, int height) {
		this.posX = x;
		this.posY = y;
		this.width = width;
		this.height = height;
	}
}
