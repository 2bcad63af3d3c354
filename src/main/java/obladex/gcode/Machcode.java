/*
 * Represents machine code segments as nodes of a doubly linked list joined by m_Prev and m_Next,
 * each with a non-null SegmentType and the FilePos of the text that produced it. A
 * MachCodeStartNode heads a list and tracks its tail, so segments are added through its append,
 * while insert splices a node after any node that already has a successor. Move segments carry a
 * copied position plus plane, velocity, tolerance and tool compensation; other segments answer
 * those getters from the base class with defaults, null or an exception. clonelist duplicates a
 * whole list node by node, and ArcMove.getArcPoints turns an arc into a point sequence for
 * drawing.
 */
package obladex.gcode;

import obladex.planner.VecMath;

import java.io.Serializable;

/*
 * Machine code segments, kept in a doubly linked list.
 *
 * Most segments have parameters.
 */
public class Machcode implements Cloneable, Serializable
{
	/* ========================================================================
	 * Segment types
	 */
	public static enum SegmentType
	{
		START, MOVE_LINEAR, MOVE_ARC_CW, MOVE_ARC_CCW, EXCHANGE_PALETTE, STOP, PAUSE, COND_PAUSE, DWELL, SET_OUTPUT, CALLBACK, OPERATOR_MSG,
		SET_PARAMETER, ARM_PROBE, WAIT_PROBE, SEEK_HOME, RESET_WORK_OFFSETS
	}

	public static enum OperatorMessageType
	{
		MESSAGE, PRINT
	}

	/* ========================================================================
	 * Instance
	 */

	/** Identifies the machcode  */
	public int m_MachCodeID = 0;
  
  // Doubly linked list
	public Machcode m_Next;
	public Machcode m_Prev;

  /** Type of machcode as {@link SegmentType}*/
	public SegmentType m_Type;

  /**
   * The location in the program text that generated this segment.
   */
	public FilePos m_FilePos;

	/**
	 * These base getters serve segments that do not move: tolerance and velocity read 0.0,
	 * position and center read null, and tool compensation and plane throw; MoveCode overrides all
	 * of them but getCenter, which only ArcMove overrides.
	 */
	public double getTolerance()
	{
		return 0.0;
	}

	public double getVelocity()
	{
		return 0.0;
	}

	public double getToolCompensation()
	{
		throw new IllegalArgumentException("can't call getToolCompensation() on instance of "+ getClass().getSimpleName());
	}

	public int getPlane()
	{
		throw new IllegalArgumentException("can't call getPlane() on instance of "+ getClass().getSimpleName());
	}

	public double[] getPosition()
	{
		return null;
	}

	public double[] getCenter()
	{
		return null;
	}

	/**
	 * Constructor
	 * @param type
	 * @param filePos
	 */
	public Machcode(SegmentType type, FilePos filePos)
	{
		// A null type is rejected, but a null filePos is allowed; toString then prints an empty
		// line field.
		if (type == null)
			throw new IllegalArgumentException("type cannot be null");

		this.m_Type = type;
		this.m_FilePos = filePos;
	}

	public void append(Machcode next)
	{
		// Only MachCodeStartNode overrides append, since only the head keeps the tail; calling it
		// on any other node throws.
		throw new IllegalArgumentException("Can only 'append' to by using the first " + "node");
	}


	/**
	 * Hook run by insert on the node being added, before it is linked; no segment class here
	 * overrides it, so it accepts every node.
	 */
	public void validate()
	{
	}

	public void insert(Machcode newNode)
	{
		// Insert a node into the doubly linked list after this node

		newNode.validate();

		newNode.m_Prev = this;
		newNode.m_Next = this.m_Next;

		// This node must already have a successor, since that successor's m_Prev is rewritten
		// here; the head's m_Last is never updated by insert.
		m_Next.m_Prev = newNode;
		this.m_Next = newNode;
	}

	public static Machcode clonelist(Machcode list)
	{
		// A null list gives null, since the loop never runs.
		Machcode newStart = null;
		Machcode newEnd = null;

		for (Machcode cur = list; cur != null; cur = cur.m_Next)
		{
			// Each clone is shallow, as Object.clone copies fields, so arrays such as m_Position
			// and m_Center are shared with the original node while the links are reset below.
			Machcode cloned = cur.clone();
			// Each clone is linked after the previous one; the first is returned.
			cloned.m_Prev = newEnd;
			cloned.m_Next = null;
			if (newEnd == null)
				newStart = cloned;
			else
				newEnd.m_Next = cloned;
			newEnd = cloned;
		}

		return newStart;
	}
	
