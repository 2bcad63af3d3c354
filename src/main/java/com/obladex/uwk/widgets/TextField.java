package com.obladex.uwk.widgets;

/**
 * A field bound to a variable. On the desktop it is a javax.swing.JTextField.
 */
public interface TextField extends Widget {
	public void setEditable(boolean editable);

	/**
	 * Colours are 0xRRGGBB.
	 */
	public void setColor(int foreground, int background);

	public void addFocusListener(FocusListener listener);
}
