/*
 * Plays a video stream delivered in parts by a loader, queuing each part and playing them one
 * after another on a canvas. startPlayback() configures a new loader from the values stored by the
 * setters and registers this player, so loaded parts come back through onEvent() into load().
 * load() builds a 3GPP player from each part's bytes, realizes it, sets up direct video and queues
 * it; the first part starts at once via playCurrent(). On each part's end playerUpdate() drops the
 * head, asks the loader for more when the queue runs low and plays the next part. stop() cancels
 * the loader and progress task and closes every player.
 */
package ru.lormemex.player;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import ru.lormemex.net.PageState;
import ru.lormemex.net.ProgressTask;
import ru.lormemex.download.BroadcastLoader;
import ru.lormemex.net.errors.PlayerException;
import ru.lormemex.net.events.DownloadListener;
import ru.lormemex.net.events.LoadEvent;
import ru.lormemex.util.DebugLog;
import ru.lormemex.util.ImageUtils;

/**
 * Стандартный плеер.
 *
 */
public class VideoPlayer implements PlayerListener, DownloadListener {

    /**
     * Задержка
     */
    private static int defaultDelay = 600;
    /**
     * Очередь
     */
    protected Vector    playlist;

    /**
     * Текущий страница/объект плеера
     */
    protected PageState current;

    /**
     * Экран поверхности для вывода плеера
     */
    protected Display   display;

    /**
     * Финальный холст для вывода
     */
    protected Canvas    canvas;

    /**
     * Остановлен?
     */
    protected boolean   stopped = false;

    /**
     * На весь экран?
     */
    protected boolean   fullScreen = false;

    /**
     * Обычная размерность
     */
    protected int       height, width;

    /**
     * Альтернативная размерность
     */
    protected int       altHeight, altWidth;

    /**
     * Passed unchanged to the loader's configure call.
     */
    protected String version;
    protected String language;
    /**
     * Bitrate cap given to the loader; it receives 0 if setMaxBitrate is never called.
     */
    protected int maxBitrate = 0;
    /**
     * Video location of each part; setPosition and resize always store 0 for x.
     */
    protected int posX, posY;
    /**
     * Created by each startPlayback and nulled by stop(). load and playerUpdate call setReady on
     * it, so they rely on a started player.
     */
    protected BroadcastLoader streamer;
    /**
     * Quality bounds passed as they are to the loader's configure call.
     */
    protected int startQuality = 0;
    protected int minQuality = 0;
    protected int maxQuality = 0;
    /**
     * Connection values for the loader; they must be set before startPlayback.
     */
    protected String serverUrl, userId, channelId;

    /**
     * Get this player's own events and every loader event other than a loaded part.
     */
    private Vector listeners = new Vector();
    /**
     * Created only by the base startPlayback, so the subclass leaves it null; stop() checks for
     * that.
     */
    private ProgressTask progressTask;

    /**
     * Static, so one log is shared by all players; each startPlayback points it at the current
     * display and canvas.
     */
    protected static DebugLog log = new DebugLog();

    /**
     * Set to true by SonyVideoPlayer's constructor and read through isLegacyMode.
     */
    protected boolean legacyMode;

    /**
     * Конструктор плеера.
     */
    public VideoPlayer() {
        playlist = new Vector();
        log.append("player constructed\n");
    }

    public void startPlayback() {
        // Nothing resets stopped, so after stop() this does nothing. configure reads the fields
        // now, so the setters must run first; notifyEnd sends listeners a "05" event before
        // loading starts.
        if (!stopped) {
            notifyEnd();
            log.display = display;
            log.canvas = canvas;
            log.enabled = false;
            log.append("start start");

            streamer = new BroadcastLoader();
            streamer.configure(serverUrl, userId, channelId, startQuality, minQuality, maxQuality, maxBitrate, true,
                    version, language);
            streamer.addListener(this);

            streamer.start();

            // The progress task gets the default delay of 600 and the display, and runs on its own
            // thread.
            progressTask = new ProgressTask(defaultDelay, display);

            log.append("start end");
            new Thread(progressTask).start();
        }
    }
	