	@Override
	public Machcode clone()
	{
		try
		{
			return (Machcode) super.clone();
		} catch (Exception exception)
		{
			exception.printStackTrace();
			return null;
		}
	}

	public static String toString(double[] point)
	{
		if (point == null)
			return "null";

		String pointStr = "";

		// Each coordinate gets a leading space and six decimals, and substring(1) drops the first
		// space, so {1, 2.5} prints as [1.000000 2.500000].
		for (int i = 0; i < point.length; i++)
			pointStr += String.format(" %1.6f", point[i]);

		return "[" + pointStr.substring(1) + "]";
	}

	@Override public String toString()
	{
		StringBuffer res = new StringBuffer();

		// Line, id and type are padded to fixed widths so that the fields the subclass overrides
		// append line up in columns.
		String lineNoStr = (m_FilePos != null ? String.format("line %d", m_FilePos.getLineNo()) : "");
		String machidStr = String.format("(id %d)", m_MachCodeID);

		res.append(String.format("%-10s", lineNoStr));
		res.append(String.format("%-10s", machidStr));
		res.append(String.format(" %-14s", m_Type));

		return res.toString();
	}

	/* ========================================================================
	 * Control code
	 */

	/**
	 * Subclass for machine codes that are control codes
	 */
	public static class ControlCode extends Machcode
	{
		ControlCode(FilePos filePos, SegmentType type)
		{
			super(type, filePos);
		}

		@Override public String toString()
		{
			String segment = "";

			return super.toString() + String.format(segment);
		}
	}

	/* ========================================================================
	 * MachCodeStartNode
	 */

	@SuppressWarnings("unused")
	public static class MachCodeStartNode extends MoveCode
	{
		/**
		 * m_Last starts at the head itself, so the first append links the head to the new node,
		 * and each later append links from the previous tail.
		 */
		Machcode m_Last = this;

		public MachCodeStartNode(double[] initialTool)
		{
			// A START node takes plane -1 and zero compensation, tolerance and velocity, and
			// copies initialTool as its position.
			super(SegmentType.START, null, -1, 0.0, 0.0, 0.0, initialTool);
		}

		/**
		 * Only the old tail's m_Next and next's m_Prev are set; next's own m_Next is left as it
		 * was, and validate is not called here, unlike in insert.
		 */
		@Override public void append(Machcode next)
		{
			Machcode cur = m_Last;
			m_Last = next;
			if (cur != null)
				cur.m_Next = next;
			next.m_Prev = cur;
		}

		public double[] getPosition()
		{
			return super.getPosition();
		}
	}

	private static class SetOutput extends Machcode
	{
		public int m_Output;
		public int m_Value;

		SetOutput(FilePos fpos, int output, int value)
		{
			super(SegmentType.SET_OUTPUT, fpos);
			m_Output = output;
			m_Value = value;
		}

		@Override public String toString()
		{
			String segment = String.format("output[%d] = %d", m_Output, m_Value);

			return super.toString() + segment;
		}
	}

	public static class Callback extends Machcode
	{
		public Runnable m_Callback;

		Callback(FilePos fpos, Runnable callback)
		{
			super(SegmentType.CALLBACK, fpos);
			m_Callback = callback;
		}

		@Override public String toString()
		{
			String segment = String.valueOf(m_Callback);

			return super.toString() + segment;
		}
	}

	public static class OperatorMessage extends Machcode
	{
		public String m_Message;
		public OperatorMessageType m_MessageType;

		OperatorMessage(FilePos fpos, OperatorMessageType messageType, String message)
		{
			super(SegmentType.OPERATOR_MSG, fpos);
			m_Message = message;
			m_MessageType = messageType;

			// Each construction also writes the message to standard output.
			System.out.println("DEBUG: OPERATOR MESSAGE " + message);
		}

		@Override public String toString()
		{
			String segment = String.format(" message =  '%s'", m_Message);

			return super.toString() + segment;
		}
	}

