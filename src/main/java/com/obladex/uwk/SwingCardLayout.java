package com.obladex.uwk;

import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.Widget;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

/**
 * A JPanel that shows one named card at a time.
 */
class SwingCardLayout extends JPanel implements CardLayout {
	private static final long serialVersionUID = 1L;
	private final java.awt.CardLayout m_Cards = new java.awt.CardLayout();
	private final Set<String> m_Names = new HashSet<String>();

	SwingCardLayout() {
		setLayout(m_Cards);
	}

	@Override
	public void addCard(String name, Widget card) {
		if (card == null) {
			return;
		}
		m_Names.add(name);
		add((Component) card, name);
		revalidate();
	}

	@Override
	public void selectCard(final String name) {
		UWKit.onEDT(new Runnable() {
			@Override
			public void run() {
				if (m_Names.contains(name)) {
					m_Cards.show(SwingCardLayout.this, name);
				}
			}
		});
	}
}
