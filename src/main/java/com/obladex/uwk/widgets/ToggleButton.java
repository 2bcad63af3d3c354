package com.obladex.uwk.widgets;

/**
 * A button bound to a variable: it shows as selected while the variable holds the button's value.
 */
public interface ToggleButton extends Widget {
	/**
	 * Changes only the shown state; the variable is not written.
	 */
	public void setSelected(boolean selected);

	public void addActionListener(ActionListener listener);

	/**
	 * Listeners with a higher priority run first on a click; the default priority is 0.
	 */
	public void addActionListener(ActionListener listener, int priority);
}
