/*
 * Turns a history row's stored scan text (contents) into typed display fields and one combined
 * content string. dispatchConversion clears content and urlUrl, then picks the raw or the encoded
 * parser by codeType. Each parser branches on resultType, a name that typeFromPrefix derives from
 * an "R…" prefix of encoded text and classifyContent derives from plain text. resultType must be
 * set before a parse, and both parsers write into the object they are given and return it.
 */
package com.welnorex.result;

import com.welnorex.database.model.HistoryItem;
import com.welnorex.utills.Logger;

public class QrResultParser {

	/**
	 * Routes by codeType: 1 uses the raw parser, 2 and 5 the encoded one, and 4 copies contents into
	 * content. Any other value leaves content empty. The same object is modified and
	 * returned.
	 */
	public static HistoryItem dispatchConversion(HistoryItem historyItem) {

		int qrType = historyItem.codeType;
		// a row shown again is parsed again from its stored text
		historyItem.content = historyItem.urlUrl = "";

		if (qrType == 1) {

			return parseRawResult(historyItem);

		} else if (qrType == 2
				|| qrType == 5) {

			return parseEncodedResult(historyItem);

		} else if (qrType == 4) {
			// Type 4 is copied through as stored, with no tag parsing and no use of resultType.
			historyItem.content = historyItem.contents;

		}

		return historyItem;

	}

	/**
	 * Maps a codeType to a label; any code other than 1, 2, 4 or 5, including 3, gives "".
	 */
	public static String getQrTypeName(int qrType) {
		String typeName = "";
		if (qrType == 1) {
			typeName = "NormalQR";

		} else if (qrType == 5) {
			typeName = "CknbQR";

		} else if (qrType == 2) {
			typeName = "ImageQR";
		} else if (qrType == 4) {
			typeName = "WaterMark";

		}
		return typeName;
	}

	public static String classifyContent(String content) {
		if (content.indexOf("MECARD") != -1 || content.indexOf("VCARD") != -1)
			return "Vcard";

		if (content.indexOf("smsto:") != -1 || content.indexOf("sms:") != -1)
			return "Sms";

		if (content.indexOf("mailto:") != -1)
			return "Email";

		if (content.indexOf("geo:") != -1)
			return "Gps";

		if (content.indexOf("tel:") != -1 || content.indexOf("TEL:") != -1)
			return "Tel";

		if (content.indexOf("http://") != -1
				|| content.indexOf("HTTPs://") != -1
				|| content.indexOf("https:/") != -1
				|| content.indexOf("HTTPS:/") != -1)
			return "Url";

		return "Message";

	}

