/*
 * Scales images by nearest-neighbour sampling: all source pixels are read with getRGB, and a new
 * RGB image with alpha is built from them.
 */
package ru.lormemex.util;

import javax.microedition.lcdui.Image;

public final class ImageUtils {
	/**
	 * Nearest-neighbour scaling to width x height, keeping the alpha channel.
	 */
	public static Image scale(Image source, int width, int height) {
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		int[] sourcePixels = new int[sourceWidth * sourceHeight];
		source.getRGB(sourcePixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int sourceRow = (y * sourceHeight / height) * sourceWidth;
			for (int x = 0; x < width; x++) {
				// Target x maps to source column x * sourceWidth / width, so scaling 100 columns
				// to 50, x = 7 reads column 14.
				pixels[y * width + x] = sourcePixels[sourceRow + x * sourceWidth / width];
			}
		}
		return Image.createRGBImage(pixels, width, height, true);
	}
}
