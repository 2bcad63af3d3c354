/*
 * Exercises UserActions without a window. setUp builds its own Main with a fresh state, a copy of
 * it as the actual state, a controller over both and a UserActions, and installs it as
 * Main.m_Main. runFor stands in for the program's timer by calling the controller's update every
 * 20 ms, so motion advances only while a test runs it. The tests cover jogging, spindle and feed
 * override steps, auto-zero before a run, and shortcut dispatch. tearDown shuts the controller
 * down.
 */
package obladex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obladex.plugin.ConnectionState;

import obladex.gcode.Interpreter;
import obladex.gcode.MachParam;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;
import obladex.gcode.Parser;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import motorcontrol.MachController;
import motorcontrol.MachiningState;

public class UserActionsTest {
	private Main m_Main;
	private MachState m_State;
	private MachController m_Controller;

	@Before
	public void setUp() {
		m_State = new MachState();
		m_Main = new Main();
		Main.m_Main = m_Main;
		m_Main.m_ActualMachState = new MachState(m_State);
		m_Main.m_MachController = m_Controller = new MachController(m_State, m_Main.m_ActualMachState);
		m_Main.m_Actions = new UserActions(m_Main);
	}

	@After
	public void tearDown() {
		m_Controller.requestConnectionState(ConnectionState.SHUTDOWN);
	}

