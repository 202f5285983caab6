/*
 * Plays a stream of video parts from the shared loader, replacing the base player's startup, part
 * preparation and playback. load() only realizes each part's player, while playCurrent() sets up
 * the video control for every part, using the alt size and a different display mode in full
 * screen. resize() toggles full screen on the part now playing and turns its cover image by 90
 * degrees. Every part's image is kept turned to match the mode active when it is played.
 * playCurrent() and playerUpdate() work on the same playlist under its lock.
 */
package ru.lormemex.player;

import com.nokia.mid.ui.DeviceControl;
import com.sonyericsson.media.control.DisplayModeControl;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import ru.lormemex.MainMidlet;
import ru.lormemex.net.PageState;
import ru.lormemex.download.BroadcastLoader;
import ru.lormemex.net.errors.PlayerException;
import ru.lormemex.net.events.LoadEvent;
import ru.lormemex.util.ImageUtils;

public class SonyVideoPlayer extends VideoPlayer {
    /**
     * Marks the player as legacy, which isLegacyMode() reports to callers.
     */
    public SonyVideoPlayer() {
        super.legacyMode = true;
    }

    /**
     * Начинаем загрузку...
     */
    public final void startPlayback() {
        // Skipped once stop() has run. Unlike the base class, this starts no progress task and
        // writes nothing to the log; the loader still gets the settings stored by the setters and
        // reports back to onEvent.
        if (!super.stopped) {
            super.notifyEnd();
            super.log.display = super.display;
            super.log.canvas = super.canvas;
            super.log.enabled = false;

            super.streamer = new BroadcastLoader();
            super.streamer.configure(super.serverUrl, super.userId, super.channelId, super.startQuality, super.minQuality, super.maxQuality, super.maxBitrate, true,
                    super.version, super.language);
            super.streamer.addListener(this);

            super.streamer.start();
        }
    }
    
    /**
     * Each call toggles between normal and full screen at the vertical position y; the quality
     * argument is unused.
     */
    public final void resize(int quality, int y) {
        super.posX = 0; // по оси X позиция всегда 0
        super.posY = y;
        
        // Flipped before the display changes, so the branch below applies the new mode.
        super.fullScreen = !super.fullScreen;

        // Requires a current page with a player.
        DisplayModeControl dmc = (DisplayModeControl) ((Controllable) super.current.player).getControl("DisplayModeControl");

        try {
            if (super.fullScreen) {
                // The switch runs under the application context lock. Entering full screen turns
                // the image by 90 degrees, which swaps its sides, so a 176x144 image becomes
                // 144x176, and then scales it to the alt size.
                synchronized (MainMidlet.AppContext.getLock()) {
                    dmc.setDisplayMode(80);
                    super.current.videoControl.setDisplayLocation(0, y);
                    super.current.videoControl.setDisplaySize(super.altWidth, super.altHeight);
                    if (super.current.image != null) {
                        Image help = Image.createImage(super.current.image, 0, 0, super.current.image.getWidth(), super.current.image.getHeight(), Sprite.TRANS_ROT90);
                        super.current.image = ImageUtils.scale(help, super.altWidth, super.altHeight);
                    }
                    super.current.rotated = true;
                }
            } else {
                // Leaving full screen turns the image by 270 degrees, which undoes the earlier 90,
                // and scales it back to the normal size.
                synchronized (MainMidlet.AppContext.getLock()) {
                    dmc.setDisplayMode(0);
                    super.current.videoControl.setDisplayLocation(0, y);
                    super.current.videoControl.setDisplaySize(super.width, super.height);
                    if (super.current.image != null) {
                        Image help = Image.createImage(super.current.image, 0, 0, super.current.image.getWidth(), super.current.image.getHeight(), Sprite.TRANS_ROT270);
                        super.current.image = ImageUtils.scale(help, super.width, super.height);
                    }
                    super.current.rotated = false;
                }
            }
        } catch (Exception e) {
            // The switch failed, so the flag goes back to the mode that is shown.
            super.fullScreen = !super.fullScreen;
        }
    }


