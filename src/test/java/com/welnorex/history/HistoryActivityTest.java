/*
 * Robolectric tests of the history list. Rows are written straight through DatabaseHelper the way
 * the result screen saves them. HistoryActivity is then started, and its list, row views, detail
 * intent, single and full deletion, and frame timer are checked against both the adapter and the
 * table.
 */
package com.welnorex.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnorex.R;
import com.welnorex.database.DatabaseHelper;
import com.welnorex.database.model.HistoryItem;
import com.welnorex.result.QrResultParser;
import com.welnorex.utills.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
	static final String URL_ROW = "Rurl:U:https://a.example/p?srno=%d;code:cknb_pub;";

	@Before
	public void freshDatabase() throws Exception {
		// The static instance would outlive this test's application, so it is cleared and
		// getInstance builds a fresh one.
		Field instance = DatabaseHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Stores a row as JsAlertChromeClient does (result type from the prefix, the app's fallback image). */
	static void store(int codeType, String resultType, String contents, String saveTime) {
		Context ctx = RuntimeEnvironment.getApplication();
		HistoryItem item = new HistoryItem();
		item.codeType = codeType;
		// Null lets the prefix decide, as for scanned rows; rows of code type 1 in these tests
		// pass their type explicitly.
		item.resultType = resultType != null ? resultType : QrResultParser.typeFromPrefix(contents);
		item.image = ImageUtils.toBitmap(ctx.getResources().getDrawable(R.drawable.ic_launcher));
		item.saveTime = saveTime;
		item.contents = contents;
		DatabaseHelper.insertRecord(DatabaseHelper.getInstance(ctx).getWritableDatabase(), item);
	}

	static long storedRows() {
		return DatabaseUtils.queryNumEntries(
				DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase(), "history_table");
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void listsNewestFifteenOpensAndDeletes() {
		for (int n = 1; n <= 17; n++) {
			// Day and second both equal n, so row 17 is the newest and rows 1 and 2 are the
			// oldest.
			store(2, null, String.format(URL_ROW, n), String.format("2024.01.%02d-10:00:%02d", n, n));
		}
		HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.listview);
		assertEquals(15, list.getAdapter().getCount());
		// The table also holds fifteen: opening the screen deletes the two oldest rows rather than
		// just hiding them.
		assertEquals(15, storedRows());

		View row = list.getAdapter().getView(0, null, list);
		String[] shown = {text(row, R.id.txt2), text(row, R.id.txt3), text(row, R.id.txt4), text(row, R.id.txt1)};
		// Order is the date with its dash made a space, the name for code type 2, the label for
		// Url, and the srno value followed by a comma.
		assertEquals("[2024.01.17 10:00:17, ImageQR, Web page, 17,]", java.util.Arrays.toString(shown));
		assertNotNull(((ImageView) row.findViewById(R.id.img)).getDrawable());
		// Rebinding into the same recycled view must overwrite its text.
		list.getAdapter().getView(0, row, list);
		assertEquals("17,", text(row, R.id.txt1));
		// The last visible row is n=3, confirming that rows 1 and 2 were the ones dropped.
		assertEquals("3,", text(list.getAdapter().getView(14, null, list), R.id.txt1));

		shadowOf(list).performItemClick(0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(HistoryDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Url", detail.getStringExtra("g_resultType"));
		assertEquals(String.format(URL_ROW, 17), detail.getStringExtra("g_contents"));
		// The parsed URL keeps the comma the parser places after each entry.
		assertEquals("https://a.example/p?srno=17,", detail.getStringExtra("g_urlUrl"));
		assertEquals(2, detail.getIntExtra("g_codeType", 0));
		assertNotNull(detail.getByteArrayExtra("g_image"));

		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the dialog's button finish before the rows are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(14, list.getAdapter().getCount());
		assertEquals(14, storedRows());
		// After the newest row is deleted, 16 moves to the top and the click listener is still
		// attached.
		assertEquals("16,", text(list.getAdapter().getView(0, null, list), R.id.txt1));
		assertNotNull(list.getOnItemClickListener());

		// The delete-all button, once confirmed, empties both the list and the table.
		activity.findViewById(R.id.del_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, storedRows());
	}

	@Test
	public void serialWithoutValueShowsRowAndPauseStopsFrameTimer() {
		store(2, null, "Rurl:U:https://a.example/srnolist;code:cknb_pub;", "2024.01.01-10:00:00");
		store(1, "Url", "https://a.example/p?srno=", "2024.01.02-10:00:00");
		ActivityController<HistoryActivity> screen = Robolectric.buildActivity(HistoryActivity.class).setup();
		ListView list = screen.get().findViewById(R.id.listview);
		// Newest first: the code type 1 row has "srno=" with no value and shows nothing, while the
		// older URL without "srno=" shows in full with its comma.
		assertEquals("", text(list.getAdapter().getView(0, null, list), R.id.txt1));
		assertEquals("https://a.example/srnolist,", text(list.getAdapter().getView(1, null, list), R.id.txt1));

		// A cancelled java.util.Timer rejects new tasks with IllegalStateException, which is how
		// the test sees that pausing cancelled the timer created at setup.
		Timer first = ReflectionHelpers.getField(screen.get(), "timer");
		screen.pause().resume();
		assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 1000));
	}
}
