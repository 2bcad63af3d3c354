package obladex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.obladex.plugin.ConnectionState;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Starts the real program once (Main.main, in a temporary home folder) for the tests that need
 * its window, and finds its widgets. Other tests set Main's statics to their own objects, so
 * start() puts the program's back each time.
 */
public class ProgramFixture {
	private static Main s_Main;
	private static MainWindow s_Window;
	private static ShortcutManager s_Shortcuts;

	public static synchronized Main start() throws Exception {
		if (s_Main == null) {
			File dir = new File(Files.createTempDirectory("oblahome").toFile(), "OblaDex");
			System.setProperty("user.home", dir.getParent());
			// values the validators refuse, which the start skips (MainWindowTest)
			dir.mkdir();
			Files.writeString(new File(dir, "OblaDex.cfg").toPath(), "17002=0\n15352=x\n");
			Main.m_MainWindow = null;
			Main.main(new String[0]);
			waitFor(() -> Main.m_MainWindow != null && Main.m_Main.m_GCodeEditor != null && frame() != null);
			s_Main = Main.m_Main;
			s_Window = Main.m_MainWindow;
			s_Shortcuts = Main.m_ShortCutManager;
		}
		Main.m_Main = s_Main;
		Main.m_MainWindow = s_Window;
		Main.m_ShortCutManager = s_Shortcuts;
		com.obladex.plugin.OblaDex.m_Main = s_Main;
		return s_Main;
	}

	static Frame frame() {
		for (Frame f : Frame.getFrames()) {
			if (f.isVisible() && f.getTitle().startsWith("OblaDex")) {
				return f;
			}
		}
		return null;
	}

	/** The n-th (from 0) visible or hidden button of the window whose text is text. */
	public static AbstractButton button(String text, int n) throws Exception {
		return onEdt(() -> {
			AtomicReference<AbstractButton> found = new AtomicReference<AbstractButton>();
			int[] count = { n };
			find(frame(), text, count, found);
			return found.get();
		});
	}

	private static void find(Component c, String text, int[] count, AtomicReference<AbstractButton> found) {
		if (found.get() != null) {
			return;
		}
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()) && count[0]-- == 0) {
			found.set((AbstractButton) c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				find(child, text, count, found);
			}
		}
	}

	/** The first component that p accepts in c and below. */
	public static Component find(Component c, Predicate<Component> p) {
		if (p.test(c)) {
			return c;
		}
		for (Component child : (c instanceof Container) ? ((Container) c).getComponents() : new Component[0]) {
			Component found = find(child, p);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits for a showing window to hold a component that p accepts, and gives it. */
	public static Component showing(Predicate<Component> p) throws Exception {
		Component[] found = { null };
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && (found[0] = find(w, p)) != null) {
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Waits for a file dialog to show and gives its chooser. */
	public static JFileChooser fileChooser() throws Exception {
		return (JFileChooser) showing(c -> c instanceof JFileChooser);
	}

	public static void click(String text) throws Exception {
		AbstractButton b = button(text, 0);
		SwingUtilities.invokeAndWait(b::doClick);
	}

	public static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	/** Waits up to 20 s for the condition, checked on the Swing thread. */
	public static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!onEdt(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Asks for a connection state, as the SIMU and MACH buttons do. */
	public static void connect(ConnectionState state) throws Exception {
		onEdt(() -> {
			Main.m_Main.requestConnectionStatus(state);
			return null;
		});
	}

	/** The editable text field beside c: the status line beside "?", a DRO beside its ZERO. */
	public static JTextField fieldBeside(Component c) throws Exception {
		return onEdt(() -> {
			for (Component s : c.getParent().getComponents()) {
				if (s instanceof JTextField && ((JTextField) s).isEditable()) {
					return (JTextField) s;
				}
			}
			return null;
		});
	}

	/** Waits for the status line to read text. */
	public static void waitForStatus(String text) throws Exception {
		JTextField status = fieldBeside(button("?", 0));
		try {
			waitFor(() -> text.equals(status.getText()));
		} catch (AssertionError e) {
			throw new AssertionError("status '" + onEdt(status::getText) + "', expected '" + text + "'");
		}
	}

	/** The last message given to MainWindow.setButtonErrorAndBeep/NoBeep (StatusPanel.m_ButtonError). */
	public static String buttonError() throws Exception {
		java.lang.reflect.Field f = StatusPanel.class.getDeclaredField("m_ButtonError");
		f.setAccessible(true);
		StatusPanel panel = Main.m_Main.m_StatusPanel;
		synchronized (panel) {
			return (String) f.get(panel);
		}
	}
}
