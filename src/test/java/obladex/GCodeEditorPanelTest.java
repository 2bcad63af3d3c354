/*
 * Tests the G-code editor panel. Editing the text leads, after a debounce timer, to a background
 * compile whose result is loaded into the controller and drawn as the planned tool path. A compile
 * error marks its line and unloads the program. A running program's current line is marked and
 * editing is locked. setUp wires a Main with controller, compiler, status panel and tool path
 * display, and overrides load to record the last program. edit waits out the debounce and then the
 * compile before reading that record.
 */
package obladex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import obladex.gcode.FilePos;
import obladex.gcode.Interpreter;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;

import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.text.Highlighter;

import org.junit.Before;
import org.junit.Test;

import motorcontrol.MachController;
import motorcontrol.MachiningState;

public class GCodeEditorPanelTest {
	private Main m_Main;
	private GCodeEditorPanel m_Editor;
	/**
	 * Read on the test thread after load sets it; volatile makes that write visible there.
	 */
	private volatile Machcode m_Loaded;

	@Before
	public void setUp() throws Exception {
		MachState state = new MachState();
		m_Main = new Main();
		m_Main.m_ActualMachState = new MachState(state);
		m_Main.m_MachController = new MachController(state, m_Main.m_ActualMachState) {
			@Override
			public synchronized void load(Machcode code, boolean isMainProgram) {
				m_Loaded = code;
				super.load(code, isMainProgram);
			}
		};
		m_Main.m_Compiler = new BackgroundCompiler(new Interpreter(state));
		m_Main.m_StatusPanel = new StatusPanel(m_Main);
		m_Main.m_ToolpathDisplayPanel = new ToolpathDisplayPanel();
		// The panel is built on the event thread, as Swing components should be.
		SwingUtilities.invokeAndWait(() -> m_Editor = new GCodeEditorPanel(m_Main, null));
	}

	/** Sets the text as typing does and waits for the debounced compile to load a program. */
	private Machcode edit(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> m_Editor.m_Text.setText(text));
		// Waits until the debounce timer is no longer pending.
		while (m_Editor.m_Debounce.isRunning()) {
			Thread.sleep(10);
		}
		SwingUtilities.invokeAndWait(() -> { }); // runs the timer's compile request
		// Polled until the compile is over, so m_Loaded holds its result.
		while (m_Main.m_Compiler.isCompiling()) {
			Thread.sleep(10);
		}
		return m_Loaded;
	}

	/** The line (1 = first) that the painter's highlight marks, 0 when none. */
	private int markedLine(GCodeEditorPanel.LinePainter painter) throws Exception {
		int[] line = { 0 };
		SwingUtilities.invokeAndWait(() -> {
			// Start offsets become 1-based line numbers; if the painter marks several places, the
			// last one found is returned.
			for (Highlighter.Highlight h : m_Editor.m_Text.getHighlighter().getHighlights()) {
				if (h.getPainter() == painter) {
					try {
						line[0] = m_Editor.m_Text.getLineOfOffset(h.getStartOffset()) + 1;
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		});
		return line[0];
	}

	private double[] lastPlanned() {
		// The last planned point, where the program ends.
		double[][] points = m_Main.m_ToolpathDisplayPanel.m_PlannedToolPath.getPoints();
		return points[points.length - 1];
	}

	@Test
	public void editingRecompilesAndReloads() throws Exception {
		Machcode first = edit("G1 X10 Y5 F100\nG1 X20\n");
		assertNotNull(first);
		assertEquals(20, lastPlanned()[0], 1e-9);
		assertEquals(5, lastPlanned()[1], 1e-9);
		Machcode second = edit("G1 X10 Y5 F100\nG1 X30\n");
		// A new edit loads a new program object rather than changing the old one.
		assertNotSame(first, second);
		assertEquals(30, lastPlanned()[0], 1e-9);
		// an arc is drawn through its points: a half circle from X30 Y5 around X20 Y5 passes Y15
		edit("G1 X30 Y5 F100\nG3 X10 Y5 I-10 J0\n");
		double maxY = 0;
		for (double[] p : m_Main.m_ToolpathDisplayPanel.m_PlannedToolPath.getPoints()) {
			maxY = Math.max(maxY, p[1]);
		}
		assertEquals(15, maxY, 0.02);
	}

	@Test
	public void compileErrorMarksLineUnloadsAndNextCompileClearsIt() throws Exception {
		assertNotNull(edit("G1 X10 F100\n"));
		// the program compiled before neither runs nor stays on the display
		assertNull(edit("G1 X10 F100\nG1 X5 Y\n"));
		assertEquals(0, m_Main.m_ToolpathDisplayPanel.m_PlannedToolPath.getPoints().length);
		assertEquals(2, markedLine(GCodeEditorPanel.ERROR_PAINTER));
		edit("G1 X10 F100\nG1 X5\n");
		// A compile that succeeds removes the error mark.
		assertEquals(0, markedLine(GCodeEditorPanel.ERROR_PAINTER));
	}

	@Test
	public void runningLineIsMarkedAndEditingLocked() throws Exception {
		edit("G1 X10 F100\nG1 X20\nG1 X30\n");
		// Text with no file is filed under the canonical path of "anonymous", so the running
		// position must use that key to be marked.
		String key = new File("anonymous").getCanonicalPath();
		SwingUtilities.invokeAndWait(() -> m_Editor.setCurrentMachCode(new FilePos(key, 3)));
		assertEquals(3, markedLine(GCodeEditorPanel.CURRENT_PAINTER));
		// a position in another source (a macro) is not marked here
		SwingUtilities.invokeAndWait(() -> m_Editor.setCurrentMachCode(new FilePos("other", 2)));
		assertEquals(0, markedLine(GCodeEditorPanel.CURRENT_PAINTER));
		// RUNNING makes the text read-only.
		SwingUtilities.invokeAndWait(() -> m_Editor.setEnabled(MachiningState.RUNNING));
		assertFalse(m_Editor.m_Text.isEditable());
	}
}
