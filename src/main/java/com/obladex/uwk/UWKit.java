package com.obladex.uwk;

import com.obladex.uwk.DialogCallback.DialogOptions;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Canvas;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.ComboBox;
import com.obladex.uwk.widgets.FileDialogCallback;
import com.obladex.uwk.widgets.Image;
import com.obladex.uwk.widgets.Label;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.SplitLayout;
import com.obladex.uwk.widgets.TextField;
import com.obladex.uwk.widgets.ToggleButton;
import com.obladex.uwk.widgets.Widget;

import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.Locale;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Builds the widgets on Swing and MigLayout, binds them to variables, and shows dialogs. Layout
 * constraints are MigLayout strings. A value that a widget writes and that its variable rejects
 * is not stored; it goes to the error handler, and the widget shows the stored value again.
 */
public class UWKit {
	private static ErrorHandler m_ErrorHandler;
	private static Consumer<TextField> m_TextFieldCallback;
	private static JDialog m_OpenDialog;
	private static DialogOptions[] m_OpenAnswer;

	private UWKit() {
	}

	public static void setErrorHandler(ErrorHandler handler) {
		m_ErrorHandler = handler;
	}

	/**
	 * The callback is handed each text field that gains focus (used for an on-screen keyboard).
	 */
	public static void setTextFieldCallback(Consumer<TextField> callback) {
		m_TextFieldCallback = callback;
	}

	// ---------------------------------------------------------------- layouts

	public static Layout newLayout() {
		return newLayout(false, "");
	}

	public static Layout newLayout(String constraints) {
		return newLayout(false, constraints);
	}

	/**
	 * A framed layout has a border around it.
	 */
	public static Layout newLayout(boolean framed) {
		return newLayout(framed, "");
	}

	public static Layout newLayout(boolean framed, String constraints) {
		SwingLayout layout = new SwingLayout(constraints, false);
		if (framed) {
			layout.setBorder(BorderFactory.createEtchedBorder());
		}
		return layout;
	}

	public static Layout newTitledLayout(String title) {
		return newTitledLayout(title, "");
	}

	public static Layout newTitledLayout(String title, String constraints) {
		SwingLayout layout = new SwingLayout(constraints, false);
		layout.setBorder(BorderFactory.createTitledBorder(title));
		return layout;
	}

	/**
	 * The widgets added to it scroll inside it.
	 */
	public static Layout newScrollLayout() {
		return new SwingLayout("insets 0", true);
	}

	public static CardLayout newCardLayout() {
		return new SwingCardLayout();
	}

	public static SplitLayout newSplitLayout(Widget left, Widget right) {
		return new SwingSplitLayout(left, right);
	}

	// ---------------------------------------------------------------- widgets

	public static Button newButton(String text) {
		return new SwingButton(null, text);
	}

	/**
	 * The style at most picks the colour (green, red, yellow, blue or white when it names one).
	 */
	public static Button newButton(String style, String text) {
		return new SwingButton(style, text);
	}

	/**
	 * Selected while the variable holds the value (numbers compare by numeric value); a click
	 * writes the value.
	 */
	public static ToggleButton newToggleButton(Variable variable, String text, Object value) {
		return new SwingToggleButton(null, variable, text, value, false, null);
	}

	/**
	 * A click on the selected toggle writes the deselected value, even a null one.
	 */
	public static ToggleButton newToggleButton(Variable variable, String text, Object value, Object deselectedValue) {
		return new SwingToggleButton(null, variable, text, value, true, deselectedValue);
	}

	public static ToggleButton newToggleButton(String style, Variable variable, String text, Object value) {
		return new SwingToggleButton(style, variable, text, value, false, null);
	}

	public static ToggleButton newToggleButton(String style, Variable variable, String text, Object value, Object deselectedValue) {
		return new SwingToggleButton(style, variable, text, value, true, deselectedValue);
	}

	/**
	 * Ticked while the variable holds true; a click writes true or false.
	 */
	public static Widget newCheckBox(Variable variable, String text) {
		return new SwingCheckBox(variable, text, true, false);
	}

	public static Widget newCheckBox(Variable variable, String text, Object selectedValue, Object deselectedValue) {
		return new SwingCheckBox(variable, text, selectedValue, deselectedValue);
	}

	/**
	 * Label i stands for value i.
	 */
	public static ComboBox newComboBox(Variable variable, String[] labels, Object[] values) {
		return new SwingComboBox(variable, labels, values);
	}

	/**
	 * The arguments alternate label, value, label, value...
	 */
	public static ComboBox newComboBox(Variable variable, Object... labelValuePairs) {
		int count = labelValuePairs.length / 2;
		Object[] labels = new Object[count];
		Object[] values = new Object[count];
		for (int i = 0; i < count; i++) {
			labels[i] = labelValuePairs[2 * i];
			values[i] = labelValuePairs[2 * i + 1];
		}
		return new SwingComboBox(variable, labels, values);
	}

	/**
	 * A text starting with "!" shows the rest as it is; any other text is shown as it is too.
	 */
	public static Label newLabel(String text) {
		if (text != null && text.startsWith("!")) {
			text = text.substring(1);
		}
		return new SwingLabel(text);
	}

