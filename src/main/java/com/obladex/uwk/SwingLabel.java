package com.obladex.uwk;

import com.obladex.uwk.widgets.Label;

import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A text, the text of a variable, or a picture.
 */
class SwingLabel extends JLabel implements Label {
	private static final long serialVersionUID = 1L;

	SwingLabel(String text) {
		super(text);
	}

	SwingLabel(Icon icon) {
		super(icon);
	}

	SwingLabel(Variable variable) {
		UWKit.showOnEDT(variable, () -> setText(Objects.toString(variable.getValue(), "")));
	}
}
