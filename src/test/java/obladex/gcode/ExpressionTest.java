/*
 * Checks that each operator of a parsed SubExpression gives the right value and fetches its
 * parameter afresh on every evaluation.
 */
package obladex.gcode;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import obladex.gcode.Expression.Constant;
import obladex.gcode.Expression.Operator;
import obladex.gcode.Expression.ParamValue;
import obladex.gcode.Expression.SubExpression;

public class ExpressionTest
{
	@Test
	public void eachParsedOperatorEvaluatesAskingForParamsEachTime()
	{
		int[] asked = { 0 };
		// Each request for parameter p returns p times the running request count, so y gives 3, 6,
		// 9 and so on, and a cached value would show up as a wrong result.
		Expression.ParamValueEvaluator eval = p -> p * ++asked[0];
		Expression y = new ParamValue(3), x = new Constant(-2);
		Operator[] ops = { Operator.ADD, Operator.SUB, Operator.MUL, Operator.DIV, Operator.ATAN2, Operator.POWER, Operator.NEG, Operator.SIN };
		// Worked values: POWER gets y=18 and x=-2, so the result is 18^-2 = 1/(18*18). NEG gets 21
		// and ignores x. SIN gets 24.
		double[] expected = { 3 - 2, 6 + 2, 9 * -2, 12 / -2.0, Math.atan2(15, -2), 1 / (18.0 * 18), -21, Math.sin(24) };
		for (int i = 0; i < ops.length; i++)
			assertEquals(ops[i].toString(), expected[i], new SubExpression(y, ops[i], x).evaluate(eval), 1e-12);
		// Division by zero follows double arithmetic and gives infinity rather than throwing.
		assertEquals(Double.POSITIVE_INFINITY, new SubExpression(y, Operator.DIV, new Constant(0)).evaluate(eval), 0);
	}
}
