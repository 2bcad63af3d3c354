package toad4;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;

import com.obladex.motorcontroller.MotorController;
import com.obladex.plugin.ConnectionState;

import brivatro.BrivaTroMotorController.ToadPlusCommInterface;
import brivatro.BrivaTroSimulator2;
import brivatro.CommPortLink;
import obladex.gcode.MachParam;
import obladex.gcode.MachState;

/**
 * The driver shared by the Toad boards: a background thread exchanges one 64-byte message with the board (or its
 * simulator) every millisecond or so, feeding queued moves, jogs, homing and MPG moves into the board's motor queues and
 * reading back positions, queue depths, home inputs and the probe.
 * <p>
 * Command, per motor i: byte 8i command (1 move, 2 set position, 4 reset the motor's queue), byte 8i+1 motor set (0
 * for the moves of queueMove, which start together; i+1 for a motor jogging, homing or in MPG mode), move steps short
 * at 8i+2, speed short at 8i+4 (steps/s = speed * NCO / 65536), set position int at 8i+4. Byte 49 probe trigger
 * enables, bytes 50..51 the 16 digital outputs, bytes 52..59 four 16-bit analog outputs (the simulator ignores both), byte
 * 63 a sequence number the board echoes. Reply, per motor i: position int at 8i, queue depth + 128 at 8i+4, home input
 * at 8i+5; byte 49 probe input (1) and triggered (2).
 * <p>
 * While parameter 15295 is on, every exchange is appended to ~/OblaDex/toad-comm.log in the records that
 * ParseToadCommLog reads: a 16-byte header (byte 0 is 0 for a record following a position change, else 1; bytes 8..15
 * the time in ms, big-endian), the 64 command bytes and the 64 reply bytes.
 */
public abstract class ToadMotorController implements MotorController {
	private static final int CMD_MOVE = 1, CMD_SET_POSITION = 2, CMD_RESET = 4;
	private static final int MAX_MOTORS = 8, BOARD_QUEUE = 8, MODE_QUEUE = 2;
	private static final double CHUNK_SECONDS = 0.02;
	private static final int NONE = 0, JOG = 1, MPG = 2, HOME_SEEK = 3, HOME_BACK = 4;

	protected final MachState m_MachState;
	private ToadPlusCommInterface m_Comm;
	private volatile ConnectionState m_State = ConnectionState.SHUTDOWN;
	private Thread m_Thread;
	private volatile boolean m_IoRun;
	private volatile int m_NumberOfMotors;
	private int m_NcoFrequency = 100000;
	private String m_Version;
	private byte m_Seq;

	private final ArrayDeque<int[]> m_Queue = new ArrayDeque<>();
	private boolean m_Go = true;
	private final int[] m_Mode = new int[MAX_MOTORS], m_Dir = new int[MAX_MOTORS], m_Target = new int[MAX_MOTORS];
	private final int[] m_MpgSpeed = new int[MAX_MOTORS], m_Planned = new int[MAX_MOTORS];
	private final int[] m_Position = new int[MAX_MOTORS], m_Depth = new int[MAX_MOTORS], m_Idle = new int[MAX_MOTORS];
	private final int[] m_SetValue = new int[MAX_MOTORS];
	private final boolean[] m_SetPending = new boolean[MAX_MOTORS], m_Abort = new boolean[MAX_MOTORS];
	private final boolean[] m_PositionSet = new boolean[MAX_MOTORS], m_HomeIn = new boolean[MAX_MOTORS];
	// A motor that jogs, homes or follows the MPG keeps its own motor set until its moves have run.
	private final boolean[] m_Solo = new boolean[MAX_MOTORS];
	private int[] m_ProbePosition = new int[MAX_MOTORS];
	private boolean m_ProbeArmed, m_ProbeTriggered, m_ProbeInput;
	private int m_DigitalOutputs;
	private final int[] m_AnalogOutputs = new int[4];

	private FileOutputStream m_Log;
	private int m_LogResets;

