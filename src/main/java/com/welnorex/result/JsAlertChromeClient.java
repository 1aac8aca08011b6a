/*
 * Intercepts JavaScript alert() calls from the result page's WebView and turns each one into
 * either a scan-history record or a native dialog. onJsAlert checks the activity's alertDisabled
 * flag. It sends messages containing the marker code:cknb_pub; to dispatchMessage, which picks a
 * save path from the activity's scanMode and historySaveFlag, and shows every other message in an
 * AlertDialog. Each save builds a HistoryItem from the activity's scan mode and image plus the
 * message, and writes it through DatabaseHelper.
 */
package com.welnorex.result;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.welnorex.R;
import com.welnorex.database.DatabaseHelper;
import com.welnorex.database.model.HistoryItem;
import com.welnorex.utills.DateUtils;
import com.welnorex.utills.ImageUtils;
import com.welnorex.utills.Logger;

public class JsAlertChromeClient extends WebChromeClient {

	private ResultWebChromActivity activity;

	public JsAlertChromeClient(ResultWebChromActivity activity) {
		this.activity = activity;
	}

	/**
	 * Modes 2 and 4 always save. Modes 1 and 5 save only when historySaveFlag is 1, and any other
	 * mode stores nothing. For example, scanMode 5 with historySaveFlag 0 returns without writing.
	 */
	private void dispatchMessage(String message) {
		if (activity.scanMode != 2) {
			if (activity.scanMode == 1) {
				if (activity.historySaveFlag != 1) {
					return;
				}
				saveScanRecordCopy(message);
				return;
			} else if (activity.scanMode == 5) {
				if (activity.historySaveFlag != 1) {
					return;
				}
				saveScanRecordCopy(message);
				return;
			} else if (activity.scanMode != 4) {
				return;
			}
		}
		saveScanRecord(message);
	}

	private void saveScanRecord(String message) {
		if (message.indexOf("code:cknb_pub;") != -1) {
			HistoryItem historyItem = new HistoryItem();
			historyItem.codeType = activity.scanMode;
			historyItem.resultType = QrResultParser.typeFromPrefix(message);
			historyItem.image = activity.scanImage;
			// Falls back to the launcher icon when there is no scan image, so every stored record
			// carries a bitmap.
			if (historyItem.image == null) {
				historyItem.image = ImageUtils.toBitmap(activity.getResources().getDrawable(R.drawable.ic_launcher));
			}
			historyItem.saveTime = DateUtils.getDate() + "-" + DateUtils.getTime();
			historyItem.contents = message;
			// Opens a writable database for each record and closes it right after the insert.
			SQLiteDatabase writableDatabase = DatabaseHelper.getInstance(activity).getWritableDatabase();
			DatabaseHelper.insertRecord(writableDatabase, historyItem);
			writableDatabase.close();
		}
	}

	private void saveScanRecordCopy(String message) {
		if (message.indexOf("code:cknb_pub;") != -1) {
			HistoryItem historyItem = new HistoryItem();
			historyItem.codeType = activity.scanMode;
			historyItem.resultType = QrResultParser.typeFromPrefix(message);
			historyItem.image = activity.scanImage;
			if (historyItem.image == null) {
				historyItem.image = ImageUtils.toBitmap(activity.getResources().getDrawable(R.drawable.ic_launcher));
			}
			historyItem.saveTime = DateUtils.getDate() + "-" + DateUtils.getTime();
			historyItem.contents = message;
			SQLiteDatabase writableDatabase = DatabaseHelper.getInstance(activity).getWritableDatabase();
			DatabaseHelper.insertRecord(writableDatabase, historyItem);
			writableDatabase.close();
		}
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result)
	{
		Logger.log("onJsAlert : " + message);

		// When alertDisabled is set, the message is neither saved nor shown, but the alert is
		// still confirmed below.
		if (!activity.alertDisabled) {

		if (message.contains("code:cknb_pub;"))
			{
				Logger.log("message : " + message);
				dispatchMessage(message);
			}
			else
			{
				AlertDialog.Builder builder;
				// Dialog theme by API level: 23 and up use the light device-default alert style,
				// 14 to 22 use the dark device default, and older versions use the plain builder.
				if (android.os.Build.VERSION.SDK_INT >= 14) {
					if (android.os.Build.VERSION.SDK_INT >= 23) {
						builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
					} else {
						builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
					}
				} else {
					builder = new AlertDialog.Builder(activity);
				}
				builder.setCancelable(false);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setPositiveButton("\ud655\uc778", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
				builder.setMessage(message);
				builder.show();
			}
        }
		// Confirming the JsResult releases the page's blocked alert() call, and returning true
		// keeps WebView from showing its own dialog.
		result.confirm();
		return true;
	}
}
