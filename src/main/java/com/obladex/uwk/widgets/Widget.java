package com.obladex.uwk.widgets;

/**
 * Something that a Layout shows. On the desktop every widget is a Swing component, so a Widget
 * may be cast to java.awt.Component.
 */
public interface Widget {
	public void setVisible(boolean visible);
}
