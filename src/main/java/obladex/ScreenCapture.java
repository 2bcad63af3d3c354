package obladex;

import com.obladex.uwk.Variable;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Knows the screens of the window: the panels register, for each view variable, the values that
 * select its screens (push(view), addValue(value) per screen, pop()). A view pushed while another
 * is open belongs to the screen last added to the outer one. save writes one PNG per screen.
 */
public class ScreenCapture {
	/**
	 * A screen: its view variable and value, and the screen of the outer view it lies in.
	 */
	private static class Screen {
		final Screen m_Outer;
		final Variable m_View;
		final Object m_Value;

		Screen(Screen outer, Variable view, Object value) {
			m_Outer = outer;
			m_View = view;
			m_Value = value;
		}

		void select() {
			if (m_Outer != null) {
				m_Outer.select();
			}
			m_View.setValue(m_Value);
		}
	}

	private final ArrayList<Screen> m_Screens = new ArrayList<Screen>();
	/**
	 * The open views, innermost first, each as the screen last added to it (value null before
	 * the first).
	 */
	private final ArrayDeque<Screen> m_Open = new ArrayDeque<Screen>();

	public void push(Variable view) {
		m_Open.push(new Screen(m_Open.peek(), view, null));
	}

	public void addValue(Object value) {
		Screen open = m_Open.pop();
		Screen screen = new Screen(open.m_Outer, open.m_View, value);
		m_Open.push(screen);
		m_Screens.add(screen);
	}

	public void pop() {
		m_Open.pop();
	}

	/**
	 * Shows each screen in turn and saves the component painted as dir/&lt;value&gt;.png. Runs
	 * off the Swing thread: it waits a moment after each selection for the display to settle.
	 */
	void save(Component component, File dir) throws Exception {
		dir.mkdirs();
		for (Screen screen : m_Screens) {
			SwingUtilities.invokeAndWait(screen::select);
			Thread.sleep(700);
			BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
			SwingUtilities.invokeAndWait(() -> {
				Graphics2D g = image.createGraphics();
				component.paint(g);
				g.dispose();
			});
			ImageIO.write(image, "png", new File(dir, screen.m_Value + ".png"));
		}
	}
}
