/*
 * Waiting panel drawn while a request runs. It draws the underlying form, or a coloured background
 * with a centred image, then the tiles, then the current wait frame centred in the panel. Its
 * action, a right-hand cancel entry, is painted only while the shared busy flag is set, read under
 * the same lock the loaders use to clear it.
 */
package ru.lormemex.screen.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.lormemex.MainMidlet;
import ru.lormemex.action.RefreshAction;
import ru.lormemex.config.ImageCache;
import ru.lormemex.screen.FormScreen;
import ru.lormemex.screen.MainCanvas;

public final class SplashPanel extends TiledPanel {

	public Image[] frames;
	public FormScreen content;
	/**
	 * Index into frames of the frame drawn next; it must stay below frames.length.
	 */
	public int frameIndex;

	public SplashPanel(final int width, final int height) {
		super(width, height);
		frames = ImageCache.getInstance().getWaitFrames();
		frameIndex = 0;
		content = null;
		action = new RefreshAction("#FFFFFF::Cancel request", "right");
	}

	public final void paint(final Graphics graphics, final int offsetX, final int offsetY) {
		if (content != null) {
			content.paint(graphics, offsetX, offsetY);
		} else {
			// The background colour comes from the application property splash_bg_color as hex
			// without a prefix; a missing or non-hex property makes the parse throw.
			graphics.setColor(Integer.valueOf(MainMidlet.AppContext.getAppProperty("splash_bg_color"), 16));
			graphics.fillRect(0, 0, MainMidlet.AppContext.getCanvas().getWidth(), MainMidlet.AppContext.getCanvas().getHeight());
			final Image image = ImageCache.getInstance().getImage(1);
			graphics.drawImage(image, (MainMidlet.AppContext.getCanvas().getWidth() - image.getWidth()) / 2, (MainMidlet.AppContext.getCanvas().getHeight() - image.getHeight()) / 2, 0);
			try {
				Thread.sleep(85);
			} catch (final InterruptedException ex) {
			}
		}
		super.paint(graphics, offsetX, offsetY);
		graphics.drawImage(frames[frameIndex], offsetX + (width2 - frames[frameIndex].getWidth()) / 2, offsetY + (height2 - frames[frameIndex].getHeight()) / 2, 0);
		if (action != null) {
			synchronized (MainCanvas.busyFlag) {
				if (MainCanvas.busyFlag.isSet()) {
					action.paint(graphics);
				}
			}
		}
	}
}
