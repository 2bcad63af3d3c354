package com.obladex.uwk.widgets;

public interface Button extends Widget {
	/**
	 * Follows the mouse: buttonPressed on press, buttonReleased on release.
	 */
	public interface ButtonListener {
		public void buttonPressed(Button button);

		public void buttonReleased(Button button);
	}

	public void addButtonListener(ButtonListener listener);

	/**
	 * The listener runs on each click.
	 */
	public void addActionListener(ActionListener listener);

	public String getText();

	public void setText(String text);
}
