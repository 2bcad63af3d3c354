package com.obladex.uwk;

/**
 * Throws InvalidValueException for a value that must not be stored.
 */
public interface Validator {
	public void validate(Object value);
}
