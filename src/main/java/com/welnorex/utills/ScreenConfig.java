/*
 * Static fields with defaults that last only for the process; nothing here persists them, so they
 * return to these values on restart.
 */
package com.welnorex.utills;

/**
 * Process-wide screen, camera and network settings shared by the scan screen and NetworkClient.
 */
public class ScreenConfig {
	// size of the scan layout, set by ScanActivity.saveScreenSize
	public static int width = 0;
	public static int height = 0;

	// size of the display
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	public static boolean useMacroFocus = false;

	// connect timeout in milliseconds
	public static int connectTimeout = 5000;

	// 2 once the primary or backup server answered the app-execution report
	public static int appExecuteState = 0;
	public static int appExecuteBackupState = 0;
}
