/*
 * Compiles short G-code programs with the Interpreter against a MachState and inspects the
 * resulting linked list of Machcode nodes. compile follows m_Next from the returned start node
 * into a list, moves keeps the move nodes after START, and assertLeading compares only the first
 * coordinates. The tests cover node order and ids, inch units and incremental mode, work offsets
 * and tool length, radius compensation, parameter expressions with list copying, coolant, and
 * where errors are reported.
 */
package obladex.gcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import obladex.gcode.Machcode.SegmentType;

public class InterpreterTest
{
	/**
	 * JUnit makes a new instance for each test, so values a test presets here affect only its own
	 * compile.
	 */
	private final MachState m_State = new MachState();

	private List<Machcode> compile(String program) throws Parser.ParseException
	{
		List<Machcode> nodes = new ArrayList<>();
		// The map key becomes the file name in each node's FilePos.
		for (Machcode node = new Interpreter(m_State).compile(Collections.singletonMap("prog.nc", program.getBytes())); node != null; node = node.m_Next)
			nodes.add(node);
		return nodes;
	}

	/** The move nodes in list order. */
	private List<Machcode> moves(List<Machcode> nodes)
	{
		List<Machcode> moves = new ArrayList<>();
		for (Machcode node : nodes)
			if (node instanceof Machcode.MoveCode && node.m_Type != SegmentType.START)
				moves.add(node);
		return moves;
	}

	/** Compares the leading coordinates of actual. */
	private static void assertLeading(double[] expected, double[] actual)
	{
		// Truncates actual to the length of expected, so any later axes are ignored.
		assertArrayEquals(expected, Arrays.copyOf(actual, expected.length), 1e-6);
	}

	@Test
	public void linesArcsDwellAndMessageBecomeNodesInOrder() throws Exception
	{
		// A preset Z of 3 appears in the start node's position.
		m_State.m_AxisPosition[2] = 3;
		List<Machcode> nodes = compile("G0 X10\nG1 X20 F600\nG2 X30 Y10 J10\nG3 X20 Y20 I-10 (MSG, hi)\nG4 P1.5\nG18 G2 Z-7 K-5\nM2\nG1 X99");
		assertArrayEquals(new double[] { 0, 0, 3, 0, 0, 0 }, nodes.get(0).getPosition(), 0);
		for (int i = 0; i < nodes.size(); i++)
			assertEquals(i, nodes.get(i).m_MachCodeID);
		List<Machcode> moves = moves(nodes);
		assertEquals(5, moves.size());
		assertLeading(new double[] { 10, 0, 3 }, moves.get(0).getPosition());
		assertEquals(0, moves.get(0).getVelocity(), 0);
		// G0 carries velocity 0. F600 per minute becomes 600/60 = 10 per second.
		assertEquals(10, moves.get(1).getVelocity(), 1e-9);
		assertEquals(SegmentType.MOVE_ARC_CW, moves.get(2).m_Type);
		assertLeading(new double[] { 30, 10, 3 }, moves.get(2).getPosition());
		// From (20,0), J10 puts the centre at (20,10).
		assertLeading(new double[] { 20, 10, 3 }, moves.get(2).getCenter());
		assertEquals(SegmentType.MOVE_ARC_CCW, moves.get(3).m_Type);
		// From (30,10), I-10 gives the centre (20,10).
		assertLeading(new double[] { 20, 10 }, moves.get(3).getCenter());
		// File lines are counted from 1.
		assertEquals(new FilePos("prog.nc", 4), moves.get(3).m_FilePos);
		// The message node comes just before the move on the same line, and the G4 dwell node
		// follows it.
		Machcode message = nodes.get(nodes.indexOf(moves.get(3)) - 1);
		assertEquals("hi", ((Machcode.OperatorMessage) message).m_Message);
		Machcode dwell = nodes.get(nodes.indexOf(moves.get(3)) + 1);
		assertEquals(1.5, ((Machcode.Dwell) dwell).m_DwellTime, 0);
		// G18 works in (Z, X): G2 from Z3 to Z-7 around Z-2 passes X15, clockwise seen from +Y
		Machcode arc = moves.get(4);
		// G18 is reported as plane 1.
		assertEquals(1, arc.getPlane());
		double[][] points = Machcode.ArcMove.getArcPoints(1, moves.get(3).getPosition(), arc.getPosition(), arc.getCenter(), 0, true);
		// K-5 from Z3 puts the centre at Z-2 with radius 5, so the halfway point is at X 20-5 =
		// 15.
		assertEquals(15, points[points.length / 2][0], 0.1);
		assertLeading(new double[] { 20, 20, -7 }, points[points.length - 1]);
		// M2 ends the list with STOP, so the later G1 X99 makes no move.
		assertEquals(SegmentType.STOP, nodes.get(nodes.size() - 1).m_Type);
	}

