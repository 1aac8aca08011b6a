/*
 * Robolectric tests of the history detail screen, each run end to end. A row is stored, the list
 * screen opens, its newest row is tapped, and the detail activity is built from the exact intent
 * the list started. The tests then read the labelled fields and follow the event button to the
 * dialer, maps, contacts, web page or URL chooser.
 */
package com.welnorex.history;

import static com.welnorex.history.HistoryActivityTest.store;
import static com.welnorex.history.HistoryActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.Intents.Insert;
import android.view.View;
import android.widget.ListView;

import com.welnorex.R;
import com.welnorex.webviews.OtherWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryDetailActivityTest {
	@Before
	public void freshDatabase() throws Exception {
		// Same singleton reset as the list tests, so rows from another test never show up.
		new HistoryActivityTest().freshDatabase();
	}

	/** Stores the row, opens the list, taps the (newest) row and opens the detail from the started intent. */
	private static HistoryDetailActivity open(int codeType, String resultType, String contents) {
		store(codeType, resultType, contents, "2024.02.03-04:05:06");
		HistoryActivity list = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ListView listView = list.findViewById(R.id.listview);
		// The shadow list needs its item views created before performItemClick can tap position 0.
		shadowOf(listView).populateItems();
		shadowOf(listView).performItemClick(0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(HistoryDetailActivity.class, detail).setup().get();
	}

	private static Intent event(HistoryDetailActivity detail) {
		detail.findViewById(R.id.event_button).performClick();
		return shadowOf(detail).getNextStartedActivity();
	}

	@Test
	public void vcardShowsFieldsAndSavesContact() {
		HistoryDetailActivity d = open(2, null, "Rcard:N:Kim;O:Acme;H:0101111;T:0202222;F:0303333;M:k@a.example;code:cknb_pub;");
		View v = d.getWindow().getDecorView();
		// Field order on screen is name, company, H, T, F; the email is stored but is not one of
		// these five.
		assertEquals("Contact|ImageQR|2024.02.03 04:05:06|Kim|Acme|0101111|0202222|0303333", String.join("|",
				text(v, R.id.result_type_text), text(v, R.id.code_type_text), text(v, R.id.date_text),
				text(v, R.id.contents_text_contents_01), text(v, R.id.contents_text_contents_02),
				text(v, R.id.contents_text_contents_03), text(v, R.id.contents_text_contents_04),
				text(v, R.id.contents_text_contents_05)));

		d.findViewById(R.id.event_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The contact insert starts only after the work posted by the confirm button runs.
		shadowOf(Looper.getMainLooper()).idle();
		Intent insert = shadowOf(d).getNextStartedActivity();
		assertEquals(Insert.ACTION, insert.getAction());
		// H goes to PHONE, T to SECONDARY_PHONE and F to TERTIARY_PHONE.
		assertEquals("Kim|0101111|0202222|0303333", String.join("|", insert.getStringExtra(Insert.NAME),
				insert.getStringExtra(Insert.PHONE), insert.getStringExtra(Insert.SECONDARY_PHONE),
				insert.getStringExtra(Insert.TERTIARY_PHONE)));
	}

	@Test
	public void eventButtonDialsMapsAndOpensPage() {
		Intent dial = event(open(2, null, "Rtel:T:0101234;code:cknb_pub;"));
		assertEquals(Intent.ACTION_DIAL + " tel:0101234", dial.getAction() + " " + dial.getData());

		Intent map = event(open(2, null, "Rgps:37.5,127.0;code:cknb_pub;"));
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The coordinates reach the map as a single q parameter, unsplit.
		assertEquals("37.5,127.0", map.getData().getQueryParameter("q"));

		// A code type 1 row with its type given opens the page in the app's own web view activity.
		Intent page = event(open(1, "Url", "https://a.example/page"));
		assertEquals(OtherWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("https://a.example/page", page.getStringExtra("url"));
	}

	@Test
	public void urlListShowsEachLineAndOffersChooser() {
		HistoryDetailActivity d = open(2, null, "Rurl:U:https://a.example/p?srno=1;U:https://a.example/p?srno=2;code:cknb_pub;");
		View v = d.getWindow().getDecorView();
		// Each URL's title is its srno value, and only as many containers as there are entries are
		// visible.
		assertEquals("1 2", text(v, R.id.contents_text_title_01) + " " + text(v, R.id.contents_text_title_02));
		assertEquals(View.VISIBLE, d.findViewById(R.id.contents_text_container_02).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.contents_text_container_03).getVisibility());

		assertEquals(View.VISIBLE, d.findViewById(R.id.bottom_btn_area).getVisibility());
		d.findViewById(R.id.event_button).performClick();
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		// Choosing the second line opens that URL, not the first.
		shadowOf(chooser).clickOnItem(1);
		assertEquals("https://a.example/p?srno=2", shadowOf(d).getNextStartedActivity().getStringExtra("url"));

		// seven entries, one serial without '=', the last with no value and no ';'
		String list = "Rurl:";
		for (int n = 1; n <= 5; n++) {
			list += "U:https://a.example/p?srno=" + n + ";";
		}
		// Code type 4 here, with Url given explicitly; the fifth title shows the fifth serial,
		// while the chooser still lists all seven lines.
		View w = open(4, "Url", list + "U:https://a.example/srnox;U:https://a.example/p?srno=").getWindow().getDecorView();
		assertEquals("1 5", text(w, R.id.contents_text_title_01) + " " + text(w, R.id.contents_text_title_05));
		w.findViewById(R.id.event_button).performClick();
		chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(7, chooser.getListView().getAdapter().getCount());
		// The empty-value entry, though it lacks a trailing ';', is offered unchanged as the
		// seventh item.
		assertEquals("https://a.example/p?srno=", chooser.getListView().getAdapter().getItem(6));
	}
}
