/*
 * A no-argument callback that Button and ToggleButton accept through addActionListener.
 */
package com.obladex.uwk.widgets;

public interface ActionListener {
	public void onAction();
}
