/*
 * A bad response, with the URL and the cause's text.
 */
package ru.lormemex.net.errors;

public final class ResponseException extends DataException {
	public ResponseException(String url, Throwable cause) {
		super(url + ": " + cause);
	}
}
