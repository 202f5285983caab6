/*
 * Holds images loaded from application resources in one shared, lazily created instance: the
 * background, the error picture, two arrows and twelve wait-animation frames. Slot 1 is left empty
 * by the constructor. getImage fills any empty slot on first request with a logo chosen by canvas
 * width. An IOException during loading stops the remaining loads silently, and the slots not yet
 * loaded stay null.
 */
package ru.lormemex.config;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import ru.lormemex.MainMidlet;

public final class ImageCache {

    private Image[] images;
    private Image[] waitFrames;
    private static ImageCache instance = null;

    public ImageCache() {
        try {
            // Five slots; slot 1 is filled later by getImage.
            images = new Image[5];
            images[0] = Image.createImage("/bg.png");
            images[2] = Image.createImage("/error.png");
            images[3] = Image.createImage("/leftArrow.png");
            images[4] = Image.createImage("/rightArrow.png");
            waitFrames = new Image[12];
            for (int i = 0; i < 12; i++) {
                // Loads /wait/1.png through /wait/12.png into indices 0..11.
                waitFrames[i] = Image.createImage("/wait/" + Integer.toString(i + 1) + ".png");
            }
        } catch (IOException e) {
        }
    }

    public final Image[] getWaitFrames() {
        return waitFrames;
    }

    public static ImageCache getInstance() {
        // Built on the first call; every later call returns the same object.
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /**
     * отдаем иконку приложения.
     * если ее еще нет, то загружаем.
     */
    public final Image getImage(int i) {
        try {
            // Any empty slot gets the logo, not only slot 1, e.g. slot 2 if error.png failed to
            // load. An index outside 0..4 throws ArrayIndexOutOfBoundsException.
            if (images[i] == null) {
                // Width above 200 picks the big logo, e.g. 240 gives logobig.png and 176 gives
                // logosmall.png.
                if (MainMidlet.AppContext.getCanvas().getWidth() > 200) {
                    images[i] = Image.createImage("/logobig.png");
                }
                else {
                    images[i] = Image.createImage("/logosmall.png");
                }
            }
        } catch (IOException e) {
        }
        return images[i];
    }
}
