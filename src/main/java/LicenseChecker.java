import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the wrapper's menus and checks the license with the license server, whose address is the
 * descriptor's LicenseServerUrl. Only the server's HTTP 200 adds Play to the menu.
 */
public final class LicenseChecker implements CommandListener, Runnable {

	private final MIDlet midlet;
	private WRAPPER wrapper;
	private String productId;

	/**
	 * Menu rows, all MenuItems; a command added by addCommand comes first.
	 */
	private final Vector items = new Vector();

	/**
	 * The menu shown last
	 */
	private MenuCanvas menu;

	/**
	 * Set while a license check runs, so only one runs at a time.
	 */
	private boolean checking;

	private TextField nameField;
	private TextField keyField;
	private final Command okCommand = new Command(Texts.ok, Command.OK, 1);
	private final Command backCommand = new Command(Texts.back, Command.BACK, 1);
	private final Command openCommand = new Command(Texts.open, Command.SCREEN, 1);

	/**
	 * Opens the help form's link
	 */
	private UrlCommandListener helpLink;

	public LicenseChecker(final MIDlet midlet) {
		this.midlet = midlet;
	}

	public MIDlet getMidlet() {
		return midlet;
	}

	public void setProductId(final String productId) {
		this.productId = productId;
	}

	public void setWrapper(final WRAPPER wrapper) {
		this.wrapper = wrapper;
	}

	/**
	 * Returns the value as an int, or the default when it is missing or malformed.
	 */
	public static int parseInt(final String value, final int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Returns true or false for those words in any case, else the default.
	 */
	public static boolean parseBoolean(final String value, final boolean defaultValue) {
		if ("true".equalsIgnoreCase(value)) {
			return true;
		}
		if ("false".equalsIgnoreCase(value)) {
			return false;
		}
		return defaultValue;
	}

	/**
	 * Shows the start menu, and checks a stored registration at once.
	 */
	public void runOnStart() {
		addItem("cmd:login", null, Texts.login);
		addItem("cmd:help", midlet.getAppProperty("HelpUrl"), Texts.help);
		addItem("cmd:community", midlet.getAppProperty("CommunityUrl"), Texts.community);
		addItem("cmd:exit", null, Texts.exit);
		showMenu();
		if (Registration.getData() != null) {
			checkLicense();
		}
	}

	/**
	 * Shows the exit menu.
	 */
	public void runOnExit() {
		addItem("cmd:community", midlet.getAppProperty("CommunityUrl"), Texts.community);
		addItem("cmd:exit", null, Texts.exit);
		showMenu();
	}

	private void addItem(final String cmd, final String url, final String label) {
		items.addElement(new MenuItem(null, Command.SCREEN, items.size() + 1, cmd, url, label));
	}

	/**
	 * Builds the menu from the rows and shows it; the rows are also the menu's commands.
	 */
	private void showMenu() {
		final MenuItem[] rows = new MenuItem[items.size()];
		items.copyInto(rows);
		menu = new MenuCanvas(this, rows);
		for (int i = 0; i < rows.length; i++) {
			menu.addCommand(rows[i]);
		}
		menu.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(menu);
	}

	public void onMenuItem(final MenuItem item) {
		final String cmd = item.getCmd();
		if ("cmd:start".equals(cmd)) {
			wrapper.restartGame();
		} else if ("cmd:login".equals(cmd)) {
			nameField = new TextField(Texts.name, "", 32, TextField.ANY);
			keyField = new TextField(Texts.key, "", 64, TextField.ANY);
			showForm(Texts.login, nameField, keyField, okCommand);
		} else if ("cmd:help".equals(cmd)) {
			final StringItem link = new StringItem(Texts.helpLink, item.getUrl() + productId, Item.HYPERLINK);
			helpLink = new UrlCommandListener(this, item.getUrl(), productId);
			link.setDefaultCommand(new Command(Texts.open, Command.ITEM, 1));
			link.setItemCommandListener(helpLink);
			// Open is also a command of the form, for hosts whose forms cannot focus a link.
			showForm(Texts.help, new StringItem(null, Texts.helpText), link, openCommand);
		} else if ("cmd:community".equals(cmd)) {
			openUrl(item.getUrl(), productId);
		} else if ("cmd:exit".equals(cmd)) {
			wrapper.exitGame();
		}
	}

	/**
	 * Shows a form of two items with Back and the given command.
	 */
	private void showForm(final String title, final Item first, final Item second, final Command command) {
		final Form form = new Form(title, new Item[] { first, second });
		form.addCommand(command);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(form);
	}

	public void commandAction(final Command command, final Displayable displayable) {
		if (command == okCommand) {
			try {
				Registration.store(nameField.getString(), keyField.getString(), productId);
			} catch (Exception e) {
				showError(e);
				return;
			}
			showMenu();
			checkLicense();
		} else if (command == backCommand) {
			showMenu();
		} else if (command == openCommand) {
			helpLink.commandAction(command, null);
		} else if (command instanceof MenuItem) {
			onMenuItem((MenuItem) command);
		}
	}

	private void checkLicense() {
		if (!checking) {
			checking = true;
			new Thread(this).start();
		}
	}

	/**
	 * The license check: sends product id, name and key to the license server; any answer but
	 * HTTP 200 is an error.
	 */
	public void run() {
		final Callback callback = new DelegatingCallback(this, new AddCommandCallback(this, new MenuItem("cmd:start", Texts.play, Command.SCREEN, 0)));
		Exception error = null;
		try {
			final String[] registration = Registration.getData();
			final HttpConnection connection = (HttpConnection) Connector.open(midlet.getAppProperty("LicenseServerUrl"));
			try {
				connection.setRequestMethod(HttpConnection.POST);
				final OutputStream out = connection.openOutputStream();
				out.write(("product=" + productId + "\nname=" + registration[0] + "\nkey=" + registration[1] + "\n").getBytes());
				out.close();
				final int code = connection.getResponseCode();
				if (code != HttpConnection.HTTP_OK) {
					throw new IOException("License refused (HTTP " + code + ")");
				}
			} finally {
				connection.close();
			}
		} catch (Exception e) {
			error = e;
		}
		if (error == null) {
			callback.onSuccess();
		} else {
			callback.onError(error);
		}
		callback.onFinish();
	}

	/**
	 * Adds a command first in the menu and shows the menu anew.
	 */
	public void addCommand(final Command command) {
		items.insertElementAt(command, 0);
		showMenu();
	}

	/**
	 * The check is over: another may run.
	 */
	public void completeTask() {
		checking = false;
	}

	/**
	 * Paints the menu anew, so it shows the registration as it is now.
	 */
	public void finishTask() {
		menu.repaint();
	}

	/**
	 * Shows the error over the menu until it is dismissed.
	 */
	public void showError(final Exception e) {
		final Alert alert = new Alert(Texts.error, e.getMessage() == null ? e.toString() : e.getMessage(), null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(alert, menu);
	}

	/**
	 * Logs the error and shows it.
	 */
	public void reportError(final Exception e) {
		System.out.println(e);
		showError(e);
	}

	/**
	 * Opens prefix + urlPart through the platform; a failure is shown.
	 */
	public void openUrl(final String prefix, final String urlPart) {
		try {
			midlet.platformRequest(prefix + urlPart);
		} catch (Exception e) {
			showError(e);
		}
	}

}
