/*
 * Unchecked exception that variables, validators and fields throw to reject a value.
 */
package com.obladex.uwk;

public class InvalidValueException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InvalidValueException(String message) {
		super(message);
	}
}
