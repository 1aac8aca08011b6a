/*
 * Bound by OtherWebViewActivity as "Mobile", so page JavaScript can call its annotated methods.
 * loadUrlWithTitleImag opens a new OtherWebViewActivity. saveMobileDB stores matching URLs as
 * history rows. httpConnect posts a URL through NetworkClient and encrypts its query string first.
 * mContext is the creating context, and it also supplies scan data when it is a
 * ResultWebChromActivity.
 */
package com.welnorex.webviews;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.JavascriptInterface;

import com.welnorex.R;
import com.welnorex.database.DatabaseHelper;
import com.welnorex.database.model.HistoryItem;
import com.welnorex.network.NetworkClient;
import com.welnorex.result.QrResultParser;
import com.welnorex.result.ResultState;
import com.welnorex.result.ResultWebChromActivity;
import com.welnorex.utills.DateUtils;
import com.welnorex.utills.GenParamEncoder;
import com.welnorex.utills.ImageUtils;
import com.welnorex.utills.Logger;

public class WebViewJSInterface {
	Context mContext; 
	public WebViewJSInterface(Context c) { 
		mContext = c; 
	} 

	/**
	 * Annotated so that scripts calling toString on the bound object also get "Mobile".
	 */
	@JavascriptInterface
	@Override
	public String toString() {
		return "Mobile";
	}

	@JavascriptInterface
	public void loadUrlWithTitleImag(String imgUrl, String url) {
		// Each call stacks a new activity above the caller instead of reusing the current one.
		Intent resultIntent 	= new Intent(mContext, OtherWebViewActivity.class);
		resultIntent.putExtra("imgUrl", imgUrl);
		resultIntent.putExtra("url", url);
		mContext.startActivity(resultIntent);
	}
	
	@JavascriptInterface
	public void saveMobileDB(String url) {
		Logger.log("saveMobileDB : " + url);
		saveImageQRData(url);
	}
	
	private void saveImageQRData(String url) {
		String codeNum = "code:cknb_pub;";
		// Only URLs that contain this marker are stored; any other URL is ignored without notice.
		if (url.indexOf(codeNum) != -1) {			
			HistoryItem item 	= new HistoryItem();
			// a page in another web view saves under the code type of the last scan
			item.codeType 		= mContext instanceof ResultWebChromActivity ? ((ResultWebChromActivity) mContext).scanMode : ResultState.resultCode;
			item.resultType 	= QrResultParser.typeFromPrefix(url);
			item.image 			= mContext instanceof ResultWebChromActivity ? ((ResultWebChromActivity) mContext).scanImage : null;
			// Falls back to the launcher icon, so a stored row always has an image.
			if ( item.image == null ) {
				item.image = ImageUtils.toBitmap(mContext.getResources().getDrawable(R.drawable.ic_launcher));
			}
			item.saveTime 		= DateUtils.getDate() + "-" + DateUtils.getTime();
			item.contents 		= url;
			// The database is opened for this one insert and closed right after it.
			SQLiteDatabase db 	= DatabaseHelper.getInstance(mContext).getWritableDatabase();
			DatabaseHelper.insertRecord(db, item);
			db.close();
		}
	}
	
	@JavascriptInterface
	public void httpConnect(String url) {
		String trim_url 	= url.trim();
		String[] urlParts;
		String path;
		String param;
		
		urlParts =  trim_url.split("\\?");
		path = urlParts[0];

		if(urlParts.length < 2) {
			NetworkClient client = new NetworkClient(this.mContext);
			client.postAsync(path, null);
			return;
		}
				
		// Only the query string is encrypted; the path is posted unchanged.
		param = GenParamEncoder.encryptParam(this.mContext, urlParts[1]);
		
		NetworkClient client = new NetworkClient(this.mContext);
		client.postAsync(path, param);
	}
}
