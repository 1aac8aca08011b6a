/*
 * Holds one check: whether a string is non-null and non-empty.
 */
package com.welnorex.utills;

import android.annotation.TargetApi;

@TargetApi(9)
public class StringUtils {
	public static boolean isNotEmpty(String s) {
		return s!= null && !s.equals("") && !s.isEmpty();
	}

}
