/*
 * Holds one result's bytes, text and code as process-wide static fields.
 */
package com.welnorex.result;

public class ResultState {
	
	public static byte[] resultBytes;
	
	public static String resultText = "";
	
	public static int resultCode = 0;
}
