package com.obladex.uwk.widgets;

/**
 * Shows one of its named cards at a time.
 */
public interface CardLayout extends Widget {
	public void addCard(String name, Widget card);

	/**
	 * A name not added yet leaves the shown card as it is until a card of that name is added.
	 */
	public void selectCard(String name);
}