	protected ToadMotorController(MachState state, int numberOfMotors) {
		m_MachState = state;
		m_NumberOfMotors = numberOfMotors;
	}

	/** The motor that gets the same commands as the given one, or -1. */
	protected abstract int slaveOf(int motor);

	/** The axis whose homing, jog and step ratio parameters apply to the motor. */
	protected abstract int axisOf(int motor);

	@Override
	public int getNumberOfMotors() {
		return m_NumberOfMotors;
	}

	@Override
	public String getVersion() {
		return m_Version;
	}

	@Override
	public ConnectionState getConnectionState() {
		return m_State;
	}

	/**
	 * SIMULATION talks to BrivaTroSimulator2, CONNECTED to the board on the port named by parameter 15302, SHUTDOWN
	 * closes the link. On failure the state tells why (NO_PORT_SPECIFIED, DEVICE_NOT_FOUND, DEVICE_NOT_RESPONDING: no
	 * answer to the board info request, DEVICE_INVALID: a wrong answer).
	 */
	@Override
	public void setConnectionState(ConnectionState state) {
		m_IoRun = false;
		if (m_Thread != null) {
			try {
				m_Thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			m_Thread = null;
		}
		m_State = ConnectionState.SHUTDOWN;
		if (state == ConnectionState.SHUTDOWN) return;
		if (state == ConnectionState.SIMULATION) {
			m_Comm = new BrivaTroSimulator2(m_MachState);
			applyPolarities();
		} else {
			m_Comm = new CommPortLink(m_MachState.getParamString(MachParam.COM_PORT_NAME));
		}
		ConnectionState result = m_Comm.tryToOpenDevice();
		if (result.isOnline()) {
			byte[] info = new byte[64];
			info[0] = -2;
			info[63] = ++m_Seq;
			byte[] reply = m_Comm.sendMessage(info);
			if (reply == null) {
				result = ConnectionState.DEVICE_NOT_RESPONDING;
			} else if (reply.length != 64 || reply[63] != info[63] || reply[3] <= 0) {
				result = ConnectionState.DEVICE_INVALID;
			} else {
				startIo(reply, result);
				return;
			}
			m_Comm.tryToCloseDevice();
		}
		m_State = result;
	}

	private synchronized void startIo(byte[] info, ConnectionState state) {
		m_NumberOfMotors = Math.min(MAX_MOTORS, info[3]);
		m_NcoFrequency = getInt(info, 4);
		m_Version = (info[0] & 0xff) + "." + (info[1] & 0xff) + "." + (info[2] & 0xff);
		m_Queue.clear();
		for (int[] a : new int[][] { m_Mode, m_Depth, m_Idle, m_Position, m_Planned }) Arrays.fill(a, 0);
		for (boolean[] a : new boolean[][] { m_SetPending, m_Abort, m_PositionSet, m_HomeIn, m_Solo }) Arrays.fill(a, false);
		m_ProbeTriggered = false;
		m_State = state;
		m_IoRun = true;
		m_Thread = new Thread(this::ioLoop, "Toad I/O");
		m_Thread.setDaemon(true);
		m_Thread.start();
	}

	private void ioLoop() {
		while (m_IoRun) {
			byte[] command = buildCommand();
			byte[] reply = m_Comm.sendMessage(command);
			if (reply == null) {
				m_State = ConnectionState.DEVICE_NOT_RESPONDING;
				m_IoRun = false;
			} else {
				log(command, reply);
				parseReply(command, reply);
			}
			synchronized (this) {
				notifyAll();
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				break;
			}
		}
		m_Comm.tryToCloseDevice();
		log(null, null);
	}

	private synchronized byte[] buildCommand() {
		int n = m_NumberOfMotors;
		byte[] c = new byte[64];
		boolean room = m_Go && !m_Queue.isEmpty();
		for (int i = 0; i < n; i++) {
			if (m_Mode[i] != NONE) m_Solo[i] = true;
			else if (idle(i)) m_Solo[i] = false;
			if (m_Solo[i] || m_Abort[i] || m_SetPending[i] || m_Depth[i] >= BOARD_QUEUE) room = false;
		}
		int[] segment = room ? m_Queue.poll() : null;
		for (int i = 0; i < n; i++) {
			int o = 8 * i;
			c[o + 1] = (byte) (m_Solo[i] ? i + 1 : 0);
			if (m_Abort[i]) {
				c[o] = CMD_RESET;
				m_Abort[i] = false;
				if (!m_SetPending[i]) m_SetValue[i] = m_Position[i];
				m_SetPending[i] = true;
			} else if (m_SetPending[i]) {
				c[o] = CMD_SET_POSITION;
				putInt(c, o + 4, m_SetValue[i]);
				m_Planned[i] = m_SetValue[i];
				m_SetPending[i] = false;
			} else if (segment != null) {
				move(c, i, segment[2 * i], segment[2 * i + 1]);
			} else if (m_Mode[i] != NONE && m_Depth[i] < MODE_QUEUE) {
				modeMove(c, i);
			}
		}
		for (int i = 0; i < n; i++) {
			int s = slaveOf(i);
			if (s >= 0 && s < n && s != i) System.arraycopy(c, 8 * i, c, 8 * s, 8);
		}
		for (int i = 0; i < n; i++) {
			if (c[8 * i] != 0) m_Idle[i] = 0;
		}
		c[49] = (byte) (m_ProbeArmed ? 1 : 0);
		putShort(c, 50, m_DigitalOutputs);
		for (int i = 0; i < 4; i++) putShort(c, 52 + 2 * i, m_AnalogOutputs[i]);
		c[63] = ++m_Seq;
		return c;
	}

	/** The next jog, MPG or homing move of motor i, or the step to the next homing phase. */
	private void modeMove(byte[] c, int i) {
		int a = axisOf(i);
		double ratio = Math.abs(m_MachState.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, a));
		double jog = m_MachState.getParamDouble(MachParam.JOG_HI_VELOCITY_OFFSET, a) * ratio;
		boolean tripped = m_HomeIn[i] == (m_MachState.getParamInt(MachParam.MOTOR_HOME_POLARITY_OFFSET, a) != 0);
		switch (m_Mode[i]) {
			case JOG:
				moveAt(c, i, m_Dir[i], jog, Integer.MAX_VALUE);
				break;
			case MPG:
				int d = m_Target[i] - m_Planned[i];
				if (d != 0) moveAt(c, i, Integer.signum(d), m_MpgSpeed[i] > 0 ? m_MpgSpeed[i] * getVelocityFactor() : jog, Math.abs(d));
				else if (idle(i)) m_Mode[i] = NONE;
				break;
			case HOME_SEEK:
				if (!tripped) moveAt(c, i, m_Dir[i], m_MachState.getParamDouble(MachParam.MOTOR_HOMING_MAX_SPEED_OFFSET, a) * ratio, Integer.MAX_VALUE);
				else if (idle(i)) m_Mode[i] = HOME_BACK;
				break;
			case HOME_BACK:
				if (tripped) moveAt(c, i, -m_Dir[i], m_MachState.getParamDouble(MachParam.MOTOR_HOMING_CRAWL_SPEED_OFFSET, a) * ratio, Integer.MAX_VALUE);
				else if (idle(i)) {
					m_Mode[i] = NONE;
					m_SetValue[i] = m_Target[i];
					m_SetPending[i] = true;
					m_PositionSet[i] = true;
				}
				break;
		}
	}

