/*
 * Encrypts a payload with AesCipher and a key from string resources, returning it as a "gen="
 * parameter, or an empty string if encryption throws.
 */
package com.welnorex.utills;

import android.content.Context;

import com.welnorex.R;

public class GenParamEncoder {
	public static String encryptParam(Context context, String payload)
	{
    	String key = context.getString(R.string.aes256key2);
		
		try { 
        	return "gen=" + AesCipher.encrypt(payload, key);
        } catch (Exception e1) {
        	e1.printStackTrace();
        	return "";
		}
	}
}
