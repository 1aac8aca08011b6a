/*
 * Tests QrResultParser: dispatchConversion on encoded rows (code type 2, R-prefixed, ending in
 * CODE), on raw content (code type 1) and on other code types. It also covers prefix-to-type
 * mapping, URL classification and code type names.
 */
package com.welnorex.result;

import static org.junit.Assert.assertEquals;

import com.welnorex.database.model.HistoryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QrResultParserTest {
	private static final String CODE = "code:cknb_pub;";

	private static HistoryItem parse(int codeType, String resultType, String contents) {
		HistoryItem item = new HistoryItem();
		item.codeType = codeType;
		item.resultType = resultType;
		item.contents = contents;
		return QrResultParser.dispatchConversion(item);
	}

	/**
	 * Every argument but the last is "field=expected", read from the public field of that name,
	 * and the last is the expected content. Both sides are joined with Arrays.toString so a
	 * failure shows all the values at once.
	 */
	private static void check(HistoryItem item, String... fieldsAndContent) {
		String[] actual = new String[fieldsAndContent.length];
		for (int i = 0; i < actual.length - 1; i++) {
			try {
				// String.valueOf turns an unset field into "null", which is how the tests assert
				// that nothing was parsed.
				actual[i] = String.valueOf(HistoryItem.class.getField(fieldsAndContent[i].split("=")[0]).get(item));
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			actual[i] = fieldsAndContent[i].split("=")[0] + "=" + actual[i];
		}
		actual[actual.length - 1] = item.content;
		assertEquals(Arrays.toString(fieldsAndContent), Arrays.toString(actual));
	}

	@Test
	public void encodedForms() {
		// Content repeats the vcard fields, each followed by ';'.
		check(parse(2, "Vcard", "Rcard:N:Kim;O:Acme;H:0101111;T:0202222;F:0303333;M:k@a.example;" + CODE),
				"contactName=Kim", "organization=Acme", "handPhone=0101111", "phone=0202222", "fax=0303333",
				"email=k@a.example", "Kim;Acme;0101111;0202222;0303333;k@a.example;");
		check(parse(2, "Email", "Remail:M:a@b.example;" + CODE), "emailAddress=a@b.example", "a@b.example");
		check(parse(2, "Gps", "Rgps:37.5,127.0;" + CODE), "gpsLatitude=37.5", "gpsLongitude=127.0", "37.5,127.0");
		check(parse(2, "Tel", "Rtel:T:0101234;" + CODE), "telNumber=0101234", "0101234");
		// Encoded SMS content joins number and body with ',', while raw smsto content below uses
		// ';'.
		check(parse(2, "Sms", "Rsms:010;hi;" + CODE), "smsNumber=010", "smsBody=hi", "010,hi");
		// Each URL is followed by ',' in both urlUrl and content, including the last one.
		check(parse(2, "Url", "Rurl:U:https://a.example/1;U:https://a.example/2;" + CODE),
				"urlUrl=https://a.example/1,https://a.example/2,", "https://a.example/1,https://a.example/2,");
		check(parse(2, "Message", "Rmsg:hello;" + CODE), "message=hello", "hello");
	}

	@Test
	public void rawForms() {
		// The MECARD name "x(y)" splits into name x and organization y.
		check(parse(1, "Vcard", "MECARD:N:x(y);TEL:1;"), "contactName=x", "organization=y", "phone=1", "x;y;1;");
		check(parse(1, "Email", "mailto:a@b"), "emailAddress=a@b", "a@b");
		check(parse(1, "Gps", "geo:1,2"), "gpsLatitude=1", "gpsLongitude=2", "1,2");
		check(parse(1, "Tel", "tel:1"), "telNumber=1", "1");
		check(parse(1, "Sms", "smsto:1:hi"), "smsNumber=1", "smsBody=hi", "1;hi");
		check(parse(1, "Url", "https://a.example/"), "urlUrl=https://a.example/", "https://a.example/");
		check(parse(1, "Message", "hello"), "message=hello", "hello");
		// An unrecognised type puts the type name into message and keeps the raw text as content.
		check(parse(1, "Other", "raw"), "message=Other", "raw");
	}

	@Test
	public void otherCodeTypesPrefixesAndNames() {
		// Code type 4 leaves the fields unset and copies contents to content; code type 9 leaves
		// content at its initial "".
		check(parse(4, "Tel", "Rtel:T:1;" + CODE), "telNumber=null", "Rtel:T:1;" + CODE);
		check(parse(9, "Tel", "Rtel:T:1;" + CODE), "telNumber=null", "message=null", "");

		String[] prefixes = {"Rcard:", "Remail:", "Rgps:", "Rtel:", "Rsms:", "Rurl:", "Rmsg:", ""};
		String[] types = new String[prefixes.length];
		for (int i = 0; i < prefixes.length; i++) {
			types[i] = QrResultParser.typeFromPrefix(prefixes[i] + "x;" + CODE);
		}
		// An unknown or empty prefix maps to "".
		assertEquals("[Vcard, Email, Gps, Tel, Sms, Url, Message, ]", Arrays.toString(types));
		assertEquals("", QrResultParser.typeFromPrefix(""));
		assertEquals("Url Url Message", QrResultParser.classifyContent("http://a.example/") + " "
				+ QrResultParser.classifyContent("https://a.example/") + " " + QrResultParser.classifyContent("a.example"));

		// Code type 3 has no name and yields "".
		assertEquals("NormalQR ImageQR WaterMark CknbQR ", QrResultParser.getQrTypeName(1) + " "
				+ QrResultParser.getQrTypeName(2) + " " + QrResultParser.getQrTypeName(4) + " "
				+ QrResultParser.getQrTypeName(5) + " " + QrResultParser.getQrTypeName(3));
	}
}
