/*
 * Drives the running program's main window through its buttons and fields: refused settings are
 * skipped at start, ZERO and a typed DRO value set work offsets, ZERO is refused while
 * disconnected or running, user-function buttons report missing files, Save writes settings and
 * shortcuts, and a plugin's machining buttons are placed in the window. setUp sets parameters 5221
 * and 5222 to 7.25 so a test can tell whether ZERO changed them. tearDown stops the controller on
 * the Swing thread, disconnects and sets both back to 0. Tests that swap Main's statics call
 * start() in finally to put the program's objects back.
 */
package obladex;

import static obladex.ProgramFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obladex.plugin.ConnectionState;
import com.obladex.plugin.Plugin;
import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Layout;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;
import motorcontrol.MachController;
import motorcontrol.MachiningState;

public class MainWindowTest {
	private MachController m_Controller;
	private MachState m_State;

	@Before
	public void setUp() throws Exception {
		m_Controller = start().m_MachController;
		m_State = m_Controller.getMachState();
		m_State.setParam(5221, 7.25);
		m_State.setParam(5222, 7.25);
	}

	@After
	public void tearDown() throws Exception {
		onEdt(() -> {
			m_Controller.stop();
			return null;
		});
		connect(ConnectionState.SHUTDOWN);
		m_State.setParam(5221, 0.0);
		m_State.setParam(5222, 0.0);
	}

	@Test
	public void refusedSettingsAreSkippedAtStart() throws Exception {
		// The fixture's config file holds two values that the validators refuse; start-up skips
		// them, so the separator and the X step ratio keep usable values.
		assertEquals(",", m_State.getParamString(MachParam.CSV_LIST_ITEM_SEPARATOR));
		assertTrue(m_State.getParamDouble(MachParam.MOTOR_STEP_RATIO_OFFSET, 0) > 0);
	}

	@Test
	public void zeroAndATypedDroValueSetTheWorkOffset() throws Exception {
		connect(ConnectionState.SIMULATION);
		// ZERO makes X's local position 0 by storing the axis position as the offset, e.g. axis 30
		// gives offset 30 and local 0.
		click("ZERO");
		assertEquals(0, m_State.m_LocalPosition[0], 1e-9);
		assertEquals(m_State.m_AxisPosition[0], m_State.getParamDouble(5221), 1e-9);
		// The DRO is the editable field in the same container as Y's ZERO button; entering 12.5
		// stores axis minus 12.5 as the offset, e.g. axis 20 gives offset 7.5.
		JTextField dro = fieldBeside(button("ZERO", 1));
		onEdt(() -> {
			dro.setText("12.5");
			dro.postActionEvent();
			return null;
		});
		assertEquals(12.5, m_State.m_LocalPosition[1], 1e-9);
		assertEquals(m_State.m_AxisPosition[1] - 12.5, m_State.getParamDouble(5222), 1e-9);
	}

	@Test
	public void zeroIsRefusedWhileDisconnectedOrRunning() throws Exception {
		// While disconnected, ZERO only reports an error, and the offset keeps its 7.25.
		connect(ConnectionState.SHUTDOWN);
		click("ZERO");
		waitForStatus("Motor controller not connected");
		assertEquals(7.25, m_State.getParamDouble(5221), 0);
		connect(ConnectionState.SIMULATION);
		onEdt(() -> {
			// A 50 mm move at F60 takes about 50 s at 60 mm/min, so the machine is still RUNNING
			// when ZERO is clicked; tearDown stops it.
			Main.m_MainWindow.execute(String.format(Locale.ROOT, "G1 X%.3f F60", m_State.m_LocalPosition[0] + 50));
			return null;
		});
		waitFor(() -> m_State.getMachiningState() == MachiningState.RUNNING);
		click("ZERO");
		waitForStatus("ZERO available only when the system is in HOLD or STOP state");
		assertEquals(7.25, m_State.getParamDouble(5221), 0);
	}

	@Test
	public void userFunctionsReportAMissingFile() throws Exception {
		try {
			// An empty base name leaves F1 without a file; parameter 15317 is the string that F8
			// reads as its file.
			m_State.setString(MachParam.MACRO_FILE_NAME_BASE_OBSOLETE, "");
			click("F1");
			waitForStatus("User function F1 not set, press long to set");
			m_State.setString(15317, "/no/such/f8.nc");
			click("F8");
			waitForStatus("File '/no/such/f8.nc' not found");
		} finally {
			m_State.setString(15317, "");
		}
	}

