/*
 * Holds one value, with an optional validator and a list of observers. setValue validates first,
 * then stores and notifies only when the value differs by Objects.equals, so writing null over
 * null or an equal value does nothing. A new observer is called at once, so it can read the
 * current value without waiting for a change.
 */
package com.obladex.uwk;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A Variable that holds its value. Observers are told of each change to another value.
 */
public class SimpleVariable implements Variable {
	private Object m_Value;
	private Validator m_Validator;
	private final List<Observer> m_Observers = new ArrayList<Observer>();

	public SimpleVariable(Object initialValue) {
		m_Value = initialValue;
	}

	@Override
	public Object getValue() {
		return m_Value;
	}

	@Override
	public synchronized void setValue(Object value) {
		validate(value);
		if (Objects.equals(m_Value, value)) {
			return;
		}
		m_Value = value;
		fireChangeEvent();
	}

	@Override
	public void validate(Object value) {
		if (m_Validator != null) {
			m_Validator.validate(value);
		}
	}

	/**
	 * The validator is run once on the current value.
	 */
	@Override
	public void setValidator(Validator validator) {
		m_Validator = validator;
		if (validator != null) {
			// The validator is kept even when the current value fails, so the caller gets the
			// exception with the validator already installed.
			validator.validate(getValue());
		}
	}

	@Override
	public void addObserver(Observer observer) {
		synchronized (m_Observers) {
			m_Observers.add(observer);
		}
		// The call is made outside the observer lock.
		observer.valueChanged(this);
	}

	@Override
	public void removeObserver(Observer observer) {
		synchronized (m_Observers) {
			m_Observers.remove(observer);
		}
	}

	@Override
	public void fireChangeEvent() {
		Observer[] observers;
		synchronized (m_Observers) {
			// Observers are copied under the lock and called outside it, so an observer may add or
			// remove observers while being notified.
			observers = m_Observers.toArray(new Observer[0]);
		}
		for (Observer observer : observers) {
			observer.valueChanged(this);
		}
	}

	@Override
	public String toString() {
		return String.valueOf(getValue());
	}
}
