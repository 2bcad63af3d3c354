package obladex.gcode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import obladex.gcode.Machcode.ArcMove;
import obladex.gcode.Machcode.ControlCode;
import obladex.gcode.Machcode.LinearMove;
import obladex.gcode.Machcode.MoveCode;
import obladex.gcode.Machcode.SegmentType;
import obladex.planner.VecMath;

/**
 * Compiles a G-code program into a Machcode list. The list starts with a MachCodeStartNode at the
 * machine state's axis position; moves carry machine coordinates in mm (work offset, G43 tool
 * length on Z and G41/G42 radius compensation in the XY plane applied) and velocities in mm/s (0
 * for G0: rapid). The machine state is only read: every modal change and #n = value goes into the
 * list as a SetParameter, so the running machine's state follows as the list executes. G31 gives
 * ARM_PROBE, the move and WAIT_PROBE; the controller writes the probed machine position into
 * #2000 + axis (#n read here are the values at compile time). M1 gives COND_PAUSE, which the
 * controller honours while 15166 is on. ResetWorkOffset (G10 L20) carries, in mm, the local coordinates the current
 * position shall read (as MachState.axisToLocal gives them: on Z the program value plus the G43 tool length), null
 * for axes not given; the program's later positions assume offset n changed that way.
 */
public class Interpreter
{
	private static final String AXES = "XYZABC";
	/** The known G codes times 10 (G91.1 is 911), and the M codes times 10. */
	private static final Set<Integer> G_CODES = new HashSet<>(Arrays.asList(0, 10, 20, 30, 40, 100, 170, 180, 190, 200, 210, 281, 310,
			400, 410, 420, 430, 490, 540, 550, 560, 570, 580, 590, 610, 611, 640, 900, 901, 910, 911, 930, 940));
	private static final Set<Integer> M_CODES = new HashSet<>(Arrays.asList(0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 300, 600));

	private final MachState m_State;

	// The state of one compile
	private Machcode.MachCodeStartNode m_Start;
	private int m_NextId;
	/** Parameters changed by the program so far; the others are read from m_State. */
	private Map<Integer, Object> m_Params;
	/** The programmed position (machine coordinates, mm); m_ToolXY is where the tool is in XY. */
	private double[] m_Pos, m_ToolXY;
	/** The motion mode as G code times 10. */
	private int m_Motion;
	private boolean m_Incremental, m_ArcAbsolute, m_InverseTime;
	/** mm/min, or moves per minute in G93. */
	private double m_Feed;
	private double m_Tolerance;
	private int m_SelectedTool;
	private FilePos m_FilePos;
	/** The words of the current line by letter, null when not given. */
	private Double[] m_Words;
	/** The radius compensated move held back until the next one tells where it ends, and the nodes that came after it. */
	private CompMove m_Pending;
	private final List<Machcode> m_Deferred = new ArrayList<>();

	public Interpreter(MachState state)
	{
		m_State = state;
	}

	public static String getAxisLetter(int axis)
	{
		return AXES.substring(axis, axis + 1);
	}

	/**
	 * Compiles the sources (file name to text, the first one is the program) into a Machcode list
	 * starting with a MachCodeStartNode at the machine state's current axis position.
	 */
	public synchronized Machcode compile(Map<String, byte[]> sources) throws Parser.ParseException
	{
		Map.Entry<String, byte[]> source = sources.entrySet().iterator().next();
		m_Start = new Machcode.MachCodeStartNode(m_State.m_AxisPosition);
		m_NextId = 1;
		m_Params = new HashMap<>();
		m_Pos = m_State.m_AxisPosition.clone();
		m_ToolXY = new double[] { m_Pos[0], m_Pos[1] };
		m_Motion = 0;
		m_Incremental = m_ArcAbsolute = m_InverseTime = false;
		m_Feed = param(MachParam.FEED_RATE);
		m_Tolerance = 0;
		m_SelectedTool = (int) param(MachParam.CURRENT_TOOL);
		m_Pending = null;
		m_Deferred.clear();
		String[] lines = new String(source.getValue()).split("\r\n|\r|\n");
		for (int i = 0; i < lines.length; i++)
		{
			m_FilePos = new FilePos(source.getKey(), i + 1);
			if (!execute(Parser.parseLine(lines[i], m_FilePos)))
				break;
		}
		finishPending(null);
		return m_Start;
	}

