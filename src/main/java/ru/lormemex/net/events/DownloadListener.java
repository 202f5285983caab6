/*
 * Receives each LoadEvent of a broadcast through onEvent.
 */
package ru.lormemex.net.events;

public interface DownloadListener {
	void onEvent(LoadEvent event);
}
