package com.obladex.uwk;

/**
 * An Observer that is handed the Variable that changed.
 */
public interface VariableObserver extends Observer {
	public void valueChanged(Variable variable);

	@Override
	default void valueChanged(Observable observable) {
		valueChanged((Variable) observable);
	}
}
