package com.minozo.utility;

public class NetworkUtil {

	/** True while a screen that tracks the network state is in the foreground. */
	public static boolean BACK_TRACK_RUNNING = false;
}
