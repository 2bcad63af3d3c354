package com.obladex.uwk;

/**
 * The product a * b, or the quotient a / b, of two variables holding Numbers. A value written
 * to it is written back through a, in the Number kind that a holds.
 */
class ArithmeticVariable extends NumericVariable {
	private final Variable m_A;
	private final Variable m_B;
	private final boolean m_Divide;

	ArithmeticVariable(Variable a, Variable b, boolean divide) {
		super(0.0, null, null);
		m_A = a;
		m_B = b;
		m_Divide = divide;
		Observer observer = o -> fireChangeEvent();
		a.addObserver(observer);
		b.addObserver(observer);
	}

	/**
	 * A Double, or null while a or b holds no Number.
	 */
	@Override
	public Object getValue() {
		Object a = m_A.getValue();
		Object b = m_B.getValue();
		if (!(a instanceof Number) || !(b instanceof Number)) {
			return null;
		}
		double x = ((Number) a).doubleValue();
		double y = ((Number) b).doubleValue();
		return m_Divide ? (x / y) : (x * y);
	}

	@Override
	public void setValue(Object value) {
		validate(value);
		Object b = m_B.getValue();
		if (!(b instanceof Number)) {
			throw new InvalidValueException("Value " + b + " is not number");
		}
		double v = ((Number) value).doubleValue();
		double y = ((Number) b).doubleValue();
		m_A.setValue(UWKit.toKindOf(m_Divide ? (v * y) : (v / y), m_A.getValue()));
	}
}