	@Test
	public void inchUnitsScaleAndIncrementalMovesAdd() throws Exception
	{
		List<Machcode> nodes = compile("G20 G1 X1 F10\nG91 X1 Y-2\nG21 X1");
		List<Machcode> moves = moves(nodes);
		// G20 becomes a SetParameter node for a unit of 25.4, right after the start node.
		assertEquals(25.4, ((Machcode.SetParameter) nodes.get(1)).m_Value);
		// F10 in inches per minute is 10*25.4/60 per second.
		assertEquals(10 * 25.4 / 60, moves.get(0).getVelocity(), 1e-9);
		// G91 adds 25.4 to X=25.4, giving 50.8, and -50.8 to Y=0.
		assertLeading(new double[] { 50.8, -50.8, 0 }, moves.get(1).getPosition());
		// G21 switches back to mm but stays incremental: 50.8+1 = 51.8.
		assertLeading(new double[] { 51.8, -50.8, 0 }, moves.get(2).getPosition());
	}

	@Test
	public void workOffsetsAndToolLengthShiftPositions() throws Exception
	{
		// Sets X of the offset set that G55 selects to 100, and tool H1's length to 10.
		m_State.setParam(5241, 100.0);
		m_State.setParam(MachParam.TOOL_CONFIG_LENGTH_OFFSET, 0, 10.0);
		List<Machcode> nodes = compile("G55 G0 X1 Z5\nG43 H1 Z5\nG49 Z5\nG54 X1\nG10 L20 P1 X7\nX8");
		List<Machcode> moves = moves(nodes);
		// The G10 L20 node sits just before the X8 move.
		Machcode.ResetWorkOffset reset = (Machcode.ResetWorkOffset) nodes.get(nodes.indexOf(moves.get(4)) - 1);
		assertEquals(1, reset.m_WorkOffsetNo);
		// Only X was programmed, so the other axes are null.
		assertArrayEquals(new Double[] { 7.0, null, null, null, null, null }, reset.m_DroValues);
		assertLeading(new double[] { 101, 0, 5 }, moves.get(0).getPosition());
		// G43 H1 adds the 10 length, so Z5 becomes 15. G49 drops it again.
		assertLeading(new double[] { 101, 0, 15 }, moves.get(1).getPosition());
		assertLeading(new double[] { 101, 0, 5 }, moves.get(2).getPosition());
		assertLeading(new double[] { 1, 0, 5 }, moves.get(3).getPosition());
		// G10 L20 P1 X7 makes the current X1 read 7, so the offset becomes -6 and X8 lands at 2.
		assertLeading(new double[] { 2, 0, 5 }, moves.get(4).getPosition());
		// Compiling does not write the offset into the state; the ResetWorkOffset node carries it.
		assertEquals(0, m_State.getParamDouble(5221), 0);
	}

