/*
 * Checks that a user button reads its label and shortcut key from comment lines of the file named
 * in state string 16344, and that clicking the button runs that file. The test writes two files
 * into a "ub" folder under the plugins directory, points the string at each in turn and checks the
 * parsed parameters. It then connects in simulation, clicks, and waits for the move and the
 * "Done." status. Finally it points the string at a missing file to check the error text. The
 * finally block disconnects, clears the string and drops the F10 key mapping so later tests start
 * clean.
 */
package obladex;

import static obladex.ProgramFixture.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obladex.plugin.ConnectionState;
import com.obladex.uwk.UWKit;

import obladex.gcode.MachState;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import motorcontrol.MachiningState;

public class UserButtonsTest {
	@Test
	public void aUserButtonTakesItsTextAndKeyFromItsFileAndRunsIt() throws Exception {
		Main main = start();
		MachState state = main.m_MachController.getMachState();
		double x = onEdt(() -> state.m_LocalPosition[0]) + 1.25;
		File dir = new File(main.m_PluginManager.getPluginsDir(), "ub");
		dir.mkdirs();
		// The label line holds a literal backslash-n that becomes a real line break ("Go\nX"). Of
		// the key lines, the test expects F10: the later ";key=F10" wins over F11, and the F12
		// after the G0 line is not taken.
		String gcode = String.format(Locale.ROOT, "\n; button=Go\\nX\n; key=F11\n;key=F10\nG0 X%.3f\n; key=F12\n", x);
		Files.write(new File(dir, "go.nc").toPath(), gcode.getBytes());
		// A script file accepts "REM" and "//" comment prefixes, so the result is Sh and Q; "echo
		// key=P" is not a comment line and is ignored.
		Files.write(new File(dir, "s.sh").toPath(), "#!/bin/sh\nREM button=Sh\n// key=Q\necho key=P\n".getBytes());
		state.setString(16344, "ub/s.sh");
		assertArrayEquals(new String[] { "Sh", "Q" }, UserButtons.getUserButtonParameters(4));
		state.setString(16344, "ub/go.nc");
		connect(ConnectionState.SIMULATION);
		try {
			assertArrayEquals(new String[] { "Go\nX", "F10" }, UserButtons.getUserButtonParameters(4));
			AbstractButton button = onEdt(() -> (AbstractButton) UserButtons.createButton(4));
			// The two-line label makes the button taller than a plain one-line "Go" button.
			assertTrue(button.getPreferredSize().height > ((AbstractButton) UWKit.newButton("push", "Go")).getPreferredSize().height);
			SwingUtilities.invokeAndWait(button::doClick);
			// The click has finished once X is within 1e-3 of the target and the machine has
			// stopped.
			waitFor(() -> Math.abs(state.m_LocalPosition[0] - x) < 1e-3 && main.m_MachController.getMachiningState() == MachiningState.STOPPED);
			for (int i = 0; i < 100 && !"Done.".equals(buttonError()); i++) {
				Thread.sleep(20); // the run's "Done." comes on the next tick
			}

			state.setString(16344, "ub/missing.nc");
			SwingUtilities.invokeAndWait(button::doClick);
			// A missing file is reported through the button error text with its full path.
			assertEquals("File '" + new File(dir, "missing.nc") + "' not found", buttonError());
		} finally {
			connect(ConnectionState.SHUTDOWN);
			state.setString(16344, "");
			UserButtons.m_KeyToActionMap.remove("F10");
		}
	}
}
