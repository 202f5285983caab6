package ru.lormemex.net.errors;

/**
 * A failed request: no connection, a bad response or a failed read.
 */
public class DataException extends RuntimeException {
	/**
	 * Unchecked, so a failed request passes up through methods that declare no throws.
	 */
	public DataException(String message) {
		super(message);
	}
}
