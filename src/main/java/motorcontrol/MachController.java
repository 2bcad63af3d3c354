package motorcontrol;

import static motorcontrol.MachiningState.*;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import com.obladex.motorcontroller.MotorController;
import com.obladex.plugin.ConnectionState;

import obladex.gcode.FilePos;
import obladex.gcode.Interpreter;
import obladex.gcode.MachParam;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;
import obladex.gcode.Machcode.SegmentType;

import brivatro.BrivaTroMotorController;
import toad4.Toad4MotorController;

/**
 * The machine controller: owns the board driver that 15355 picks and runs the loaded program on
 * it in a thread of its own, each move cut into short chunks of motor steps with acceleration
 * ramps. It also jogs, homes and tests the motors, and keeps the machine state's positions current.
 */
public class MachController implements com.obladex.plugin.MachController {
	/**
	 * Where operator messages and macro texts of the running program go (StatusPanel).
	 */
	public interface StatusDisplay {
		public void setOperatorMessage(String message);
	}

	/**
	 * Positions run so far, for the toolpath display.
	 */
	public static class ProgressQueue {
		private final ArrayDeque<double[]> m_Queue = new ArrayDeque<double[]>();

		synchronized void put(double[] position, boolean spindleOn) {
			double[] entry = Arrays.copyOf(position, 7);
			entry[6] = spindleOn ? 1 : 0;
			m_Queue.add(entry);
		}

		/**
		 * Fills position with the next position run; returns -1 when empty, 0 when it was run with
		 * the spindle off, 1 with the spindle on.
		 */
		public synchronized int get(double[] position) {
			double[] entry = m_Queue.poll();
			if (entry == null)
				return -1;
			System.arraycopy(entry, 0, position, 0, Math.min(6, position.length));
			return (int) entry[6];
		}
	}

	/** A loaded program: its segments, the one to run next and the moves run, for reverse. */
	private static class Program {
		Machcode m_Start, m_Current;
		ArrayDeque<Retrace> m_History = new ArrayDeque<Retrace>();
		MachiningState m_State = STOPPED;
		long m_RunTime;
	}

	/** A point moved to: where the move started, its segment and its velocity. */
	private static class Retrace {
		final double[] m_From;
		final Machcode m_Segment;
		final double m_Velocity;

		Retrace(double[] from, Machcode segment, double velocity) {
			m_From = from;
			m_Segment = segment;
			m_Velocity = velocity;
		}
	}

	/** Seconds of motion per queued move, and the most queued ahead of the motors. */
	private static final double CHUNK = 0.02, AHEAD = 0.1;

	public final int HISTOGRAM_SIZE = 2000;
	public MachState m_MachState;
	public ProgressQueue m_ProgressQueue = new ProgressQueue();
	private final MachState m_ActualState;
	private MotorController m_MotorController;
	private StatusDisplay m_StatusDisplay;

	private Program m_Program = new Program();
	private final ArrayDeque<Program> m_Pushed = new ArrayDeque<Program>();
	private volatile MachiningState m_State = STOPPED;
	private long m_RunStart;
	private volatile boolean m_SingleStep, m_Reverse, m_Hold, m_Stop;
	private String m_Error;
	private FilePos m_ErrorPos;
	/** The thread that moves the machine (a program run, a jog or a motor test), null once it is done. */
	private volatile Thread m_Thread;
	private volatile String m_MotorUnderTest;
	private volatile int m_JogAxis = -1;
	/** The position commanded: per axis in mm, per motor in steps. */
	private double[] m_Pos = new double[6];
	private int[] m_Steps = new int[0];
	/** System.nanoTime() when the moves queued will have run. */
	private long m_QueuedUntil;

	/**
	 * machState is the editable state; actualState follows it while idle. The running program's
	 * SetParameter segments write both, so what a run sets stays when it ends.
	 */
	public MachController(MachState machState, MachState actualState) {
		m_MachState = machState;
		m_ActualState = actualState;
		pickController();
	}

	/** Makes the driver that 15355 names (0 Toad4, 1 BrivaTro) unless it is there already. */
	private void pickController() {
		boolean brivaTro = m_MachState.getParamInt(MachParam.MOTOR_CONTROLLER) == 1;
		if (m_MotorController == null || brivaTro != isBrivaTro())
			m_MotorController = brivaTro ? new BrivaTroMotorController(m_MachState) : new Toad4MotorController(m_MachState);
	}

