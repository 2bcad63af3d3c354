/*
 * Drives a MachController in simulation through program runs, hold and resume, stop, single steps,
 * reverse runs, a macro pushed into a paused program, limit errors, homing, jogging, motor tests,
 * M1 pauses and probing. Each test gets a fresh state with step ratio 100 on six axes, so axis
 * position 1 corresponds to motor position 100. The controller is connected before each test and
 * shut down after it. Because the controller moves on its own, tests poll through waitFor, which
 * fails after five seconds.
 */
package motorcontrol;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.obladex.plugin.ConnectionState;

import obladex.gcode.FilePos;
import obladex.gcode.Interpreter;
import obladex.gcode.MachParam;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;

public class MachControllerTest {
	/**
	 * m_State holds the settings; m_Actual is the second state handed to the controller, and the
	 * M1 test reads the spindle flag from it.
	 */
	private MachState m_State, m_Actual;
	private MachController m_Mc;

	@Before
	public void connect() {
		m_State = new MachState();
		// 100 steps per unit on each axis: a move to Y 2 ends at motor step 200.
		for (int axis = 0; axis < 6; axis++)
			m_State.setParam(MachParam.MOTOR_STEP_RATIO_OFFSET, axis, 100.0);
		m_Mc = new MachController(m_State, m_Actual = new MachState(m_State));
		// Simulation needs no port, so the controller reports connected straight after the
		// request.
		m_Mc.requestConnectionState(ConnectionState.SIMULATION);
		assertTrue(m_Mc.isConnected());
	}

	@After
	public void shutdown() {
		m_Mc.requestConnectionState(ConnectionState.SHUTDOWN);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks the condition every 5 ms. The assertion inside fails the test once 5000 ms pass
		// without the condition holding.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(5))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	private double[] position() {
		// Axis units from the current motor steps; for example, motor 200 on Y reads 2.0.
		return m_Mc.axisPositionFromMotorPosition(m_Mc.getMotorPosition());
	}

	/** The axis position once it has not changed for 100 ms. */
	private double stablePosition(int axis) throws InterruptedException {
		// A one-element array carries the previous reading between polls. It starts as NaN, which
		// never equals a reading, so two readings 100 ms apart must match.
		double[] last = { Double.NaN };
		waitFor(() -> {
			double p = last[0];
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			return p == (last[0] = position()[axis]);
		});
		return last[0];
	}

	/** A program of linear moves at velocity, one per line, to the (x, y) pairs given. */
	private Machcode program(String file, double velocity, double... xy) {
		Machcode.MachCodeStartNode start = new Machcode.MachCodeStartNode(position());
		for (int i = 0; i < xy.length; i += 2)
			start.append(new Machcode.LinearMove(new FilePos(file, i / 2 + 1), 0, 0, 0, velocity, new double[] { xy[i], xy[i + 1], 0, 0, 0, 0 }));
		return start;
	}

	private void run(String gcode) throws Exception {
		// The source is compiled under the name "t" and loaded as the main program.
		m_Mc.load(new Interpreter(m_State).compile(Collections.singletonMap("t", gcode.getBytes())), true);
		m_Mc.startCycle(true);
	}

	private void waitState(MachiningState state) throws InterruptedException {
		waitFor(() -> m_Mc.getMachiningState() == state);
	}

	@Test
	public void programRunsToItsEndThroughTheArcPoints() throws Exception {
		Machcode.MachCodeStartNode start = (Machcode.MachCodeStartNode) program("p", 20, 2, 0);
		start.append(new Machcode.ArcMove(new FilePos("p", 2), 0, 0, 0, 20, new double[] { 0, 2, 0, 0, 0, 0 }, new double[] { 0, 0, 0 },
				Machcode.SegmentType.MOVE_ARC_CCW));
		m_Mc.load(start, true);
		m_Mc.startCycle(true);
		assertEquals(MachiningState.RUNNING, m_Mc.getMachiningState());
		waitState(MachiningState.STOPPED);
		// Y 2 at 100 steps per unit ends at motor 200, and X is back at 0.
		assertArrayEquals(new int[] { 0, 200, 0, 0 }, m_Mc.getMotorPosition());
		m_Mc.update();
		assertEquals(2.0, m_State.m_AxisPosition[1], 1e-9);
		int onArc = 0;
		double[] p = new double[6];
		// Reads points until get returns a negative value. Points with positive Y are on the arc
		// and must be 2 from the origin within 0.02, and more than five of them must appear.
		while (m_Mc.m_ProgressQueue.get(p) >= 0)
			if (p[1] > 0 && ++onArc > 0)
				assertEquals(2, Math.hypot(p[0], p[1]), 0.02);
		assertTrue(onArc > 5);
	}

