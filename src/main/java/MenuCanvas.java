import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game menu appearance
 */
public final class MenuCanvas extends Canvas {

	/**
	 * Returns null on any failure, so a missing image simply isn't drawn; every caller checks for
	 * null.
	 */
	private static Image loadImage(final String fileName) {
		try {
			return Image.createImage(fileName);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Menu items
	 */
	private final MenuItem[] items;

	/**
	 * Logo image
	 */
	private final Image logoImage;

	/**
	 * Font for menu items and title
	 */
	private final Font menuFont;
	/**
	 * Used for the user line above the logo.
	 */
	private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Menu font height
	 */
	private final int fontHeight;

	/**
	 * Menu background color
	 */
	private final int backgroundColor;

	/**
	 * Menu item text color
	 */
	private final int fontColor;

	/**
	 * Active menu item text color
	 */
	private final int selectFontColor;

	/**
	 * Active menu item background color
	 */
	private final int selectBackgroundColor;

	/**
	 * Active menu item border color
	 */
	private final int selectBorderColor;

	/**
	 * Title border color
	 */
	private final int titleBorderColor;

	/**
	 * Title background color
	 */
	private final int titleBackgroundColor;

	/**
	 * Title text color
	 */
	private final int titleFontColor;

	/**
	 * Show the registered user name
	 */
	private final boolean showUser;

	/**
	 * Center logo horizontally
	 */
	private final boolean centerLogo;

	/**
	 * Selected menu item
	 */
	private int selected;

	/**
	 * Vertical scroll offset
	 */
	private int scrollY;

	/**
	 * Menu icon strip
	 */
	private Image iconImage;
	/**
	 * Stays 0 when the icon strip fails to load, so rows and title size to the font alone.
	 */
	private int iconSize;

	/**
	 * Title image
	 */
	private Image titleImage;

	/**
	 * Main menu image
	 */
	private Image menuImage;
	/**
	 * Tallest of font and icon plus 2 pixels above and below, e.g. font 20 and icon 16 give 24.
	 */
	private final int rowHeight;

	/**
	 * Creates a menu.
	 *
	 * @param hovrMain Main class reference
	 * @param menuItems Menu items
	 */
	public MenuCanvas(final LicenseChecker hovrMain, final MenuItem[] menuItems) {
		// getTitleImage reads this back through getTitle(); a null title means no title bar is
		// drawn.
		setTitle(Texts.menuTitle);
		setFullScreenMode(true);

		final MIDlet midlet = hovrMain.getMidlet();

		app = hovrMain;
		items = menuItems;
                menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		fontHeight = menuFont.getHeight();

		// Colours can be set through application properties; the second argument is passed as the
		// default.
		titleBackgroundColor = LicenseChecker.parseInt(midlet.getAppProperty("MenuTitleBackgroundColor"), 2631720);
		titleBorderColor = LicenseChecker.parseInt(midlet.getAppProperty("MenuTitleBorderColor"), 3881787);
		titleFontColor = LicenseChecker.parseInt(midlet.getAppProperty("MenuTitleFontColor"), 16750853);
		backgroundColor = LicenseChecker.parseInt(midlet.getAppProperty("MenuBackgroundColor"), 0);
		fontColor = LicenseChecker.parseInt(midlet.getAppProperty("MenuFontColor"), 4824021);
		selectFontColor = LicenseChecker.parseInt(midlet.getAppProperty("MenuSelectFontColor"), 4824021);
		selectBackgroundColor = LicenseChecker.parseInt(midlet.getAppProperty("MenuSelectBackgroundColor"), 927802);
		selectBorderColor = LicenseChecker.parseInt(midlet.getAppProperty("MenuSelectBorderColor"), 3289650);
		showUser = LicenseChecker.parseBoolean(midlet.getAppProperty("MenuShowUser"), true);
		centerLogo = LicenseChecker.parseBoolean(midlet.getAppProperty("MenuCenterLogo"), true);

		// Load images
		logoImage = loadImage("/hovr/hovr.png");
		iconImage = loadImage("/hovr/icon.png");
		if (iconImage != null) {
			iconSize = iconImage.getHeight();
		}

		// Calculate row height
		rowHeight = (fontHeight > iconSize ? fontHeight : iconSize) + 2 + 2;
	}

	/**
	 * Draws one icon of the icon strip.
	 *
	 * @param g
	 * @param pos index of the icon in the strip
	 * @param x
	 * @param y
	 */
	private void drawIcon(final Graphics g, final int pos, final int x, final int y) {
		// The strip holds square icons side by side, each as wide as the strip is high. Clipping
		// to one cell and shifting the strip left by pos * iconSize shows icon pos, e.g. size 16
		// and pos 3 draw at x - 48. The caller's clip is restored afterwards.
		if (iconImage != null) {
			final int clipX = g.getClipX();
			final int clipY = g.getClipY();
			final int clipWidth = g.getClipWidth();
			final int clipHeight = g.getClipHeight();
			final int anchor = Graphics.LEFT | Graphics.TOP;

			// Draw icon
			g.setClip(x, y, iconSize, iconSize);
			g.drawImage(iconImage, x - pos * iconSize, y, anchor);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * Draws main menu to image object.
	 */
	private Image getMenuImage() {
		final int width = getWidth();
		final int height = items.length * rowHeight;

		// Cached and rebuilt only when the canvas width changes. It holds every row in normal
		// colours; the selected row is painted over it on each paint.
		if (menuImage == null || menuImage.getWidth() != width) {
			menuImage = Image.createImage(width, height);

			final Graphics g = menuImage.getGraphics();
			g.setFont(menuFont);

			// Draw the items
			for (int i = 0; i < items.length; i++) {
				drawItem(items[i], g, width, i, 0, backgroundColor, backgroundColor, fontColor);
			}
		}

		return menuImage;
	}

	/**
	 * Draw a menu item
	 *
	 * @param item
	 * @param g
	 * @param width
	 * @param i
	 * @param top
	 */
	private void drawItem(final MenuItem item, final Graphics g, final int width, final int i, final int top, final int backgroundColor, final int borderColor, final int fontColor) {
		final int height = rowHeight;
		final int y = top + i * height;

		g.setColor(backgroundColor);
		g.fillRect(0, y, width, height);
		g.setColor(borderColor);
		g.drawRect(0, y, width, height);

		// Draw icon
		final String cmd = item.getCmd();
		// Icon index in the strip chosen by command string. Index 0 is the title icon, and any
		// other command gets 3.
		int position = 3;

		// Play
		if ("cmd:start".equals(cmd)) {
			position = 1;

			// Enter license key
		} else if ("cmd:login".equals(cmd)) {
			position = 2;

			// Exit
		} else if ("cmd:exit".equals(cmd)) {
			position = 6;

			// Help
		} else if ("cmd:help".equals(cmd)) {
			position = 4;

			// Community
		} else if ("cmd:community".equals(cmd)) {
			position = 5;

		}
		// Centres the icon vertically in the row.
		drawIcon(g, position, 5, y + (height - iconSize) / 2);

		// Draw text
		g.setColor(fontColor);
		final int textX = 10 + iconSize;
		g.drawString(item.getLabel(), textX, y + (height - menuFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draw title
	 */
	private Image getTitleImage() {
		final String title = getTitle();

		// Without a title, paint starts the content at the top of the screen.
		if (title == null) {
			return null;
		}

		final int width = getWidth();
		// Tallest of icon and font plus 3 pixels above and below.
		final int height = (iconSize > menuFont.getHeight() ? iconSize : menuFont.getHeight()) + 3 + 3;

		// Cached per width only, so a title set later shows only after the width changes.
		if (titleImage == null || titleImage.getWidth() != width) {
			titleImage = Image.createImage(width, height);
			final Graphics g = titleImage.getGraphics();

			g.setColor(titleBackgroundColor);
			g.fillRect(0, 0, width, height);
			g.setColor(titleBorderColor);
			g.drawLine(0, height - 1, width, height - 1);

			// Draw icon
			drawIcon(g, 0, 4, 3);

			// Draw title
			g.setFont(menuFont);
			g.setColor(titleFontColor);
			g.drawString(title, 8 + iconSize, (height - menuFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		}

		return titleImage;
	}

	/**
	 * Paints Midlet menu screen.
	 *
	 * @param g
	 */
	protected final void paint(final Graphics g) {
		final int width = getWidth();
		final int height = getHeight();
		int y = 0;

		// Clear screen
		g.setColor(backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());

		// Draw title
		final Image title = getTitleImage();
		if (title != null) {
			g.drawImage(title, 0, 0, Graphics.LEFT | Graphics.TOP);
			y += title.getHeight();
			// Content below the title is clipped to the area under it, so scrolled rows never
			// paint over the title bar.
			g.setClip(0, title.getHeight(), width, getHeight() - title.getHeight());
		}

		// Scroll the menu
		// Applied after the title, so the title stays fixed while the user line, logo and rows
		// move by scrollY, which is never above 0.
		g.translate(0, scrollY);

		// Show user name
		if (showUser) {
			final String[] registration = Registration.getData();
			final String welcome;
			String name = null;
			// We have registration data
			if (registration != null && registration.length == 3) {
				name = registration[0];
			}

			g.setColor(fontColor);
			g.setFont(smallFont);

			if (name == null) {
				welcome = "Unregistered";
			} else {
				welcome = "Welcome " + name;
			}

			// Right-aligned with a 5-pixel margin.
			g.drawString(welcome, width - smallFont.stringWidth(welcome) - 5, y, Graphics.LEFT| Graphics.TOP);
			y += smallFont.getHeight();
		}

		if (logoImage != null) {
			g.drawImage(logoImage, centerLogo ? (width - logoImage.getWidth()) / 2 : 5, y, Graphics.LEFT | Graphics.TOP);
			y += logoImage.getHeight();
		}

		final Image menu = getMenuImage();
		if (menu != null) {
			g.drawImage(menu, 0, y, Graphics.LEFT | Graphics.TOP);

			// Draw selected item
			g.setFont(menuFont);
			// Repaints the selected row in selection colours over the cached image, at the same
			// offset.
			drawItem(items[selected], g, width, selected, y, selectBackgroundColor, selectBorderColor, selectFontColor);
		}
	}

	/**
	 * Handles key presses.
	 *
	 * @param keyCode
	 */
	protected final void keyPressed(final int keyCode) {
		// Game actions come first. Number keys 2, 8 and 5 are a fallback used only when the key
		// maps to no handled action.
		switch (getGameAction(keyCode)) {
			case UP:
			case LEFT: {
				moveUp();
				break;
			}

			case DOWN:
			case RIGHT: {
				moveDown();
				break;
			}

			case FIRE: {
				activate();
				break;
			}

			default: {
				switch (keyCode) {
					case Canvas.KEY_NUM2: {
						moveUp();
						break;
					}

					case Canvas.KEY_NUM8: {
						moveDown();
						break;
					}

					case Canvas.KEY_NUM5: {
						activate();
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs action on menu item selected.
	 */
	private final void activate() {
		final MenuItem item = items[selected];

		if (items != null) {
			app.onMenuItem(item);
		}
	}

	/**
	 * Move down in the list
	 */
	private final void moveDown() {
		// Does nothing on the last item. If the next row is outside the visible band, the menu
		// scrolls one row instead, and a later press selects it.
		if (selected + 1 < items.length) {
			if (isVisible(selected + 1)) {
				++selected;
			} else {
				scrollY -= rowHeight;
			}

			repaint();
		}
	}

	/**
	 * Move up in the list
	 */
	private final void moveUp() {
		// On the first item, or when the previous row is hidden, this scrolls back instead.
		// scrollY is clamped at 0, so the logo and user line come back into view.
		if (selected - 1 >= 0) {
			if (isVisible(selected - 1)) {
				--selected;
			} else {
				scrollY += rowHeight;
				if (scrollY > 0) {
					scrollY = 0;
				}
			}
		} else {
			scrollY += rowHeight;
			if (scrollY > 0) {
				scrollY = 0;
			}
		}

		repaint();
	}

	/**
	 * Computes row n's top on screen and counts it visible only if it lies at least one row below
	 * the top and leaves room for two more rows. Example: offset 100 and row 24 put row 5 at 220;
	 * on a 320-pixel screen 220 + 48 fits.
	 */
	private boolean isVisible(final int n) {
		int y = scrollY + (showUser ? smallFont.getHeight() : 0);

		final Image title = getTitleImage();
		if (title != null) {
			y += title.getHeight();
		}

		if (logoImage != null) {
			y += logoImage.getHeight();
		}

		y += n * rowHeight;

		if (y < rowHeight) {
			return false;
		}

		if (y + (rowHeight << 1) > getHeight()) {
			return false;
		}

		return true;
	}

	/**
	 * Set display into fullscreen mode.
	 */
	protected final void showNotify() {
		// Reapplied each time the canvas is shown.
		setFullScreenMode(true);
	}
	private final LicenseChecker app;

}