	@Test
	public void aLongPressOnAUserFunctionOnlyOpensTheFileDialog() throws Exception {
		m_State.setParam(MachParam.JOG_MODE, 5);
		try {
			AbstractButton f1 = button("F1", 0);
			waitFor(f1::isShowing);
			m_State.setString(MachParam.MACRO_FILE_NAME_BASE_OBSOLETE, "");
			// The button error is cleared so that the final assertion sees only what the press and
			// release produced.
			Main.m_MainWindow.setButtonErrorNoBeep("");
			// Only a press is sent; holding it long opens the chooser, and the release after
			// cancelling must not report "not set".
			SwingUtilities.invokeAndWait(() -> f1.dispatchEvent(new MouseEvent(f1, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
			JFileChooser chooser = fileChooser();
			waitFor(SwingUtilities.getWindowAncestor(chooser)::isFocused); // as a user sees it before cancelling
			SwingUtilities.invokeAndWait(chooser::cancelSelection);
			SwingUtilities.invokeAndWait(() -> f1.dispatchEvent(new MouseEvent(f1, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
			assertEquals("", buttonError());
		} finally {
			m_State.setParam(MachParam.JOG_MODE, 1);
		}
	}

	@Test
	public void saveWritesTheSettingsAndTheShortcuts() throws Exception {
		// The manager is loaded with one shortcut and the state's count is then set to 0, so a
		// saved count of 1 can only come from the manager.
		ShortcutManager shortcuts = new ShortcutManager(Main.m_Main);
		File config = new File(Main.m_ConfigFile);
		try {
			m_State.setParam(MachParam.NUMBER_OF_SHORTCUTS, 1);
			m_State.setParam(MachParam.MASK_SHORTCUT, 0, "F5");
			m_State.setParam(MachParam.MASK_SHORTCUT | 1, 0, "STOP");
			shortcuts.loadShortcuts(m_State);
			m_State.setParam(MachParam.NUMBER_OF_SHORTCUTS, 0);
			m_State.setParam(MachParam.MOTOR_TEST_ACCELERATION, 123.0);
			Main.m_ShortCutManager = shortcuts;
			AbstractButton save = button("Save", 1); // 0 is the editor's
			onEdt(() -> {
				save.doClick();
				return null;
			});
			// The file is read back into a new state, so the assertions check what was written
			// rather than what is in memory.
			MachState saved = new MachState();
			saved.load(config.getPath());
			assertEquals(123, saved.getParamDouble(MachParam.MOTOR_TEST_ACCELERATION), 0);
			assertEquals(1, saved.getParamInt(MachParam.NUMBER_OF_SHORTCUTS));
			assertEquals("F5", saved.getParamString(MachParam.MASK_SHORTCUT, 0));
			assertEquals("STOP", saved.getParamString(MachParam.MASK_SHORTCUT | 1, 0));
		} finally {
			// start() puts the program's Main, window and shortcut manager back before the state
			// is reset and the file is deleted.
			start();
			m_State.setParam(MachParam.NUMBER_OF_SHORTCUTS, 0);
			m_State.setParam(MachParam.MOTOR_TEST_ACCELERATION, 100.0);
			m_State.setParam(MachParam.MASK_SHORTCUT, 0, "");
			m_State.setParam(MachParam.MASK_SHORTCUT | 1, 0, "");
			config.delete();
		}
	}

	@Test
	public void aPluginsOwnMachiningButtonsStandInTheWindow() throws Exception {
		Main program = Main.m_Main;
		// A second Main shares the program's controller, state, interpreter, compiler, actions and
		// plugins, but has its own status panel and a plugin that returns a known layout.
		Main main = new Main();
		main.m_MachController = program.m_MachController;
		main.m_ActualMachState = program.m_ActualMachState;
		main.m_Interpreter = program.m_Interpreter;
		main.m_Compiler = program.m_Compiler;
		main.m_Actions = program.m_Actions;
		main.m_PluginManager = program.m_PluginManager;
		main.m_StatusPanel = new StatusPanel(main);
		main.m_StatusPanel.init(main.m_MachController, main.m_ToolpathDisplayPanel = new ToolpathDisplayPanel());
		Layout buttons = UWKit.newLayout();
		main.m_PluginMethods = new PluginMethods();
		main.m_PluginMethods.registerMethods(new Plugin() {
			@Override
			public Layout onCreateMachControlButtons() {
				return buttons;
			}
		});
		ScreenCapture cap = Main.m_ScreenCap;
		// The window uses Main.m_ScreenCap while it is built, so a fresh one is set here and the
		// program's own is restored in finally.
		Main.m_ScreenCap = new ScreenCapture();
		try {
			MainWindow window = onEdt(() -> new MainWindow(main));
			// The layout is matched by identity, so it must be the plugin's own object and not a
			// copy.
			assertSame(buttons, find((Component) window.getLayout(), c -> c == buttons));
		} finally {
			Main.m_ScreenCap = cap;
			// the error handler and recompile callback that the second window set reach the program's panels
			main.m_StatusPanel = program.m_StatusPanel;
			main.m_GCodeEditor = program.m_GCodeEditor;
			start();
		}
	}
}
