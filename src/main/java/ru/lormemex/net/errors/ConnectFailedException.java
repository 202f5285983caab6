/*
 * Reports a connection that failed, with the URL and the cause.
 */
package ru.lormemex.net.errors;

public final class ConnectFailedException extends DataException {
	public ConnectFailedException(String url, Throwable cause) {
		super(url + ": " + cause);
	}
}