	/**
	 * Shows the variable's value and follows it.
	 */
	public static Label newLabel(Variable variable) {
		return new SwingLabel(variable);
	}

	/**
	 * Same as newTextField(variable, fontSize, columns, null, null).
	 */
	public static TextField newTextField(Variable variable, double fontSize, int columns) {
		return new SwingTextField(variable, fontSize, columns, null);
	}

	/**
	 * A field showing the variable's value in a font of fontSize points, columns characters
	 * wide (0: as wide as its text). A Number is shown through the format: a java.text.Format,
	 * or a Variable holding a DecimalFormat pattern that the field follows, or null for a
	 * default. The edited text is parsed the same way and written to the variable as a Number of
	 * the kind it holds; a String variable is written the text. The last argument is not used.
	 */
	public static TextField newTextField(Variable variable, double fontSize, int columns, Object format, Object unused) {
		return new SwingTextField(variable, fontSize, columns, format);
	}

	/**
	 * Shows the named image of the kit's images.
	 */
	public static Widget newPicture(String name) {
		return new SwingLabel(new ImageIcon(((SwingImage) loadImage(name)).m_Image));
	}

	/**
	 * Loads an image from com/obladex/uwk/images; an unknown name gives a blank 16x16 image. The
	 * images there (set-*.png, led-*.png) are blank placeholders: transparent, or one flat colour
	 * for the LEDs.
	 */
	public static Image loadImage(String name) {
		BufferedImage image = null;
		URL url = UWKit.class.getResource("images/" + name);
		if (url != null) {
			try {
				image = ImageIO.read(url);
			} catch (IOException exc) {
				image = null;
			}
		}
		if (image == null) {
			System.err.println("UWKit: image '" + name + "' not found");
			image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		}
		return new SwingImage(image);
	}

	public static Canvas newCanvas(Canvas.OnPaintCallback callback) {
		return new SwingCanvas(callback);
	}

	// ---------------------------------------------------------------- derived variables

	/**
	 * Follows a * b. A value v written to it writes v / b to a.
	 */
	public static NumericVariable multiply(Variable a, Variable b) {
		return new ArithmeticVariable(a, b, false);
	}

	/**
	 * Follows a / b. A value v written to it writes v * b to a.
	 */
	public static NumericVariable divide(Variable a, Variable b) {
		return new ArithmeticVariable(a, b, true);
	}

	/**
	 * Follows the concatenation of the parts: Strings, and Variables whose values are taken as
	 * text.
	 */
	public static Variable concat(Object... parts) {
		SimpleVariable result = new SimpleVariable(concatText(parts));
		Observer observer = o -> result.setValue(concatText(parts));
		for (Object part : parts) {
			if (part instanceof Variable) {
				((Variable) part).addObserver(observer);
			}
		}
		return result;
	}

	private static String concatText(Object[] parts) {
		StringBuilder text = new StringBuilder();
		for (Object part : parts) {
			Object value = (part instanceof Variable) ? ((Variable) part).getValue() : part;
			if (value != null) {
				text.append(value);
			}
		}
		return text.toString();
	}

	// ---------------------------------------------------------------- dialogs and timing

	/**
	 * A modal dialog with a button for each non-null text; the callback (may be null) is told
	 * YES, NO or CANCEL after it closed, CANCEL when the window was closed. Returns after the
	 * dialog closed.
	 */
	public static void showInformationDialog(String title, String html, String yes, String no, String cancel, DialogCallback callback) {
		showDialog("OptionPane.informationIcon", title, html, yes, no, cancel, callback);
	}

	public static void showErrorDialog(String title, String html, String yes, String no, String cancel, DialogCallback callback) {
		showDialog("OptionPane.errorIcon", title, html, yes, no, cancel, callback);
	}

	public static void showConfirmDialog(String title, String html, String yes, String no, String cancel, DialogCallback callback) {
		showDialog("OptionPane.questionIcon", title, html, yes, no, cancel, callback);
	}

	/**
	 * Closes the open dialog, which answers NO.
	 */
	public static void closeDialog() {
		onEDT(() -> {
			if (m_OpenDialog != null) {
				m_OpenAnswer[0] = DialogOptions.NO;
				m_OpenDialog.dispose();
			}
		});
	}

