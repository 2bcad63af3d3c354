/*
 * Builds a binary log of fixed 144-byte records in memory, writes it to a temporary file and
 * checks that ParseToadCommLog.parse replays it into the planned and machined tool paths of the
 * display panel. The test installs its own Main as Main.m_Main, with a controller over a state
 * whose step ratios are 100 for X and 50 for Y, Y counting backwards. This lets parse turn step
 * counts into positions.
 */
package obladex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import obladex.gcode.MachParam;
import obladex.gcode.MachState;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

import motorcontrol.MachController;

public class ParseToadCommLogTest {
	/** A 144-byte log record: reset or not, X/Y move steps (0 = no move command) and X/Y reply positions. */
	private static void record(ByteBuffer log, boolean reset, long time, int moveX, int moveY, int posX, int posY) {
		// Byte 0 is 0 for a reset; the time is a big-endian long at 8, after which the buffer goes
		// back to little endian; each axis has a move flag at 16+8i and its steps as a short at
		// 18+8i; reply positions are ints at 80 and 88.
		int at = log.position();
		log.put(at, (byte) (reset ? 0 : 1)).order(ByteOrder.BIG_ENDIAN).putLong(at + 8, time).order(ByteOrder.LITTLE_ENDIAN);
		int[] moves = { moveX, moveY };
		for (int i = 0; i < 2; i++) {
			if (moves[i] != 0) {
				log.put(at + 16 + 8 * i, (byte) 1).putShort(at + 18 + 8 * i, (short) moves[i]);
			}
		}
		log.putInt(at + 80, posX).putInt(at + 88, posY).position(at + 144);
	}

	@Test
	public void aLogReplaysIntoThePlannedAndMachinedPaths() throws Exception {
		MachState state = new MachState();
		state.setParam(MachParam.MOTOR_STEP_RATIO_OFFSET, 0, 100.0);
		state.setParam(MachParam.MOTOR_STEP_RATIO_OFFSET, 1, 50.0);
		state.setParam(MachParam.MOTOR_DIR_POLARITY_OFFSET, 1, 0); // Y counts backwards
		Main main = new Main();
		main.m_MachController = new MachController(state, new MachState(state));
		main.m_ToolpathDisplayPanel = new ToolpathDisplayPanel();
		main.m_ToolpathDisplayPanel.m_PlannedToolPath.concatToolMove(false, false, 0, new double[3]);
		Main.m_Main = main;
		ByteBuffer log = ByteBuffer.allocate(3 * 144 + 20).order(ByteOrder.LITTLE_ENDIAN);
		// Planned (1,4) is 100/100 for X and -200/50 = -4 for Y, negated; the reset in record two
		// starts from the reply (60,-150), so +10 gives (.7,3) and -5,+50 then gives (.65,2);
		// replies give (.6,3), (3,0) and (2.9,-1).
		record(log, false, 1000, 100, -200, 60, -150);
		record(log, true, 1020, 10, 0, 300, 0);
		record(log, false, 1030, -5, 50, 290, 50);
		File file = File.createTempFile("toad", ".log");
		Files.write(file.toPath(), log.array());
		ParseToadCommLog.parse(file.getPath());
		// a reset starts the targets from the last reply's positions; a partial record at the end is dropped
		assertPoints(new double[] { 1, 4, .7, 3, .65, 2 }, main.m_ToolpathDisplayPanel.m_PlannedToolPath);
		assertPoints(new double[] { .6, 3, 3, 0, 2.9, -1 }, main.m_ToolpathDisplayPanel.m_MachinedToolPath);
	}

	private static void assertPoints(double[] xy, ToolpathDisplayPanel.ToolPath path) {
		double[][] points = path.getPoints();
		assertEquals(xy.length / 2, points.length);
		for (int i = 0; i < points.length; i++) {
			// Each point holds four values, and the last two are 0 because the log moves only X
			// and Y.
			assertArrayEquals(new double[] { xy[2 * i], xy[2 * i + 1], 0, 0 }, points[i], 1e-9);
		}
	}
}