    /**
     * Вызывается плеером, чтобы сообщить нам о событиях
     * @see javax.microedition.media.PlayerListener#playerUpdate(Player, String, Object)
     */
    public void playerUpdate(Player player, String event, Object eventData) {

        // The finished part's player is closed first. If stop() has run, the list is left for
        // stop() to clear, and its CLOSED check skips this player.
        if (event == PlayerListener.END_OF_MEDIA) {
            player.close();

            if (stopped) {
                return;
            }
            // The playlist is held while the part is removed and the next one started, so that
            // a part that load() appends meanwhile is either played here or started by load().
            try {
                synchronized (playlist) {
                    // remove previous, start next
                    playlist.removeElementAt(0);

                    // if cache is almost empty, need to load something now
                    if (playlist.size() < 2) {
                        // With three parts queued, the end of the first leaves two and nothing is
                        // requested; with two queued, one is left and the loader is asked for
                        // more.
                        streamer.setReady(true);
                    }

                    if (playlist.size() != 0) {
                        playCurrent();
                        return;
                    } else {
                        // With nothing queued, current is cleared and listeners get "05". The next
                        // load() finds the list empty and starts playback again.
                        current = null;
                        notifyListeners(new LoadEvent("05", null));
                    }
                }
            } catch (Throwable e) {
                // Failures, including a PlayerException from playCurrent, are reported as "03"
                // unless stop() has run in the meantime.
                if (!stopped) {
                    notifyListeners(new LoadEvent("03", e));
                }
            }
        }
    }

    public final void addListener(DownloadListener listener) {
        listeners.addElement(listener);
    }

    protected final void notifyListeners(LoadEvent event) {
        // Listeners run in the caller's thread in the order they were added; one that throws keeps
        // the rest from being called.
        for (int i = 0; i < listeners.size(); i++) {
            DownloadListener listener = (DownloadListener) listeners.elementAt(i);
            listener.onEvent(event);
        }
    }

    public final void notifyEnd() {
        notifyListeners(new LoadEvent("05", null));
    }

    /**
     * Останавливаем плеер...
     */
    public final void stop() {
        log.print("Stopping player");
        // Set first, so that parts ending during the shutdown return early and playCurrent skips
        // start.
        stopped = true;

        // Leaving a view stops its player, and going back to it stops it again before the view is
        // loaded anew; the second stop finds no streamer.
        if (streamer != null) {
            streamer.cancel();
        }
        streamer = null;
        if (progressTask != null) {
            progressTask.cancel();
        }
        
        // The current part is normally also the head of the playlist, so the CLOSED checks keep
        // any player from being closed twice.
        if (current != null) {
            current.videoControl.setVisible(false);
            if (current.player.getState() != Player.CLOSED) {
                current.player.close();
            }
        }
        for (int i = 0; i < playlist.size(); i++) {
            PageState part = (PageState) playlist.elementAt(i);
            if (part.player.getState() != Player.CLOSED) {
                part.player.close();
            }
        }

        // Afterwards current and playlist are empty and the streamer is null; startPlayback won't
        // run again, since stopped stays true.
        current = null;
        playlist.removeAllElements();
        log.print("Player stopped");
    }


    /**
     * Начинаем проигрывание текущей страницы
     * @throws PlayerException
     */
    public void playCurrent() {
        try {
            // Reads the head without removing it; it stays queued until END_OF_MEDIA. The list
            // must not be empty.
            PageState page = (PageState) playlist.elementAt(0);

            // A part whose realize failed in load is realized again here and gets its direct video
            // set up; a realized part already has its video control from load.
            if (!page.realized) {
                page.player.realize();
                VideoControl vControl = (VideoControl) ((Controllable) page.player).getControl("VideoControl");
                if (vControl != null) {
                    vControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
                    vControl.setDisplaySize(width, height);
                    vControl.setDisplayLocation(posX, posY);
                    page.videoControl = vControl;
                }
            }
            page.videoControl.setVisible(true);
			if (!stopped) {
				page.player.start();
			}
            current = page;
            // Listeners get "06" along with the new current part.
            notifyListeners(new LoadEvent("06", current));

        } catch (Exception e) {
            throw new PlayerException(e);
        }
    }

    /**
     * Has no effect in the base player; SonyVideoPlayer overrides it to toggle full screen.
     */
    public void resize(int quality, int y) {
    }
    