	/**
	 * A Dwell
	 */
	public static class Dwell extends Machcode
	{
		public double m_DwellTime;

		Dwell(FilePos fpos, double time)
		{
			super(SegmentType.DWELL, fpos);
			m_DwellTime = time;
		}

		@Override public String toString()
		{
			String segment = String.format(" dwellTime =  %1.3f", m_DwellTime);

			return super.toString() + segment;
		}
	}

	@SuppressWarnings("unused")
	public static class SetParameter extends Machcode
	{
		public int m_Parameter;
		public Object m_Value;

		SetParameter(FilePos fpos, int parameter, Object value)
		{
			super(SegmentType.SET_PARAMETER, fpos);
			m_Parameter = parameter;
			m_Value = value;
		}

		@Override public String toString()
		{
			String segment = String.format(" parameter[%d] =  %s", m_Parameter, m_Value);

			return super.toString() + segment;
		}
	}

	/* ========================================================================
	 * MoveCode
	 */

	public static class MoveCode extends Machcode
	{
		public int m_Plane;
		public double[] m_Position;
		public double m_Tolerance;
		public double m_Velocity;
		public double m_ToolCompensation;

		MoveCode(SegmentType type, FilePos position, int plane, double toolCompensation, double tolerance, double velocity, double[] tool)
		{
			super(type, position);
			m_Plane = plane;
			m_Tolerance = tolerance;
			m_Velocity = velocity;
			// The tool array is copied, so later changes by the caller do not alter this segment;
			// getPosition hands out this copy itself, not a fresh one.
			m_Position = new double[tool.length];
			m_ToolCompensation = toolCompensation;
			System.arraycopy(tool, 0, m_Position, 0, tool.length);
		}

		@Override
		public double getToolCompensation()
		{
			return m_ToolCompensation;
		}

		public int getPlane()
		{
			return m_Plane;
		}

		public double getTolerance()
		{
			return m_Tolerance;
		}

		public double getVelocity()
		{
			return m_Velocity;
		}

		public double[] getPosition()
		{
			return m_Position;
		}
		
		@Override public String toString()
		{
			String linear = String.format(" posi  =  %s", Machcode.toString(m_Position));
			String comp = String.format(" comp  =  %6.1f", m_ToolCompensation);
			String velo = String.format(" velo  =  %6.1f", m_Velocity);
			String tole = String.format(" tole  =  %6.3f", m_Tolerance);

			return super.toString() + comp + velo + tole + linear;
		}
	}

	@SuppressWarnings("unused")
	public static class LinearMove extends MoveCode
	{
		public LinearMove(FilePos position, int plane, double toolCompensation, double tolerance, double velocity, double[] finishTool)
		{
			super(SegmentType.MOVE_LINEAR, position, plane, toolCompensation, tolerance, velocity, finishTool);
		}
	}

	@SuppressWarnings("unused")
	public static class ArcMove extends MoveCode
	{
		public double[] m_Center;

		public ArcMove(FilePos position, int plane, double toolCompensation, double tolerance, double velocity, double[] finishTool, double[] center, SegmentType type)
		{

			super(type, position, plane, toolCompensation, tolerance, velocity, finishTool);
			// Only the two arc types pass; the center is copied in the same way as the position.
			if (type != SegmentType.MOVE_ARC_CW && type != SegmentType.MOVE_ARC_CCW)
				throw new IllegalArgumentException("type must be ARC_CW or ARC_CCW");
			m_Center = new double[center.length];
			System.arraycopy(center, 0, m_Center, 0, center.length);
		}

		@Override public double[] getCenter()
		{
			return m_Center;
		}

		@Override public String toString()
		{
			String center = String.format(" cntr = %s", Machcode.toString(m_Center));

			return super.toString() + center;
		}