	/** A move of about CHUNK_SECONDS at stepsPerSecond, at most maxSteps long, in direction dir. */
	private void moveAt(byte[] c, int i, int dir, double stepsPerSecond, int maxSteps) {
		int steps = (int) Math.max(1, Math.min(getMaxTravel(), Math.round(Math.abs(stepsPerSecond) * CHUNK_SECONDS)));
		long speed = Math.round(Math.abs(stepsPerSecond) / getVelocityFactor());
		move(c, i, dir * Math.min(steps, maxSteps), (int) Math.max(1, Math.min(getMaxVelo(), speed)));
	}

	private void move(byte[] c, int i, int steps, int speed) {
		c[8 * i] = CMD_MOVE;
		putShort(c, 8 * i + 2, steps);
		putShort(c, 8 * i + 4, speed);
		m_Planned[i] += steps;
	}

	private synchronized void parseReply(byte[] c, byte[] r) {
		if (r.length != 64 || r[63] != c[63]) return;
		boolean triggered = (r[49] & 2) != 0;
		if (triggered && !m_ProbeTriggered) m_ProbePosition = m_Position.clone();
		m_ProbeTriggered = triggered;
		m_ProbeInput = (r[49] & 1) != 0;
		for (int i = 0; i < m_NumberOfMotors; i++) {
			int o = 8 * i;
			// While triggered the board sends no positions; a pending position change is not yet in the reply.
			if (!triggered && !m_SetPending[i]) m_Position[i] = getInt(r, o);
			m_Depth[i] = (r[o + 4] & 0xff) - 128;
			m_HomeIn[i] = r[o + 5] != 0;
			// A move just handed over may wait unstarted with depth 0, so a motor is idle after two replies at depth 0.
			m_Idle[i] = m_Depth[i] > 0 ? 0 : Math.min(2, m_Idle[i] + 1);
			if (idle(i) && !m_SetPending[i]) m_Planned[i] = m_Position[i];
		}
	}

