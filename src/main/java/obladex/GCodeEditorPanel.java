package obladex;

import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Button;
import com.obladex.uwk.widgets.Layout;
import com.obladex.uwk.widgets.Widget;

import obladex.gcode.FilePos;
import obladex.gcode.MachParam;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;
import obladex.gcode.Parser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import motorcontrol.MachiningState;

/**
 * The G-code program text with Open and Save. Opening or editing the text compiles it and loads
 * the result into the machine controller and the toolpath display; the faulty line and the
 * running line are marked.
 */
public class GCodeEditorPanel {
	/** Paints the whole width of the line that holds the highlight's start. */
	static class LinePainter implements Highlighter.HighlightPainter {
		final Color m_Color;

		LinePainter(Color color) {
			m_Color = color;
		}

		@Override
		public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c) {
			try {
				Rectangle r = c.modelToView2D(p0).getBounds();
				g.setColor(m_Color);
				g.fillRect(0, r.y, c.getWidth(), r.height);
			} catch (BadLocationException e) {
				// the text changed under the highlight: nothing to paint
			}
		}
	}

	private static class ScrollPane extends JScrollPane implements Widget {
		private static final long serialVersionUID = 1L;

		ScrollPane(Component view) {
			super(view);
		}
	}

	static final LinePainter ERROR_PAINTER = new LinePainter(new Color(255, 150, 150));
	static final LinePainter CURRENT_PAINTER = new LinePainter(new Color(150, 255, 150));
	final JTextArea m_Text = new JTextArea();
	private final Main m_Main;
	private final Layout m_Layout;
	private final Button m_Open = UWKit.newButton("push", "Open");
	private final Button m_Save = UWKit.newButton("push", "Save");
	/** An edit compiles 300 ms after the last keystroke. */
	final Timer m_Debounce = new Timer(300, e -> retrigCompile());
	private File m_File;
	/** The source name of the last compile, that error and running positions name. */
	private String m_Key;
	private Object m_ErrorMark;
	private Object m_CurrentMark;
	private FilePos m_CurrentPos;
	/** A compile was asked for while the machine was not stopped (a run changed a parameter): it runs once stopped. */
	private volatile boolean m_CompileDue;

	/** statusLayout is the status line's layout, which MainWindow shows itself. */
	public GCodeEditorPanel(Main main, Layout statusLayout) {
		m_Main = main;
		m_Layout = UWKit.newLayout("fill,insets 0");
		m_Layout.add(m_Open, "split 2");
		m_Layout.add(m_Save, "wrap");
		m_Text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
		m_Layout.add(new ScrollPane(m_Text), "grow,push");
		m_Debounce.setRepeats(false);
		m_Text.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				m_Debounce.restart();
			}

			public void removeUpdate(DocumentEvent e) {
				m_Debounce.restart();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		m_Open.addActionListener(() -> UWKit.showFileDialog(state().getParamString(MachParam.FILEDIALOG_START_DIRECTORY), false, path -> {
			if (path != null) {
				try {
					File file = new File(path);
					String text = new String(Files.readAllBytes(file.toPath()));
					m_File = file;
					state().setString(MachParam.FILEDIALOG_START_DIRECTORY, file.getParentFile().getPath());
					m_Text.setText(text);
					m_Text.setCaretPosition(0);
				} catch (IOException exc) {
					Main.m_MainWindow.setButtonErrorAndBeep("Cannot read '" + path + "': " + exc.getMessage());
				}
			}
		}));
		m_Save.addActionListener(() -> {
			if (m_File != null) {
				save(m_File.getPath());
			} else {
				UWKit.showFileDialog(state().getParamString(MachParam.FILEDIALOG_START_DIRECTORY), true, this::save);
			}
		});
	}

	private MachState state() {
		return m_Main.m_MachController.getMachState();
	}

	private void save(String path) {
		if (path == null) {
			return;
		}
		try {
			Files.write(new File(path).toPath(), m_Text.getText().getBytes());
			m_File = new File(path);
			Main.m_MainWindow.setButtonErrorNoBeep("Saved '" + path + "'");
		} catch (IOException exc) {
			Main.m_MainWindow.setButtonErrorAndBeep("Cannot write '" + path + "': " + exc.getMessage());
		}
	}

	public Layout getLayout() {
		return m_Layout;
	}

	/**
	 * Compiles the text and, unless a program runs, loads the result into the machine controller
	 * and the toolpath display; a text with an error leaves no program loaded. Asked for while the
	 * machine is not stopped (a run changed a parameter), it compiles once it is.
	 */
	public void retrigCompile() {
		if (m_Main.m_MachController.getMachiningState() != MachiningState.STOPPED) {
			m_CompileDue = true;
			return;
		}
		m_CompileDue = false;
		try {
			String key = ((m_File != null) ? m_File : new File("anonymous")).getCanonicalPath();
			Map<String, byte[]> sources = new LinkedHashMap<String, byte[]>();
			sources.put(key, m_Text.getText().getBytes());
			m_Main.m_Compiler.compile(m_File, sources, new BackgroundCompiler.CompileCompleted() {
				@Override
				public void compileCompleted(List<File> prerequisites, Machcode mcode) {
					if (m_Main.m_MachController.getMachiningState() != MachiningState.STOPPED) {
						return;
					}
					m_Key = key;
					setError(null);
					m_Main.m_StatusPanel.setParseErrorText(null);
					m_Main.m_MachController.load(mcode, true);
					m_Main.m_ToolpathDisplayPanel.setProgram(mcode);
				}

				@Override
				public void compileError(List<File> prerequisites, Parser.ParseException parseEx) {
					m_Key = key;
					if (m_Main.m_MachController.getMachiningState() == MachiningState.STOPPED) {
						m_Main.m_MachController.load(null, true);
						m_Main.m_ToolpathDisplayPanel.setProgram(null);
					}
					setError(parseEx.getFilePos());
					m_Main.m_StatusPanel.setParseErrorText(parseEx.getError() + " on line " + parseEx.getFilePos().getLineNo());
				}
			});
		} catch (IOException exc) {
			m_Main.m_StatusPanel.setParseErrorText(exc.getMessage());
		}
	}

	/** Marks the line of pos when it is in this text; null clears the mark. */
	public void setError(FilePos pos) {
		m_ErrorMark = mark(m_ErrorMark, pos, ERROR_PAINTER);
	}

	/** Marks the running line and scrolls to it; called on every screen update. */
	public void setCurrentMachCode(FilePos pos) {
		if (pos == null ? m_CurrentPos == null : pos.equals(m_CurrentPos)) {
			return;
		}
		m_CurrentPos = pos;
		m_CurrentMark = mark(m_CurrentMark, pos, CURRENT_PAINTER);
	}

	private Object mark(Object old, FilePos pos, LinePainter painter) {
		Highlighter highlighter = m_Text.getHighlighter();
		if (old != null) {
			highlighter.removeHighlight(old);
			m_Text.repaint();
		}
		if (pos == null || !pos.getFileName().equals(m_Key) || pos.getLineNo() < 1 || pos.getLineNo() > m_Text.getLineCount()) {
			return null;
		}
		try {
			int start = m_Text.getLineStartOffset(pos.getLineNo() - 1);
			Rectangle2D r = m_Text.modelToView2D(start);
			if (r != null) { // null until the text is laid out
				m_Text.scrollRectToVisible(r.getBounds());
			}
			m_Text.repaint();
			return highlighter.addHighlight(start, m_Text.getLineEndOffset(pos.getLineNo() - 1), painter);
		} catch (BadLocationException e) {
			return null;
		}
	}

	/** Called on every screen update: the text is editable while stopped, when a compile that was due runs. */
	public void setEnabled(MachiningState state) {
		m_Text.setEditable(state == MachiningState.STOPPED);
		if (state == MachiningState.STOPPED && m_CompileDue) {
			retrigCompile();
		}
	}

	/** Open and Save are usable only while no program runs. */
	public void enableButtons() {
		boolean stopped = m_Main.m_MachController.getMachiningState() == MachiningState.STOPPED;
		((Component) m_Open).setEnabled(stopped);
		((Component) m_Save).setEnabled(stopped);
	}
}
