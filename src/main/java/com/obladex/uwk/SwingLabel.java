package com.obladex.uwk;

import com.obladex.uwk.widgets.Label;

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

	SwingLabel(final Variable variable) {
		variable.addObserver(new Observer() {
			@Override
			public void valueChanged(Observable observable) {
				final Object value = variable.getValue();
				UWKit.onEDT(new Runnable() {
					@Override
					public void run() {
						setText((value == null) ? "" : value.toString());
					}
				});
			}
		});
	}
}
