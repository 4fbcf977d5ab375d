import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Commands;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Jobs 14 to 16: the wrapper's start menu, the license key against the refusing license server,
 * and the help and community addresses. Runs in name order: nothing is registered at first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WrapperTest {

	private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
	/**
	 * Collects the text of each platform message, where the tests look for the opened help and
	 * community addresses.
	 */
	private static final Vector messages = new Vector();

	@BeforeClass
	public static void start() throws Exception {
		// Autoflush makes each println land in the buffer at once, so a later toString() sees it.
		System.setOut(new PrintStream(output, true));
		StandInServers.start(18180, 403);
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.addElement(text);
			}
		});
		Emulator.start("WRAPPER");
	}

	private static MenuCanvas menu() {
		Emulator.waitFor("the wrapper's menu", () -> Emulator.current() instanceof MenuCanvas);
		return (MenuCanvas) Emulator.current();
	}

	private static String[] rows(final MenuCanvas menu) {
		final MenuItem[] items = (MenuItem[]) Emulator.get(menu, "items");
		final String[] cmds = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			cmds[i] = items[i].getCmd();
		}
		return cmds;
	}

	/**
	 * Always returns to row 0 first, because the previous test may have left another row selected.
	 * For example, from row 1, activate(2) presses KEY_NUM2 once, then KEY_NUM8 twice, then
	 * KEY_NUM5.
	 */
	private static void activate(final int row) {
		final MenuCanvas menu = menu();
		while (Emulator.getInt(menu, "selected") > 0) {
			menu.keyPressed(Canvas.KEY_NUM2);
		}
		for (int i = 0; i < row; i++) {
			menu.keyPressed(Canvas.KEY_NUM8);
		}
		menu.keyPressed(Canvas.KEY_NUM5);
	}

	/**
	 * Matches anywhere in the joined message texts, so a message that only contains the address
	 * still counts.
	 */
	private static void waitForMessage(final String text) {
		Emulator.waitFor(text, () -> messages.toString().contains(text));
	}

	@Test
	public void a_startMenuShowsAndMovesAndChecksNothingUnregistered() throws Exception {
		final MenuCanvas menu = menu();
		assertEquals("[cmd:login, cmd:help, cmd:community, cmd:exit]", java.util.Arrays.toString(rows(menu)));
		// The constructor's first argument comes back as the item's key.
		assertEquals("key", new MenuItem("key", Command.SCREEN, 1, "cmd:help", null, "Help").getKey());
		menu.keyPressed(Canvas.KEY_NUM8);
		menu.keyPressed(Canvas.KEY_NUM8);
		assertEquals(2, Emulator.getInt(menu, "selected"));
		menu.keyPressed(Canvas.KEY_NUM2);
		assertEquals(1, Emulator.getInt(menu, "selected"));
		assertNull(Registration.getData());
		Thread.sleep(300);
		assertFalse(output.toString().contains("License server"));
	}

	@Test
	public void b_helpLinkAndCommunityOpenTheirAddresses() {
		activate(1);
		Emulator.waitFor("the help form", () -> Emulator.current() instanceof Form);
		final Form help = (Form) Emulator.current();
		Commands.fire(help, "Open");
		// The help form's Open command must produce a message naming the help address with the
		// product id.
		waitForMessage("http://127.0.0.1:18180/help?product=YOUR_APP_ID");
		Commands.fire(help, "Back");

		// The community row opens its address directly, without a form.
		activate(2);
		waitForMessage("http://127.0.0.1:18180/community?product=YOUR_APP_ID");
	}

	@Test
	public void c_licenseKeyIsStoredCheckedAndTheRefusalShown() {
		final MenuCanvas menu = menu();
		activate(0);
		Emulator.waitFor("the license form", () -> Emulator.current() instanceof Form);
		final Form form = (Form) Emulator.current();
		((TextField) form.get(0)).setString("Tester");
		((TextField) form.get(1)).setString("KEY-123");
		Commands.fire(form, "Ok");

		assertEquals("Tester", Registration.getData()[0]);
		assertEquals("KEY-123", Registration.getData()[1]);
		Emulator.waitFor("the refusal", () -> Emulator.current() instanceof Alert);
		assertTrue(((Alert) Emulator.current()).getString().indexOf("403") >= 0);
		final String got = output.toString();
		assertTrue(got, got.contains("License server refused /license"));
		assertTrue(got, got.contains("product=YOUR_APP_ID\nname=Tester\nkey=KEY-123\n"));

		// After the refusal, the menu's checker still holds four items and is no longer checking.
		final LicenseChecker checker = (LicenseChecker) Emulator.get(menu, "app");
		assertEquals(4, ((Vector) Emulator.get(checker, "items")).size());
		assertFalse(((Boolean) Emulator.get(checker, "checking")).booleanValue());
	}

}
