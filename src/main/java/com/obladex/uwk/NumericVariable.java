/*
 * Holds a numeric value with optional lower and upper bounds, building on SimpleVariable's storage
 * and validation. One constructor derives the bounds from the boxed type of the initial value, and
 * the other takes them explicitly. validate runs the superclass checks first. It then rejects
 * non-Number values and any value whose double form falls outside a non-null bound. The typed
 * accessors cast the stored value to Number and convert it.
 */
package com.obladex.uwk;

public class NumericVariable extends SimpleVariable {
	private Number m_MinValue;
	private Number m_MaxValue;
	
	/**
	 * Bounds follow the runtime type of initialValue; for any other Number subclass both bounds
	 * stay null, so validate does no range check.
	 */
	public NumericVariable(Number initialValue) {
		super(initialValue);
		
		if (initialValue instanceof Byte) { 
			m_MinValue = Byte.MIN_VALUE;
			m_MaxValue = Byte.MAX_VALUE;
		}
		
		if (initialValue instanceof Short) { 
			m_MinValue = Short.MIN_VALUE;
			m_MaxValue = Short.MAX_VALUE;
		}

		if (initialValue instanceof Integer) { 
			m_MinValue = Integer.MIN_VALUE;
			m_MaxValue = Integer.MAX_VALUE;
		}
		
		if (initialValue instanceof Long) { 
			m_MinValue = Long.MIN_VALUE;
			m_MaxValue = Long.MAX_VALUE;
		}
		
		if (initialValue instanceof Float) { 
			// Negative MAX_VALUE is used because Float.MIN_VALUE is the smallest positive float,
			// not the most negative one.
			m_MinValue = -Float.MAX_VALUE;
			m_MaxValue = Float.MAX_VALUE;
		}
		
		if (initialValue instanceof Double) { 
			m_MinValue = -Double.MAX_VALUE;
			m_MaxValue = Double.MAX_VALUE;
		}		
	}
	
	/**
	 * A null minValue or maxValue leaves that side of the range unchecked.
	 */
	public NumericVariable(Number initialValue, Number minValue, Number maxValue) {
		super(initialValue);
		
		m_MinValue = minValue;
		m_MaxValue = maxValue;
	}
	
	@Override
	public void validate(Object newValue) {
		// Superclass checks run first, so their exceptions take precedence over the type and range
		// checks below.
		super.validate(newValue);
		
		if (!(newValue instanceof Number)) {
			throw new InvalidValueException("Value " + newValue + " is not number");
		}
		
		// Both the value and the bounds are compared as doubles, so long values beyond 2^53 are
		// compared after rounding.
		double numberValue = ((Number)newValue).doubleValue();
		
		if ((m_MinValue != null) && (numberValue < m_MinValue.doubleValue())) {
			throw new InvalidValueException("Value " + newValue + " is too small, minimum allowed is " + m_MinValue);
		}
		
		if ((m_MaxValue != null) && (numberValue > m_MaxValue.doubleValue())) {
			throw new InvalidValueException("Value " + newValue + " is too large, maximum allowed is " + m_MaxValue);
		}
	}
	
	/**
	 * Narrowing follows Number's conversion rules; a stored Integer 300 returns 44 here, because
	 * 300 minus 256 is 44.
	 */
	public byte byteValue() {
		return ((Number)getValue()).byteValue();
	}
	
	public short shortValue() {
		return ((Number)getValue()).shortValue();
	}
	
	public  int intValue() {
		return ((Number)getValue()).intValue();
	}
	
	public long longValue() {
		return ((Number)getValue()).longValue();
	}
		
	public float floatValue() {
		return ((Number)getValue()).floatValue();
	}
		
	public double doubleValue() {
		return ((Number)getValue()).doubleValue();
	}
}