	private boolean idle(int i) {
		return m_Idle[i] >= 2 && !m_SetPending[i] && !m_Abort[i];
	}

	/** Appends a record while 15295 is on; closes the log when it is off or when called with null. */
	private void log(byte[] c, byte[] r) {
		boolean on = c != null && m_MachState.getParamBoolean(MachParam.TOAD4_COMM_LOG_ENABLE);
		try {
			if (!on && m_Log != null) {
				m_Log.close();
				m_Log = null;
			}
			if (!on) return;
			if (m_Log == null) {
				File dir = new File(System.getProperty("user.home"), "OblaDex");
				dir.mkdirs();
				m_Log = new FileOutputStream(new File(dir, "toad-comm.log"), true);
				// The replay starts with targets at 0, so the second record snaps them to the first one's positions.
				m_LogResets = 2;
			}
			byte[] record = new byte[144];
			record[0] = (byte) (m_LogResets > 0 ? 0 : 1);
			long t = System.currentTimeMillis();
			for (int k = 0; k < 8; k++) record[15 - k] = (byte) (t >> 8 * k);
			System.arraycopy(c, 0, record, 16, 64);
			System.arraycopy(r, 0, record, 80, 64);
			m_Log.write(record);
			m_LogResets = Math.max(0, m_LogResets - 1);
			for (int i = 0; i < m_NumberOfMotors; i++) {
				if (c[8 * i] == CMD_SET_POSITION || c[8 * i] == CMD_RESET) m_LogResets = 1;
			}
		} catch (IOException e) {
			e.printStackTrace();
			m_Log = null;
		}
	}

	/** In SIMULATION, places the simulated home switches as each motor's home and direction polarities say. */
	private void applyPolarities() {
		if (!(m_Comm instanceof BrivaTroSimulator2)) return;
		for (int i = 0; i < m_NumberOfMotors; i++) {
			int a = axisOf(i);
			((BrivaTroSimulator2) m_Comm).setPolarities(i, m_MachState.getParamInt(MachParam.MOTOR_HOME_POLARITY_OFFSET, a) == 1,
					m_MachState.getParamInt(MachParam.MOTOR_DIR_POLARITY_OFFSET, a) == 0);
		}
	}

