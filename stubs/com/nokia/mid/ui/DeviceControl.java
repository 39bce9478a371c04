package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API: the backlight is a device, so this only reports the
 * level asked for.
 */
public class DeviceControl
{
	public static void setLights(int num, int level)
	{
		System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
	}
}
