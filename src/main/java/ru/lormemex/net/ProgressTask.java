/*
 * Repeatedly flashes the display backlight on its own thread until cancel sets the volatile flag.
 */
package ru.lormemex.net;

import javax.microedition.lcdui.Display;

/**
 * Keeps the backlight on while the standard player plays, until cancel().
 */
public final class ProgressTask implements Runnable {
	private final int delay;
	private final Display display;
	private volatile boolean cancelled = false;

	public ProgressTask(int delay, Display display) {
		this.delay = delay;
		this.display = display;
	}

	public final void run() {
		while (!this.cancelled) {
			// Flashing for delay ms, then sleeping the same delay, renews the light just as it
			// lapses.
			this.display.flashBacklight(this.delay);
			try {
				Thread.sleep(this.delay);
			} catch (InterruptedException e) {
			}
		}
	}

	public final void cancel() {
		this.cancelled = true;
	}
}
