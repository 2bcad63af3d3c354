package obladex;

import static obladex.ProgramFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obladex.uwk.InvalidValueException;
import com.obladex.uwk.UWKit;

import obladex.gcode.MachState;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import motorcontrol.MachController;

public class AxisSetupPanelTest {
	private static final int MASTER = 0x8000000a, SLAVE = 0x8000000b;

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
		state.setParam(15355, 1);
		main.m_MachController = new MachController(state, new MachState(state));
		assertTrue(main.m_MachController.isBrivaTro());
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
		refused(state, SLAVE, 1, 0);
		refused(state, SLAVE, 0, 0);
		state.setParam(SLAVE, 0, 4);
		refused(state, MASTER, 4, 4);
		refused(state, SLAVE, 5, 4);
		state.setParam(MASTER, 4, 5);
		state.setParam(MASTER, 0, -1);
		state.setParam(MASTER, 1, 0);
		assertEquals(0, state.getParamInt(MASTER, 1));
	}

	@Test
	public void testRefusesTopVelocityAboveStepRatioMaximum() throws Exception {
		Main main = start();
		MachState state = main.m_MachController.getMachState();
		double max = 65535.0 / (state.getParamDouble(0x80000002, 0) * main.m_MachController.getVelocityUnit());
		double before = state.getParamDouble(15305);
		state.setParam(15305, max * 1.01);
		// asynchronous: a wrongly accepted velocity opens the confirmation dialog, closed below
		SwingUtilities.invokeLater(button(" TEST ", 0)::doClick);
		try {
			assertEquals("Test Top Velocity too high, with current motor Step Ratio maximum is " + state.formatToUserUnits(max),
					onEdt(ProgramFixture::buttonError));
		} finally {
			UWKit.closeDialog();
			state.setParam(15305, before);
		}
	}

	@Test
	public void testOfAnAxisWithoutMasterMotorChecksTheAxisStepRatio() throws Exception {
		start();
		MachState state = new MachState();
		Main main = new Main();
		int[] card = { 4 }; // B, whose master motor is None
		AbstractButton test = (AbstractButton) find(brivaTroAxisSetup(main, state),
				c -> c instanceof AbstractButton && " TEST ".equals(((AbstractButton) c).getText()) && card[0]-- == 0);
		state.setParam(0x80000002, 4, 400.0);
		double max = 65535.0 / (400.0 * main.m_MachController.getVelocityUnit());
		state.setParam(15305, max * 1.01);
		SwingUtilities.invokeLater(test::doClick);
		try {
			assertEquals("Test Top Velocity too high, with current motor Step Ratio maximum is " + state.formatToUserUnits(max),
					onEdt(ProgramFixture::buttonError));
		} finally {
			UWKit.closeDialog();
		}
	}
}
