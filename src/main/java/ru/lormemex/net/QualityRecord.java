package ru.lormemex.net;

/**
 * The quality chosen for the next part, with the stream's texts.
 */
public final class QualityRecord {
	/**
	 * Index into StreamInfo.bitrates; bitrate is that quality's value, e.g. 2000 for index 0.
	 */
	public int index;
	public int bitrate;
	public String source;
	public String title;
	public String description;
	public String status;
}