	private static void showDialog(String icon, String title, String html, String yes, String no, String cancel, DialogCallback callback) {
		if (!SwingUtilities.isEventDispatchThread()) {
			invokeAndWait(() -> showDialog(icon, title, html, yes, no, cancel, callback));
			return;
		}
		Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
		DialogOptions[] answer = { DialogOptions.CANCEL };
		String text = (html == null) ? "" : html;
		if (!text.regionMatches(true, 0, "<html", 0, 5)) {
			text = "<html><body style='width: 340px'>" + text + "</body></html>";
		}
		JPanel content = new JPanel(new MigLayout("insets dialog, wrap 1", "[grow,fill]"));
		content.add(new JLabel(text, UIManager.getIcon(icon), JLabel.LEFT));
		JPanel buttons = new JPanel(new MigLayout("insets 0"));
		JButton last = null;
		String[] texts = { yes, no, cancel };
		DialogOptions[] options = DialogOptions.values();
		for (int i = 0; i < texts.length; i++) {
			if (texts[i] == null) {
				continue;
			}
			DialogOptions option = options[i];
			last = new JButton(texts[i]);
			last.addActionListener(e -> {
				answer[0] = option;
				dialog.dispose();
			});
			buttons.add(last, "sg buttons");
		}
		content.add(buttons, "right, gaptop 12");
		dialog.setContentPane(content);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		if (last != null) {
			// The focus goes to the last button, so a stray Space or Enter never answers YES to
			// a dialog that has other answers.
			final JButton focused = last;
			dialog.addWindowListener(new java.awt.event.WindowAdapter() {
				@Override
				public void windowOpened(java.awt.event.WindowEvent e) {
					focused.requestFocusInWindow();
				}
			});
		}
		JDialog previousDialog = m_OpenDialog;
		DialogOptions[] previousAnswer = m_OpenAnswer;
		m_OpenDialog = dialog;
		m_OpenAnswer = answer;
		try {
			dialog.setVisible(true);
		} finally {
			m_OpenDialog = previousDialog;
			m_OpenAnswer = previousAnswer;
		}
		if (callback != null) {
			callback.onClose(answer[0]);
		}
	}

	/**
	 * Calls back with the absolute path of the chosen file, or null when cancelled.
	 */
	public static void showFileDialog(String startDir, boolean save, FileDialogCallback callback) {
		if (!SwingUtilities.isEventDispatchThread()) {
			invokeAndWait(() -> showFileDialog(startDir, save, callback));
			return;
		}
		JFileChooser chooser = new JFileChooser((startDir == null || startDir.isEmpty()) ? null : startDir);
		Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		int result = save ? chooser.showSaveDialog(owner) : chooser.showOpenDialog(owner);
		String path = null;
		if (result == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
			path = chooser.getSelectedFile().getAbsolutePath();
		}
		if (callback != null) {
			callback.onFileSelected(path);
		}
	}

	/**
	 * Runs the runnable on the Swing thread after delayMs, then every periodMs when that is above
	 * 0.
	 */
	public static void scheduleInEDT(int delayMs, int periodMs, Runnable runnable) {
		Timer timer = new Timer((periodMs > 0) ? periodMs : Math.max(delayMs, 0), e -> runnable.run());
		timer.setInitialDelay(Math.max(delayMs, 0));
		timer.setRepeats(periodMs > 0);
		timer.start();
	}

	public static void beep() {
		Toolkit.getDefaultToolkit().beep();
	}

	// ---------------------------------------------------------------- shared by the widgets

	static void reportError(Exception exc, Variable var, Object value) {
		ErrorHandler handler = m_ErrorHandler;
		if (handler != null) {
			handler.handleException(exc, var, value);
		} else {
			System.err.println("UWKit: " + exc + " for value " + value);
		}
	}

	static void textFieldFocused(TextField field) {
		Consumer<TextField> callback = m_TextFieldCallback;
		if (callback != null) {
			callback.accept(field);
		}
	}

	/**
	 * Runs now when on the Swing thread, otherwise later on it.
	 */
	static void onEDT(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * Runs show on the Swing thread at once and after each change of the variable: a widget
	 * showing the variable follows it so.
	 */
	static void showOnEDT(Variable variable, Runnable show) {
		variable.addObserver(o -> onEDT(show));
	}

	private static void invokeAndWait(Runnable runnable) {
		try {
			SwingUtilities.invokeAndWait(runnable);
		} catch (InterruptedException exc) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException exc) {
			Throwable cause = exc.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		}
	}

	/**
	 * A value shown by a toggle, check box or combo box matches the variable's value when they
	 * are equal, when both are Numbers of the same numeric value, or when a Boolean meets a
	 * Number (true matching non-zero).
	 */
	static boolean matches(Object held, Object value) {
		if (held == value) {
			return true;
		}
		if (held == null || value == null) {
			return false;
		}
		if (held instanceof Number && value instanceof Number) {
			return ((Number) held).doubleValue() == ((Number) value).doubleValue();
		}
		if (held instanceof Boolean && value instanceof Number) {
			return ((Boolean) held).booleanValue() == (((Number) value).doubleValue() != 0);
		}
		if (held instanceof Number && value instanceof Boolean) {
			return ((Boolean) value).booleanValue() == (((Number) held).doubleValue() != 0);
		}
		return held.equals(value);
	}

	/**
	 * The number as a Double when template is one; otherwise as an Integer when it is whole and
	 * fits, a Double when not. The variables hold no other kinds of Number.
	 */
	static Number toKindOf(Number number, Object template) {
		double d = number.doubleValue();
		if (!(template instanceof Double) && d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
			return (int) d;
		}
		return d;
	}

	/**
	 * A DecimalFormat with English symbols, or the fallback when the pattern is null or bad.
	 */
	static Format newDecimalFormat(String pattern, Format fallback) {
		if (pattern == null) {
			return fallback;
		}
		try {
			return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
		} catch (IllegalArgumentException exc) {
			return fallback;
		}
	}
}
