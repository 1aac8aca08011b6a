/*
 * Feeds a list view with one row per entry of the owning activity's historyItems list, which the
 * adapter reads directly on every call instead of keeping its own copy. getCount and getItem index
 * that shared list, and getView inflates or reuses a row and fills it from the entry at the given
 * position with the date, the code type name, a localized result type title, display text and a
 * thumbnail. The first row gets a different background drawable from all the others.
 */
package com.welnorex.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnorex.R;
import com.welnorex.result.QrResultParser;

public class HistoryAdapter extends BaseAdapter{

	private HistoryActivity activity = null;

	private LayoutInflater inflater = null;

	/**
	 * Row layout resource inflated for each new row; it must contain bg_image, txt1 to txt4 and
	 * img, which getView looks up by id.
	 */
	private int layoutId = 0;

	/**
	 * These view fields are reassigned on each getView call, so between calls they only point at
	 * the row bound most recently.
	 */
	private TextView codeText = null;
	private TextView typeText = null;
	private TextView titleText = null;
	private TextView dateText = null;
	private ImageView resultImage = null;

	private ImageView backgroundImage = null;

	public HistoryAdapter(HistoryActivity activity, int layoutId) {
		this.activity = activity;
		this.layoutId = layoutId;
		this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return this.activity.historyItems.size();
	}

	@Override
	public Object getItem(int position) {
		return this.activity.historyItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an entry's id changes when entries before it are
		// added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A non-null convertView is a recycled row; every view below is rewritten, so no text,
		// image or background from its earlier entry stays visible.
		View currentView = convertView;
		if (currentView == null) {
			currentView = this.inflater.inflate(this.layoutId, parent, false);
		}
		backgroundImage = (ImageView)currentView.findViewById(R.id.bg_image);
		// Setting the background in both branches also resets a recycled row that was once row 0.
		if (position == 0) {
			backgroundImage.setBackgroundResource(R.drawable.his_bg_05);
		}else{
			backgroundImage.setBackgroundResource(R.drawable.his_bg_05_2);
		}
		// Conversion runs on the entry before its saveTime, codeType, resultType and content
		// fields are read below.
		QrResultParser.dispatchConversion(this.activity.historyItems.get(position));

		this.dateText = (TextView)currentView.findViewById(R.id.txt2);
		// Each hyphen becomes a space, so a stored "12-30" is shown as "12 30".
		String date = this.activity.historyItems.get(position).saveTime.replace("-", " ");
		this.dateText.setText(date);

		this.typeText = (TextView)currentView.findViewById(R.id.txt3);
		int codeType = this.activity.historyItems.get(position).codeType;
		this.typeText.setText(QrResultParser.getQrTypeName(codeType));

		this.titleText = (TextView)currentView.findViewById(R.id.txt4);
		String resultTypeId = this.activity.historyItems.get(position).resultType;
		// Matching ignores case; any result type not listed, such as "SerialNumber", leaves the
		// title empty.
		String resultTypeName = "";
		if (resultTypeId.equalsIgnoreCase("Vcard")) {
			resultTypeName = this.activity.getString(R.string.title_vcard);
		} else if (resultTypeId.equalsIgnoreCase("Email")) {
			resultTypeName = this.activity.getString(R.string.title_email);
		} else if (resultTypeId.equalsIgnoreCase("Gps")) {
			resultTypeName = this.activity.getString(R.string.title_gps);
		} else if (resultTypeId.equalsIgnoreCase("Tel")) {
			resultTypeName = this.activity.getString(R.string.title_tel);
		} else if (resultTypeId.equalsIgnoreCase("Sms")) {
			resultTypeName = this.activity.getString(R.string.title_sms);
		} else if (resultTypeId.equalsIgnoreCase("Url")) {
			resultTypeName = this.activity.getString(R.string.title_url);
		} else if (resultTypeId.equalsIgnoreCase("Message")) {
			resultTypeName = this.activity.getString(R.string.title_message);
		}
		this.titleText.setText(resultTypeName);

		this.codeText = (TextView)currentView.findViewById(R.id.txt1);
		String code = this.activity.historyItems.get(position).content;
		String dispString = code;
		// Only the text after "srno=" is shown, so "x?srno=AB12" displays "AB12"; if "srno="
		// occurs twice, only the part between the two occurrences is shown.
		if (dispString.contains("srno=")) {
			dispString = dispString.split("srno=", -1)[1];
		}
		this.codeText.setText(dispString);

		resultImage = (ImageView)currentView.findViewById(R.id.img);
		resultImage.setImageBitmap(this.activity.historyItems.get(position).image);

		return currentView;
	}

}
