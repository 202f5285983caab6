package ru.lormemex.util;

/**
 * A boolean flag that its holders also use as a lock.
 */
public final class LockFlag {
	/**
	 * Volatile, so readers on other threads see a set without holding the lock.
	 */
	private volatile boolean value;

	public LockFlag(boolean value) {
		this.value = value;
	}

	public final void set(boolean value) {
		this.value = value;
	}

	public final boolean isSet() {
		return this.value;
	}
}
