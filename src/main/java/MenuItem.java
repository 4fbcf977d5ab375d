import javax.microedition.lcdui.Command;

/**
 * Command that also carries a command string, which MenuCanvas uses to pick the row icon.
 */
final class MenuItem extends Command {

	private final String key;
	private final String cmd;
	private final String url;
	private final Runnable action;

	/**
	 * Creates a menu item.
	 *
	 * @param key menu item key
	 * @param commandType command type
	 * @param priority item priority
	 * @param cmd command string of the item
	 * @param url item url
	 * @param label item label
	 * @param action not stored, the action is always null
	 */
	private MenuItem(final String key, final int commandType, final int priority, final String cmd, final String url, final String label, final Runnable action) {
		super(label, commandType, priority);
		this.key = key;
		this.cmd = cmd;
		this.url = url;
		// The action argument is ignored, so getAction always returns null.
		this.action = null;
	}

	public MenuItem(final String key, final int commandType, final int priority, final String cmd, final String url, final String label) {
		this(key, commandType, priority, cmd, url, label, null);
	}

	public MenuItem(final String cmd, final String label, final int commandType, final int priority) {
		this(null, commandType, priority, cmd, null, label, null);
	}

	public final String getKey() {
		return key;
	}

	public final String getUrl() {
		return url;
	}

	public final String getCmd() {
		return cmd;
	}

	public final Runnable getAction() {
		return action;
	}

}
