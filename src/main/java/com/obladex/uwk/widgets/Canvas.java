package com.obladex.uwk.widgets;

/**
 * A widget that its callback paints.
 */
public interface Canvas extends Widget {
	public interface OnPaintCallback {
		public void onPaint(Graphics g, int width, int height);
	}

	public interface Graphics {
		/**
		 * Components are 0 to 255.
		 */
		public void setColor(int red, int green, int blue);

		public void fillRect(int x, int y, int width, int height);

		/**
		 * Draws segmentCount connected segments through the points: point i is x at
		 * points[offset + i * stride] and y right after it.
		 */
		public void drawLines(int[] points, int offset, int stride, int segmentCount);

		public void drawImage(Image image, int x, int y, int width, int height);
	}

	/**
	 * Asks for the callback to paint again; may be called from any thread.
	 */
	public void repaint();
}
