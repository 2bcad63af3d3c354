/*
 * Wraps a BufferedImage, which SwingCanvas draws through drawImage.
 */
package com.obladex.uwk;

import com.obladex.uwk.widgets.Image;

import java.awt.image.BufferedImage;

class SwingImage implements Image {
	final BufferedImage m_Image;

	SwingImage(BufferedImage image) {
		m_Image = image;
	}
}
