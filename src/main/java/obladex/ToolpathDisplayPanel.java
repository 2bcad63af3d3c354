package obladex;

import com.obladex.uwk.UWKit;
import com.obladex.uwk.widgets.Canvas;
import com.obladex.uwk.widgets.Widget;

import obladex.gcode.MachParam;
import obladex.gcode.Machcode;

import java.util.ArrayList;
import java.util.List;

/**
 * The XY view of the toolpaths: the planned path of the loaded program, the path machined so far
 * and the tool position as a small cross, fitted to the paths' extent.
 */
public class ToolpathDisplayPanel {
	/**
	 * Points of a path in machine coordinates; each holds x, y, z and 1 when the spindle was on.
	 */
	public static class ToolPath {
		private final List<double[]> m_Points = new ArrayList<double[]>();
		private Canvas m_Canvas;

		public synchronized void concatToolMove(boolean slice, boolean spindleOn, double radius, double[] position) {
			m_Points.add(new double[] { position[0], position[1], position[2], spindleOn ? 1 : 0 });
			repaint();
		}

		synchronized void clear() {
			m_Points.clear();
			repaint();
		}

		synchronized double[][] getPoints() {
			return m_Points.toArray(new double[0][]);
		}

		private void repaint() {
			if (m_Canvas != null) {
				m_Canvas.repaint();
			}
		}
	}

	public ToolPath m_PlannedToolPath = new ToolPath();
	public ToolPath m_MachinedToolPath = new ToolPath();
	private Canvas m_Canvas;
	/** X and Y of the tool, followed on each screen update. */
	private double[] m_ToolPosition = new double[2];

	public Widget createDisplayPanel(Main main) {
		m_Canvas = UWKit.newCanvas(this::paint);
		m_PlannedToolPath.m_Canvas = m_Canvas;
		m_MachinedToolPath.m_Canvas = m_Canvas;
		main.addChangeListener(arg -> {
			double[] pos = main.m_MachController.getMachState().m_AxisPosition;
			if (pos[0] != m_ToolPosition[0] || pos[1] != m_ToolPosition[1]) {
				m_ToolPosition = new double[] { pos[0], pos[1] };
				m_Canvas.repaint();
			}
		});
		return m_Canvas;
	}

	/**
	 * Makes the program's moves the planned path (arcs as points 0.01 apart at most) and clears
	 * the machined path.
	 */
	public void setProgram(Machcode program) {
		m_MachinedToolPath.clear();
		m_PlannedToolPath.clear();
		double[] last = null;
		boolean spindleOn = false;
		for (Machcode mc = program; mc != null; mc = mc.m_Next) {
			if (mc instanceof Machcode.SetParameter && ((Machcode.SetParameter) mc).m_Parameter == MachParam.SPINDLE_ON) {
				spindleOn = Boolean.TRUE.equals(((Machcode.SetParameter) mc).m_Value);
			} else if (mc.m_Type == Machcode.SegmentType.MOVE_ARC_CW || mc.m_Type == Machcode.SegmentType.MOVE_ARC_CCW) {
				for (double[] p : Machcode.ArcMove.getArcPoints(mc.getPlane(), last, mc.getPosition(), mc.getCenter(), 0.01, mc.m_Type == Machcode.SegmentType.MOVE_ARC_CW)) {
					m_PlannedToolPath.concatToolMove(false, spindleOn, 0.0, p);
				}
				last = mc.getPosition();
			} else if (mc.m_Type == Machcode.SegmentType.MOVE_LINEAR || mc.m_Type == Machcode.SegmentType.START) {
				last = mc.getPosition();
				m_PlannedToolPath.concatToolMove(false, spindleOn, 0.0, last);
			}
		}
	}

	public void updatePath(boolean slice, boolean spindleOn, double radius, double[] position) {
		m_MachinedToolPath.concatToolMove(slice, spindleOn, radius, position);
	}

	public void clearAllToolpaths() {
		m_PlannedToolPath.clear();
		m_MachinedToolPath.clear();
	}

	private void paint(Canvas.Graphics g, int width, int height) {
		g.setColor(32, 32, 32);
		g.fillRect(0, 0, width, height);
		double[][] planned = m_PlannedToolPath.getPoints();
		double[][] machined = m_MachinedToolPath.getPoints();
		double[] tool = m_ToolPosition;
		double minX = tool[0], maxX = tool[0], minY = tool[1], maxY = tool[1];
		for (double[][] path : new double[][][] { planned, machined }) {
			for (double[] p : path) {
				minX = Math.min(minX, p[0]);
				maxX = Math.max(maxX, p[0]);
				minY = Math.min(minY, p[1]);
				maxY = Math.max(maxY, p[1]);
			}
		}
		int margin = 10;
		double scale = Math.min((width - 2 * margin) / Math.max(maxX - minX, 1e-6), (height - 2 * margin) / Math.max(maxY - minY, 1e-6));
		// centred, y up
		double x0 = width / 2.0 - (minX + maxX) / 2 * scale, y0 = height / 2.0 + (minY + maxY) / 2 * scale;
		int[] seg = new int[4];
		for (int k = 0; k < 2; k++) {
			double[][] path = (k == 0) ? planned : machined;
			for (int i = 1; i < path.length; i++) {
				// planned: blue cutting, grey rapid; machined: orange cutting, red rapid
				boolean on = path[i][3] != 0;
				if (k == 0) {
					g.setColor(on ? 80 : 120, on ? 160 : 120, on ? 255 : 120);
				} else {
					g.setColor(255, on ? 200 : 80, on ? 0 : 80);
				}
				seg[0] = (int) Math.round(x0 + path[i - 1][0] * scale);
				seg[1] = (int) Math.round(y0 - path[i - 1][1] * scale);
				seg[2] = (int) Math.round(x0 + path[i][0] * scale);
				seg[3] = (int) Math.round(y0 - path[i][1] * scale);
				g.drawLines(seg, 0, 2, 1);
			}
		}
		int tx = (int) Math.round(x0 + tool[0] * scale), ty = (int) Math.round(y0 - tool[1] * scale);
		g.setColor(255, 255, 255);
		g.drawLines(new int[] { tx - 6, ty, tx + 6, ty }, 0, 2, 1);
		g.drawLines(new int[] { tx, ty - 6, tx, ty + 6 }, 0, 2, 1);
	}
}
