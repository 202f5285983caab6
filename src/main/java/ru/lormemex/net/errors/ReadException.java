/*
 * A failed read, either with a place and a cause or with no message.
 */
package ru.lormemex.net.errors;

public final class ReadException extends DataException {
	public ReadException() {
		super(null);
	}

	public ReadException(String where, Throwable cause) {
		super(where + ": " + cause);
	}
}
