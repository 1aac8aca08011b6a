/*
 * Debug logging wrapper where only log(true, tag, msg) writes to Logcat, under the tag "CKNB_DBG_"
 * + tag; the shorter overloads pass false and write nothing.
 */
package com.welnorex.utills;

import android.util.Log;

public class Logger {

	public static void log(final String msg)
	{
		log("", msg);
	}
	
	public static void log(final String tag, final String msg)
	{
		log(false, tag, msg);
	}

	public static void log(final boolean on, final String tag, final String msg)
	{
		if(on)
			Log.d("CKNB_DBG_" + tag, msg);
	}

}
