/*
 * Binds a JComboBox to a variable by position: label i stands for values[i]. showVariable selects
 * the first label whose value matches the variable, or none, and sets m_Showing so that selection
 * is not written back. chosen writes the picked value, reports a rejection, then shows the stored
 * value again.
 */
package com.obladex.uwk;

import com.obladex.uwk.widgets.ComboBox;

import javax.swing.JComboBox;

/**
 * A choice of labels bound to a variable: the label whose value the variable holds is shown,
 * and choosing a label writes its value.
 */
class SwingComboBox extends JComboBox<String> implements ComboBox {
	private static final long serialVersionUID = 1L;
	private final Variable m_Variable;
	private final Object[] m_Values;
	private boolean m_Showing;

	SwingComboBox(Variable variable, Object[] labels, Object[] values) {
		m_Variable = variable;
		// Copied so later changes to the caller's array leave the mapping as it was.
		m_Values = values.clone();
		for (Object label : labels) {
			addItem(String.valueOf(label));
		}
		addActionListener(e -> chosen());
		UWKit.showOnEDT(variable, this::showVariable);
	}

	private void showVariable() {
		Object value = m_Variable.getValue();
		int index = -1;
		// Labels without a value, or values without a label, never match.
		for (int i = 0; i < m_Values.length && i < getItemCount(); i++) {
			if (UWKit.matches(value, m_Values[i])) {
				index = i;
				break;
			}
		}
		m_Showing = true;
		try {
			setSelectedIndex(index);
		} finally {
			m_Showing = false;
		}
	}

	private void chosen() {
		int index = getSelectedIndex();
		if (m_Showing || index < 0 || index >= m_Values.length) {
			return;
		}
		try {
			m_Variable.setValue(m_Values[index]);
		} catch (RuntimeException exc) {
			UWKit.reportError(exc, m_Variable, m_Values[index]);
		}
		showVariable();
	}
}
