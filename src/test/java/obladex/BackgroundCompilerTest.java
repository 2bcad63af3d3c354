/*
 * Checks that BackgroundCompiler reports on the Swing event thread. A successful compile passes
 * the prerequisite files and code whose first node after the start is a linear move. A failing
 * compile passes the error text. Results travel through a blocking queue, so the test thread waits
 * up to five seconds for each one.
 */
package obladex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

import obladex.gcode.Interpreter;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;
import obladex.gcode.Parser;

public class BackgroundCompilerTest
{
	@Test
	public void reportsResultAndErrorOnTheSwingThread() throws Exception
	{
		BackgroundCompiler compiler = new BackgroundCompiler(new Interpreter(new MachState()));
		BlockingQueue<Object> results = new LinkedBlockingQueue<>();
		BackgroundCompiler.CompileCompleted callback = new BackgroundCompiler.CompileCompleted()
		{
			public void compileCompleted(List<File> prerequisites, Machcode mcode)
			{
				// Records the prerequisites only when called on the event thread; otherwise a
				// marker string fails the list comparison.
				results.add(SwingUtilities.isEventDispatchThread() ? prerequisites : "not on the Swing thread");
				results.add(mcode.m_Next.m_Type);
			}

			public void compileError(List<File> prerequisites, Parser.ParseException parseEx)
			{
				// Size and message are joined, so "0Unknown word 'Q'" shows that a compile with a
				// null file reports no prerequisites.
				results.add(prerequisites.size() + parseEx.getError());
			}
		};
		File file = new File("a.nc");
		// asked on the Swing thread, so the callback cannot have run yet
		SwingUtilities.invokeAndWait(() -> {
			compiler.compile(file, Collections.singletonMap("a.nc", "G1 X1".getBytes()), callback);
			assertTrue(compiler.isCompiling());
		});
		assertEquals(Collections.singletonList(file), results.poll(5, TimeUnit.SECONDS));
		assertEquals(Machcode.SegmentType.MOVE_LINEAR, results.poll(5, TimeUnit.SECONDS));
		compiler.compile(null, Collections.singletonMap("b.nc", "Q1".getBytes()), callback);
		assertEquals("0Unknown word 'Q'", results.poll(5, TimeUnit.SECONDS));
		// An empty invokeAndWait runs after the events queued before it, so isCompiling is read
		// only after the error callback's event has finished.
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(compiler.isCompiling());
	}
}
