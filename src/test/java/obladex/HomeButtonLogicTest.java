/*
 * Drives the HOME button and the home action against the simulated controller, checking when
 * homing starts and stops, the button's HOME/STOP label and the refusal for a disabled axis. Each
 * test takes the shared running program from start() and connects the simulator. The program and
 * its state stay alive across tests, so tearDown disconnects and puts back the homing speeds, the
 * axis-A enabling and the X polarity that the tests change.
 */
package obladex;

import static obladex.ProgramFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obladex.plugin.ConnectionState;
import com.obladex.plugin.OblaDex;

import javax.swing.AbstractButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;
import motorcontrol.MachController;

public class HomeButtonLogicTest {
	private MachController m_Controller;
	private MachState m_State;

	@Before
	public void setUp() throws Exception {
		m_Controller = start().m_MachController;
		m_State = m_Controller.getMachState();
		connect(ConnectionState.SIMULATION);
	}

	@After
	public void tearDown() throws Exception {
		connect(ConnectionState.SHUTDOWN);
		// Restores the values the tests alter; a later test would otherwise home slowly or find
		// axis A disabled.
		m_State.setParam(MachParam.MOTOR_HOMING_MAX_SPEED_OFFSET, 0, 20.0);
		m_State.setParam(MachParam.MOTOR_MACH_ENABLED_OFFSET, 3, true);
		m_State.setParam(MachParam.MOTOR_HOME_POLARITY_OFFSET, 0, 1);
		m_State.setParam(MachParam.MOTOR_HOMING_MAX_SPEED_OFFSET, 1, 20.0);
	}

	@Test
	public void homeStartsHomingShowsStopAndASecondPressStopsIt() throws Exception {
		m_State.setParam(MachParam.MOTOR_HOMING_MAX_SPEED_OFFSET, 0, 0.1); // homing speed of X: 12 s to the simulated switch
		// X is set to 0 before homing, and the wait lets the reset reach the reported motor
		// position before HOME is pressed.
		m_Controller.resetPosition(0, 0);
		waitFor(() -> m_Controller.getMotorPosition()[0] == 0);
		AbstractButton home = button("HOME", 0);
		click("HOME");
		assertEquals("STOP", home.getText());
		assertTrue(m_Controller.isHoming(0));
		// doClick on the Swing thread returns only after the press is handled, so isHoming can be
		// checked at once afterwards.
		onEdt(() -> {
			home.doClick();
			return null;
		});
		assertFalse(m_Controller.isHoming(0));
		// The label goes back to HOME later than the stop, so the test waits for it rather than
		// asserting it.
		waitFor(() -> home.getText().equals("HOME"));
	}

	@Test
	public void aHomeActionWithoutButtonOverAxesWithAndWithoutSwitchStopsOnTheNextCall() throws Exception {
		m_State.setParam(MachParam.MOTOR_HOME_POLARITY_OFFSET, 0, -1); // X has no switch: its position is set at once
		m_State.setParam(MachParam.MOTOR_HOMING_MAX_SPEED_OFFSET, 1, 0.1);
		onEdt(() -> {
			// A null button means there is no label to switch; with axes 0 and 1, the first call
			// starts homing Y and the second call on the same axes stops it.
			OblaDex.doHomeAction(null, 0, 1);
			return null;
		});
		assertTrue(m_Controller.isHoming(1));
		onEdt(() -> {
			OblaDex.doHomeAction(null, 0, 1);
			return null;
		});
		assertFalse(m_Controller.isHoming(1));
	}

	@Test
	public void homeIsRefusedForADisabledAxis() throws Exception {
		m_State.setParam(MachParam.MOTOR_MACH_ENABLED_OFFSET, 3, false);
		AbstractButton home = button("HOME", 3);
		onEdt(() -> {
			home.doClick();
			return null;
		});
		// The refusal shows on the status line, and the label stays HOME.
		waitForStatus("Axis 'A' is not configured for use");
		assertEquals("HOME", home.getText());
		assertFalse(m_Controller.isHoming(3));
	}
}
