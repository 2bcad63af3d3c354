package com.obladex.uwk;

import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.Widget;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * A JPanel laid out by MigLayout. A scrolling one keeps its widgets in an inner panel inside a
 * JScrollPane.
 */
class SwingLayout extends JPanel implements Layout {
	private static final long serialVersionUID = 1L;
	private final JPanel m_Content;

	SwingLayout(String constraints, boolean scroll) {
		if (scroll) {
			setLayout(new BorderLayout());
			JPanel content = new JPanel(new MigLayout(constraints));
			// Not a validate root: widgets added inside lay out the panels around it as well.
			add(new JScrollPane(content) {
				private static final long serialVersionUID = 1L;

				@Override
				public boolean isValidateRoot() {
					return false;
				}
			}, BorderLayout.CENTER);
			m_Content = content;
		} else {
			setLayout(new MigLayout(constraints));
			m_Content = this;
		}
	}

	@Override
	public void add(Widget widget) {
		add(widget, null);
	}

	@Override
	public void add(Widget widget, String constraints) {
		m_Content.add((Component) widget, constraints);
		relayout();
	}

	@Override
	public void remove(Widget widget) {
		m_Content.remove((Component) widget);
		relayout();
	}

	@Override
	public void relayout() {
		if (m_Content != this) {
			m_Content.revalidate();
		}
		revalidate();
		repaint();
	}
}