	public MachState getMachState() { return m_MachState; }

	public void setStatusDisplay(StatusDisplay display) {
		m_StatusDisplay = display;
	}

	// connection

	public void requestConnectionState(ConnectionState state) {
		if (getConnectionState() == ConnectionState.SHUTDOWN)
			pickController();
		else if (state == ConnectionState.SHUTDOWN)
			stop();
		m_MotorController.setConnectionState(state);
	}

	public ConnectionState getConnectionState() {
		return m_MotorController.getConnectionState();
	}

	public boolean isConnected() {
		return getConnectionState().isOnline();
	}

	public String getVersion() {
		return m_MotorController.getVersion();
	}

	public MotorController getMotorController() {
		return m_MotorController;
	}

	public int getNumberOfMotors() {
		return m_MotorController.getNumberOfMotors();
	}

	public boolean isBrivaTro() {
		return m_MotorController instanceof BrivaTroMotorController;
	}

	public boolean isPairXA() {
		return m_MachState.getParamBoolean(MachParam.X_PAIRED_WITH_A) && m_MotorController instanceof Toad4MotorController;
	}

	public int motorFromAxis(int axis) {
		return isBrivaTro() ? m_MachState.getParamInt(MachParam.MOTOR_MASTER_MOTOR_OFFSET, axis) : axis;
	}

	/** Steps per second of one speed unit of the driver. */
	public double getVelocityUnit() {
		return m_MotorController.getVelocityFactor();
	}

	/**
	 * Called by Main at the screen update rate: follows 15355 while shut down, the X/A pairing and
	 * the positions.
	 */
	public void update() {
		if (getConnectionState() == ConnectionState.SHUTDOWN)
			pickController();
		m_MotorController.setPairXA(m_MachState.getParamBoolean(MachParam.X_PAIRED_WITH_A));
		if (isConnected())
			syncMachStateWithMotorPositions();
		if (m_State == STOPPED)
			m_ActualState.copyFrom(m_MachState);
	}

	// positions

	public int[] getMotorPosition() {
		return m_MotorController.getMotorPosition();
	}

	/** Steps / step ratio, negated when the direction polarity is 0; axes without a motor read 0. */
	public double[] axisPositionFromMotorPosition(int[] motorPosition) {
		return axisPosition(motorPosition, new double[6]);
	}

	/** Writes the axis positions of motorPosition into position; axes without a motor keep theirs. */
	private double[] axisPosition(int[] motorPosition, double[] position) {
		for (int axis = 0; axis < 6; axis++) {
			int motor = motorFromAxis(axis);
			if (motor >= 0 && motor < motorPosition.length)
				position[axis] = motorPosition[motor] / stepsPerMm(axis);
		}
		return position;
	}

