package ru.lormemex.ui.widget;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.lormemex.MainMidlet;
import ru.lormemex.action.MenuGroup;
import ru.lormemex.action.MenuItem;
import ru.lormemex.util.LockFlag;
import ru.lormemex.net.events.DownloadListener;
import ru.lormemex.net.events.LoadEvent;
import ru.lormemex.player.EngineFactory;
import ru.lormemex.player.VideoPlayer;

/**
 * Video view with a status strip, a loading spinner and a menu refreshed from player events.
 */
public final class PageScreen implements Runnable, DownloadListener {
    public int viewHeight;
    private int width;
    public int scrollY = 0, offsetY = 0;
    private int screenWidth = 0;
    public int screenHeight = 0;
    public MessageItem statusItem;

    public LockFlag runFlag = new LockFlag(false);
    private Spinner waitAnimation;

    public VideoPlayer browser;
    public MenuGroup menu;

    public int backColor;

    public PageScreen(String player, String baseUrl, String sessionId, int videoBitRate, int videoAudioBitRate, int videoFPS, int viewHeight, int viewPortWidth,
                      String videoUrl, int videoOffsetMs, String statusHeight, Image statusIcon, String statusColor, String statusPrefix, String backColor, String videoId) {
        this.viewHeight = viewHeight;
        this.width = viewPortWidth;
        if (backColor == null) {
            backColor = "FFFFFF";
        }
        this.backColor = Integer.valueOf(backColor, 16).intValue();
        browser = EngineFactory.getInstance().create(player);
        browser.setCanvas(MainMidlet.AppContext.getCanvas());
        browser.setDisplay(Display.getDisplay(MainMidlet.AppContext));
        browser.setVideoKey(MainMidlet.AppContext.getDeviceId());
        browser.setServerUrl(baseUrl);
        browser.setSessionId(sessionId);
        browser.setSize(viewPortWidth, viewHeight);
        screenWidth = MainMidlet.AppContext.getCanvas().getWidth();
        // Full-screen height keeps the view's aspect ratio against the canvas height, e.g. 144 *
        // 320 / 176 = 261.
        screenHeight = viewHeight * MainMidlet.AppContext.getCanvas().getHeight() / viewPortWidth;
        browser.setAltSize(screenWidth, screenHeight);
        // Arguments go to differently named setters: FPS to setQuality, bit rate to setRate, audio
        // bit rate to setTimeout.
        browser.setQuality(videoFPS);
        browser.setRate(videoBitRate);
        browser.setTimeout(videoAudioBitRate);
        browser.setVideoName(videoUrl);
        browser.setVideoId(videoId);
        browser.setOffset(videoOffsetMs);

        statusItem = new MessageItem(statusColor, statusPrefix, statusHeight, statusIcon);
        browser.addListener(this);
        waitAnimation = new Spinner(viewPortWidth, viewHeight);
    }

    public final void refresh() {
        if (browser.isFullScreen()) {
            // resize switches the mode, so the player goes to the offset of the mode it enters:
            // scrollY when it leaves full screen, offsetY when it enters it, as the paints use.
            browser.resize(0, scrollY);
        } else {
            browser.resize(0, offsetY);
        }
    }

    public final void paintStatus(Graphics graphics, int x, int y) {
        // The x argument is ignored; the strip is always drawn from the left edge.
        statusItem.paint(graphics, 0, y);
    }

    public final void paintBackground(Graphics graphics) {
        Image frame = null;
        if (browser.getCurrent() != null) {
            frame = browser.getCurrent().image;
        }
        if (frame != null) {
            if (browser.isFullScreen()) {
                graphics.drawImage(frame, 0, offsetY, 0);
            } else {
                graphics.drawImage(frame, 0, scrollY, 0);
            }
        }
    }

    public final void paintLoading(Graphics graphics) {
        // Locks the same flag that handleEvent clears, so a frame is not drawn after loading ends.
        synchronized (runFlag) {
            if (runFlag.isSet()) {
                if (browser.isFullScreen()) {
                    waitAnimation.setSize(screenWidth, screenHeight);
                    waitAnimation.paint(graphics, 0, offsetY);
                } else {
                    waitAnimation.setSize(width, viewHeight);
                    waitAnimation.paint(graphics, 0, scrollY);
                }
            }
        }
    }

    public final void onEvent(LoadEvent event) {
        // "06" ends loading: it updates the status text, stops the spinner thread, rebuilds the
        // menu entry for the current type and repaints.
        if (event.type.equals("06")) {
            statusItem.setText(browser.getText());
            synchronized (runFlag) {
                runFlag.set(false);
            }
            if (menu != null) {
                MenuGroup menuGroup = menu;
                String type = browser.getType();
                String serverInfo = browser.getServerInfo();
                // The server info holds values separated by "@@@"
                Vector vector = new Vector();
                StringBuffer stringBuffer = new StringBuffer();
                // A lone or double '@' stays in the value; only three in a row split. An empty
                // trailing value is dropped, but empty middle values are kept.
                for (int i = 0; i < serverInfo.length();) {
                    if (serverInfo.charAt(i) == '@') {
                        String substring = serverInfo.substring(i, Math.min(i + 3, serverInfo.length()));
                        if (substring.equals("@@@")) {
                            vector.addElement(stringBuffer.toString());
                            stringBuffer = new StringBuffer();
                            i += 3;
                        } else {
                            stringBuffer.append(serverInfo.charAt(i++));
                        }
                    } else {
                        stringBuffer.append(serverInfo.charAt(i++));
                    }
                }
                if (stringBuffer.length() > 0) {
                    vector.addElement(stringBuffer.toString());
                }
                // Assumes the menu has an item for the current type; a missing one gives a
                // NullPointerException.
                MenuItem item = (MenuItem) menuGroup.itemsByTarget.get(type);
                item.applyParams(vector);
                menuGroup.selected = item;
            }
            MainMidlet.AppContext.getCanvas().repaint();
            return;
        }
        if (event.type.equals("05")) {
            // "05" starts loading and a new thread that animates the spinner until the flag
            // clears.
            runFlag.set(true);
            new Thread(this).start();
            return;
        }
        if (event.type.equals("03")) {
            MainMidlet.AppContext.getCanvas().showInfo();
            return;
        }
        if (event.type.equals("02")) {
            MainMidlet.AppContext.getCanvas().showInfo();
        }
    }

    public final void paintBlank(Graphics graphics) {
        if (browser.isFullScreen()) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, MainMidlet.AppContext.getCanvas().getWidth(), MainMidlet.AppContext.getCanvas().getHeight());
        }
    }

    public final void run() {
        try {
            // Repaints about every 70 ms and advances the spinner frame, wrapping at the last
            // frame.
            while (runFlag.isSet()) {
                MainMidlet.AppContext.getCanvas().repaint();
                Thread.sleep(70L);
                waitAnimation.frameIndex = (waitAnimation.frameIndex + 1) % waitAnimation.frames.length;
            }
            return;
        } catch (InterruptedException ex) {
        }
    }
}