		/**
		 *  Compute arc points between start end for gl rendering
		 * @param plane
		 * @param start_
		 * @param end_
		 * @param center_
		 * @param tolerance
		 * @param clockwise
		 */
		public static double[][] getArcPoints(int plane, double[] start_, double[] end_, double[] center_, double tolerance, boolean clockwise)
		{
			double tmp[] = new double[2];

			double[] center = new double[2];
			// The arc is worked in two dimensions: VecMath fills tmp with the two coordinates for
			// the given plane, and the value getXY_Z returns is carried as depth.
			VecMath.getXY(plane, center, center_);

			double startDepth = VecMath.getXY_Z(plane, tmp, start_);
			VecMath.sub(tmp, tmp, center);
			double rbgn = VecMath.length(tmp);
			// Radius and angle of the start and end points are measured from the center, so the
			// two radii may differ and are blended below.
			double abgn = Math.atan2(tmp[1], tmp[0]);

			double endDepth = VecMath.getXY_Z(plane, tmp, end_);
			VecMath.sub(tmp, tmp, center);
			double rend = VecMath.length(tmp);
			double aend = Math.atan2(tmp[1], tmp[0]);

			double arange = aend - abgn;
			// Clockwise sweeps are made negative and counterclockwise ones positive, and equal
			// start and end angles mean a full circle; for example, start 0 and end π/2 clockwise
			// gives π/2 − 2π = −3π/2.
			if (clockwise)
			{
				if (arange > 0.0)
					arange = arange - Math.PI * 2.0;
				else if (arange == 0.0)
					arange = -Math.PI * 2.0;
			} else
			{
				if (arange < 0.0)
					arange = arange + Math.PI * 2.0;
				else if (arange == 0.0)
					arange = Math.PI * 2;
			}
			double depthRange = endDepth - startDepth;
			double rrange = rend - rbgn;

			// Minimum number of points depends on the angle covered
			int minN = (int) (16.0 * Math.abs(arange) / Math.PI + 0.5);
			// This gives about sixteen points per π of sweep: −3π/2 gives (int)(24 + 0.5) = 24,
			// π/2 gives 8, and tiny sweeps still get 3.
			if (minN < 3)
				minN = 3;
			int n = minN;

			// rend now holds the mean radius for the tolerance step, but rrange was taken before
			// this, so the interpolation still runs from the true start radius to the true end
			// radius.
			rend = (rbgn + rend) * 0.5;

			if (tolerance > 0.0)
			{
				tolerance = (tolerance > rend) ? rend : tolerance;
				// deltaA is the angle step whose chord strays from the arc by the tolerance, and
				// clamping the tolerance to the radius keeps the acos argument at 0 or above; for
				// example, radius 10 and tolerance 0.1 give 2·acos(0.99) ≈ 0.283, so a π/2 sweep
				// gives n = 5, which minN = 8 then overrides.
				double deltaA = 2.0 * Math.acos(1.0 - (tolerance / rend));

				if (deltaA > 0.0)
					n = (int) (Math.abs(arange) / deltaA);
			}

			if (n < minN)
				n = minN;

			double[][] returned = new double[n][];
			for (int i = 0; i < n; i++)
			{
				// percent runs from 0 to 1 inclusive, so the first point is the start and the last
				// is the end; angle, radius and depth change linearly together, giving a spiral or
				// helix when radius or depth differ.
				double percent = (double) i / (double) (n - 1);
				double angle = abgn + arange * percent;
				double radius = rbgn + rrange * percent;
				double depth = startDepth + depthRange * percent;
				tmp[0] = Math.cos(angle) * radius + center[0];
				tmp[1] = Math.sin(angle) * radius + center[1];
				// Each point has the length of start_, and setXY_Z writes the plane coordinates
				// and the depth into it.
				returned[i] = new double[start_.length];
				VecMath.setXY_Z(plane, returned[i], tmp, depth);
			}

			return returned;
		}
	}

	/**
	 * Home switch codes
	 */
	@SuppressWarnings("unused")
	public static class SeekHome extends Machcode
	{
		public boolean[] m_Axis;

		SeekHome(FilePos fpos, boolean[] axis)
		{
			super(SegmentType.SEEK_HOME, fpos);
			// The axis flags are copied, so later changes to the caller's array do not reach this
			// segment.
			m_Axis = axis.clone();
		}
	}
	public static class ResetWorkOffset extends Machcode
	{
		public int m_WorkOffsetNo;
		public Double[] m_DroValues;

		ResetWorkOffset(FilePos fpos, int workOffsetNo, Double[] droValues)
		{
			super(SegmentType.RESET_WORK_OFFSETS, fpos);
			m_WorkOffsetNo = workOffsetNo;
			// Only the array is cloned; the Double elements are shared, which is harmless as
			// Double values are immutable.
			m_DroValues = droValues.clone();
		}
	}
	
}