	@Test
	public void radiusCompensationMeetsAtOffsetIntersectionsAndRoundsOutsideArcCorners() throws Exception
	{
		// Tool 1 has diameter 2, so the radius is 1.
		m_State.setParam(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, 0, 2.0);
		double h = Math.sqrt(0.5);
		List<Machcode> moves = moves(compile("T1 M6 G41\nG1 X10 F600\nY10\nX0\nZ-1\nY0\nX10\nG40\nG0 X-5 Y-5\n"
				+ "G42 G1 X0 Y0\nX10\nG3 X20 I5\nG1 X10 Y10\nG40"));
		// Worked values: G41 on the square keeps 1 inside, so the offsets of x=10 and y=10 meet at
		// (9,9). G42 on y=0 gives y=-1. The CCW arc about (15,0) is offset outward to radius 6, so
		// y=-1 meets it at 15-sqrt(35) and the arc ends at (21,0). The diagonal's right offset is
		// (h,h) away.
		double[][] expected = { { 9, 0 }, { 9, 9 }, { 1, 9 }, { 1, 9 }, { 1, 1 }, { 10, 1 }, { -5, -5 }, { 0, -1 }, { 15 - Math.sqrt(35), -1 }, { 21, 0 }, { 20 + h, h }, { 10 + h, 10 + h } };
		for (int i = 0; i < expected.length; i++)
			assertLeading(expected[i], moves.get(i).getPosition());
		// The Z-only move keeps the corner (1,9) and goes down to -1.
		assertEquals(-1, moves.get(3).getPosition()[2], 0);
		// Under G41 with radius 1 a move carries compensation -1.
		assertEquals(-1, moves.get(1).getToolCompensation(), 0);
		// The compensated arc keeps the programmed centre (15,0).
		assertLeading(new double[] { 15, 0 }, moves.get(9).getCenter());
		// an outside corner after an arc is rounded about the programmed corner
		assertEquals(SegmentType.MOVE_ARC_CCW, moves.get(10).m_Type);
		// The rounding arc runs from (21,0) to (20+h,h) about the programmed corner (20,0).
		assertLeading(new double[] { 20, 0 }, moves.get(10).getCenter());
	}

	@Test
	public void parametersTakeExpressionsAndClonelistKeepsTheList() throws Exception
	{
		// #1 = 6 + ATAN[1]/[1] = 6 + pi/4, and #2 = 2 + 12 + #1/2.
		List<Machcode> nodes = compile("#1=[2*3+ATAN[1]/[1]]\n#2 = [2 + 3 * 4 - -#1 / 2]\nG1 X#1 Y#2");
		assertEquals(1, ((Machcode.SetParameter) nodes.get(1)).m_Parameter);
		double p1 = 6 + Math.PI / 4;
		assertLeading(new double[] { p1, 14 + p1 / 2 }, moves(nodes).get(0).getPosition());
		// clonelist must give a new node of the same class for every original, with each back link
		// matching, and must end where the originals end.
		Machcode copy = Machcode.clonelist(nodes.get(0));
		for (Machcode node : nodes)
		{
			assertSame(node.getClass(), copy.getClass());
			assertTrue(node != copy && (copy.m_Next == null || copy.m_Next.m_Prev == copy));
			copy = copy.m_Next;
		}
		assertEquals(null, copy);
	}

	@Test
	public void m7AndM8TurnCoolantOnWithMistOrFloodType() throws Exception
	{
		String[] programs = { "M7", "M8" };
		int[] types = { MachParam.M7_MistCooling, MachParam.M8_FloodCooling };
		for (int i = 0; i < programs.length; i++)
		{
			// Keeps the last value set for each parameter in the program.
			Map<Integer, Object> params = new HashMap<>();
			for (Machcode node : compile(programs[i]))
				if (node instanceof Machcode.SetParameter)
					params.put(((Machcode.SetParameter) node).m_Parameter, ((Machcode.SetParameter) node).m_Value);
			assertEquals(programs[i], true, params.get(MachParam.COOLANT_ON));
			assertEquals(programs[i], types[i], params.get(MachParam.COOLANT_TYPE));
		}
	}

	@Test
	public void faultsNameFileAndLine() throws Exception
	{
		// Each program fails on its last line, so the expected line number is the line count.
		String[][] cases = { { "G1 X1\nQ5", "Unknown word 'Q'" }, { "G1 X1\nG1 X2\nG2 X1", "Arc without centre (I or J)" },
				{ "G1 X1\nG7", "Unknown G code G7" }, { "G1 X1\nX1.2.3", "Bad number '1.2.3'" } };
		for (String[] c : cases)
			try
			{
				compile(c[0]);
				fail(c[1]);
			}
			catch (Parser.ParseException e)
			{
				assertEquals(c[1], e.getError());
				assertEquals(new FilePos("prog.nc", c[0].split("\n").length), e.getFilePos());
			}
	}
}
