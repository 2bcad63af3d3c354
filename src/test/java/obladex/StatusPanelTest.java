/*
 * Checks the status line of the running program: its text for each connection outcome, a command
 * typed into it running as a macro and coming back with Up, and a feed from one typed line
 * carrying over to the next. The status field is found as the editable text field beside the "?"
 * button. Each test uses the shared program, and tearDown disconnects and clears the port name
 * that a test set.
 */
package obladex;

import static obladex.ProgramFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obladex.plugin.ConnectionState;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;
import motorcontrol.MachController;
import motorcontrol.MachiningState;

public class StatusPanelTest {
	private MachController m_Controller;
	private MachState m_State;

	@Before
	public void setUp() throws Exception {
		m_Controller = start().m_MachController;
		m_State = m_Controller.getMachState();
	}

	@After
	public void tearDown() throws Exception {
		connect(ConnectionState.SHUTDOWN);
		m_State.setString(MachParam.COM_PORT_NAME, "");
	}

	@Test
	public void theStatusLineTellsTheConnectionState() throws Exception {
		connect(ConnectionState.SHUTDOWN);
		waitForStatus("Controller:  Not connected");
		connect(ConnectionState.SIMULATION);
		waitForStatus("Simulator: Active -- simulator version " + m_Controller.getVersion());
		connect(ConnectionState.SHUTDOWN);
		// The port name is cleared while shut down, so the CONNECTED request finds no port to
		// open.
		m_State.setString(MachParam.COM_PORT_NAME, "");
		connect(ConnectionState.CONNECTED);
		waitForStatus("Controller:  No communication port specified");
		// A named port that does not exist gives a different message than an empty name.
		m_State.setString(MachParam.COM_PORT_NAME, "/dev/no-such-port-here");
		connect(ConnectionState.CONNECTED);
		waitForStatus("Controller:  Device not found");
	}

	@Test
	public void aTypedCommandRunsAsAMacroAndUpBringsItBack() throws Exception {
		connect(ConnectionState.SIMULATION);
		JTextField field = fieldBeside(button("?", 0));
		// The target is 1 unit from the current X, so the move really runs and typeAndWait sees it
		// end.
		double x = m_State.m_LocalPosition[0] + 1;
		typeAndWait("G0 X%.3f", x);
		String command = String.format(Locale.ROOT, "G0 X%.3f", x);
		String recalled = onEdt(() -> {
			// The action bound to Up in the field's input map is called directly, as pressing the
			// key would do.
			field.getActionMap().get(field.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0))).actionPerformed(new ActionEvent(field, 0, ""));
			return field.getText();
		});
		assertEquals(command, recalled);
	}

	/** Types the line into the status line and waits till X reads x with the machine stopped. */
	private void typeAndWait(String line, double x) throws Exception {
		JTextField field = fieldBeside(button("?", 0));
		onEdt(() -> {
			field.setText(String.format(Locale.ROOT, line, x));
			field.postActionEvent();
			return null;
		});
		// Both the position, to within 0.001, and STOPPED are required, so the next typed line
		// starts from rest.
		waitFor(() -> Math.abs(m_State.m_LocalPosition[0] - x) < 1e-3 && m_Controller.getMachiningState() == MachiningState.STOPPED);
	}

	@Test
	public void aTypedFeedCarriesOverToTheNextTypedLine() throws Exception {
		connect(ConnectionState.SIMULATION);
		double x = m_State.m_LocalPosition[0];
		typeAndWait("G1 X%.3f F300", x + 1);
		// Timing starts after the F300 move has finished, so only the 5 mm second line is
		// measured, with 0.1 s of margin.
		long start = System.nanoTime();
		typeAndWait("G1 X%.3f", x + 6);
		// 5 mm at 300 mm/min take a second, at the 3000 mm/min maximum a fifth of one
		assertTrue(System.nanoTime() - start > 900000000L);
	}
}
