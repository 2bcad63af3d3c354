/*
 * Checks Machcode's doubly linked list operations and the points ArcMove lays out along an arc.
 * assertLinked checks the forward and back link of a pair together. The first test builds a short
 * list, then checks that misuse throws a specific exception class. The second compares
 * counter-clockwise and clockwise arcs between the same ends.
 */
package obladex.gcode;

import static org.junit.Assert.*;

import org.junit.Test;

import obladex.gcode.Machcode.ArcMove;
import obladex.gcode.Machcode.SegmentType;

public class MachcodeTest
{
	private static void assertLinked(Machcode a, Machcode b)
	{
		assertSame(b, a.m_Next);
		assertSame(a, b.m_Prev);
	}

	@Test
	public void appendAndInsertLinkBothWaysAndMisuseThrows()
	{
		Machcode start = new Machcode.MachCodeStartNode(new double[6]);
		Machcode a = new Machcode(SegmentType.DWELL, null), b = new Machcode(SegmentType.STOP, null), c = new Machcode(SegmentType.PAUSE, null);
		start.append(a);
		start.append(b);
		// append adds at the tail, giving start, a, b; insert puts c right after a.
		a.insert(c);
		assertLinked(start, a);
		assertLinked(a, c);
		assertLinked(c, b);
		// Inserting after the last node b throws NullPointerException. Appending c, which is
		// already linked, throws IllegalArgumentException, and so does building an ArcMove with a
		// linear type.
		Runnable[] misuse = { () -> b.insert(new Machcode(SegmentType.STOP, null)), () -> a.append(c),
				() -> new ArcMove(null, 0, 0, 0, 0, new double[3], new double[3], SegmentType.MOVE_LINEAR) };
		Class<?>[] thrown = { NullPointerException.class, IllegalArgumentException.class, IllegalArgumentException.class };
		for (int i = 0; i < misuse.length; i++)
			try
			{
				misuse[i].run();
				fail("misuse " + i);
			}
			catch (RuntimeException e)
			{
				assertSame(thrown[i], e.getClass());
			}
	}

	@Test
	public void arcPointsRunFromStartToEndOnTheRadiusCcwShortCwLong()
	{
		double[] s = { 10, 0, 0 }, e = { 0, 10, -4 };
		double h = Math.sqrt(50);
		// The arc runs around the origin from (10,0,0) to (0,10,-4). CCW covers a quarter turn and
		// CW three quarters.
		double[][] ccw = ArcMove.getArcPoints(0, s, e, new double[3], 0.01, false);
		double[][] cw = ArcMove.getArcPoints(0, s, e, new double[3], 0.01, true);
		for (double[][] p : new double[][][] { ccw, cw })
		{
			assertArrayEquals(s, p[0], 1e-9);
			assertArrayEquals(e, p[p.length - 1], 1e-9);
			for (double[] q : p)
				assertEquals(10, Math.hypot(q[0], q[1]), 1e-9);
		}
		// A quarter turn has 16 segments, so point 8 is at 45 degrees, (h,h), with Z halfway at
		// -2. Three quarters have 51 segments, so 17 per quarter puts points 17 and 34 at (0,-10)
		// and (-10,0).
		assertEquals(17, ccw.length);
		assertArrayEquals(new double[] { h, h, -2 }, ccw[8], 1e-9);
		assertEquals(52, cw.length);
		assertArrayEquals(new double[] { 0, -10 }, new double[] { cw[17][0], cw[17][1] }, 1e-9);
		assertArrayEquals(new double[] { -10, 0 }, new double[] { cw[34][0], cw[34][1] }, 1e-9);
	}
}
