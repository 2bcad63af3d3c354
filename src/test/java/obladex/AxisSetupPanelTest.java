/*
 * Tests checks made through the axis setup panel. Master and slave motor assignments are refused
 * while the motor is used by another axis. The TEST button refuses a test top velocity above the
 * maximum, which is 65535 divided by the step ratio times the controller's velocity unit.
 * brivaTroAxisSetup builds a panel for controller type 1 on a state of its own, while the first
 * velocity test uses the program returned by start().
 */
package obladex;

import static obladex.ProgramFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obladex.uwk.InvalidValueException;
import com.obladex.uwk.UWKit;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import motorcontrol.MachController;

public class AxisSetupPanelTest {
	private static final int MASTER = MachParam.MOTOR_MASTER_MOTOR_OFFSET, SLAVE = MachParam.MOTOR_SLAVE_MOTOR_OFFSET;

	/**
	 * The setting must throw a message starting "Motor n is used by axis" and leave the earlier
	 * int value in place.
	 */
	private static void refused(MachState state, int param, int axis, int motor) {
		int before = state.getParamInt(param, axis);
		try {
			state.setParam(param, axis, motor);
			fail("motor " + motor + " accepted");
		} catch (InvalidValueException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Motor " + motor + " is used by axis "));
		}
		assertEquals(before, state.getParamInt(param, axis));
	}

	/** The axis setup of a six-axis board on state, as the program builds it. */
	private static Component brivaTroAxisSetup(Main main, MachState state) throws Exception {
		// Controller type 1 makes the new controller report isBrivaTro.
		state.setParam(MachParam.MOTOR_CONTROLLER, 1);
		main.m_MachController = new MachController(state, new MachState(state));
		assertTrue(main.m_MachController.isBrivaTro());
		// The panel is built with a fresh ScreenCapture in Main.m_ScreenCap. The earlier capture
		// is put back in finally, even when building fails.
		ScreenCapture cap = Main.m_ScreenCap;
		Main.m_ScreenCap = new ScreenCapture();
		try {
			return onEdt(() -> (Component) AxisSetupPanel.newAxisSetupPanel(main));
		} finally {
			Main.m_ScreenCap = cap;
		}
	}

	@Test
	public void masterAndSlaveMotorsMustBeFree() throws Exception {
		MachState state = new MachState();
		brivaTroAxisSetup(new Main(), state);
		// masters are motors 0..3 of axes X..A
		refused(state, MASTER, 1, 0);
		// Motor 0 is X's master, so neither Y nor X itself may take it as slave.
		refused(state, SLAVE, 1, 0);
		refused(state, SLAVE, 0, 0);
		// Motor 4 is free, so X takes it as slave. After that it is refused as master of axis 4
		// and as slave of axis 5.
		state.setParam(SLAVE, 0, 4);
		refused(state, MASTER, 4, 4);
		refused(state, SLAVE, 5, 4);
		state.setParam(MASTER, 4, 5);
		// Setting X's master to -1 frees motor 0, so Y may then take it as master.
		state.setParam(MASTER, 0, -1);
		state.setParam(MASTER, 1, 0);
		assertEquals(0, state.getParamInt(MASTER, 1));
	}

	@Test
	public void testRefusesTopVelocityAboveStepRatioMaximum() throws Exception {
		Main main = start();
		MachState state = main.m_MachController.getMachState();
		// For example, a step ratio of 100 with a velocity unit of 1 gives 655.35.
		double max = 65535.0 / (state.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, 0) * main.m_MachController.getVelocityUnit());
		double before = state.getParamDouble(MachParam.MOTOR_TEST_TOP_VELOCITY);
		// 1% over the maximum must be refused.
		state.setParam(MachParam.MOTOR_TEST_TOP_VELOCITY, max * 1.01);
		// asynchronous: a wrongly accepted velocity opens the confirmation dialog, closed below
		SwingUtilities.invokeLater(button(" TEST ", 0)::doClick);
		try {
			assertEquals("Test Top Velocity too high, with current motor Step Ratio maximum is " + state.formatToUserUnits(max),
					onEdt(ProgramFixture::buttonError));
		} finally {
			UWKit.closeDialog();
			state.setParam(MachParam.MOTOR_TEST_TOP_VELOCITY, before);
		}
	}

	@Test
	public void testOfAnAxisWithoutMasterMotorChecksTheAxisStepRatio() throws Exception {
		start();
		MachState state = new MachState();
		Main main = new Main();
		int[] card = { 4 }; // B, whose master motor is None
		// card counts down from 4 and matches when it reaches 0, so this picks the fifth TEST
		// button that find checks.
		AbstractButton test = (AbstractButton) find(brivaTroAxisSetup(main, state),
				c -> c instanceof AbstractButton && " TEST ".equals(((AbstractButton) c).getText()) && card[0]-- == 0);
		// Axis 4 gets a step ratio of 400. Its own maximum is 65535 / (400 × unit), and 1% over it
		// must be refused.
		state.setParam(MachParam.MOTOR_STEP_RATIO_OFFSET, 4, 400.0);
		double max = 65535.0 / (400.0 * main.m_MachController.getVelocityUnit());
		state.setParam(MachParam.MOTOR_TEST_TOP_VELOCITY, max * 1.01);
		SwingUtilities.invokeLater(test::doClick);
		try {
			assertEquals("Test Top Velocity too high, with current motor Step Ratio maximum is " + state.formatToUserUnits(max),
					onEdt(ProgramFixture::buttonError));
		} finally {
			UWKit.closeDialog();
		}
	}
}