	/**
	 * Queues one segment: buffer holds {steps, speed} for each motor (length 2 * getNumberOfMotors(); missing motors
	 * get 0 steps). Steps are signed motor steps, speed the NCO increment 1..65535 (steps/s = speed *
	 * getVelocityFactor()), which must be above 0 for a motor that moves. All motors of one segment start together;
	 * segments longer than getMaxTravel() steps are split into equal parts. The queue has no bound; flush waits.
	 */
	@Override
	public synchronized void queueMove(int[] buffer) throws Exception {
		int n = m_NumberOfMotors;
		int max = 0;
		for (int i = 0; 2 * i < buffer.length && i < n; i++) max = Math.max(max, Math.abs(buffer[2 * i]));
		int parts = Math.max(1, (max + getMaxTravel() - 1) / getMaxTravel());
		for (int p = 1; p <= parts; p++) {
			int[] segment = new int[2 * n];
			for (int i = 0; 2 * i + 1 < buffer.length && i < n; i++) {
				long steps = buffer[2 * i];
				segment[2 * i] = (int) (steps * p / parts - steps * (p - 1) / parts);
				segment[2 * i + 1] = buffer[2 * i + 1];
			}
			m_Queue.add(segment);
		}
	}

	/** Lets queued moves go to the board (the state after connecting). */
	@Override
	public synchronized void startRunning() {
		m_Go = true;
	}

	/** Holds the queued moves; the moves already on the board finish. */
	@Override
	public synchronized void stopRunning() {
		m_Go = false;
	}

	/** Waits until every queued move has run and the board's queues are empty (at once when not connected). */
	@Override
	public synchronized void flush() throws InterruptedException {
		while (m_State.isOnline() && !(m_Queue.isEmpty() && allIdle())) wait();
	}

	private boolean allIdle() {
		for (int i = 0; i < m_NumberOfMotors; i++) {
			if (!idle(i)) return false;
		}
		return true;
	}

	/** Drops the queued moves, empties the board's queues at once and keeps the positions reached. */
	@Override
	public synchronized void abortAll() {
		m_Queue.clear();
		for (int i = 0; i < m_NumberOfMotors; i++) {
			m_Mode[i] = NONE;
			m_Abort[i] = true;
		}
	}

	@Override
	public void emergencyStop() {
		abortAll();
	}

	@Override
	public synchronized MotorState getMotorState(int motorID) {
		if (!m_State.isOnline()) return MotorState.OFFLINE;
		if (isHoming(motorID)) return MotorState.HOMING;
		if (m_Mode[motorID] != NONE) return MotorState.JOGGING;
		if (m_Queue.isEmpty() && idle(motorID)) return MotorState.READY;
		return m_Go ? MotorState.RUNNING : MotorState.BUSY;
	}

	/**
	 * Moves continuously at the jog velocity (0x20000001 of the motor's axis) until stopJogging; direction true counts
	 * the motor's steps up. Returns false when not connected.
	 */
	@Override
	public synchronized boolean startJogging(int motorID, boolean direction) throws Exception {
		if (!m_State.isOnline()) return false;
		m_Mode[motorID] = JOG;
		m_Dir[motorID] = direction ? 1 : -1;
		return true;
	}

	/** Stops feeding jog moves; the few already on the board (about 40 ms) finish. */
	@Override
	public synchronized void stopJogging(int motorID) throws Exception {
		if (m_Mode[motorID] == JOG) m_Mode[motorID] = NONE;
	}

	/**
	 * Moves towards the home switch at the homing speed (0x8000000d of the motor's axis) until the home input trips
	 * (the input equals the home polarity 0x80000004), then back at the crawl speed (0x8000000c) until it releases,
	 * then sets the position to mode: the home offset in steps. The switch is sought towards the axis's positive end:
	 * up in motor steps, or down when the direction polarity 0x80000005 is 0.
	 */
	@Override
	public synchronized void startHoming(int motorID, int mode) {
		if (!m_State.isOnline()) return;
		applyPolarities();
		m_Mode[motorID] = HOME_SEEK;
		m_Dir[motorID] = m_MachState.getParamInt(MachParam.MOTOR_DIR_POLARITY_OFFSET, axisOf(motorID)) == 0 ? -1 : 1;
		m_Target[motorID] = mode;
	}

	/** Stops homing and leaves the position as it is. */
	@Override
	public synchronized void stopHoming(int motorID) {
		if (isHoming(motorID)) m_Mode[motorID] = NONE;
	}

