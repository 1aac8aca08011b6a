/*
 * Plain mutable record for one history entry: the columns as stored, the fields QrResultParser
 * fills from contents, and the fields the detail screen reads back from its intent extras.
 */
package com.welnorex.database.model;

import android.graphics.Bitmap;

import java.util.List;

/**
 * One history row and the fields parsed from it.
 */
public class HistoryItem {
	// the stored row
	public int id;
	public int codeType;
	public String resultType;
	public Bitmap image;
	public String saveTime;
	public String contents;

	// filled by QrResultParser; content and urlUrl are appended to
	public String content = "";
	public String contactName, organization, handPhone, phone, fax, email, note, website, address;
	public String smsNumber, smsBody;
	public String emailAddress;
	public String gpsLatitude, gpsLongitude;
	public String telNumber;
	/**
	 * Starts as "" like content, so appending never produces a leading "null"; parsed fields with
	 * no initial value stay null unless a parser sets them.
	 */
	public String urlUrl = "";
	public String message;

	// the detail screen's fields, read from its extras
	public String vcardName, vcardCompany, vcardTel, vcardEmail, vcardAddress, vcardUrl, vcardNote, vcardHandPhone, vcardFax;
	public String smsTel, smsNote;
	public String emailUrl;
	public String messageNote;
	public List<String> urls;
}
