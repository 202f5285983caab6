/*
 * Wait-animation widget that draws one frame from the ImageCache wait frames, centred in its width
 * and height box. PageScreen's spinner thread advances frameIndex.
 */
package ru.lormemex.ui.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.lormemex.config.ImageCache;
import ru.lormemex.screen.Widget;

public final class Spinner extends Widget {

    /**
     * Same array as the cache singleton's, so every Spinner shares it.
     */
    Image[] frames = ImageCache.getInstance().getWaitFrames();
    int frameIndex;

    public Spinner(int width, int height) {
        super("");
        this.height = height;
        this.width = width;
        frameIndex = 0;
    }

    public final void paint(Graphics graphics, int x, int y) {
        // Centres the frame, e.g. width 240 and a 32-pixel frame draw it at x+104.
        graphics.drawImage(frames[frameIndex], x + (width - frames[frameIndex].getWidth()) / 2, y + (height - frames[frameIndex].getHeight()) / 2, 0);
    }

}
