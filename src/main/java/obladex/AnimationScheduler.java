package obladex;

import com.obladex.uwk.widgets.Canvas;

import java.util.LinkedHashSet;

import javax.swing.Timer;

/**
 * The screen update clock: a Swing timer that runs Main's tick at the screen update rate (15297)
 * and repaints the canvases that asked for it since the last tick.
 */
public class AnimationScheduler {
	private static final LinkedHashSet<Canvas> m_Repaints = new LinkedHashSet<Canvas>();
	private static Runnable m_Tick;
	private static final Timer m_Timer = new Timer(100, e -> tick());

	/**
	 * Starts running tick on the Swing thread at the rate last set.
	 */
	static void start(Runnable tick) {
		m_Tick = tick;
		m_Timer.start();
	}

	public static void setAnimationFPS(double fps) {
		m_Timer.setDelay((int) Math.max(1, 1000 / fps));
	}

	/**
	 * Repaints the canvas on the next tick.
	 */
	public static synchronized void scheduleRepaint(Canvas canvas) {
		m_Repaints.add(canvas);
	}

	private static void tick() {
		m_Tick.run();
		Canvas[] canvases;
		synchronized (AnimationScheduler.class) {
			canvases = m_Repaints.toArray(new Canvas[0]);
			m_Repaints.clear();
		}
		for (Canvas canvas : canvases) {
			canvas.repaint();
		}
	}
}
