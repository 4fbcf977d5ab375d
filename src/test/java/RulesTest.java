import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: the font's glyph cells, collision edges and the bat's clamping.
 */
public class RulesTest {

	private static HeadsCanvas canvas;

	@BeforeClass
	public static void startAtMenu() {
		canvas = Emulator.startGameAtMenu();
	}

	@Test
	public void glyphCellsFollowTheSheetRowByRowInOneByteCharacters() {
		assertTrue(FallingHeads.screenWidth > 128 && FallingHeads.screenHeight > 128);
		final int[] x = (int[]) Emulator.get(FallingHeads.fontRenderer, "charX");
		final int[] y = (int[]) Emulator.get(FallingHeads.fontRenderer, "charY");
		// the 8x8 sheet holds 8 glyphs a row; the pound sign is one byte, the fifth glyph
		assertEquals(32, x[0xA3]);
		assertEquals(0, y[0xA3]);
		// the ninth glyph wraps to the second row; a repeated character keeps its last cell
		assertEquals(16, x['*']);
		assertEquals(8, y['*']);
		assertEquals(0, x['A']);
		assertEquals(32, y['A']);
		assertEquals(7, FallingHeads.fontRenderer.charSpacing);
		// rows are as high as the glyphs
		final BitmapFont tall = new BitmapFont();
		tall.mapGlyphs("ABC", javax.microedition.lcdui.Image.createImage(16, 32), 8, 16, false);
		assertEquals(16, ((int[]) Emulator.get(tall, "charY"))['C']);
	}

	@Test
	public void rectanglesThatOnlyShareAnEdgeDoNotCollide() {
		final Rect r = new Rect(10, 10, 10, 10);
		assertFalse(Collision.intersects(r, new Rect(20, 10, 5, 5)));
		assertFalse(Collision.intersects(r, new Rect(10, 0, 5, 10)));
		assertTrue(Collision.intersects(r, new Rect(19, 19, 5, 5)));
		assertTrue(Collision.intersects(r, new Rect(1, 1, 10, 10)));
		assertTrue(Collision.intersects(r, new Rect(12, 12, 2, 2)));
	}

	@Test
	public void theBatIsClampedBetweenItsMargins() {
		final Player2 bat = canvas.catcher;
		assertFalse(bat.moveBy(-1000));
		assertEquals(bat.margin, bat.posX);
		assertTrue(bat.moveBy(5));
		assertEquals(bat.margin + 5, bat.posX);
		assertFalse(bat.moveBy(1000));
		assertEquals(FallingHeads.screenWidth - bat.margin - FallingHeads.batImages[0].getWidth(), bat.posX);
	}

}
