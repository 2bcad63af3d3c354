package com.obladex.uwk;

import com.obladex.uwk.widgets.ActionListener;
import com.obladex.uwk.widgets.ToggleButton;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JToggleButton;

/**
 * A toggle bound to a variable. It shows as selected while the variable holds its value. A
 * click writes the value, or the deselected value when the toggle has one and the variable
 * already holds the value; the action listeners then run, highest priority first. A listener
 * that throws refuses the click: the variable gets its former value back.
 */
class SwingToggleButton extends JToggleButton implements ToggleButton {
	private static final long serialVersionUID = 1L;
	private final Variable m_Variable;
	private final Object m_Value;
	private final boolean m_HasDeselectedValue;
	private final Object m_DeselectedValue;
	private final Color m_Color;
	private final List<ActionListener> m_Listeners = new ArrayList<ActionListener>();
	private final List<Integer> m_Priorities = new ArrayList<Integer>();

	SwingToggleButton(String style, Variable variable, String text, Object value, boolean hasDeselectedValue, Object deselectedValue) {
		super(SwingButton.styleText(style, text));
		m_Variable = variable;
		m_Value = value;
		m_HasDeselectedValue = hasDeselectedValue;
		m_DeselectedValue = deselectedValue;
		m_Color = SwingButton.styleColor(style);
		if (m_Color != null) {
			setContentAreaFilled(false);
		}
		super.addActionListener(e -> clicked());
		UWKit.showOnEDT(variable, this::showVariable);
	}

	private void showVariable() {
		setSelected(UWKit.matches(m_Variable.getValue(), m_Value));
	}

	private void clicked() {
		Object oldValue = m_Variable.getValue();
		Object newValue = m_Value;
		if (m_HasDeselectedValue && UWKit.matches(m_Variable.getValue(), m_Value)) {
			newValue = m_DeselectedValue;
		}
		boolean accepted = true;
		try {
			m_Variable.setValue(newValue);
		} catch (InvalidValueException exc) {
			accepted = false;
			UWKit.reportError(exc, m_Variable, newValue);
		} catch (RuntimeException exc) {
			UWKit.reportError(exc, m_Variable, newValue);
		}
		showVariable();
		if (!accepted) {
			return;
		}
		ActionListener[] listeners;
		synchronized (m_Listeners) {
			listeners = m_Listeners.toArray(new ActionListener[0]);
		}
		for (ActionListener listener : listeners) {
			try {
				listener.onAction();
			} catch (RuntimeException exc) {
				UWKit.reportError(exc, m_Variable, newValue);
				// A listener that refuses the click leaves the variable as it was.
				m_Variable.setValue(oldValue);
				return;
			}
		}
	}

	@Override
	public void addActionListener(ActionListener listener) {
		addActionListener(listener, 0);
	}

	@Override
	public void addActionListener(ActionListener listener, int priority) {
		synchronized (m_Listeners) {
			int i = 0;
			while (i < m_Priorities.size() && m_Priorities.get(i) >= priority) {
				i++;
			}
			m_Listeners.add(i, listener);
			m_Priorities.add(i, priority);
		}
	}

	/**
	 * A coloured toggle shows its colour when selected and a muted colour otherwise.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		if (m_Color != null) {
			Color fill = m_Color;
			if (!isSelected()) {
				fill = new Color((m_Color.getRed() + 2 * 176) / 3, (m_Color.getGreen() + 2 * 176) / 3, (m_Color.getBlue() + 2 * 176) / 3);
			}
			if (getModel().isPressed()) {
				fill = fill.darker();
			}
			g.setColor(fill);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (isSelected()) {
				g.setColor(m_Color.darker().darker());
				g.drawRect(2, 2, getWidth() - 5, getHeight() - 5);
				g.drawRect(3, 3, getWidth() - 7, getHeight() - 7);
			}
		}
		super.paintComponent(g);
	}
}
