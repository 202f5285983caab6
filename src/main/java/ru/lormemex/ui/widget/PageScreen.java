/*
 * Connects a video player made by EngineFactory to the canvas and draws its parts: the current
 * frame, a spinner while loading, a black backdrop in full screen, and the status strip. The
 * constructor fully configures the player and only then registers for its load events. Event "05"
 * sets runFlag and starts a thread that repaints and steps the spinner every 70 ms until event
 * "06" clears the flag. Event "06" also refreshes the status text and the menu selection from the
 * player's server info. runFlag is shared by that thread, the event callbacks and paintLoading.
 */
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

public final class PageScreen implements Runnable, DownloadListener {
    public int viewHeight;
    private int width;
    /**
     * Vertical positions where the frame and spinner are drawn in windowed and full-screen mode;
     * both start at 0.
     */
    public int videoY = 0, fullScreenY = 0;
    private int fullScreenWidth = 0;
    public int fullScreenHeight = 0;
    public MessageItem statusItem;

    /**
     * Set while loading; it keeps the spinner thread running and the spinner painted.
     */
    public LockFlag runFlag = new LockFlag(false);
    private Spinner waitAnimation;

    public VideoPlayer player;
    /**
     * May be null; event "06" then skips the menu update.
     */
    public MenuGroup menu;

    public int backColor;

    public PageScreen(String playerType, String baseUrl, String channelId, int minQuality, int maxQuality, int startQuality, int viewHeight, int viewPortWidth,
                      String version, int maxBitrate, String statusHeight, Image statusIcon, String statusColor, String statusStyle, String backColor, String language) {
        this.viewHeight = viewHeight;
        this.width = viewPortWidth;
        // A null colour falls back to white, parsed as hex.
        if (backColor == null) {
            backColor = "FFFFFF";
        }
        this.backColor = Integer.valueOf(backColor, 16).intValue();
        player = EngineFactory.getInstance().create(playerType);
        player.setCanvas(MainMidlet.AppContext.getCanvas());
        player.setDisplay(Display.getDisplay(MainMidlet.AppContext));
        player.setUserId(MainMidlet.AppContext.getDeviceId());
        player.setServerUrl(baseUrl);
        player.setChannelId(channelId);
        player.setSize(viewPortWidth, viewHeight);
        fullScreenWidth = MainMidlet.AppContext.getCanvas().getWidth();
        // Scales the view height by canvas height over view width, e.g. 180 * 320 / 240 = 240.
        // Multiplying first keeps integer precision before the truncating division.
        fullScreenHeight = viewHeight * MainMidlet.AppContext.getCanvas().getHeight() / viewPortWidth;
        player.setAltSize(fullScreenWidth, fullScreenHeight);
        player.setStartQuality(startQuality);
        player.setMinQuality(minQuality);
        player.setMaxQuality(maxQuality);
        player.setVersion(version);
        player.setLanguage(language);
        player.setMaxBitrate(maxBitrate);

        statusItem = new MessageItem(statusColor, statusStyle, statusHeight, statusIcon);
        // Registered only after statusItem exists, since onEvent uses it.
        player.addListener(this);
        waitAnimation = new Spinner(viewPortWidth, viewHeight);
    }

    public final void toggleFullScreen() {
        if (player.isFullScreen()) {
            // resize switches the mode, so the player goes to the position of the mode it enters:
            // videoY when it leaves full screen, fullScreenY when it enters it, as the paints use.
            player.resize(0, videoY);
        } else {
            player.resize(0, fullScreenY);
        }
    }

    public final void paintStatus(Graphics graphics, int x, int y) {
        // The x argument is ignored; the strip always starts at the left edge.
        statusItem.paint(graphics, 0, y);
    }

    public final void paintBackground(Graphics graphics) {
        Image frame = null;
        // The player may have no current frame yet, in which case nothing is drawn.
        if (player.getCurrent() != null) {
            frame = player.getCurrent().image;
        }
        if (frame != null) {
            if (player.isFullScreen()) {
                graphics.drawImage(frame, 0, fullScreenY, 0);
            } else {
                graphics.drawImage(frame, 0, videoY, 0);
            }
        }
    }

    public final void paintLoading(Graphics graphics) {
        // The check and the paint share the lock used when "06" clears the flag, so the clear
        // cannot land between them.
        synchronized (runFlag) {
            if (runFlag.isSet()) {
                if (player.isFullScreen()) {
                    // Resized on every paint because the mode can change between paints.
                    waitAnimation.setSize(fullScreenWidth, fullScreenHeight);
                    waitAnimation.paint(graphics, 0, fullScreenY);
                } else {
                    waitAnimation.setSize(width, viewHeight);
                    waitAnimation.paint(graphics, 0, videoY);
                }
            }
        }
    }

    public final void onEvent(LoadEvent event) {
        if (event.type.equals("06")) {
            statusItem.setText(player.getText());
            synchronized (runFlag) {
                runFlag.set(false);
            }
            if (menu != null) {
                MenuGroup menuGroup = menu;
                String type = player.getType();
                String serverInfo = player.getServerInfo();
                // The server info holds values separated by "@@@"
                Vector vector = new Vector();
                StringBuffer stringBuffer = new StringBuffer();
                // Example: "a@@@@b" gives ["a", "@b"], and "@@@b" gives ["", "b"]. A trailing
                // "@@@" adds no empty last value, and a lone "@" or "@@" stays in the text.
                for (int i = 0; i < serverInfo.length();) {
                    if (serverInfo.charAt(i) == '@') {
                        // Math.min keeps the substring inside the string when "@" is among the
                        // last two chars.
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
                // The menu item is looked up by the player's type, filled with the split values,
                // and made the selected one.
                MenuItem item = (MenuItem) menuGroup.itemsByTarget.get(type);
                item.applyParams(vector);
                menuGroup.selected = item;
            }
            // Repaints so the new status text shows and the spinner disappears.
            MainMidlet.AppContext.getCanvas().repaint();
            return;
        }
        if (event.type.equals("05")) {
            // Each "05" event starts a new spinner thread.
            runFlag.set(true);
            new Thread(this).start();
            return;
        }
        if (event.type.equals("03")) {
            // Events "03" and "02" both show the canvas info.
            MainMidlet.AppContext.getCanvas().showInfo();
            return;
        }
        if (event.type.equals("02")) {
            MainMidlet.AppContext.getCanvas().showInfo();
        }
    }

    /**
     * Only in full screen, where the whole canvas is blacked out.
     */
    public final void paintBlank(Graphics graphics) {
        if (player.isFullScreen()) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, MainMidlet.AppContext.getCanvas().getWidth(), MainMidlet.AppContext.getCanvas().getHeight());
        }
    }

    /**
     * Loops until event "06" clears runFlag; an interrupt ends the thread quietly.
     */
    public final void run() {
        try {
            while (runFlag.isSet()) {
                MainMidlet.AppContext.getCanvas().repaint();
                Thread.sleep(70L);
                // Wraps to the first frame, e.g. with 12 frames, index 11 becomes 0.
                waitAnimation.frameIndex = (waitAnimation.frameIndex + 1) % waitAnimation.frames.length;
            }
            return;
        } catch (InterruptedException ex) {
        }
    }
}