	@Override
	public synchronized boolean isHoming(int motorID) {
		return m_Mode[motorID] == HOME_SEEK || m_Mode[motorID] == HOME_BACK;
	}

	/**
	 * Moves towards target (absolute motor steps) at motorVelo (speed units as in queueMove; 0 for the axis's jog
	 * velocity). MPG mode ends when the target is reached.
	 */
	@Override
	public synchronized void setMpgTarget(int motorID, int target, int motorVelo) {
		if (!m_State.isOnline() || isHoming(motorID)) return;
		m_Mode[motorID] = MPG;
		m_Target[motorID] = target;
		m_MpgSpeed[motorID] = motorVelo;
	}

	@Override
	public synchronized void setMpgTargetSpeed(int motorID, int motorVelo) {
		m_MpgSpeed[motorID] = motorVelo;
	}

	@Override
	public synchronized boolean isInMpgMode(int motorID) {
		return m_Mode[motorID] == MPG;
	}

	@Override
	public synchronized void setPosition(int motorID, int position) {
		m_SetValue[motorID] = position;
		m_SetPending[motorID] = true;
		m_PositionSet[motorID] = true;
		m_Position[motorID] = position;
	}

	/** True once the motor's position was set (setPosition or homing) since connecting and the board has it. */
	@Override
	public synchronized boolean isPositionReset(int motorID) {
		return m_PositionSet[motorID] && !m_SetPending[motorID];
	}

	@Override
	public synchronized int[] getMotorPosition() {
		return Arrays.copyOf(m_Position, m_NumberOfMotors);
	}

	/** The positions at the moment the armed probe triggered. */
	@Override
	public synchronized int[] getProbePosition() {
		return Arrays.copyOf(m_ProbePosition, m_NumberOfMotors);
	}

	@Override
	public synchronized boolean getProbeTriggered() {
		return m_ProbeTriggered;
	}

	@Override
	public synchronized boolean getProbeInput() {
		return m_ProbeInput;
	}

	/** Arms the probe to trigger when its input goes on; disarming clears the trigger. */
	@Override
	public synchronized void armProbe(boolean arm) {
		m_ProbeArmed = arm;
	}

	@Override
	public synchronized boolean getHomeInput(int motorID) {
		return m_State.isOnline() && m_HomeIn[motorID];
	}

	@Override
	public synchronized void setDigitalOutput(int bitIndex, boolean bitValue) {
		m_DigitalOutputs = bitValue ? m_DigitalOutputs | 1 << bitIndex : m_DigitalOutputs & ~(1 << bitIndex);
	}

	@Override
	public synchronized boolean getDigitalOutput(int bitIndex) {
		return (m_DigitalOutputs & 1 << bitIndex) != 0;
	}

	/** The boards have no inputs: always false. */
	@Override
	public boolean getDigitalInput(int bitIndex) {
		return false;
	}

	@Override
	public synchronized void setAnalogOutput(int index, int value) {
		m_AnalogOutputs[index] = value;
	}

	@Override
	public synchronized int getAnalogOutput(int index) {
		return m_AnalogOutputs[index];
	}

	/** The boards have no inputs: always 0. */
	@Override
	public int getAnalogInput(int index) {
		return 0;
	}

	/** Steps per second per speed unit. */
	@Override
	public double getVelocityFactor() {
		return m_NcoFrequency / 65536.0;
	}

	/** The most steps of one board move. */
	@Override
	public int getMaxTravel() {
		return 32767;
	}

	/** The highest speed value. */
	@Override
	public int getMaxVelo() {
		return 65535;
	}

	private static void putShort(byte[] b, int o, int v) {
		b[o] = (byte) v;
		b[o + 1] = (byte) (v >> 8);
	}

	private static void putInt(byte[] b, int o, int v) {
		putShort(b, o, v);
		putShort(b, o + 2, v >> 16);
	}

	private static int getInt(byte[] b, int o) {
		return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | b[o + 3] << 24;
	}
}
