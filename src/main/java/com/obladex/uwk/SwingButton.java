package com.obladex.uwk;

import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.Button;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * A push button. The style at most picks a background colour; a style that draws its text
 * as a picture elsewhere gets a short text here when the given text is empty.
 */
class SwingButton extends JButton implements Button {
	private static final long serialVersionUID = 1L;

	SwingButton(String style, String text) {
		super(styleText(style, text));
		Color color = styleColor(style);
		if (color != null) {
			setBackground(color);
		}
		if (style != null && style.contains("small")) {
			setMargin(new Insets(1, 4, 1, 4));
		}
	}

	/**
	 * A line break in the text starts a new line.
	 */
	@Override
	public void setText(String text) {
		super.setText((text != null && text.contains("\n")) ? "<html>" + text.replace("\n", "<br>") + "</html>" : text);
	}

	/**
	 * A press that loses the focus, as to a dialog opened while the button is held, ends
	 * without an action.
	 */
	@Override
	protected void processFocusEvent(FocusEvent e) {
		if (e.getID() == FocusEvent.FOCUS_LOST) {
			getModel().setArmed(false);
		}
		super.processFocusEvent(e);
	}

	/**
	 * The listener comes before Swing's own, so a release reaches it before the action runs.
	 */
	@Override
	public void addButtonListener(final ButtonListener listener) {
		MouseListener[] others = getMouseListeners();
		for (MouseListener other : others) {
			removeMouseListener(other);
		}
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e) && isEnabled()) {
					listener.buttonPressed(SwingButton.this);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e) && isEnabled()) {
					listener.buttonReleased(SwingButton.this);
				}
			}
		});
		for (MouseListener other : others) {
			addMouseListener(other);
		}
	}

	/**
	 * An exception thrown by the listener goes to the error handler.
	 */
	@Override
	public void addActionListener(ActionListener listener) {
		addActionListener(e -> {
			try {
				listener.onAction();
			} catch (RuntimeException exc) {
				UWKit.reportError(exc, null, null);
			}
		});
	}

	/**
	 * Green, red, yellow, blue or white when the style names it, otherwise null.
	 */
	static Color styleColor(String style) {
		if (style == null) {
			return null;
		}
		String s = style.toLowerCase();
		if (s.contains("green")) {
			return new Color(0x5cb85c);
		}
		if (s.contains("red")) {
			return new Color(0xe0504a);
		}
		if (s.contains("yellow")) {
			return new Color(0xf0c93c);
		}
		if (s.contains("blue")) {
			return new Color(0x5aaee0);
		}
		if (s.contains("white")) {
			return Color.WHITE;
		}
		return null;
	}

	/**
	 * The text, or when it is empty a short text for the styles that stand for a fixed function.
	 */
	static String styleText(String style, String text) {
		if (text != null && !text.isEmpty()) {
			return text;
		}
		if (style == null) {
			return text;
		}
		switch (style) {
		case "off_button":
			return "QUIT";
		case "button_spindle":
			return "SPINDLE";
		case "button_M1":
			return "M1";
		case "button_xyz":
			return "XYZ/ABC";
		case "feedratemm":
			return "mm/min";
		case "feedrateinch":
			return "inch/min";
		case "button_capslock":
			return "SHIFT";
		default:
			return text;
		}
	}
}
