package obladex;

import static obladex.ProgramFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obladex.uwk.InvalidValueException;
import com.obladex.uwk.UWKit;

import obladex.gcode.MachState;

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

	@Test
	public void masterAndSlaveMotorsMustBeFree() throws Exception {
		MachState state = new MachState();
		state.setParam(15355, 1);
		Main main = new Main();
		main.m_MachController = new MachController(state, new MachState(state));
		assertTrue(main.m_MachController.isBrivaTro());
		ScreenCapture cap = Main.m_ScreenCap;
		Main.m_ScreenCap = new ScreenCapture();
		try {
			onEdt(() -> AxisSetupPanel.newAxisSetupPenel(main));
		} finally {
			Main.m_ScreenCap = cap;
		}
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
}
