/*
 * Item command listener that passes the stored prefix and url part to LicenseChecker.openUrl.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class UrlCommandListener implements ItemCommandListener {

	private final String urlPart;
	private final String prefix;
	private final LicenseChecker app;

	public UrlCommandListener(final LicenseChecker app, final String prefix, final String urlPart) {
		this.app = app;
		this.prefix = prefix;
		this.urlPart = urlPart;
	}
        
	/**
	 * The command and item are ignored, so every command bound to this listener opens the same
	 * target.
	 */
	public final void commandAction(final Command command, final Item item) {
                app.openUrl(prefix, urlPart);
	}

}
