package ru.lormemex.net;

import java.util.Vector;

/**
 * A stream's setup, from the headers of the setup response.
 */
public final class StreamInfo {
	public int duration;
	/** Integer bitrates, one per quality, the lowest index first. */
	public Vector bitrates;
	public String source;
	/**
	 * Holds the header's raw bytes as chars; UTF-8 text needs decoding again.
	 */
	public String title;
	public String description;
	public String status;
}
