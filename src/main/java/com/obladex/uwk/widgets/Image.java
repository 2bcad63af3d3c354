package com.obladex.uwk.widgets;

/**
 * An image loaded by UWKit.loadImage, drawn with Canvas.Graphics.drawImage.
 */
public interface Image {
}
