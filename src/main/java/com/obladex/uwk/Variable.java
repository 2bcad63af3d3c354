package com.obladex.uwk;

/**
 * A value that widgets show and edit, and that observers follow.
 */
public interface Variable extends Observable {
	public Object getValue();

	/**
	 * The value is validated first; a rejected value is not stored and throws
	 * InvalidValueException.
	 */
	public void setValue(Object value);

	public void validate(Object value);

	public void setValidator(Validator validator);

	public void fireChangeEvent();
}
