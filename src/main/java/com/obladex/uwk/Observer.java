/*
 * Called by an Observable, passing itself, when it is registered and on each change.
 */
package com.obladex.uwk;

public interface Observer {
	public void valueChanged(Observable observable);
}
