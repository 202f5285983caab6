/*
 * Stand-in for the phone: Nokia's device control. The backlight is the phone's; here there is
 * nothing to light.
 */
package com.nokia.mid.ui;

/**
 * Does nothing here; on a Nokia phone it sets the backlight to level.
 */
public final class DeviceControl {
	public static void setLights(int light, int level) {
	}
}
