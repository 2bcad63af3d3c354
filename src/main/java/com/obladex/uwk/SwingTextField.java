package com.obladex.uwk;

import com.obladex.uwk.widgets.FocusListener;
import com.obladex.uwk.widgets.TextField;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Objects;

import javax.swing.JTextField;

/**
 * A field bound to a variable. It shows the value, formatted when it is a Number. Enter
 * commits the edited text, and so does focus loss for a numeric variable; a String variable
 * commits on Enter only, because writing it may run the text (the status line does). A rejected
 * value goes to the error handler and the field shows the stored value again.
 */
class SwingTextField extends JTextField implements TextField {
	private static final long serialVersionUID = 1L;
	private final Variable m_Variable;
	private volatile Format m_Format;
	private String m_ShownText = "";

	/**
	 * The format is a java.text.Format, a Variable or String holding a DecimalFormat pattern,
	 * or null for the default number format.
	 */
	SwingTextField(Variable variable, double fontSize, int columns, Object format) {
		super(columns);
		m_Variable = variable;
		if (fontSize > 0) {
			setFont(getFont().deriveFont((float) fontSize));
		}
		if (format instanceof Format) {
			m_Format = (Format) format;
		} else if (format instanceof String) {
			m_Format = UWKit.newDecimalFormat((String) format, null);
		} else if (format instanceof Variable) {
			Variable pattern = (Variable) format;
			pattern.addObserver(o -> {
				m_Format = UWKit.newDecimalFormat(Objects.toString(pattern.getValue(), null), m_Format);
				UWKit.onEDT(() -> showVariable(false));
			});
		}
		if (isNumeric()) {
			setHorizontalAlignment(RIGHT);
		}
		addActionListener(e -> commit());
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				UWKit.textFieldFocused(SwingTextField.this);
			}

			@Override
			public void focusLost(FocusEvent e) {
				if (isNumeric()) {
					commit();
				}
			}
		});
		UWKit.showOnEDT(variable, () -> showVariable(false));
		showVariable(true);
	}

	private boolean isNumeric() {
		return (m_Variable instanceof NumericVariable) || (m_Variable.getValue() instanceof Number);
	}

	/**
	 * Text that the user is editing in the focused field is kept unless force is set.
	 */
	private void showVariable(boolean force) {
		if (!force && isFocusOwner() && !getText().equals(m_ShownText)) {
			return;
		}
		m_ShownText = format(m_Variable.getValue());
		setText(m_ShownText);
	}

	private String format(Object value) {
		if (value == null) {
			return "";
		}
		if (!(value instanceof Number)) {
			return value.toString();
		}
		return numberFormat().format(value);
	}

	private Format numberFormat() {
		Format format = m_Format;
		return (format != null) ? format : UWKit.newDecimalFormat("0.0#########", null);
	}

	private Object parse(String text) {
		if (!isNumeric()) {
			return text;
		}
		String source = text.trim();
		ParsePosition pos = new ParsePosition(0);
		Object parsed = numberFormat().parseObject(source, pos);
		if (!(parsed instanceof Number) || pos.getIndex() != source.length()) {
			throw new InvalidValueException("'" + source + "' is not a number");
		}
		return UWKit.toKindOf((Number) parsed, m_Variable.getValue());
	}

	/**
	 * Writes the edited text to the variable, then shows the stored value again.
	 */
	private void commit() {
		String text = getText();
		if (!text.equals(m_ShownText)) {
			Object value = text;
			try {
				value = parse(text);
				m_Variable.setValue(value);
			} catch (RuntimeException exc) {
				UWKit.reportError(exc, m_Variable, value);
			}
		}
		showVariable(true);
	}

	@Override
	public void setColor(int foreground, int background) {
		setForeground(new Color(foreground));
		setCaretColor(new Color(foreground));
		setBackground(new Color(background));
	}

	@Override
	public void addFocusListener(final FocusListener listener) {
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				listener.focusGained(SwingTextField.this);
			}

			@Override
			public void focusLost(FocusEvent e) {
				listener.focusLost(SwingTextField.this);
			}
		});
	}
}
