package com.obladex.uwk.widgets;

/**
 * Shows one of its named cards at a time.
 */
public interface CardLayout extends Widget {
	public void addCard(String name, Widget card);

	/**
	 * An unknown name leaves the shown card as it is.
	 */
	public void selectCard(String name);
}
