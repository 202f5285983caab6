package ru.lormemex.net.events;

/**
 * An event of the broadcast: "01" a part loaded, "02" a load failed, "03" a play failed, "05"
 * playback ended or starts again, "06" a part plays.
 */
public final class LoadEvent {
	public String type;
	/**
	 * May be null; a "06" event needs no data.
	 */
	public Object data;

	public LoadEvent(String type, Object data) {
		this.type = type;
		this.data = data;
	}
}
