/*
 * Shows one black, titleless popup whose text and buttons depend on a mode number, and it cannot
 * be cancelled. Modes 1 and 2 set a title and message and look up the setting and close buttons.
 * Mode 3 hides the buttons, title and divider line, and shows a progress bar with a loading
 * message. An optional listener goes on both buttons after the switch, so it must tell them apart
 * by view id. Any other mode leaves the inflated layout as it is and looks up no buttons.
 */
package com.welnorex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnorex.R;

public class GpsPopupDialog extends Dialog {
    TextView contentView;
    TextView titleView;
    ImageView lineImage;
    ProgressBar loadingBar;
    Button settingButton;
    Button closeButton;
    Context context;
    View.OnClickListener listener;
    /**
     * Chooses the case in onCreate. Only 1, 2 and 3 change the layout.
     */
    int mode;

    /**
     * Without a listener, onCreate attaches no click handlers to the buttons.
     */
    public GpsPopupDialog(Context context, int mode) {
        super(context);
        this.context = context;
        this.listener = null;
        this.mode = mode;
        setCancelable(false);
    }

    public GpsPopupDialog(Context context, View.OnClickListener listener, int mode) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.mode = mode;
        setCancelable(false);
    }

    /**
     * Expects settingButton and closeButton to be looked up already, which onCreate does only in
     * modes 1 to 3.
     */
    private void setButtonListeners(View.OnClickListener listener) {
        settingButton.setOnClickListener(listener);
        closeButton.setOnClickListener(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        // Repeats the constructor's setting. The dialog stays non-cancelable whichever constructor
        // was used.
        setCancelable(false);

        setContentView(R.layout.set_popup);
        loadingBar = (ProgressBar) findViewById(R.id.loading_progress);
        contentView = (TextView) findViewById(R.id.gps_content);
        titleView = (TextView) findViewById(R.id.gps_title);
        lineImage = (ImageView) findViewById(R.id.gps_line);
        switch(mode) {
            case 1:  //gps disabled
                titleView.setText(context.getString(R.string.title_dis_gps));
                contentView.setText(context.getString(R.string.con_dis_gps));
                // Modes 1 and 2 differ only in the strings they show. Both keep the two buttons
                // visible.
                settingButton = (Button) findViewById(R.id.btn_setting);
                closeButton = (Button) findViewById(R.id.btn_close_popup);
                break;
            case 2: //scan gps finding
                titleView.setText(context.getString(R.string.txt_scan_gpsfind_title));
                contentView.setText(context.getString(R.string.txt_scan_gpsfind_content));
                settingButton = (Button) findViewById(R.id.btn_setting);
                closeButton = (Button) findViewById(R.id.btn_close_popup);
                break;
            case 3: //scan gps loading
                // In mode 3 the buttons are looked up only so they can be hidden. A listener given
                // with this mode still gets attached to them below.
                settingButton = (Button) findViewById(R.id.btn_setting);
                closeButton = (Button) findViewById(R.id.btn_close_popup);
                settingButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                lineImage.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                contentView.setText(context.getString(R.string.txt_scan_gpsload_content));
                loadingBar.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // Runs after the switch so the button fields are already set by the chosen mode.
        if (listener != null)
            setButtonListeners(listener);
    }
}
