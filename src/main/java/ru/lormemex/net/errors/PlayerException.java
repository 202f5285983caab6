/*
 * Wraps a player failure, keeping only the cause's text.
 */
package ru.lormemex.net.errors;

public final class PlayerException extends RuntimeException {
	public PlayerException(Throwable cause) {
		super(String.valueOf(cause));
	}
}