	@Test
	public void holdStopsAndRunResumes() throws Exception {
		m_Mc.load(program("p", 10, 10, 0), true);
		m_Mc.startCycle(true);
		// Gives the 10-unit move time to start, so the hold lands partway along it.
		Thread.sleep(300);
		m_Mc.hold();
		waitState(MachiningState.PAUSED);
		// Read once the position stops changing, and it must lie strictly between start and end.
		double x = stablePosition(0);
		assertTrue(x > 0 && x < 10);
		// startCycle(false) continues from the held point, and the run still ends at X 10.
		m_Mc.startCycle(false);
		waitState(MachiningState.STOPPED);
		assertEquals(10, position()[0], 0);
	}

	@Test
	public void stopEndsTheRunAtOnce() throws Exception {
		m_Mc.load(program("p", 10, 10, 0), true);
		m_Mc.startCycle(true);
		Thread.sleep(300);
		m_Mc.stop();
		// Unlike hold, stop reports STOPPED right away, with no current line left.
		assertEquals(MachiningState.STOPPED, m_Mc.getMachiningState());
		assertNull(m_Mc.getCurrentMachCodeFilePos());
		assertTrue(stablePosition(0) < 10);
	}

	@Test
	public void singleStepPausesAfterEachLine() throws Exception {
		m_Mc.load(program("p", 20, 1, 0, 2, 0, 3, 0), true);
		m_Mc.setSingleStepMode(true);
		m_Mc.startCycle(true);
		for (int line = 2; line <= 3; line++) {
			waitState(MachiningState.PAUSED);
			assertEquals(line - 1, position()[0], 0);
			assertEquals(line, m_Mc.getCurrentMachCodeFilePos().getLineNo());
			m_Mc.startCycle(false);
		}
		waitState(MachiningState.STOPPED);
		assertEquals(3, position()[0], 0);
	}

	@Test
	public void reverseRetracesToTheStart() throws Exception {
		// The path runs (0, 0), (1, 0), (1, 1), (2, 1).
		m_Mc.load(program("p", 20, 1, 0, 1, 1, 2, 1), true);
		m_Mc.setSingleStepMode(true);
		m_Mc.startCycle(true);
		waitState(MachiningState.PAUSED);
		m_Mc.startCycle(false);
		waitFor(() -> m_Mc.getCurrentMachCodeFilePos().getLineNo() == 3 && m_Mc.getMachiningState() == MachiningState.PAUSED);
		m_Mc.setSingleStepMode(false);
		m_Mc.setRunReverse(true);
		m_Mc.startCycle(false);
		waitState(MachiningState.PAUSED);
		assertArrayEquals(new double[] { 0, 0 }, java.util.Arrays.copyOf(position(), 2), 0);
		assertEquals(1, m_Mc.getCurrentMachCodeFilePos().getLineNo());
		m_Mc.setRunReverse(false);
		m_Mc.startCycle(false);
		waitState(MachiningState.STOPPED);
		assertArrayEquals(new double[] { 2, 1 }, java.util.Arrays.copyOf(position(), 2), 0);
	}

	@Test
	public void macroRunsAndTheProgramComesBack() throws Exception {
		m_Mc.load(program("main", 20, 1, 0, 2, 0), true);
		m_Mc.setSingleStepMode(true);
		m_Mc.startCycle(true);
		waitState(MachiningState.PAUSED);
		m_Mc.setSingleStepMode(false);
		m_Mc.push();
		m_Mc.load(program("macro", 20, 1, 1), false);
		assertTrue(m_Mc.isMacro());
		m_Mc.startCycle(false);
		waitFor(() -> !m_Mc.isMacro());
		assertEquals(MachiningState.PAUSED, m_Mc.getMachiningState());
		assertEquals(new FilePos("main", 2), m_Mc.getCurrentMachCodeFilePos());
		assertEquals(1, position()[1], 0);
		m_Mc.startCycle(false);
		waitState(MachiningState.STOPPED);
		// The main program continues from (1, 1) to X 2.
		assertEquals(2, position()[0], 0);
	}

