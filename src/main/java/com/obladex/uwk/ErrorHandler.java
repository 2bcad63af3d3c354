package com.obladex.uwk;

/**
 * Receives the exceptions, such as a rejected value, that the kit catches for a variable.
 */
public interface ErrorHandler {
	public void handleException(Exception exc, Variable var, Object obj);
}
