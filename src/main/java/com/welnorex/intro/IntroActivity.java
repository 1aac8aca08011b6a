/*
 * Shows the intro layout full screen, stores the display's pixel width and height in static
 * fields, then after one second opens ScanActivity with no transition animation and finishes
 * itself. onCreate starts the timer and onDestroy cancels it, so leaving the screen early stops
 * the pending launch.
 */
package com.welnorex.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.welnorex.R;
import com.welnorex.scan.ScanActivity;

import java.util.Timer;
import java.util.TimerTask;

public class IntroActivity extends Activity {

	public static int screenWidth;
	public static int screenHeight;

	private final int splashDelayMs = 1000;

	private Timer timer = null;
	private TimerTask timerTask = null;

	private void startSplashTimer(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		timer = new Timer();

		// Runs once the delay has passed, on the Timer's own background thread rather than the
		// main thread.
		timerTask = new TimerTask() {
			@Override
            public void run() {
				Intent mainIntent = new Intent(IntroActivity.this, ScanActivity.class);
				IntroActivity.this.startActivity(mainIntent);
				overridePendingTransition(0, 0);
				finish();
			}
		};

		timer.schedule(timerTask, splashDelayMs);
	}

	@Override
	public void onBackPressed() {
		finish();
		// Ends the whole process after finishing, so pressing back on the intro quits instead of
		// returning anywhere.
		System.exit(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_activity);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		startSplashTimer();

	}

	@Override
	protected void onDestroy() {
		if(timer != null){
			// Cancelling drops the scheduled task, so a destroy within the first second never
			// launches ScanActivity.
			timer.cancel();
			timer = null;
		}

		if(timerTask != null){
			timerTask = null;
		}
		System.gc();
		Runtime.getRuntime().gc();
		super.onDestroy();
	}

    @Override
    protected void onResume() {
        super.onResume();
    }
}
