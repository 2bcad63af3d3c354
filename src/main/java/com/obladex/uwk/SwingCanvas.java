/*
 * Paints a Swing component by handing its callback a Canvas.Graphics over a copy of the AWT
 * graphics, plus the component's current width and height. The copy is disposed after each paint,
 * so colours the callback sets do not carry over to the graphics Swing passed in. A
 * RuntimeException from the callback is printed and ends that paint.
 */
package com.obladex.uwk;

import com.obladex.uwk.widgets.Canvas;
import com.obladex.uwk.widgets.Image;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * A component that its callback paints through Canvas.Graphics.
 */
class SwingCanvas extends JComponent implements Canvas {
	private static final long serialVersionUID = 1L;
	private final OnPaintCallback m_Callback;

	private static class SwingGraphics implements Canvas.Graphics {
		private final java.awt.Graphics m_Graphics;

		SwingGraphics(java.awt.Graphics graphics) {
			m_Graphics = graphics;
		}

		@Override
		public void setColor(int red, int green, int blue) {
			// Each component is clamped to 0..255, since java.awt.Color throws outside that range;
			// 300 becomes 255 and -5 becomes 0.
			m_Graphics.setColor(new Color(clamp(red), clamp(green), clamp(blue)));
		}

		@Override
		public void fillRect(int x, int y, int width, int height) {
			m_Graphics.fillRect(x, y, width, height);
		}

		@Override
		public void drawLines(int[] points, int offset, int stride, int segmentCount) {
			for (int i = 0; i < segmentCount; i++) {
				// points holds x,y pairs; segment i joins the pair at offset + i*stride to the
				// pair one stride later. With offset 0, stride 2 and two segments it draws
				// points[0..1] to [2..3], then [2..3] to [4..5], so the array needs offset +
				// segmentCount*stride + 2 entries.
				int p = offset + i * stride;
				int q = p + stride;
				m_Graphics.drawLine(points[p], points[p + 1], points[q], points[q + 1]);
			}
		}

		@Override
		public void drawImage(Image image, int x, int y, int width, int height) {
			// Images of any other kind are skipped without drawing.
			if (image instanceof SwingImage) {
				m_Graphics.drawImage(((SwingImage) image).m_Image, x, y, width, height, null);
			}
		}

		private static int clamp(int component) {
			return Math.max(0, Math.min(255, component));
		}
	}

	SwingCanvas(OnPaintCallback callback) {
		m_Callback = callback;
		setPreferredSize(new Dimension(16, 16));
	}

	@Override
	protected void paintComponent(java.awt.Graphics g) {
		java.awt.Graphics graphics = g.create();
		try {
			m_Callback.onPaint(new SwingGraphics(graphics), getWidth(), getHeight());
		} catch (RuntimeException exc) {
			exc.printStackTrace();
		} finally {
			graphics.dispose();
		}
	}
}
