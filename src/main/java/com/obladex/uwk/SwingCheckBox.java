package com.obladex.uwk;

import com.obladex.uwk.widgets.Widget;

import javax.swing.JCheckBox;

/**
 * A check box bound to a variable: ticked while the variable holds the selected value; a click
 * writes the other value.
 */
class SwingCheckBox extends JCheckBox implements Widget {
	private static final long serialVersionUID = 1L;
	private final Variable m_Variable;
	private final Object m_SelectedValue;
	private final Object m_DeselectedValue;

	SwingCheckBox(Variable variable, String text, Object selectedValue, Object deselectedValue) {
		super(text);
		m_Variable = variable;
		m_SelectedValue = selectedValue;
		m_DeselectedValue = deselectedValue;
		addActionListener(e -> clicked());
		UWKit.showOnEDT(variable, this::showVariable);
	}

	private void showVariable() {
		setSelected(UWKit.matches(m_Variable.getValue(), m_SelectedValue));
	}

	private void clicked() {
		Object newValue = UWKit.matches(m_Variable.getValue(), m_SelectedValue) ? m_DeselectedValue : m_SelectedValue;
		try {
			m_Variable.setValue(newValue);
		} catch (RuntimeException exc) {
			UWKit.reportError(exc, m_Variable, newValue);
		}
		showVariable();
	}
}
