/*
 * Tiled panel that draws either the given form or, when none is set, a full-canvas white
 * background with cached image 1 centred on it. It then draws its tiles, and finally cached image
 * 2 centred within the panel's own bounds. The fallback background covers the whole canvas from
 * its origin, whatever the offsets.
 */
package ru.lormemex.screen.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.lormemex.MainMidlet;
import ru.lormemex.config.ImageCache;
import ru.lormemex.screen.FormScreen;

public final class LogoPanel extends TiledPanel {

	public FormScreen content;
	private Image logo;

	public LogoPanel(final int width, final int height) {
		super(width, height);
		logo = ImageCache.getInstance().getImage(2);
		content = null;
	}

	public final void paint(final Graphics graphics, final int offsetX, final int offsetY) {
		if (content != null) {
			content.paint(graphics, offsetX, offsetY);
		} else {
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, MainMidlet.AppContext.getCanvas().getWidth(), MainMidlet.AppContext.getCanvas().getHeight());
			final Image image = ImageCache.getInstance().getImage(1);
			graphics.drawImage(image, (MainMidlet.AppContext.getCanvas().getWidth() - image.getWidth()) / 2, (MainMidlet.AppContext.getCanvas().getHeight() - image.getHeight()) / 2, 0);
		}
		super.paint(graphics, offsetX, offsetY);
		graphics.drawImage(logo, offsetX + (width2 - logo.getWidth()) / 2, offsetY + (height2 - logo.getHeight()) / 2, 0);
	}
}
