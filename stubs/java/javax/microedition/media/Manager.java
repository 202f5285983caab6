/*
 * Stand-in for the phone's media player, a device. MicroEmulator's Manager plays only audio; this
 * one stands ahead of it on the classpath and plays video/3gpp parts: it reads a part, and its
 * player realizes, prefetches and starts, gives a VideoControl and a DisplayModeControl, and sends
 * END_OF_MEDIA to its listeners after a short playing time. It draws nothing: the view paints the
 * part's preview picture.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Manager {
	private static final String VIDEO = "video/3gpp";

	/**
	 * Ignores protocol; JSR-135 lists the types for that protocol, all for null.
	 */
	public static String[] getSupportedContentTypes(String protocol) {
		return new String[] { VIDEO };
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (!VIDEO.equals(type)) {
			throw new MediaException("unsupported content type " + type);
		}
		ByteArrayOutputStream part = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = stream.read(buffer)) != -1;) {
			part.write(buffer, 0, n);
		}
		if (part.size() == 0) {
			throw new MediaException("empty part");
		}
		return new VideoPartPlayer();
	}
}
