/*
 * Drives the work-offset panel's touch buttons on a simulated machine and checks the local
 * position after each touch. setUp starts the program and connects in simulation. tearDown
 * disconnects and zeroes the offsets 5221 to 5223, the probe diameter, the gage height, the
 * current tool, length compensation and tool 3's length, so each test starts from zero. The touch
 * helper clicks a button by its text, then reads one axis of the local position on the Swing event
 * thread.
 */
package obladex;

import static obladex.ProgramFixture.*;
import static org.junit.Assert.assertEquals;

import com.obladex.plugin.ConnectionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;

import java.util.Collections;

public class WorkOffsetPanelTest {
	private MachState m_State;

	@Before
	public void setUp() throws Exception {
		m_State = start().m_MachController.getMachState();
		connect(ConnectionState.SIMULATION);
	}

	@After
	public void tearDown() throws Exception {
		connect(ConnectionState.SHUTDOWN);
		for (int p : new int[] { 5221, 5222, 5223, MachParam.PROBE_DIAMETER, MachParam.Z_GAGE_HEIGHT }) {
			m_State.setParam(p, 0.0);
		}
		m_State.setParam(MachParam.CURRENT_TOOL, 0);
		m_State.setParam(MachParam.LENGTH_COMPENSATION, 0);
		// Index 2 of the tool length table is tool 3.
		m_State.setParam(MachParam.TOOL_CONFIG_LENGTH_OFFSET, 2, 0.0);
	}

	/** Clicks the touch button and gives the local position of axis then. */
	private double touch(String button, int axis) throws Exception {
		click(button);
		return onEdt(() -> m_State.m_LocalPosition[axis]);
	}

	@Test
	public void touchXYSetsTheOffsetByHalfTheProbeDiameter() throws Exception {
		m_State.setParam(MachParam.PROBE_DIAMETER, 6.0);
		// With a 6 mm probe the probe centre sits half a diameter, 3, from the touched edge: at -3
		// for the -X and -Y touches and at +3 for the + touches.
		assertEquals(-3, touch("Touch -X", 0), 1e-9);
		assertEquals(3, touch("Touch +X", 0), 1e-9);
		assertEquals(-3, touch("Touch -Y", 1), 1e-9);
		assertEquals(3, touch("Touch +Y", 1), 1e-9);
	}

	@Test
	public void touchZAddsTheGageHeightAndTheToolLength() throws Exception {
		m_State.setParam(MachParam.Z_GAGE_HEIGHT, 10.0);
		m_State.setParam(MachParam.TOOL_CONFIG_LENGTH_OFFSET, 2, 25.0); // length of tool 3
		m_State.setParam(MachParam.CURRENT_TOOL, 3);
		m_State.setParam(MachParam.LENGTH_COMPENSATION, 3); // length compensation on (G43)
		// The gage height of 10 plus tool 3's length of 25 gives a local Z of 35.
		assertEquals(35, touch("Touch", 2), 1e-9);
		// G43 H3 G0 Z0 then puts the tool tip on the surface the gage stood on, 10 below
		double z = onEdt(() -> m_State.m_AxisPosition[2]);
		// Compiles a separate one-line program to check that the new offset agrees with what G43
		// H3 does.
		Machcode mc = start().m_Interpreter.compile(Collections.singletonMap("t", "G43 H3 G0 Z0".getBytes()));
		// Skips the start and parameter nodes to reach the first linear move.
		while (mc.m_Type != Machcode.SegmentType.MOVE_LINEAR) {
			mc = mc.m_Next;
		}
		assertEquals(z - 10, mc.getPosition()[2], 1e-9);
		m_State.setParam(MachParam.CURRENT_TOOL, 0);
		// Without a current tool, only the gage height of 10 counts.
		assertEquals(10, touch("Touch", 2), 1e-9);
	}
}