	/** Runs one line; false after a program end. */
	private boolean execute(Parser.Block block) throws Parser.ParseException
	{
		if (block.m_Message != null)
			emit(new Machcode.OperatorMessage(m_FilePos, block.m_MessageType, block.m_Message));
		Set<Integer> g = new HashSet<>(), m = new HashSet<>();
		m_Words = new Double[26];
		for (Parser.Word word : block.m_Words)
		{
			double value = word.m_Value.evaluate(this::param);
			if (word.m_Letter == 'G')
				g.add(code(value, G_CODES, "G"));
			else if (word.m_Letter == 'M')
				m.add(code(value, M_CODES, "M") / 10);
			else
				m_Words[word.m_Letter - 'A'] = value;
		}
		if (g.contains(200) || g.contains(210))
			set(MachParam.UNIT_SIZE, g.contains(200) ? 25.4 : 1.0);
		double unit = param(MachParam.UNIT_SIZE);
		if (g.contains(930) || g.contains(940))
			m_InverseTime = g.contains(930);
		if (given('F'))
		{
			m_Feed = word('F', 0) * (m_InverseTime ? 1 : unit);
			if (!m_InverseTime)
				set(MachParam.FEED_RATE, m_Feed);
		}
		if (given('S'))
			set(MachParam.SPINDLE_SPEED, word('S', 0));
		m_SelectedTool = (int) word('T', m_SelectedTool);
		if (m.contains(6))
			set(MachParam.CURRENT_TOOL, m_SelectedTool);
		if (m.contains(3) || m.contains(4))
		{
			set(MachParam.SPINDLE_DIRECTION, m.contains(3) ? MachParam.M3_SpindleClockwise : MachParam.M4_SpindleCounterClockwise);
			set(MachParam.SPINDLE_ON, true);
		}
		if (m.contains(5))
			set(MachParam.SPINDLE_ON, false);
		if (m.contains(7) || m.contains(8))
		{
			set(MachParam.COOLANT_TYPE, m.contains(7) ? MachParam.M7_MistCooling : MachParam.M8_FloodCooling);
			set(MachParam.COOLANT_ON, true);
		}
		if (m.contains(9))
		{
			set(MachParam.COOLANT_ON, false);
			set(MachParam.COOLANT_TYPE, false);
		}
		if (g.contains(40))
			emit(new Machcode.Dwell(m_FilePos, word('P', 0)));
		for (int plane = 0; plane < 3; plane++)
			if (g.contains(170 + plane * 10))
				set(MachParam.ACTIVE_PLANE, plane);
		if (g.contains(400) || g.contains(410) || g.contains(420))
		{
			// G41 is -r, G42 +r of the current tool, as the tool setup panel sets them
			finishPending(null);
			int tool = (int) param(MachParam.CURRENT_TOOL);
			double radius = tool > 0 ? m_State.getParamDouble(MachParam.TOOL_CONFIG_DIAMETER_OFFSET, tool - 1) / 2 : 0;
			set(MachParam.RADIUS_COMPENSATION, g.contains(410) ? -radius : g.contains(420) ? radius : 0.0);
		}
		if (g.contains(430))
			set(MachParam.LENGTH_COMPENSATION, (int) word('H', param(MachParam.CURRENT_TOOL)));
		if (g.contains(490))
			set(MachParam.LENGTH_COMPENSATION, 0);
		for (int n = 1; n <= 6; n++)
			if (g.contains(530 + n * 10))
				set(MachParam.PARAM_5220_WORK_OFFSET_NO, n == 6 ? (int) word('P', 6) : n);
		if (g.contains(610) || g.contains(611) || g.contains(640))
			m_Tolerance = word('P', 0) * unit;
		if (g.contains(900) || g.contains(910))
			m_Incremental = g.contains(910);
		if (g.contains(901) || g.contains(911))
			m_ArcAbsolute = g.contains(901);
		boolean axesGiven = false;
		for (int i = 0; i < 6; i++)
			axesGiven |= given(AXES.charAt(i));
		if (g.contains(100))
		{
			if (word('L', 0) != 20)
				throw error("G10 needs L20");
			int n = (int) word('P', 0);
			n = n == 0 ? (int) param(MachParam.PARAM_5220_WORK_OFFSET_NO) : n;
			Double[] values = new Double[6];
			for (int i = 0; i < 6; i++)
				if (given(AXES.charAt(i)))
				{
					values[i] = word(AXES.charAt(i), 0) * unit + (i == 2 ? toolLength() : 0);
					m_Params.put(MachState.workOffsetBase(n) + i, m_Pos[i] - values[i]);
				}
			emit(new Machcode.ResetWorkOffset(m_FilePos, n, values));
		}
		else if (g.contains(281))
		{
			boolean[] axes = new boolean[6];
			for (int i = 0; i < 6; i++)
				axes[i] = !axesGiven || given(AXES.charAt(i));
			emit(new Machcode.SeekHome(m_FilePos, axes));
		}
		else
		{
			for (int code : new int[] { 0, 10, 20, 30, 310 })
				if (g.contains(code))
					m_Motion = code;
			boolean arc = m_Motion == 20 || m_Motion == 30;
			if (axesGiven || arc && (given('I') || given('J') || given('K')))
				motion(unit);
		}
		if (m.contains(0))
			emit(new ControlCode(m_FilePos, SegmentType.PAUSE));
		if (m.contains(1))
			emit(new ControlCode(m_FilePos, SegmentType.COND_PAUSE));
		if (m.contains(60))
			emit(new ControlCode(m_FilePos, SegmentType.EXCHANGE_PALETTE));
		// All values of the line are read before any is assigned
		double[] values = new double[block.m_AssignedParams.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = block.m_AssignedValues.get(i).evaluate(this::param);
		for (int i = 0; i < values.length; i++)
			set(block.m_AssignedParams.get(i), values[i]);
		if (m.contains(2) || m.contains(30))
		{
			emit(new ControlCode(m_FilePos, SegmentType.STOP));
			return false;
		}
		return true;
	}

	/** A move of the current motion mode to the axis words of the line. */
	private void motion(double unit) throws Parser.ParseException
	{
		double[] target = m_Pos.clone();
		for (int i = 0; i < 6; i++)
			if (given(AXES.charAt(i)))
				target[i] = word(AXES.charAt(i), 0) * unit + (m_Incremental ? m_Pos[i] : offset(i));
		int plane = (int) param(MachParam.ACTIVE_PLANE);
		double compensation = param(MachParam.RADIUS_COMPENSATION);
		double velocity = m_Motion == 0 ? 0 : m_Feed / 60;
		if (m_Motion == 310)
			emit(new ControlCode(m_FilePos, SegmentType.ARM_PROBE));
		if (m_Motion == 20 || m_Motion == 30)
		{
			double[] centre = m_Pos.clone();
			boolean hasCentre = false;
			for (int k = 0; k < 2; k++)
			{
				int axis = VecMath.PLANE_AXES[plane][k];
				char letter = (char) ('I' + axis);
				hasCentre |= given(letter);
				centre[axis] = word(letter, 0) * unit + (m_ArcAbsolute ? offset(axis) : m_Pos[axis]);
			}
			if (!hasCentre)
				throw error("Arc without centre (" + "IJK".charAt(VecMath.PLANE_AXES[plane][0]) + " or " + "IJK".charAt(VecMath.PLANE_AXES[plane][1]) + ")");
			if (m_InverseTime && velocity > 0)
				velocity *= arcLength(plane, target, centre, m_Motion == 20);
			move(new ArcMove(m_FilePos, plane, compensation, m_Tolerance, velocity, target, centre,
					m_Motion == 20 ? SegmentType.MOVE_ARC_CW : SegmentType.MOVE_ARC_CCW));
		}
		else
		{
			if (m_InverseTime)
				velocity *= Math.sqrt(Math.pow(target[0] - m_Pos[0], 2) + Math.pow(target[1] - m_Pos[1], 2) + Math.pow(target[2] - m_Pos[2], 2));
			move(new LinearMove(m_FilePos, plane, compensation, m_Tolerance, velocity, target));
		}
		if (m_Motion == 310)
			emit(new ControlCode(m_FilePos, SegmentType.WAIT_PROBE));
	}

	/** The path length of an arc (helix) from m_Pos to end. */
	private double arcLength(int plane, double[] end, double[] centre, boolean clockwise)
	{
		double[] c = new double[2], a = new double[2], b = new double[2];
		VecMath.getXY(plane, c, centre);
		double depth = VecMath.getXY_Z(plane, a, m_Pos) - VecMath.getXY_Z(plane, b, end);
		VecMath.sub(a, a, c);
		VecMath.sub(b, b, c);
		double sweep = Math.atan2(b[1], b[0]) - Math.atan2(a[1], a[0]);
		sweep = clockwise ? (sweep >= 0 ? sweep - 2 * Math.PI : sweep) : (sweep <= 0 ? sweep + 2 * Math.PI : sweep);
		return Math.hypot(sweep * VecMath.length(a), depth);
	}

	/**
	 * Emits a move whose m_Position is the programmed end. Under radius compensation an XY move is
	 * held back until the next one fixes its end point; a move without XY motion stays where the
	 * tool is in XY.
	 */
	private void move(MoveCode node) throws Parser.ParseException
	{
		double[] target = node.m_Position.clone();
		double offset = -node.m_ToolCompensation;
		if (offset == 0)
		{
			m_ToolXY = new double[] { target[0], target[1] };
			emit(node);
		}
		else if (target[0] == m_Pos[0] && target[1] == m_Pos[1] && !(node instanceof ArcMove))
		{
			node.m_Position[0] = m_ToolXY[0];
			node.m_Position[1] = m_ToolXY[1];
			emit(node);
		}
		else
		{
			if (node.m_Plane != MachParam.G17_XYPlane && node instanceof ArcMove)
				throw error("Radius compensation needs the XY plane (G17)");
			CompMove move = new CompMove(node, m_Pending == null ? m_ToolXY : m_Pos, offset, m_Pending == null);
			finishPending(move);
			m_Pending = move;
		}
		m_Pos = target;
	}

	/**
	 * Ends the pending compensated move where its offset path meets that of next (at its own
	 * offset end when next is null) and emits it with the nodes held back behind it. Where the
	 * offset paths do not meet, an arc around the programmed corner joins them.
	 */
	private void finishPending(CompMove next)
	{
		CompMove prev = m_Pending;
		if (prev == null)
			return;
		double[] corner = prev.m_P1, end = prev.offset(corner), join = null;
		if (next != null)
		{
			join = next.offset(corner);
			double[] meet = prev.m_Entry ? join : intersection(prev, next, corner, end, join);
			if (meet != null)
			{
				end = meet;
				join = null;
			}
		}
		m_Pending = null;
		prev.m_Node.m_Position[0] = end[0];
		prev.m_Node.m_Position[1] = end[1];
		append(prev.m_Node);
		for (Machcode node : m_Deferred)
		{
			if (node instanceof MoveCode)
			{
				node.getPosition()[0] = end[0];
				node.getPosition()[1] = end[1];
			}
			append(node);
		}
		m_Deferred.clear();
		m_ToolXY = end;
		if (join != null)
		{
			double[] position = m_Pos.clone(), centre = m_Pos.clone();
			position[0] = join[0];
			position[1] = join[1];
			centre[0] = corner[0];
			centre[1] = corner[1];
			MoveCode n = prev.m_Node;
			append(new ArcMove(n.m_FilePos, MachParam.G17_XYPlane, n.m_ToolCompensation, n.m_Tolerance, n.m_Velocity, position, centre,
					prev.m_Offset > 0 ? SegmentType.MOVE_ARC_CW : SegmentType.MOVE_ARC_CCW));
			m_ToolXY = join;
		}
	}

	/**
	 * Where the offset paths of prev (ending at a) and next (starting at b) meet: for two lines
	 * where their offset lines cross, else, at a corner on the offset side, the crossing nearest to
	 * the programmed corner. Null when they do not meet or the corner points away from the offset side.
	 */
	private static double[] intersection(CompMove prev, CompMove next, double[] corner, double[] a, double[] b)
	{
		if (Math.hypot(a[0] - b[0], a[1] - b[1]) < 1e-9)
			return a;
		List<double[]> points = new ArrayList<>();
		double[] d1 = prev.tangent(corner), d2 = next.tangent(corner);
		double cross = d1[0] * d2[1] - d1[1] * d2[0];
		if (prev.m_C == null && next.m_C == null)
		{
			if (Math.abs(cross) < 1e-12)
				return null;
			double t = ((b[0] - a[0]) * d2[1] - (b[1] - a[1]) * d2[0]) / cross;
			return new double[] { a[0] + d1[0] * t, a[1] + d1[1] * t };
		}
		if (cross * prev.m_Offset < 0)
			return null;
		if (prev.m_C == null || next.m_C == null)
		{
			boolean prevIsLine = prev.m_C == null;
			double[] p = prevIsLine ? a : b, d = prevIsLine ? d1 : d2;
			double[] c = (prevIsLine ? next : prev).m_C, q = prevIsLine ? b : a;
			double t = (c[0] - p[0]) * d[0] + (c[1] - p[1]) * d[1];
			double[] foot = { p[0] + d[0] * t, p[1] + d[1] * t };
			addPoints(points, foot, d, Math.pow(Math.hypot(q[0] - c[0], q[1] - c[1]), 2) - Math.pow(Math.hypot(foot[0] - c[0], foot[1] - c[1]), 2));
		}
		else
		{
			double[] c1 = prev.m_C, c2 = next.m_C;
			double r1 = Math.hypot(a[0] - c1[0], a[1] - c1[1]), r2 = Math.hypot(b[0] - c2[0], b[1] - c2[1]);
			double dist = Math.hypot(c2[0] - c1[0], c2[1] - c1[1]);
			if (dist == 0)
				return null;
			double[] d = { (c2[0] - c1[0]) / dist, (c2[1] - c1[1]) / dist };
			double x = (r1 * r1 - r2 * r2 + dist * dist) / (2 * dist);
			addPoints(points, new double[] { c1[0] + d[0] * x, c1[1] + d[1] * x }, new double[] { -d[1], d[0] }, r1 * r1 - x * x);
		}
		double[] best = null;
		for (double[] point : points)
			if (best == null || Math.hypot(point[0] - corner[0], point[1] - corner[1]) < Math.hypot(best[0] - corner[0], best[1] - corner[1]))
				best = point;
		return best;
	}

	/** Adds base +/- d * sqrt(h2), none when h2 < 0. */
	private static void addPoints(List<double[]> points, double[] base, double[] d, double h2)
	{
		if (h2 < 0)
			return;
		for (int sign = -1; sign <= 1; sign += 2)
			points.add(new double[] { base[0] + sign * d[0] * Math.sqrt(h2), base[1] + sign * d[1] * Math.sqrt(h2) });
	}

	/** An XY move under radius compensation (XY coordinates of its programmed path). */
	private static class CompMove
	{
		final MoveCode m_Node;
		final double[] m_P0, m_P1;
		/** The arc centre, null for a line. */
		final double[] m_C;
		final boolean m_Clockwise;
		/** The distance to the left of the direction of travel. */
		final double m_Offset;
		/** The first move: it starts where the tool is and ends on the offset path of the next. */
		final boolean m_Entry;

		CompMove(MoveCode node, double[] start, double offset, boolean entry)
		{
			m_Node = node;
			m_P0 = new double[] { start[0], start[1] };
			m_P1 = new double[] { node.m_Position[0], node.m_Position[1] };
			m_C = node.getCenter() == null ? null : new double[] { node.getCenter()[0], node.getCenter()[1] };
			m_Clockwise = node.m_Type == SegmentType.MOVE_ARC_CW;
			m_Offset = offset;
			m_Entry = entry;
		}

		/** The unit direction of travel at p. */
		double[] tangent(double[] p)
		{
			if (m_C == null)
			{
				double length = Math.hypot(m_P1[0] - m_P0[0], m_P1[1] - m_P0[1]);
				return new double[] { (m_P1[0] - m_P0[0]) / length, (m_P1[1] - m_P0[1]) / length };
			}
			double radius = Math.hypot(p[0] - m_C[0], p[1] - m_C[1]), sign = m_Clockwise ? -1 : 1;
			return new double[] { -sign * (p[1] - m_C[1]) / radius, sign * (p[0] - m_C[0]) / radius };
		}

		/** The point of the offset path beside p: m_Offset along the left normal. */
		double[] offset(double[] p)
		{
			double[] t = tangent(p);
			return new double[] { p[0] - t[1] * m_Offset, p[1] + t[0] * m_Offset };
		}
	}

	/** The work offset plus, on Z, the G43 tool length: program coordinates + this = machine coordinates. */
	private double offset(int axis)
	{
		int n = (int) param(MachParam.PARAM_5220_WORK_OFFSET_NO);
		return (n > 0 ? param(MachState.workOffsetBase(n) + axis) : 0) + (axis == 2 ? toolLength() : 0);
	}

	private double toolLength()
	{
		int tool = (int) param(MachParam.LENGTH_COMPENSATION);
		return tool > 0 ? m_State.getParamDouble(MachParam.TOOL_CONFIG_LENGTH_OFFSET, tool - 1) : 0;
	}

	private int code(double value, Set<Integer> known, String letter) throws Parser.ParseException
	{
		int code = (int) Math.round(value * 10);
		if (!known.contains(code) || Math.abs(value * 10 - code) > 1e-6)
			throw error("Unknown " + letter + " code " + letter + (code % 10 == 0 ? String.valueOf(code / 10) : String.valueOf(value)));
		return code;
	}

	private boolean given(char letter)
	{
		return m_Words[letter - 'A'] != null;
	}

	private double word(char letter, double otherwise)
	{
		Double value = m_Words[letter - 'A'];
		return value == null ? otherwise : value;
	}

	/** A parameter as the program sees it at this point. */
	private double param(int param)
	{
		Object value = m_Params.get(param);
		if (value == null)
			return m_State.getParamDouble(param);
		return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).doubleValue();
	}

	private void set(int param, Object value)
	{
		m_Params.put(param, value);
		emit(new Machcode.SetParameter(m_FilePos, param, value));
	}

	private void emit(Machcode node)
	{
		if (m_Pending != null)
			m_Deferred.add(node);
		else
			append(node);
	}

	private void append(Machcode node)
	{
		node.m_MachCodeID = m_NextId++;
		m_Start.append(node);
	}

	private Parser.ParseException error(String message)
	{
		return new Parser.ParseException(message, m_FilePos);
	}
}