	@Test
	public void moveBeyondAnEnabledLimitStopsWithAnError() throws Exception {
		m_State.setParam(MachParam.MOTOR_LIMIT_ENABLED_OFFSET, 0, true);
		m_State.setParam(MachParam.MOTOR_LIMIT_MAX_OFFSET, 0, 1.5);
		m_Mc.load(program("p", 20, 1, 0, 2, 0), true);
		m_Mc.startCycle(true);
		waitFor(() -> m_Mc.getMachiningState() == MachiningState.STOPPED && position()[0] == 1);
		assertTrue(m_Mc.getError().contains("X"));
		assertEquals(new FilePos("p", 2), m_Mc.getErrorFilePos());
		assertNull(m_Mc.getError());
	}

	@Test
	public void homingFindsTheSwitchAndStopHomingStops() throws Exception {
		// A homing stopped early is no longer reported as homing. A second homing, started once Y
		// is at rest, finishes with motor 1 at step 50.
		m_Mc.startHoming(1, 50);
		Thread.sleep(100);
		m_Mc.stopHoming(1);
		assertFalse(m_Mc.isHoming(1));
		stablePosition(1);
		m_Mc.startHoming(1, 50);
		assertTrue(m_Mc.isHoming(1));
		waitFor(() -> !m_Mc.isHoming(1) && m_Mc.getMotorPosition()[1] == 50);
	}

	@Test
	public void jogFastMovesUntilReleased() throws Exception {
		// 200 ms of jogging must move Y by more than 1 and less than 20, and Y must come to rest
		// after stopJogging.
		m_Mc.startJogging(1, true);
		Thread.sleep(200);
		m_Mc.stopJogging(1);
		double y = stablePosition(1);
		assertTrue(y > 1 && y < 20);
	}

	@Test
	public void jogStepMovesOneCrawlLength() throws Exception {
		// In jog mode 3 with a crawl of 0.5 on axis 2, a start followed at once by a stop still
		// moves a full crawl, here to -0.5.
		m_State.setParam(MachParam.JOG_MODE, 3);
		m_State.setParam(MachParam.JOG_CRAWL_OFFSET, 2, 0.5);
		m_Mc.startJogging(2, false);
		m_Mc.stopJogging(2);
		waitFor(() -> position()[2] == -0.5);
	}

	@Test
	public void motorTestMovesTheAxis() throws Exception {
		// While the test runs, motor X is reported as under test. The test then ends, reporting
		// null, with the axis at 2.
		m_Mc.startTest(0, 2.0);
		waitFor(() -> "X".equals(m_Mc.getMotorUnderTest()));
		waitFor(() -> m_Mc.getMotorUnderTest() == null);
		assertEquals(2, position()[0], 0);
	}

	@Test
	public void pauseAtM1OnlyWithItsButtonAndParametersGoToTheActualState() throws Exception {
		// Without PAUSE_AT_M1, the M1 line is passed and the run ends at X 2. With it, the same
		// program pauses at X 1.
		run("M3\nG1 X1 F1200\nM1\nG1 X2");
		waitState(MachiningState.STOPPED);
		assertEquals(2, position()[0], 0);
		m_State.setParam(MachParam.PAUSE_AT_M1, true);
		run("M3\nG1 X1 F1200\nM1\nG1 X2");
		waitState(MachiningState.PAUSED);
		assertEquals(1, position()[0], 0);
		// The spindle state set by M3 is read from the actual state passed to the controller.
		assertTrue(m_Actual.getParamBoolean(MachParam.SPINDLE_ON));
	}

	@Test
	public void probeKeepsWhereItTriggered() throws Exception {
		// the simulated probe switches on beyond motor 0 position 1000 (10 mm here)
		run("G31 X15 F1200\nG1 X0");
		waitState(MachiningState.STOPPED);
		// Parameter 2000 holds where the probe triggered, about 10.1 within 0.1. The following G1
		// X0 still runs back to 0.
		assertEquals(10.1, m_State.getParamDouble(2000), 0.1);
		assertEquals(0, position()[0], 0);
	}
}
