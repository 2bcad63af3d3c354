package com.obladex.uwk.widgets;

/**
 * A panel that places its widgets by MigLayout constraint strings. On the desktop it is a
 * javax.swing.JPanel.
 */
public interface Layout extends Widget {
	public void add(Widget widget);

	public void add(Widget widget, String constraints);

	public void remove(Widget widget);

	/**
	 * Lays the panel out again after widgets were added or removed.
	 */
	public void relayout();
}
