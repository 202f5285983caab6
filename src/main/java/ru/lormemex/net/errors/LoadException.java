package ru.lormemex.net.errors;

/**
 * A stream setup that could not be loaded.
 */
public final class LoadException extends Exception {
	/**
	 * Checked, unlike DataException, so a failed setup load must be handled.
	 */
	public LoadException(Throwable cause) {
		// String.valueOf turns a null cause into "null" instead of throwing.
		super(String.valueOf(cause));
	}
}
