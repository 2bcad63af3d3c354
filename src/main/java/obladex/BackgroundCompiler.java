package obladex;

import obladex.gcode.FilePos;
import obladex.gcode.Interpreter;
import obladex.gcode.Machcode;
import obladex.gcode.Parser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Compiles G-code on a background thread, one program at a time, and reports on the Swing thread.
 * A request made while another compiles waits; a newer request replaces a waiting one, whose
 * callback then never runs.
 */
public class BackgroundCompiler
{
	public interface CompileCompleted
	{
		public void compileCompleted(List<File> prerequisites, Machcode mcode);

		public void compileError(List<File> prerequisites, Parser.ParseException parseEx);
	}

	private final Interpreter m_Interpreter;
	/** The request waiting for the worker: it compiles and reports. */
	private Runnable m_Waiting;
	private Thread m_Worker;
	/** Requests whose callback has not run yet. */
	private int m_Open;

	public BackgroundCompiler(Interpreter interpreter)
	{
		m_Interpreter = interpreter;
	}

	public synchronized void compile(File file, Map<String, byte[]> sources, CompileCompleted callback)
	{
		if (m_Waiting == null)
			m_Open++;
		m_Waiting = () -> compileNow(file, sources, callback);
		if (m_Worker == null)
		{
			m_Worker = new Thread(this::work, "BackgroundCompiler");
			m_Worker.setDaemon(true);
			m_Worker.start();
		}
	}

	/** True from a request until its callback has run. */
	public synchronized boolean isCompiling()
	{
		return m_Open > 0;
	}

	private void work()
	{
		while (true)
		{
			Runnable request;
			synchronized (this)
			{
				request = m_Waiting;
				m_Waiting = null;
				if (request == null)
				{
					m_Worker = null;
					return;
				}
			}
			request.run();
		}
	}

	private void compileNow(File file, Map<String, byte[]> sources, CompileCompleted callback)
	{
		List<File> prerequisites = new ArrayList<>();
		if (file != null)
			prerequisites.add(file);
		Runnable report;
		try
		{
			Machcode code = m_Interpreter.compile(sources);
			report = () -> callback.compileCompleted(prerequisites, code);
		}
		catch (Parser.ParseException e)
		{
			report = () -> callback.compileError(prerequisites, e);
		}
		catch (RuntimeException e)
		{
			// A fault of the compiler itself is reported as an error of the program
			e.printStackTrace();
			Parser.ParseException error = new Parser.ParseException(e.toString(), new FilePos(sources.keySet().iterator().next(), 1));
			report = () -> callback.compileError(prerequisites, error);
		}
		Runnable done = report;
		SwingUtilities.invokeLater(() -> {
			try
			{
				done.run();
			}
			finally
			{
				synchronized (this)
				{
					m_Open--;
				}
			}
		});
	}
}
