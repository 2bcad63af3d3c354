/*
 * Places two widgets side by side in a JSplitPane that lays them out continuously while the
 * divider is dragged.
 */
package com.obladex.uwk;

import com.obladex.uwk.widgets.SplitLayout;
import com.obladex.uwk.widgets.Widget;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * A JPanel holding two widgets side by side in a JSplitPane.
 */
class SwingSplitLayout extends JPanel implements SplitLayout {
	private static final long serialVersionUID = 1L;

	SwingSplitLayout(Widget left, Widget right) {
		super(new BorderLayout());
		// Both widgets must be Components, or the casts throw.
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, (Component) left, (Component) right);
		// Weight 0.5 shares any gained or lost width equally between the two sides.
		split.setResizeWeight(0.5);
		add(split, BorderLayout.CENTER);
	}
}
