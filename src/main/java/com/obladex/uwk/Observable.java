package com.obladex.uwk;

/**
 * Something that tells its observers when it changes.
 */
public interface Observable {
	/**
	 * The observer is notified once at once, then on every change.
	 */
	public void addObserver(Observer observer);

	public void removeObserver(Observer observer);
}
