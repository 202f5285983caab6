package ru.lormemex.util;

public final class Alignment {
	/**
	 * 1 for "left", 2 for "right", 3 for "center", 0 for anything else, null included.
	 */
	public static int parse(String name) {
		// Case matters: "Left" gives 0.
		if ("left".equals(name)) return 1;
		if ("right".equals(name)) return 2;
		if ("center".equals(name)) return 3;
		return 0;
	}
}
