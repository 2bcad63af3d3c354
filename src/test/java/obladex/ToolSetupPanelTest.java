/*
 * Checks the tool setup panel of the running program. The radius and length compensation buttons
 * take values from the current tool's table entry and refuse a bad tool number or plane. The tool
 * table is saved to and loaded from a CSV file through a file dialog. withFile runs the save or
 * load on its own thread, because the dialog blocks it, and answers the chooser on the Swing
 * thread. Each test changes the shared state and resets it in finally.
 */
package obladex;

import static obladex.ProgramFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obladex.gcode.MachParam;

import obladex.gcode.MachState;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

public class ToolSetupPanelTest {
	/**
	 * Tool tables are indexed from 0 for tool 1, so index 2 is tool 3 and index 254 is tool 255.
	 */
	private static final int DIA = MachParam.TOOL_CONFIG_DIAMETER_OFFSET, LEN = MachParam.TOOL_CONFIG_LENGTH_OFFSET;

	@Test
	public void radiusAndLengthCompensationButtons() throws Exception {
		MachState state = start().m_MachController.getMachState();
		state.setParam(MachParam.CURRENT_TOOL, 3);
		state.setParam(DIA, 2, 6.0);
		try {
			click("Left (G41)");
			// Tool 3 has diameter 6, so the radius is 3: negative for left, positive for right.
			assertEquals(-3.0, state.getParamDouble(MachParam.RADIUS_COMPENSATION), 1e-9);
			click("Right (G42)");
			assertEquals(3.0, state.getParamDouble(MachParam.RADIUS_COMPENSATION), 1e-9);
			click("Off (G40)");
			state.setParam(MachParam.CURRENT_TOOL, 0);
			// Tool 0 is outside 1..255, so G41 is refused and its button is left unselected.
			click("Left (G41)");
			assertEquals("Current tool value 0 is out of range 1..255", buttonError());
			assertFalse(button("Left (G41)", 0).isSelected());
			state.setParam(MachParam.CURRENT_TOOL, 3);
			// Plane 1 is not XY, so both buttons are refused and the compensation stays 0.
			state.setParam(MachParam.ACTIVE_PLANE, 1);
			click("Left (G41)");
			click("Right (G42)");
			assertEquals(0.0, state.getParamDouble(MachParam.RADIUS_COMPENSATION), 1e-9);
			assertEquals("radius compensation only allowed when active plane is XY", buttonError());
			state.setParam(MachParam.LENGTH_COMPENSATION, 0);
			click("On (G43)");
			// G43 stores the current tool number, 3, as the length compensation.
			assertEquals(3, state.getParamInt(MachParam.LENGTH_COMPENSATION));
			click("Off (G49)");
			assertEquals(0, state.getParamInt(MachParam.LENGTH_COMPENSATION));
		} finally {
			state.setParam(MachParam.ACTIVE_PLANE, 0);
			state.setParam(MachParam.RADIUS_COMPENSATION, 0.0);
			state.setParam(DIA, 2, 0.0);
			state.setParam(MachParam.CURRENT_TOOL, 0);
			state.setParam(MachParam.LENGTH_COMPENSATION, 0);
		}
	}

	/** Runs the file job in another thread and answers the file dialog it opens with file. */
	private static void withFile(Runnable job, File file) throws Exception {
		Thread t = new Thread(job);
		t.start();
		JFileChooser chooser = fileChooser();
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
		// The job thread is waited for at most 20 s, so a job that hangs cannot block the test for
		// good.
		t.join(20000);
	}

	@Test
	public void toolTableSavedAndLoadedAsCsv() throws Exception {
		Main main = start();
		MachState state = main.m_MachController.getMachState();
		File dir = Files.createTempDirectory("tools").toFile();
		try {
			state.setParam(DIA, 0, 6.5);
			state.setParam(LEN, 254, 42.25);
			withFile(() -> ToolSetupPanel.saveToolSetupToFile(main), new File(dir, "t"));
			// Saving to "t" writes "t.csv", so the extension is added when it is missing.
			assertEquals("Tool data saved succesfully to: '" + new File(dir, "t.csv") + "'", buttonError());
			// The values are zeroed before the load, so reading them back proves they came from
			// the file.
			state.setParam(DIA, 0, 0.0);
			state.setParam(LEN, 254, 0.0);
			state.setParam(MachParam.CURRENT_TOOL, 1);
			// With tool 1 current, the diameter field beside its label shows index 0 with three
			// decimals, "6.500".
			JTextField dia = fieldBeside(find(frame(), c -> c instanceof JLabel && "Diameter:".equals(((JLabel) c).getText())));
			withFile(() -> ToolSetupPanel.loadToolSetupFromFile(main), new File(dir, "t.csv"));
			assertTrue(buttonError(), buttonError().startsWith("Tool data loaded succesfully"));
			assertEquals("6.500", onEdt(dia::getText));
			assertEquals(6.5, state.getParamDouble(DIA, 0), 1e-9);
			assertEquals(42.25, state.getParamDouble(LEN, 254), 1e-9);

			File bad = new File(dir, "bad.csv");
			Files.write(bad.toPath(), "#tool, diameter, length\n1, 2.0, 3.0\nx, 1.0\n".getBytes());
			withFile(() -> ToolSetupPanel.loadToolSetupFromFile(main), bad);
			assertEquals("Error loading tool data from file '" + bad + "' on line 3 : badly formated tool number", buttonError());
			assertEquals(6.5, state.getParamDouble(DIA, 0), 1e-9);
		} finally {
			state.setParam(DIA, 0, 0.0);
			state.setParam(LEN, 254, 0.0);
			state.setParam(MachParam.CURRENT_TOOL, 0);
		}
	}
}
