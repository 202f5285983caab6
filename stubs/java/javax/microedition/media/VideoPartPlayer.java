/*
 * Stand-in for the phone's video player (see Manager): a started part "plays" for PLAY_MS and then
 * sends END_OF_MEDIA. MicroEmulator's BasicPlayer keeps the state and the listeners.
 */
package javax.microedition.media;

import java.util.Vector;

import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

import com.sonyericsson.media.control.DisplayModeControl;

/**
 * Fakes playback: once started, a thread waits PLAY_MS, returns to prefetched and sends
 * END_OF_MEDIA if still started.
 */
final class VideoPartPlayer extends BasicPlayer implements Runnable, VideoControl, DisplayModeControl {
	static final long PLAY_MS = 1000;

	public void realize() {
		if (getState() == UNREALIZED) {
			setState(REALIZED);
		}
	}

	public void prefetch() {
		realize();
		if (getState() == REALIZED) {
			setState(PREFETCHED);
		}
	}

	public synchronized void start() {
		prefetch();
		if (getState() == PREFETCHED) {
			setState(STARTED);
			new Thread(this).start();
		}
	}

	public void run() {
		try {
			Thread.sleep(PLAY_MS);
		} catch (InterruptedException e) {
		}
		synchronized (this) {
			if (getState() != STARTED) {
				return;
			}
			setState(PREFETCHED);
		}
		Vector listeners = getListenersVector();
		// END_OF_MEDIA carries null here, while JSR-135 passes the media time as a Long.
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, PlayerListener.END_OF_MEDIA, null);
		}
	}

	public synchronized void close() {
		setState(CLOSED);
	}

	public String getContentType() {
		return "video/3gpp";
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		return type.endsWith("VideoControl") || type.endsWith("DisplayModeControl") ? this : null;
	}

	public Object initDisplayMode(int mode, Object arg) {
		return null;
	}

	public void setDisplaySize(int width, int height) {
	}

	public void setDisplayLocation(int x, int y) {
	}

	public void setVisible(boolean visible) {
	}

	public void setDisplayMode(int mode) {
	}
}