	/** Runs the controller as Main's timer does, for about ms milliseconds. */
	private void runFor(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// The do-while calls update at least once, even when ms has already passed.
		do {
			m_Controller.update();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	private void connectSimulator() {
		m_Controller.requestConnectionState(ConnectionState.SIMULATION);
		// The simulator is connected as soon as the request returns, with no update needed.
		assertTrue(m_Controller.isConnected());
	}

	private double[] localPosition() {
		// Motor steps are turned into axis positions and then into local coordinates with the
		// current offsets.
		return m_State.axisToLocal(m_Controller.axisPositionFromMotorPosition(m_Controller.getMotorPosition()));
	}

	@Test
	public void jogPressMovesTheAxisAndReleaseStopsIt() throws Exception {
		connectSimulator();
		m_State.setParam(MachParam.JOG_MODE, MachParam.JogModeSlow);
		int start = m_Controller.getMotorPosition()[0];
		m_Main.m_Actions.m_Action_JOG_X_PLUS.callOnPressed();
		runFor(500);
		m_Main.m_Actions.m_Action_JOG_X_PLUS.callOnReleased();
		// A second after release gives the jog time to come to rest; the extra 300 ms must then
		// leave the position unchanged.
		runFor(1000);
		int stopped = m_Controller.getMotorPosition()[0];
		assertNotEquals(start, stopped);
		runFor(300);
		assertEquals(stopped, m_Controller.getMotorPosition()[0]);
	}

	@Test
	public void overridesStepFromTheValueInForceAndSwitchOverrideOn() {
		UserActions actions = m_Main.m_Actions;
		// With the override off, the 5000 in force is the base; a step of 0 still gives 6000 here,
		// and a step of 500 then gives 5500.
		m_State.setParam(MachParam.SPINDLE_SPEED, 5000.0);
		m_State.setParam(MachParam.SPINDLE_OVERRIDE_ON, false);
		m_State.setParam(MachParam.SPINDLE_SPEED_STEP, 0.0);
		actions.getActionByName("SPINDLE_PLUS").onAction();
		assertEquals(6000, m_State.getParamDouble(MachParam.SPINDLE_OVERRIDE_SPEED), 1e-9);
		assertTrue(m_State.getParamBoolean(MachParam.SPINDLE_OVERRIDE_ON));
		m_State.setParam(MachParam.SPINDLE_SPEED_STEP, 500.0);
		actions.m_Action_SPINDLE_MINUS.callOnPressed();
		assertEquals(5500, m_State.getParamDouble(MachParam.SPINDLE_OVERRIDE_SPEED), 1e-9);

		m_State.setParam(MachParam.FEED_OVERRIDE, 0.5);
		m_State.setParam(MachParam.FEED_OVERRIDE_ON, false);
		// With the override off, the feed in force is 1.0 and not the stored 0.5, so plus gives
		// 1.1.
		actions.m_Action_OVERRIDE_PLUS.callOnPressed();
		assertEquals(1.1, m_State.getParamDouble(MachParam.FEED_OVERRIDE), 1e-9);
		assertTrue(m_State.getParamBoolean(MachParam.FEED_OVERRIDE_ON));
		// Fifteen steps of 0.1 would go below zero, but the feed stops at 0.1.
		for (int i = 0; i < 15; i++) {
			actions.m_Action_OVERRIDE_MINUS.callOnPressed();
		}
		assertEquals(0.1, m_State.getParamDouble(MachParam.FEED_OVERRIDE), 1e-9);
	}

	@Test
	public void runZeroesTheAutoZeroAxesAndRunsInTheirNewOffsets() throws Exception {
		connectSimulator();
		// X and Y get non-zero motor positions; only X is marked for auto-zero.
		m_Controller.resetPosition(0, 4000);
		m_Controller.resetPosition(1, 3000);
		runFor(200);
		m_State.setParam(MachParam.MOTOR_AUTO_ZERO_OFFSET, 0, true);
		m_State.setParam(MachParam.MOTOR_AUTO_ZERO_OFFSET, 1, false);
		double y = localPosition()[1];
		assertNotEquals(0, localPosition()[0], 1e-9);
		assertNotEquals(0, y, 1e-9);
		// the program is compiled and loaded again when the work offsets change, as the editor does
		m_Main.m_Compiler = new BackgroundCompiler(new Interpreter(m_State));
		Map<String, byte[]> source = Collections.singletonMap("t", "G1 X2 F600".getBytes());
		BackgroundCompiler.CompileCompleted load = new BackgroundCompiler.CompileCompleted() {
			public void compileCompleted(List<File> prerequisites, Machcode mcode) {
				m_Controller.load(mcode, true);
			}

			public void compileError(List<File> prerequisites, Parser.ParseException parseEx) {
			}
		};
		// When the offsets change, this callback compiles "G1 X2 F600" and loads it, so the run
		// uses the new offsets.
		m_State.setRecompileCallback(() -> m_Main.m_Compiler.compile(null, source, load));
		double[] atStart = new double[2];
		// Both actions run in one Swing task, so the positions are read after the zeroing and
		// before RUN can move anything: X is 0 and Y is unchanged.
		SwingUtilities.invokeAndWait(() -> {
			m_Main.m_Actions.m_Action_AUTO_RUN.onAction();
			atStart[0] = localPosition()[0];
			atStart[1] = localPosition()[1];
			m_Main.m_Actions.m_Action_RUN.onAction();
		});
		assertEquals(0, atStart[0], 1e-9);
		assertEquals(y, atStart[1], 1e-9);
		// Each loop allows up to 300 rounds of 10 ms, first to reach RUNNING and then STOPPED.
		for (int i = 0; i < 300 && m_Controller.getMachiningState() != MachiningState.RUNNING; i++) {
			runFor(10);
		}
		for (int i = 0; i < 300 && m_Controller.getMachiningState() != MachiningState.STOPPED; i++) {
			runFor(10);
		}
		// X ends at local 2 only if the program ran in the offset that auto-zero set.
		assertEquals(2, localPosition()[0], 1e-3);
	}

	@Test
	public void aShortcutKeyRunsItsAction() {
		m_State.setParam(MachParam.NUMBER_OF_SHORTCUTS, 1);
		// Index 0 of MASK_SHORTCUT holds the key and MASK_SHORTCUT|1 the action.
		m_State.setParam(MachParam.MASK_SHORTCUT, 0, "F5");
		m_State.setParam(MachParam.MASK_SHORTCUT | 1, 0, "OVERRIDE_PLUS");
		m_State.setParam(MachParam.FEED_OVERRIDE_ON, false);
		ShortcutManager shortcuts = new ShortcutManager(m_Main);
		shortcuts.loadShortcuts(m_State);
		assertTrue(shortcuts.dispatchShortcutEvent(true, "F5"));
		assertEquals(1.1, m_State.getParamDouble(MachParam.FEED_OVERRIDE), 1e-9);
		// The release of F5 is also handled but leaves the feed at 1.1, and F6, which is not
		// bound, returns false.
		assertTrue(shortcuts.dispatchShortcutEvent(false, "F5"));
		assertFalse(shortcuts.dispatchShortcutEvent(true, "F6"));
		assertEquals(1.1, m_State.getParamDouble(MachParam.FEED_OVERRIDE), 1e-9);
	}
}
