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

	public JsAlertChromeClient(ResultWebChromActivity activityPopup) {
		activity = activityPopup;
	}

	private void dispatchMessage(String str) {
		if (activity.scanMode != 2) {
			if (activity.scanMode == 1) {
				if (activity.historySaveFlag != 1) {
					return;
				}
				saveScanRecordCopy(str);
				return;
			} else if (activity.scanMode == 5) {
				if (activity.historySaveFlag != 1) {
					return;
				}
				saveScanRecordCopy(str);
				return;
			} else if (activity.scanMode != 4) {
				return;
			}
		}
		saveScanRecord(str);
	}

	private void saveScanRecord(String str) {
		if (str.indexOf("code:cknb_pub;") != -1) {
			HistoryItem historyItem = new HistoryItem();
			historyItem.codeType = activity.scanMode;
			historyItem.resultType = QrResultParser.typeFromPrefix(str);
			historyItem.image = activity.scanImage;
			if (historyItem.image == null) {
				historyItem.image = ImageUtils.toBitmap(activity.getResources().getDrawable(R.drawable.ic_launcher));
			}
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(DateUtils.getDate());
			stringBuilder.append("-");
			stringBuilder.append(DateUtils.getTime());
			historyItem.saveTime = stringBuilder.toString();
			historyItem.contents = str;
			SQLiteDatabase writableDatabase = DatabaseHelper.getInstance(activity).getWritableDatabase();
			DatabaseHelper.insertRecord(writableDatabase, historyItem);
			writableDatabase.close();
		}
	}

	private void saveScanRecordCopy(String str) {
		if (str.indexOf("code:cknb_pub;") != -1) {
			HistoryItem historyItem = new HistoryItem();
			historyItem.codeType = activity.scanMode;
			historyItem.resultType = QrResultParser.typeFromPrefix(str);
			historyItem.image = activity.scanImage;
			if (historyItem.image == null) {
				historyItem.image = ImageUtils.toBitmap(activity.getResources().getDrawable(R.drawable.ic_launcher));
			}
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(DateUtils.getDate());
			stringBuilder.append("-");
			stringBuilder.append(DateUtils.getTime());
			historyItem.saveTime = stringBuilder.toString();
			historyItem.contents = str;
			SQLiteDatabase writableDatabase = DatabaseHelper.getInstance(activity).getWritableDatabase();
			DatabaseHelper.insertRecord(writableDatabase, historyItem);
			writableDatabase.close();
		}
	}

	@Override
	public boolean onJsAlert(WebView webView, String str, String str2, JsResult jsResult)
	{
		Logger.log("onJsAlert : " + str2);

		if (!activity.alertDisabled) {

		if (str2.contains("code:cknb_pub;"))
			{
				Logger.log("message : " + str2);
				dispatchMessage(str2);
			}
			else
			{
				AlertDialog.Builder builder;
				if (android.os.Build.VERSION.SDK_INT >= 14) {
					if (android.os.Build.VERSION.SDK_INT >= 23) {
						builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
					} else {
						builder = new AlertDialog.Builder(activity, 4);
					}
				} else {
					builder = new AlertDialog.Builder(activity);
				}
				builder.setCancelable(false);
				builder.setIcon(17301543);
				String str3 = "\ud655\uc778";
				builder.setPositiveButton(str3, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
				builder.setMessage(str2);
				builder.show();
			}
        }
		jsResult.confirm();
		return true;
	}
}
