/*
 * Checks what NumericVariable refuses in setValue: values outside the range of its initial value's
 * type, values outside bounds given to the constructor, and non-numbers. Each refusal comes with
 * the message of the thrown InvalidValueException.
 */
package com.obladex.uwk;

import static org.junit.Assert.*;

import org.junit.Test;

public class NumericVariableTest {
	/** The message setValue refused value with, or null; a refused value is not stored. */
	private static String refusal(NumericVariable v, Object value) {
		// Kept so the test can check, by identity, that a refused value leaves the stored object
		// untouched.
		Object before = v.getValue();
		try {
			v.setValue(value);
			return null;
		} catch (InvalidValueException e) {
			assertSame(before, v.getValue());
			return e.getMessage();
		}
	}

	@Test
	public void valuesOutsideTheTypeRangeOrGivenBoundsAreRefused() {
		assertEquals("Value 128 is too large, maximum allowed is 127", refusal(new NumericVariable((byte) 0), 128));
		assertEquals("Value -129 is too small, minimum allowed is -128", refusal(new NumericVariable((byte) 0), -129));
		assertNull(refusal(new NumericVariable((byte) 0), -128));
		assertNull(refusal(new NumericVariable((byte) 0), 127));
		// 1L << 31 is 2147483648, one past the int maximum.
		assertNotNull(refusal(new NumericVariable(0), 1L << 31));
		assertNotNull(refusal(new NumericVariable(0f), -Float.MAX_VALUE * 2.0));
		assertNull(refusal(new NumericVariable(0f), -1.5));
		assertNull(refusal(new NumericVariable(0.0), -Double.MAX_VALUE));
		assertEquals("Value x is not number", refusal(new NumericVariable(0.0), "x"));
		// With a lower bound of 0 and no upper bound, -1 is refused. Yet 1e300 is accepted even
		// though the initial value 1 is an int.
		assertNotNull(refusal(new NumericVariable(1, 0, null), -1));
		assertNull(refusal(new NumericVariable(1, 0, null), 1e300));
		assertNull(refusal(new NumericVariable(1, null, 10), -1e300));
		assertNotNull(refusal(new NumericVariable(1, null, 10), 10.5));
	}
}
