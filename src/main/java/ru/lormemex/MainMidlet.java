package ru.lormemex;

/**
 * Holds the running MIDlet, through which every module reaches the application and its canvas.
 * Root.startApp sets it.
 */
public final class MainMidlet {
	/**
	 * Null until Root.startApp sets it; every module reads it without a check.
	 */
	public static Root AppContext;
}
