package obladex.gcode;

/**
 * An expression tree node. The base class evaluates to 0.0; subclasses override evaluate.
 */
public class Expression
{
	public static enum Operator
	{
		ADD, SUB, MUL, DIV, ATAN2, POWER, NEG, SIN
	}

	public interface ParamValueEvaluator
	{
		double paramValue(int param);
	}

	public static class Constant extends Expression
	{
		public final double m_Value;

		public Constant(double value)
		{
			m_Value = value;
		}

		@Override
		public double evaluate(ParamValueEvaluator eval)
		{
			return m_Value;
		}
	}

	public static class ParamValue extends Expression
	{
		public final int m_Param;

		public ParamValue(int param)
		{
			m_Param = param;
		}

		@Override
		public double evaluate(ParamValueEvaluator eval)
		{
			// The evaluator is asked again on every evaluation, and nothing is cached.
			return eval.paramValue(m_Param);
		}
	}

	public static class SubExpression extends Expression
	{
		public final Expression	m_Operand1;
		public final Operator		m_Operator;
		public final Expression	m_Operand2;

		public SubExpression(Expression o1, Operator op, Expression o2)
		{
			m_Operand1 = o1;
			m_Operator = op;
			m_Operand2 = o2;
		}

		@Override
		public double evaluate(ParamValueEvaluator eval)
		{
			// The left operand is evaluated before the right. DIV follows double rules, so
			// dividing by zero gives infinity or NaN, not an exception. ATAN2 takes operand 1 as y
			// and operand 2 as x. NEG and SIN take operand 1 alone, SIN in radians as ATAN2 gives.
			switch (m_Operator)
			{
			case ADD:
				return m_Operand1.evaluate(eval) + m_Operand2.evaluate(eval);
			case SUB:
				return m_Operand1.evaluate(eval) - m_Operand2.evaluate(eval);
			case MUL:
				return m_Operand1.evaluate(eval) * m_Operand2.evaluate(eval);
			case DIV:
				return m_Operand1.evaluate(eval) / m_Operand2.evaluate(eval);
			case ATAN2:
				return Math.atan2(m_Operand1.evaluate(eval),	m_Operand2.evaluate(eval));
			case POWER:
				return Math.pow(m_Operand1.evaluate(eval), m_Operand2.evaluate(eval));
			case NEG:
				return -m_Operand1.evaluate(eval);
			case SIN:
				return Math.sin(m_Operand1.evaluate(eval));
			default:
				throw new IllegalArgumentException("BUG - bad operator " + m_Operator);
			}
		}
	}

	public double evaluate(ParamValueEvaluator eval)
	{
		return 0.0;
	}
}
