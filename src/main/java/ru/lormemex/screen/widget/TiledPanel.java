/*
 * Panel that covers its area with copies of cached image 0, laid out in a grid of rows and columns
 * from the top-left offset. Subclasses draw their content over these tiles and use width2 and
 * height2 as the panel's own size.
 */
package ru.lormemex.screen.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.lormemex.config.ImageCache;
import ru.lormemex.screen.Widget;

public class TiledPanel extends Widget {

	private Image[][] tiles;
	protected int width2;
	protected int height2;

	public TiledPanel(final int width, final int height) {
		super("");
		width2 = width;
		height2 = height;
		int tilesX = 1;
		int tilesY = 1;
		// Counts the columns needed to cover the width, at least one: with 16-pixel tiles, width
		// 40 needs 3 and width 32 needs 2.
		for (int i = 1; ImageCache.getInstance().getImage(0).getWidth() * i < width; i++) {
			tilesX++;
		}
		for (int i = 1; ImageCache.getInstance().getImage(0).getHeight() * i < height; i++) {
			tilesY++;
		}
		tiles = new Image[tilesY][tilesX];
		for (int i = 0; i < tilesY; i++) {
			for (int j = 0; j < tilesX; j++) {
				tiles[i][j] = ImageCache.getInstance().getImage(0);
			}
		}
	}

	public void paint(final Graphics graphics, final int offsetX, final int offsetY) {
		int currentY = offsetY;
		for (int i = 0; i < tiles.length; i++) {
			int currentX = offsetX;
			for (int j = 0; j < tiles[i].length; j++) {
				graphics.drawImage(tiles[i][j], currentX, currentY, Graphics.TOP | Graphics.LEFT);
				currentX += ImageCache.getInstance().getImage(0).getWidth();
			}
			currentY += ImageCache.getInstance().getImage(0).getHeight();
		}
	}
}
