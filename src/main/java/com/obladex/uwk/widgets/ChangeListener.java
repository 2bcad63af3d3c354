/*
 * A callback whose one method, stateChanged, receives an untyped Object argument.
 */
package com.obladex.uwk.widgets;

public interface ChangeListener {
	public void stateChanged(Object arg);
}