    /**
     * Normal size, used for direct video and to scale part images; set it before parts load.
     */
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Установка альтернативного размера плеера (используется в полноэкранном режиме)
     * @param width
     * @param height
     */
    public final void setAltSize(int width, int height) {
        // In the code shown, only SonyVideoPlayer reads these values.
        this.altWidth = width;
        this.altHeight = height;
    }

    /**
     * Обработчик загрузки следкющего ролика...
     * @param event событие с загруженным роликом
     * @throws PlayerException
     */
    protected void load(LoadEvent event) {
        // loading next part on playlist
        // if cache is empty, need to load something now
        if (playlist.size() + 1 < 2) {
            // True only for an empty playlist: 0 + 1 < 2, while one queued part gives 2.
            streamer.setReady(true);
        }

        PageState page = (PageState)event.data;

        if (page.image != null) {
            // Scaled to the normal size; this player has no full-screen handling.
            page.image = ImageUtils.scale(page.image, width, height);
        }

        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(page.data),"video/3gpp");
            player.addPlayerListener(this);
            try {
                player.realize();
                // The video control is prepared here, so playCurrent only shows and starts the
                // part. realized is set only when a video control exists; otherwise playCurrent
                // repeats the setup.
                VideoControl vControl = (VideoControl) ((Controllable) player).getControl("VideoControl");
                if (vControl != null) {
                    vControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
                    vControl.setDisplaySize(width, height);
                    vControl.setDisplayLocation(posX, posY);
                    page.realized = true;
                    page.videoControl = vControl;
                }
            } catch (MediaException e) {
                page.realized = false;
            }

            page.player = player;

            // Uses the same lock as playerUpdate, so a part that ends while this part is being
            // added can't leave the new part unplayed.
            synchronized (playlist) {
                if (playlist.size() == 0) {
                    playlist.addElement(page);
                    playCurrent();
                } else {
                    playlist.addElement(page);
                }
            }
        } catch (Exception e) {
            notifyListeners(new LoadEvent("03", e));
        }
    }


    /**
     * Позиционируем плеер на экране...
     *
     * @param x
     * @param y
     */
    public final void setPosition(int x, int y) {
        posX = 0; // по оси X позиция всегда 0, параметр x не используется
        posY = y;
    }

    public final boolean isFullScreen() {
        return this.fullScreen;
    }
	
    /** 
     * @see ru.lormemex.net.events.DownloadListener#onEvent(ru.lormemex.net.events.LoadEvent)
     */
    public final void onEvent(LoadEvent event) {
        // A loaded part ("01") is queued; any other event (a failed load, "02") goes on to the
        // player's listeners.
        if (event.type.equals("01")) {
            load(event);
        } else {
            notifyListeners(event);
        }
    }

    public String getText() {
        if (current!= null && current.text != null) {
            try {
                // The text's chars become bytes one to one under ISO-8859-1 and are decoded as
                // UTF-8. This recovers UTF-8 text that was read as Latin-1; for example the chars
                // Ð and ° (D0 B0) become the Cyrillic letter а.
                return new String(current.text.getBytes("ISO-8859-1"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // An unsupported encoding gives the same null as a missing text.
                return null;
            }
        }
        return null;
    }
    public final String getType() {
        if (current!= null) {
            return current.type;
        }
        return null;
    }    
    public final String getServerInfo() {
        if (current != null) {
            return current.serverInfo;
        }
        return null;
    }
    /**
     * The target of direct video for every part; set it before parts load.
     */
    public final void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }
    public final PageState getCurrent(){
        return this.current;
    }
    
    
    public final void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final void setStartQuality(int startQuality) {
        this.startQuality = startQuality;
    }

    public final void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public final void setDisplay(Display display) {
        this.display = display;
    }

   public final void setMaxBitrate(int maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    public final void setMinQuality(int minQuality) {
        this.minQuality = minQuality;
    }

    public final void setMaxQuality(int maxQuality) {
        this.maxQuality = maxQuality;
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    public final void setLanguage(String language) {
        this.language = language;
    }

    public final boolean isLegacyMode() {
        return legacyMode;
    }

}
