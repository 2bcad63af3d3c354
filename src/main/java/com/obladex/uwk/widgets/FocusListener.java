/*
 * Handed the widget that gained or lost focus; TextField.addFocusListener takes one.
 */
package com.obladex.uwk.widgets;

public interface FocusListener {
	public void focusGained(Widget widget);

	public void focusLost(Widget widget);
}
