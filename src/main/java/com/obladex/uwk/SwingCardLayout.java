package com.obladex.uwk;

import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.Widget;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * A JPanel that shows one named card at a time.
 */
class SwingCardLayout extends JPanel implements CardLayout {
	private static final long serialVersionUID = 1L;
	private final java.awt.CardLayout m_Cards = new java.awt.CardLayout();
	private String m_Selected;

	SwingCardLayout() {
		setLayout(m_Cards);
	}

	@Override
	public void addCard(String name, Widget card) {
		add((Component) card, name);
		if (name.equals(m_Selected)) {
			m_Cards.show(this, name);
		}
		revalidate();
	}

	/**
	 * A name not added yet shows once its card is added.
	 */
	@Override
	public void selectCard(String name) {
		UWKit.onEDT(() -> {
			m_Selected = name;
			m_Cards.show(this, name);
		});
	}
}