    /**
     * The check holds only for an empty playlist: 0 + 1 < 2, while one queued part gives 1 + 1 =
     * 2. The loader is asked for more only when nothing is waiting.
     */
    protected final void load(LoadEvent event) {
        // loading next part on playlist
        // if cache is empty, need to load something now
        if (super.playlist.size() + 1 < 2) {
            super.streamer.setReady(true);
        }

        PageState page = (PageState)event.data;

        // The image is prepared for the current mode. In full screen it is turned and marked
        // rotated, so playCurrent won't turn it again; in normal mode the rotated flag keeps its
        // incoming value.
        if (page.image != null) {
            if (super.fullScreen) {
                Image help = Image.createImage(page.image, 0, 0, page.image.getWidth(), page.image.getHeight(), Sprite.TRANS_ROT90);
                page.image = ImageUtils.scale(help, super.altWidth, super.altHeight);
                page.rotated = true;
            } else {
                page.image = ImageUtils.scale(page.image, super.width, super.height);
            }
        }

        try {
            // Only realizes the player; the video control is set up later in playCurrent, which
            // also retries a failed realize.
            Player player = Manager.createPlayer(new ByteArrayInputStream(page.data),"video/3gpp");
            player.addPlayerListener(this);
            try {
                player.realize();
                page.realized = true;
            } catch (MediaException e) {
                page.realized = false;
            }

            page.player = player;

            // Held under the same lock as playerUpdate. The first part into an empty list starts
            // at once; later parts wait for the one before to end.
            synchronized (super.playlist) {
                if (super.playlist.size() == 0) {
                    super.playlist.addElement(page);
                    playCurrent();
                } else {
                    super.playlist.addElement(page);
                }
            }
        } catch (Exception e) {
            // A failure building the player reaches listeners as a "03" event instead of being
            // thrown.
            notifyListeners(new LoadEvent("03", e));
        }
    }

    /**
     * Начинаем проигрывание текущей страницы
     * @throws PlayerException
     */
    public final void playCurrent() {
        // Plays the head of the playlist, which must not be empty. If full screen was toggled
        // after loading, a part loaded in normal mode gets turned by 90, and a rotated one played
        // in normal mode gets turned back by 270.
        try {
            PageState page = (PageState) playlist.elementAt(0);

            if (!page.realized) {
                page.player.realize();
            }

            if (super.fullScreen && (page.image != null) && (!page.rotated)) {
                Image help = Image.createImage(page.image, 0, 0, page.image.getWidth(), page.image.getHeight(), Sprite.TRANS_ROT90);
                page.image = ImageUtils.scale(help, super.altWidth, super.altHeight);
            } else if ((!super.fullScreen) && (page.image != null) && page.rotated) {
                Image help = Image.createImage(page.image, 0, 0, page.image.getWidth(), page.image.getHeight(), Sprite.TRANS_ROT270);
                page.image = ImageUtils.scale(help, super.width, super.height);
            }

            // The video control is set up anew for every part, with the alt size in full screen
            // and the normal size otherwise, and the player is prefetched. The start is skipped
            // once stop() has run.
            if (super.fullScreen) {
                VideoControl vControl = (VideoControl) ((Controllable) page.player).getControl("VideoControl");
                if (vControl != null) {
                    vControl.initDisplayMode(81, canvas);
                    vControl.setDisplaySize(super.altWidth, super.altHeight);
                    vControl.setDisplayLocation(super.posX, super.posY);
                    page.videoControl = vControl;
                    page.videoControl.setVisible(true);
                    page.player.prefetch();
                    if (!super.stopped) {
                        page.player.start();
                    }
                    current = page;
                    notifyListeners(new LoadEvent("06", current));

                }
                page.rotated = true;
            } else {
                VideoControl vControl = (VideoControl) ((Controllable) page.player).getControl("VideoControl");

                if (vControl != null) {
                    vControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
                    vControl.setDisplaySize(super.width, super.height);
                    vControl.setDisplayLocation(super.posX, super.posY);
                    page.videoControl = vControl;
                    page.videoControl.setVisible(true);
                    page.player.prefetch();
                    if (!super.stopped) {
                        page.player.start();
                    }
                    current = page;
                    notifyListeners(new LoadEvent("06", current));

                }
                page.rotated = false;
            }

            DeviceControl.setLights(0, 100);
            notifyListeners(new LoadEvent("06", current));
        } catch (Exception e) {
            // The wrapper is unchecked; load() and playerUpdate() catch it and report "03".
            throw new PlayerException(e);
        }
    }

}