	/**
	 * Reads the tag format of encoded codes. The Vcard branch appends to content, so it relies on
	 * dispatchConversion having reset it. The other branches assign content outright from the
	 * fields they extract.
	 */
	public static HistoryItem parseEncodedResult(final HistoryItem historyItem) {

		int l_start = 0;
		int l_end = 0;
		String l_resultType = historyItem.resultType;
		String l_resultData = historyItem.contents;

		// resultType must already be set, since a null one throws here. A name matching no branch
		// leaves the item unchanged.
		if (l_resultType.equals("Vcard")) {
			l_start = l_resultData
					.indexOf("N:");
			if (l_start != -1) {
				// Each field runs from just after its tag to the next ';'. A tag with no ';' after
				// it makes substring throw. Each tag matches its first occurrence anywhere in
				// contents.
				l_end = l_resultData.indexOf(";", l_start);
				historyItem.contactName = l_resultData.substring(l_start + 2, l_end);
				// Values are appended to the existing content in this fixed tag order, not contents
				// order, each followed by ';'. "N:x;T:123;" adds "x;123;".
				historyItem.content = historyItem.content + historyItem.contactName + ";";
			}

			l_start = l_resultData
					.indexOf("O:");

			if (l_start != -1) {
				l_end = l_resultData.indexOf(";", l_start);
				historyItem.organization = l_resultData.substring(l_start + 2, l_end);
				historyItem.content = historyItem.content + historyItem.organization + ";";
			}

			l_start = l_resultData
					.indexOf("H:");

			if (l_start != -1) {
				l_end = l_resultData.indexOf(";", l_start);
				historyItem.handPhone = l_resultData.substring(l_start + 2, l_end);
				historyItem.content = historyItem.content + historyItem.handPhone + ";";
			}

			l_start = l_resultData.indexOf("T:");

			if (l_start != -1) {
				l_end = l_resultData.indexOf(";", l_start);
				historyItem.phone = l_resultData.substring(l_start + 2, l_end);
				historyItem.content = historyItem.content + historyItem.phone + ";";
			}

			l_start = l_resultData.indexOf("F:");

			if (l_start != -1) {
				l_end = l_resultData.indexOf(";", l_start);
				historyItem.fax = l_resultData.substring(l_start + 2, l_end);
				historyItem.content = historyItem.content + historyItem.fax + ";";
			}

			l_start = l_resultData.indexOf("M:");

			if (l_start != -1) {
				l_end = l_resultData.indexOf(";", l_start);
				historyItem.email = l_resultData.substring(l_start + 2, l_end);
				historyItem.content = historyItem.content + historyItem.email + ";";
			}

			// This tag is five characters long, so the value starts at offset 5 instead of 2.
			l_start = l_resultData.indexOf("NOTE:");
			if (l_start != -1) {
				l_end = l_resultData.indexOf(";", l_start);
				historyItem.note = l_resultData.substring(l_start + 5, l_end);
				historyItem.content = historyItem.content + historyItem.note + ";";
			}

			l_start = l_resultData.indexOf("U:");
			if (l_start != -1) {
				l_end = l_resultData.indexOf(";", l_start);
				historyItem.website = l_resultData.substring(l_start + 2, l_end);
				historyItem.content = historyItem.content + historyItem.website + ";";
			}

			l_start = l_resultData
					.indexOf("A:");
			if (l_start != -1) {
				l_end = l_resultData.indexOf(";", l_start);
				historyItem.address = l_resultData.substring(l_start + 2, l_end);
				historyItem.content = historyItem.content + historyItem.address + ";";
			}

		} else if (l_resultType.equals("Email")) {
			l_start = l_resultData
					.indexOf("M:");
			l_end = l_resultData.indexOf(";code", l_start);

			if (l_end == -1) {
				l_end = l_resultData.indexOf("code", l_start);
			}

			historyItem.emailAddress = l_resultData.substring(l_start + 2, l_end);
			historyItem.content = historyItem.emailAddress;

		} else if (l_resultType.equals("Gps")) {
			// Latitude is the text from after "Rgps:" to the first comma. Longitude is the text
			// from after that comma to the ";code" found past it, or else to the first "code"
			// after the tag. "Rgps:1.5,2.5;code" gives "1.5" and "2.5", joined as "1.5,2.5".
			l_start = l_resultData
					.indexOf("Rgps:");
			l_end = l_resultData.indexOf(",", l_start);
			l_end = l_resultData.indexOf(";code", l_end);

			if (l_end == -1) {
				l_end = l_resultData.indexOf("code", l_start);
			}

			historyItem.gpsLatitude = l_resultData.substring(l_start + 5,
					l_resultData.indexOf(",", l_start));
			historyItem.gpsLongitude = l_resultData.substring(
					l_resultData.indexOf(",", l_start) + 1, l_end);
			historyItem.content = historyItem.gpsLatitude + "," + historyItem.gpsLongitude;

		} else if (l_resultType.equals("Tel")) {
			// "Rtel:T:123;code" gives "123", which is both telNumber and content.
			l_start = l_resultData.indexOf("T:");

			l_end = l_resultData.indexOf(";code", l_start);

			if (l_end == -1) {
				l_end = l_resultData.indexOf("code", l_start);
			}
			historyItem.telNumber = l_resultData.substring(l_start + 2, l_end);
			historyItem.content = historyItem.telNumber;

		} else if (l_resultType.equals("Sms")) {
			// The number ends at the first ';'. The search for ";code" starts one past that ';',
			// so the separator cannot be taken as the terminator. For "Rsms:555;hi;code" the
			// number is "555", the body is "hi" and content is "555,hi".
			l_start = l_resultData
					.indexOf("Rsms:");
			l_end = l_resultData.indexOf(";", l_start);
			l_end = l_resultData.indexOf(";code", l_end + 1);

			if (l_end == -1) {
				l_end = l_resultData.indexOf("code", l_resultData.indexOf(";", l_start) + 1);
			}
			historyItem.smsNumber = l_resultData.substring(l_start + 5,
					l_resultData.indexOf(";", l_start));
			historyItem.smsBody = l_resultData.substring(
					l_resultData.indexOf(";", l_start) + 1, l_end);
			historyItem.content = historyItem.smsNumber + "," + historyItem.smsBody;
		} else if (l_resultType.equals("Url")) {
			l_start = l_resultData.indexOf("U:");

			// count the URL entries first, then collect each one
			int URLcount = 0, URLi = 0, URLp = 0, URLq = 0;
			// Counts the entries. Each new search for "U:" starts at the ';' that ends the current
			// entry, so "Rurl:U:a;U:b;" counts 2.
			while (l_start != -1) {
				URLcount++;
				l_start = l_resultData.indexOf("U:",
						l_resultData.indexOf(";", l_start));
			}

			URLi = 0;
			URLp = 0;
			while (URLi < URLcount) {
				URLi++;
				// URLq starts at 0, so the first search begins at index 1. Each later search
				// starts just past the previous entry's ';'. For "Rurl:U:a;U:b;" urlUrl gains
				// "a,b,".
				URLp = URLq;
				l_start = l_resultData
						.indexOf(
								"U:",
								URLp + 1);
				URLq = l_resultData.indexOf(";", l_start);
				historyItem.urlUrl = historyItem.urlUrl + l_resultData.substring(l_start + 2, URLq) + ",";
			}
			historyItem.content = historyItem.urlUrl;

		} else if (l_resultType.equals("Message")) {

			Logger.log("ConvertQRData l_resultType : " + l_resultType);
			Logger.log("ConvertQRData l_resultData : " + l_resultData);

			// "Rmsg:hello;code" gives the message "hello".
			l_start = l_resultData.indexOf("Rmsg:");

			l_end = l_resultData.indexOf(";code", l_start);
			if (l_end == -1)
				l_end = l_resultData.indexOf("code", l_start);

			// On bad bounds the exception is printed and message and content keep their earlier
			// values. Straight after dispatchConversion, that leaves content empty.
			try {
				historyItem.message = l_resultData.substring(l_start + 5, l_end);
				historyItem.content = historyItem.message;

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return historyItem;
	}

	/**
	 * The returned names must match the strings the parse methods compare resultType against. An
	 * unknown prefix gives "", which parseEncodedResult leaves unparsed.
	 */
	public static String typeFromPrefix(String data) {

		if (data.startsWith("Rcard:"))
			return "Vcard";

		else if (data.startsWith("Remail:"))
			return "Email";
		else if (data.startsWith("Rgps:"))
			return  "Gps";
		else if (data.startsWith("Rtel:"))
			return "Tel";
		else if (data.startsWith("Rsms:"))
			return "Sms";
		else if (data.startsWith("Rurl:"))
			return "Url";
		else if (data.startsWith("Rmsg:"))
			return "Message";
		return "";

	}

	/**
	 * Reads plain scanned text in common formats: card fields, mailto:, geo:, tel:, smsto:, URLs
	 * and free text. Email, Gps, Tel and the SMS body take everything from the tag to the end of
	 * contents, while card fields end at ';'.
	 */
	public static HistoryItem parseRawResult(final HistoryItem historyItem) {
		String l_resultData = historyItem.contents;
		String l_resultType = historyItem.resultType;

		if (l_resultType.equals("Vcard")) {

			// The name may be followed by an organization in parentheses or square brackets, and
			// parentheses are checked first. Otherwise the name ends at ';'.
			// "MECARD:N:Ann(Acme);TEL:1;" gives contactName "Ann", organization "Acme" and content
			// "Ann;Acme;1;".
			int l_start = l_resultData.indexOf("N:");
			if (l_start != -1) {
				// The bracket searches cover the whole rest of contents, not just the name field.
				// A '(' in a later field such as NOTE is therefore taken as the start of the
				// organization.
				int leftParen = l_resultData.indexOf('(', l_start);
				int rightParen = l_resultData.indexOf(')', leftParen);

				int leftSquare = l_resultData.indexOf('[', l_start);
				int rightSquare = l_resultData.indexOf(']', leftSquare);

				int semicolon = l_resultData.indexOf(';', l_start);

				if (leftParen != -1) {

					historyItem.contactName = l_resultData.substring(l_start + 2, leftParen);
					historyItem.organization = l_resultData.substring(leftParen + 1, rightParen);
					historyItem.content = historyItem.content + historyItem.contactName + ";" + historyItem.organization + ";";

				} else if (leftSquare != -1) {
					historyItem.contactName = l_resultData.substring(l_start + 2, leftSquare);
					historyItem.organization = l_resultData.substring(leftSquare + 1, rightSquare);
					historyItem.content = historyItem.content + historyItem.contactName + ";" + historyItem.organization + ";";

				} else {
					historyItem.contactName = l_resultData.substring(l_start + 2, semicolon);
					historyItem.content = historyItem.content + historyItem.contactName + ";";
				}

			}

			// The raw card tags are longer than the encoded ones ("TEL:", "EMAIL:", "URL:",
			// "ADR:"), so the offsets here are 4 or 6.
			l_start = l_resultData.indexOf("TEL:");

			if (l_start != -1) {
				int l_end = l_resultData.indexOf(";", l_start);
				historyItem.phone = l_resultData.substring(l_start + 4, l_end);
				historyItem.content = historyItem.content + historyItem.phone + ";";
			}

			l_start = l_resultData
					.indexOf("EMAIL:");

			if (l_start != -1) {
				int l_end = l_resultData.indexOf(";", l_start);
				historyItem.email = l_resultData.substring(l_start + 6, l_end);
				historyItem.content = historyItem.content + historyItem.email + ";";
			}

			l_start = l_resultData.indexOf("NOTE:");
			if (l_start != -1) {
				int l_end = l_resultData.indexOf(";", l_start);
				historyItem.note = l_resultData.substring(l_start + 5, l_end);
				historyItem.content = historyItem.content + historyItem.note + ";";
			}

			l_start = l_resultData.indexOf("URL:");
			if (l_start != -1) {
				int l_end = l_resultData.indexOf(";", l_start);
				historyItem.website = l_resultData.substring(l_start + 4, l_end);
				historyItem.content = historyItem.content + historyItem.website + ";";
			}

			l_start = l_resultData
					.indexOf("ADR:");
			if (l_start != -1) {
				int l_end = l_resultData.indexOf(";", l_start);
				historyItem.address = l_resultData.substring(l_start + 4, l_end);
				historyItem.content = historyItem.content + historyItem.address + ";";
			}

		} else if (l_resultType.equals("Email")) {
			// Everything after the tag up to the end of contents is kept.
			int l_start = l_resultData.indexOf("mailto:");
			historyItem.emailAddress = l_resultData.substring(l_start + 7,
					l_resultData.length());
			historyItem.content = historyItem.emailAddress;

		} else if (l_resultType.equals("Gps")) {
			// "geo:1.5,2.5" gives latitude "1.5" and longitude "2.5". Any text after the
			// longitude, such as a query, stays in the longitude.
			int l_start = l_resultData.indexOf("geo:");
			int l_end = l_resultData.indexOf(",", l_start);

			historyItem.gpsLatitude = l_resultData.substring(l_start + 4, l_end);
			historyItem.gpsLongitude = l_resultData.substring(l_end + 1,
					l_resultData.length());

			historyItem.content = historyItem.gpsLatitude + "," + historyItem.gpsLongitude;

		} else if (l_resultType.equals("Tel")) {
			int l_start = l_resultData.indexOf("tel:");

			historyItem.telNumber = l_resultData.substring(l_start + 4,
					l_resultData.length());
			historyItem.content = historyItem.telNumber;

		} else if (l_resultType.equals("Sms")) {
			// The number ends at the first ':' after "smsto:" and the body is the rest. Content is
			// joined with ';', unlike the ',' join in the encoded form, so "smsto:555:hi" gives
			// "555;hi".
			int l_start = l_resultData.indexOf("smsto:");
			int l_end = l_resultData.indexOf(":", l_start + 6);
			historyItem.smsNumber = l_resultData.substring(l_start + 6, l_end);
			historyItem.smsBody = l_resultData.substring(l_end + 1, l_resultData.length());
			historyItem.content = historyItem.smsNumber + ";" + historyItem.smsBody;

		} else if (l_resultType.equals("Url")) {
			// URL and message text are kept whole, with no tag removed.
			historyItem.urlUrl = l_resultData;
			historyItem.content = l_resultData;

		} else if (l_resultType.equals("Message")) {

			historyItem.message = l_resultData;
			historyItem.content = l_resultData;

		} else {
			if (l_resultType.indexOf("https://") != -1
					|| l_resultType.indexOf("HTTPs://") != -1
					|| l_resultType.indexOf("https:/") != -1
					|| l_resultType.indexOf("HTTPS:/") != -1) {
			}
			// For any unmatched type, the type string itself becomes message and the raw text
			// becomes content.
			historyItem.message = l_resultType;
			historyItem.content = l_resultData;
		}

		return historyItem;

	}

}