	/** The step ratio of the axis, negative when its direction polarity is 0. */
	private double stepsPerMm(int axis) {
		double ratio = m_MachState.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, axis);
		return m_MachState.getParamInt(MachParam.MOTOR_DIR_POLARITY_OFFSET, axis) == 0 ? -ratio : ratio;
	}

	/**
	 * The motor steps of an axis position, on the motor of each axis (the driver gives slave and
	 * paired motors their master's steps); motors no axis drives keep the steps commanded.
	 */
	private int[] motorSteps(double[] position) {
		int[] steps = m_Steps.clone();
		for (int axis = 0; axis < 6; axis++) {
			int motor = motorFromAxis(axis);
			if (motor >= 0 && motor < steps.length)
				steps[motor] = (int) Math.round(position[axis] * stepsPerMm(axis));
		}
		return steps;
	}

	public void syncMachStateWithMotorPositions() {
		m_MachState.setAxisPosition(axisPositionFromMotorPosition(getMotorPosition()));
	}

	public void resetPosition(int axis, int steps) {
		m_MotorController.setPosition(motorFromAxis(axis), steps);
	}

	// running a program

	/** Loads the program at its start: STOPPED, or for a macro (after push) LOADING till startCycle. */
	public synchronized void load(Machcode code, boolean isMainProgram) {
		m_Program.m_Start = m_Program.m_Current = code;
		m_Program.m_History.clear();
		setState(isMainProgram ? STOPPED : LOADING);
	}

	/** Runs from the segment at hand (or from the start), in reverse when getRunReverse. */
	public synchronized void startCycle(boolean fromStart) {
		if (m_State == RUNNING || m_Program.m_Start == null)
			return;
		if (!isConnected() || isRunning()) {
			setError(isRunning() ? "The machine is moving" : "Motor controller not connected", null);
			if (isMacro())
				endOfProgram();
			return;
		}
		if (fromStart) {
			m_Program.m_Current = m_Program.m_Start;
			m_Program.m_History.clear();
		}
		if (m_State != PAUSED)
			m_Program.m_RunTime = 0;
		m_Hold = m_Stop = false;
		setState(RUNNING);
		startThread(this::runProgram);
	}

	/** The run slows down to a stop and waits in PAUSED for startCycle. */
	public void hold() {
		if (m_State == RUNNING)
			m_Hold = true;
	}

	/** Stops all motion at once, ends any macro and goes back to the start of the program. */
	public void stop() {
		m_Stop = true;
		joinThread();
		if (isConnected())
			m_MotorController.abortAll();
		m_Stop = false;
		reset();
	}

	/** Keeps the loaded program and its place (holding it first when it runs) for after a macro. */
	public void push() {
		if (m_State == RUNNING) {
			m_Hold = true;
			joinThread();
		}
		synchronized (this) {
			m_Program.m_State = m_State;
			m_Pushed.push(m_Program);
			m_Program = new Program();
		}
	}

	public boolean isMacro() {
		return !m_Pushed.isEmpty();
	}

	/** On: the run pauses after each line that has a segment. */
	public void setSingleStepMode(boolean on) {
		m_SingleStep = on;
	}

	public boolean getSingleStepMode() {
		return m_SingleStep;
	}

	/** On: the run retraces the moves already run, backwards, to the start of the program. */
	public void setRunReverse(boolean on) {
		m_Reverse = on;
	}

	public boolean getRunReverse() {
		return m_Reverse;
	}

	public MachiningState getMachiningState() {
		return m_State;
	}

	public FilePos getCurrentMachCodeFilePos() {
		Machcode current = m_Program.m_Current;
		return current == null ? null : current.m_FilePos;
	}

	/** The error of the last run, given once: a second call returns null until a new error. */
	public synchronized String getError() {
		String error = m_Error;
		m_Error = null;
		return error;
	}

	public synchronized FilePos getErrorFilePos() {
		return m_ErrorPos;
	}

	/** Run time of the program, "mm:ss" or "h:mm:ss". */
	public String getElapseRunTimeString() {
		long s = (m_Program.m_RunTime + (m_State == RUNNING ? System.currentTimeMillis() - m_RunStart : 0)) / 1000;
		return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : String.format("%02d:%02d", s / 60, s % 60);
	}

	private synchronized void setState(MachiningState state) {
		long now = System.currentTimeMillis();
		if (m_State == RUNNING)
			m_Program.m_RunTime += now - m_RunStart;
		m_RunStart = now;
		m_State = state;
		m_MachState.setMachiningState(state);
	}

	private synchronized void setError(String error, FilePos pos) {
		m_Error = error;
		m_ErrorPos = pos;
	}

	/** A macro that ends gives back the program pushed; a program that ends goes back to its start. */
	private synchronized void endOfProgram() {
		if (m_Pushed.isEmpty()) {
			reset();
		} else {
			Program program = m_Pushed.pop();
			setState(program.m_State);
			m_Program = program;
		}
	}

	/** Back to the main program, at its start, STOPPED. */
	private synchronized void reset() {
		while (!m_Pushed.isEmpty())
			m_Program = m_Pushed.pop();
		m_Program.m_Current = m_Program.m_Start;
		m_Program.m_History.clear();
		setState(STOPPED);
		if (m_StatusDisplay != null)
			m_StatusDisplay.setOperatorMessage(null);
	}

	private boolean isRunning() {
		Thread thread = m_Thread;
		return thread != null && thread.isAlive();
	}

	private synchronized void startThread(Runnable motion) {
		if (isRunning())
			throw new IllegalArgumentException("The machine is moving");
		if (!isConnected())
			throw new IllegalArgumentException("Motor controller not connected");
		m_Thread = new Thread(motion, "MachController");
		m_Thread.start();
	}

	private void joinThread() {
		Thread thread = m_Thread;
		try {
			if (thread != null)
				thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The program thread: runs segments until the program ends, holds, stops or fails. */
	private void runProgram() {
		Machcode segment = null;
		try {
			syncCommanded();
			while (!m_Stop && !m_Hold) {
				Program program = m_Program;
				if (m_Reverse) {
					retrace(program);
					continue;
				}
				segment = program.m_Current;
				if (segment == null || segment.m_Type == SegmentType.STOP) {
					waitIdle();
					synchronized (this) {
						if (!m_Stop)
							endOfProgram();
						m_Thread = null;
					}
					return;
				}
				if (!execute(segment))
					break;
				program.m_Current = segment.m_Next;
				if (m_SingleStep && segment.m_Next != null && segment.m_Type != SegmentType.START && !Objects.equals(segment.m_FilePos, segment.m_Next.m_FilePos))
					m_Hold = true;
			}
			waitIdle();
			synchronized (this) {
				if (!m_Stop)
					setState(PAUSED);
				m_Thread = null;
			}
		} catch (Exception e) {
			setError(e instanceof IllegalArgumentException ? e.getMessage() : e.toString(), segment == null ? null : segment.m_FilePos);
			m_MotorController.abortAll();
			synchronized (this) {
				reset();
				m_Thread = null;
			}
		}
	}

	/** Moves back along the moves of the last segment run; at the start the run holds. */
	private void retrace(Program program) throws Exception {
		if (program.m_History.isEmpty()) {
			m_Hold = true;
			return;
		}
		Machcode segment = program.m_History.peek().m_Segment;
		List<double[]> points = new ArrayList<double[]>();
		for (Iterator<Retrace> it = program.m_History.iterator(); it.hasNext();) {
			Retrace retrace = it.next();
			if (retrace.m_Segment != segment)
				break;
			points.add(retrace.m_From);
		}
		int reached = moveAlong(points, program.m_History.peek().m_Velocity, m_MachState.getParamDouble(MachParam.MAX_ACCELERATION));
		for (int i = 0; i < reached; i++)
			program.m_History.pop();
		program.m_Current = segment;
		if (m_SingleStep && reached == points.size())
			m_Hold = true;
	}

	/** Runs one segment; false when a hold or stop cut it short. */
	private boolean execute(Machcode segment) throws Exception {
		switch (segment.m_Type) {
		case MOVE_LINEAR:
		case MOVE_ARC_CW:
		case MOVE_ARC_CCW:
			return move(segment);
		case DWELL:
			waitIdle();
			for (long end = System.currentTimeMillis() + (long) (((Machcode.Dwell) segment).m_DwellTime * 1000); !m_Stop && System.currentTimeMillis() < end;)
				Thread.sleep(10);
			break;
		case OPERATOR_MSG:
			waitIdle();
			Machcode.OperatorMessage message = (Machcode.OperatorMessage) segment;
			if (message.m_MessageType == Machcode.OperatorMessageType.PRINT)
				System.out.println(message.m_Message);
			else if (m_StatusDisplay != null)
				m_StatusDisplay.setOperatorMessage(message.m_Message);
			break;
		case SET_PARAMETER:
			m_MachState.setParam(((Machcode.SetParameter) segment).m_Parameter, ((Machcode.SetParameter) segment).m_Value);
			m_ActualState.setParam(((Machcode.SetParameter) segment).m_Parameter, ((Machcode.SetParameter) segment).m_Value);
			break;
		case CALLBACK:
			waitIdle();
			((Machcode.Callback) segment).m_Callback.run();
			break;
		case COND_PAUSE:
			if (!m_MachState.getParamBoolean(MachParam.PAUSE_AT_M1))
				break;
			// fall through: M1 with the pause button on
		case PAUSE:
		case EXCHANGE_PALETTE:
			m_Hold = true;
			break;
		case ARM_PROBE:
			waitIdle();
			m_MotorController.armProbe(true);
			break;
		case WAIT_PROBE:
			probe();
			break;
		case SEEK_HOME:
			seekHome(((Machcode.SeekHome) segment).m_Axis);
			break;
		case RESET_WORK_OFFSETS:
			resetWorkOffset((Machcode.ResetWorkOffset) segment);
			break;
		default:
			break;
		}
		return true;
	}

	/** A linear move or an arc (its points, axes 3..5 linear) at its feed, within the axis limits. */
	private boolean move(Machcode segment) throws Exception {
		double[] end = Arrays.copyOf(segment.getPosition(), 6);
		List<double[]> points = new ArrayList<double[]>();
		if (segment instanceof Machcode.ArcMove) {
			double tolerance = segment.getTolerance() > 0 ? segment.getTolerance() : 0.01;
			double[][] arc = Machcode.ArcMove.getArcPoints(segment.getPlane(), m_Pos, end, segment.getCenter(), tolerance, segment.m_Type == SegmentType.MOVE_ARC_CW);
			for (int i = 1; i < arc.length - 1; i++) {
				double[] point = Arrays.copyOf(arc[i], 6);
				for (int axis = 3; axis < 6; axis++)
					point[axis] = m_Pos[axis] + (end[axis] - m_Pos[axis]) * i / (arc.length - 1);
				points.add(point);
			}
		}
		points.add(end);
		for (double[] point : points)
			for (int axis = 0; axis < 6; axis++)
				if (m_MachState.getParamBoolean(MachParam.MOTOR_LIMIT_ENABLED_OFFSET, axis)
						&& (point[axis] < m_MachState.getParamDouble(MachParam.MOTOR_LIMIT_MIN_OFFSET, axis) || point[axis] > m_MachState.getParamDouble(MachParam.MOTOR_LIMIT_MAX_OFFSET, axis))) {
					waitIdle();
					throw new IllegalArgumentException("Move past the " + Interpreter.getAxisLetter(axis) + " axis limit");
				}
		double max = m_MachState.getParamDouble(MachParam.MAX_VELOCITY);
		double velocity = segment.getVelocity() > 0 ? segment.getVelocity() : max;
		if (m_MachState.getParamBoolean(MachParam.FEED_OVERRIDE_ON))
			velocity *= m_MachState.getParamDouble(MachParam.FEED_OVERRIDE);
		velocity = Math.min(velocity, max);
		double[] from = m_Pos;
		int reached = moveAlong(points, velocity, m_MachState.getParamDouble(MachParam.MAX_ACCELERATION));
		// each point begun goes to the history, from where its move began
		for (int i = 0; i <= reached && i < points.size(); i++) {
			m_Program.m_History.push(new Retrace(from, segment, velocity));
			from = points.get(i);
		}
		return reached == points.size();
	}

	/**
	 * Moves through the points from the position commanded at velocity (mm/s) with acceleration
	 * (mm/s^2), queueing a chunk of steps per CHUNK seconds; a hold slows down to a stop on the
	 * way, a stop ends at once. Returns the number of points reached.
	 */
	private int moveAlong(List<double[]> points, double velocity, double acceleration) throws Exception {
		double[] start = m_Pos, lengths = new double[points.size()];
		double total = 0, s = 0, v = 0, time = 0;
		for (int i = 0; i < points.size(); i++)
			lengths[i] = total += distance(i == 0 ? start : points.get(i - 1), points.get(i));
		int reached = 0, i = 0;
		while (s < total && !m_Stop) {
			if (m_Hold) {
				if ((v -= acceleration * CHUNK) <= 0)
					break;
			} else {
				v = Math.min(Math.min(velocity, v + acceleration * CHUNK), Math.sqrt(2 * acceleration * (total - s)));
			}
			s = Math.min(total, s + v * CHUNK);
			time += CHUNK;
			while (lengths[i] < s)
				i++;
			double[] a = (i == 0) ? start : points.get(i - 1), b = points.get(i), position = new double[6];
			double l0 = (i == 0) ? 0 : lengths[i - 1], f = (lengths[i] > l0) ? (s - l0) / (lengths[i] - l0) : 1;
			for (int axis = 0; axis < 6; axis++)
				position[axis] = (s == total) ? points.get(points.size() - 1)[axis] : a[axis] + (b[axis] - a[axis]) * f;
			if (queueTo(position, time))
				time = 0;
		}
		while (reached < lengths.length && lengths[reached] <= s)
			reached++;
		return m_Stop ? 0 : reached;
	}

	private static double distance(double[] a, double[] b) {
		double sum = 0;
		for (int axis = 0; axis < 6; axis++)
			sum += (b[axis] - a[axis]) * (b[axis] - a[axis]);
		return Math.sqrt(sum);
	}

	/**
	 * Queues the steps from the position commanded to position, to be run in seconds; false when
	 * no motor moves (the time then adds to the next chunk's).
	 */
	private boolean queueTo(double[] position, double seconds) throws Exception {
		int[] steps = motorSteps(position);
		int[] buffer = new int[2 * steps.length];
		boolean moves = false;
		for (int motor = 0; motor < steps.length; motor++) {
			int delta = steps[motor] - m_Steps[motor];
			buffer[2 * motor] = delta;
			buffer[2 * motor + 1] = (int) Math.max(1, Math.min(m_MotorController.getMaxVelo(), Math.round(Math.abs(delta) / seconds / getVelocityUnit())));
			moves |= delta != 0;
		}
		m_Pos = position;
		if (!moves)
			return false;
		// the driver's queue has no bound: keep at most AHEAD seconds in it
		while (!m_Stop && m_QueuedUntil - System.nanoTime() > AHEAD * 1e9)
			Thread.sleep(2);
		m_QueuedUntil = Math.max(m_QueuedUntil, System.nanoTime()) + (long) (seconds * 1e9);
		m_MotorController.queueMove(buffer);
		m_Steps = steps;
		m_ProgressQueue.put(position, m_ActualState.getParamBoolean(MachParam.SPINDLE_ON));
		return true;
	}

	/** Once the motors stand, the commanded position from them (axes without a motor keep theirs). */
	private void syncCommanded() throws InterruptedException {
		waitIdle();
		m_Steps = getMotorPosition();
		m_Pos = axisPosition(m_Steps, m_Pos.clone());
	}

	/** Waits until the moves queued are run (or a stop). */
	private void waitIdle() throws InterruptedException {
		while (!m_Stop && isMoving())
			Thread.sleep(5);
	}

	private boolean isMoving() {
		for (int motor = 0; motor < getNumberOfMotors(); motor++) {
			MotorController.MotorState state = m_MotorController.getMotorState(motor);
			if (state == MotorController.MotorState.RUNNING || state == MotorController.MotorState.BUSY)
				return true;
		}
		return false;
	}

	/** Waits for the probe move (or the probe), then keeps the probed axis positions in 2000 + axis. */
	private void probe() throws Exception {
		while (!m_Stop && isMoving() && !m_MotorController.getProbeTriggered())
			Thread.sleep(5);
		boolean triggered = m_MotorController.getProbeTriggered();
		m_MotorController.abortAll();
		m_MotorController.armProbe(false);
		if (!triggered)
			throw new IllegalArgumentException("The probe did not trigger");
		double[] position = axisPositionFromMotorPosition(m_MotorController.getProbePosition());
		for (int axis = 0; axis < 6; axis++) {
			m_ActualState.setParam(MachParam.PARAM_2000_G31_PROBE + axis, position[axis]);
			m_MachState.setParam(MachParam.PARAM_2000_G31_PROBE + axis, position[axis]);
		}
		syncCommanded();
	}

	/** Homes the axes given (those without a home switch take their home offset as position). */
	private void seekHome(boolean[] axes) throws Exception {
		waitIdle();
		for (int axis = 0; axis < axes.length; axis++) {
			if (axes[axis] && m_MachState.isAxisEnabled(axis)) {
				int offset = (int) (m_MachState.getParamDouble(MachParam.MOTOR_HOME_POSITION_OFFSET, axis) * m_MachState.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, axis) + 0.5);
				if (m_MachState.getParamInt(MachParam.MOTOR_HOME_POLARITY_OFFSET, axis) < 0)
					resetPosition(axis, offset);
				else
					startHoming(axis, offset);
			}
		}
		for (int axis = 0; axis < axes.length; axis++)
			while (axes[axis] && isHoming(axis)) {
				if (m_Stop)
					stopHoming(axis);
				Thread.sleep(5);
			}
		syncCommanded();
	}

	/** Sets work offset n so that the current position reads the values given (null: axis kept). */
	private void resetWorkOffset(Machcode.ResetWorkOffset segment) throws InterruptedException {
		syncCommanded();
		double[] local = m_MachState.axisToLocal(m_Pos);
		int active = m_MachState.getWorkOffsetBaseIndex(), base = MachState.workOffsetBase(segment.m_WorkOffsetNo);
		for (int axis = 0; axis < 6; axis++)
			if (axis < segment.m_DroValues.length && segment.m_DroValues[axis] != null)
				m_MachState.setParam(base + axis, m_MachState.getParamDouble(active + axis) + local[axis] - segment.m_DroValues[axis]);
	}

	// homing, jogging, test

	/** Seeks the home switch of the axis's motor, whose position then reads offsetSteps. */
	public void startHoming(int axis, int offsetSteps) {
		m_MotorController.startHoming(motorFromAxis(axis), offsetSteps);
	}

	public void stopHoming(int axis) {
		m_MotorController.stopHoming(motorFromAxis(axis));
	}

	public boolean isHoming(int axis) {
		return m_MotorController.isHoming(motorFromAxis(axis));
	}

	/**
	 * Jogs in the mode of 15168: FAST at the jog velocity and SLOW at the crawl velocity until
	 * stopJogging (or an enabled limit), STEP one crawl length.
	 */
	public void startJogging(int axis, boolean positive) {
		int mode = m_MachState.getParamInt(MachParam.JOG_MODE);
		if (mode < MachParam.JogModeFast || mode > MachParam.JogModeStep || isRunning() || !isConnected())
			return;
		double length = (mode == MachParam.JogModeStep) ? m_MachState.getParamDouble(MachParam.JOG_CRAWL_OFFSET, axis) : 1e4;
		m_JogAxis = (mode == MachParam.JogModeStep) ? -1 : axis;
		startAxisMove(axis, positive ? length : -length, true, m_MachState.getParamDouble(mode == MachParam.JogModeFast ? MachParam.JOG_HI_VELOCITY_OFFSET : MachParam.JOG_LO_VELOCITY_OFFSET, axis),
				m_MachState.getParamDouble(MachParam.JOG_ACCELERATION_OFFSET, axis));
	}

	/** Ends a FAST or SLOW jog of the axis, slowing down to a stop. */
	public void stopJogging(int axis) {
		if (m_JogAxis == axis)
			m_Hold = true;
	}

	/** Moves the axis by length (mm, signed) at the test velocity 15305 and acceleration 15303. */
	public void startTest(int axis, double length) {
		startAxisMove(axis, length, false, m_MachState.getParamDouble(MachParam.MOTOR_TEST_TOP_VELOCITY), m_MachState.getParamDouble(MachParam.MOTOR_TEST_ACCELERATION));
	}

	/** Moves the axis by length (mm, signed) in the machine thread: a jog (kept within the enabled limits) or a motor test. */
	private void startAxisMove(int axis, double length, boolean jog, double velocity, double acceleration) {
		m_Hold = false;
		startThread(() -> {
			if (!jog)
				m_MotorUnderTest = Interpreter.getAxisLetter(axis);
			try {
				syncCommanded();
				double[] target = m_Pos.clone();
				target[axis] += length;
				if (jog && m_MachState.getParamBoolean(MachParam.MOTOR_LIMIT_ENABLED_OFFSET, axis))
					target[axis] = Math.max(m_MachState.getParamDouble(MachParam.MOTOR_LIMIT_MIN_OFFSET, axis), Math.min(m_MachState.getParamDouble(MachParam.MOTOR_LIMIT_MAX_OFFSET, axis), target[axis]));
				moveAlong(Arrays.asList(target), velocity, acceleration);
				waitIdle();
			} catch (Exception e) {
				setError(e.toString(), null);
			}
			m_JogAxis = -1;
			m_Thread = null;
			m_MotorUnderTest = null;
		});
	}

	/** The letter of the axis under test while its test move runs, else null. */
	public String getMotorUnderTest() {
		return m_MotorUnderTest;
	}

	public void saveState(String fileName) throws Exception {
		m_MachState.save(fileName);
	}
}
