/*
 * Runs a camera scan screen that, once the camera, location and phone-state permissions are
 * granted and a location fix exists, keeps the back camera autofocusing and hands one preview
 * frame at a time to the DetNDK detector on a worker thread. The detector reads only a square
 * region of the frame, which computeCropRect maps from the on-screen scan frame. A successful read
 * stores the text, URL and a cropped JPEG in static fields and ResultState, then opens
 * ResultWebChromActivity with latitude and longitude extras. Location comes from the fused
 * provider when gpsOnlyMode is set, and otherwise from LocationHelper, polled through
 * messageHandler. messageHandler drives location checks, stopping the decode and crop computation,
 * while focusHandler repeats the autofocus.
 */
package com.welnorex.scan;

import ScanTag.ndk.det.DetNDK;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnorex.R;
import com.welnorex.dialog.AgreementDialog;
import com.welnorex.dialog.GpsPopupDialog;
import com.welnorex.location.LocationHelper;
import com.welnorex.history.HistoryActivity;
import com.welnorex.network.NetworkClient;
import com.welnorex.result.ResultWebChromActivity;
import com.welnorex.result.ResultState;
import com.welnorex.utills.ApplicationController;
import com.welnorex.utills.Logger;
import com.welnorex.utills.DeviceInfo;
import com.welnorex.utills.PrefsStore;
import com.welnorex.utills.ScreenConfig;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

@SuppressLint("InflateParams")
public class ScanActivity extends Activity implements AutoFocusCallback {
	private boolean stopRequested = false;
	/**
	 * Request code passed to startResolutionForResult when the location settings check fails with
	 * a resolvable error. onActivityResult finishes the screen when this request comes back
	 * cancelled.
	 */
	private final int resolutionRequestCode = 100;
	/**
	 * Set in onCreate from DeviceInfo.isGooglePlayAvailable(). When true, location comes from the
	 * fused provider through requestLocationUpdates instead of the locationCheckWhat polling loop,
	 * and computeCropRect does not start autofocus itself.
	 */
	private boolean gpsOnlyMode = false;
	/**
	 * Shared by checkPermissionsAndStart and PermissionDialog, so onRequestPermissionsResult
	 * handles the grants from either request the same way.
	 */
	public final int permissionRequestCode = 123456;
	private ImageView scanImage = null;			//ImageView for line scan background
	private ScanSurfaceView scanSurface = null;		//surface view for camera preview
	private int previewWidth = 0, previewHeight = 0;	//size of camera preview
	private int cropWidth = 0, cropHeight = 0;		//width and height of result image
	private int cropX = 0, cropY = 0;			//start x and y position of result image
	private byte[] previewData = null;			//store the preview data
	private Bitmap croppedBitmap = null;			//result image which is cropped
	private AgreementDialog agreementDialog = null;	//pop up for GPS agreement
	/**
	 * Set by decodeFrame to 2 after a detector read, or to 0 on failure or an empty result. Copied
	 * into ResultState.resultCode before the result screen starts, and reset to 0 in showResult's
	 * finally block.
	 */
	public static int resultState = -1;	
	public static String resultUrl, scanRawText;
	public static String resultMeta;				//meta string from the decoder result
	private GpsPopupDialog locationDialog = null;	//popup for location
	private Thread decodeThread;			//thread for decode
	private Bitmap fullBitmap = null;		//camera preview image
	byte[] croppedJpeg = null;				//jpeg format of cropped image
	private int scanOrientation = 0;	//current orientation for camera preview
	/**
	 * What codes handled by messageHandler: locationCheckWhat reruns the location check and
	 * stopDecodeWhat stops the focus loop and interrupts decodeThread. The unnamed code 14
	 * recomputes the crop rectangle.
	 */
	public final int locationCheckWhat = 10;
	private final int stopDecodeWhat = 13;
	/**
	 * Retry delays for the location check: shortDelayMs while LocationHelper is in GPS mode and
	 * waiting for a first fix, retryDelayMs otherwise.
	 */
	private final int retryDelayMs = 2000, shortDelayMs = 500;
	private final int locationPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;
	/**
	 * Delay before the next autofocus pass. It is scheduled both by startAutoFocus and by every
	 * onAutoFocus callback, so focusing repeats about every 1.8 seconds while the loop runs.
	 */
	private final int autoFocusDelayMs = 1800;
	Handler focusHandler = null;
	private final int autoFocusWhat = 1, cancelFocusWhat = 2;
	private Location lastLocation = null;
	String packageName = "";
	public static String originalUrl; 
	/**
	 * Static so that code holding only the class can post to it. A new handler replaces it on
	 * every onCreate.
	 */
	public static Handler messageHandler = null;
	
	private Dialog exitDialog;
	private Button urlButton;
	private Button historyButton = null;
	private AnimationDrawable imgAnim;
	private ImageView focusImage = null;
	private AnimationDrawable imgFocus;
	private Tracker mTracker;
	
	Context appContext;
	private LocationHelper locationHelper = null;
	long resumeTime, scanStartTime;
	/**
	 * Per-resume flags, all cleared in onResume. autoFocusStarted keeps startAutoFocus from
	 * running twice. locationRequested makes checkPermissionsAndStart return early once a location
	 * request is under way. locationReady lets computeCropRect start autofocus.
	 */
	private boolean autoFocusStarted, locationRequested, locationReady;
	/**
	 * Gate for previewCallback. It is cleared when a frame is taken and set again only when a
	 * decode yields nothing, so at most one frame is in the decoder at a time.
	 */
	private boolean canCapture = true;
	/**
	 * Last fix from the fused provider or LocationHelper. It stays 0 until a fix arrives, and the
	 * provider-disabled branch of the location check treats latitude 0 as no fix yet.
	 */
	private double latitude, longitude;
	/**
	 * Time of the first GPS-mode check that found no cached fix. A check more than 10000 ms after
	 * it gives up with an error dialog. Nothing shown here resets it, so the wait spans resumes.
	 */
	private long firstLocationWaitStart = 0;
    private LocationCallback locationCallback;
    private FusedLocationProviderClient fusedLocationClient;

	/**
	 * Runs on the decode thread after a non-null result. It builds the cropped JPEG first, so
	 * ResultState.resultBytes gets it, vibrates for 500 ms, starts the result screen and finishes
	 * this one. Coordinates come from latitude and longitude in gpsOnlyMode or when LocationHelper
	 * has no location, and from LocationHelper otherwise.
	 */
	private void showResult(String result) {
		saveCapturedImage();
		
		Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibe.vibrate(500);
		
		try {
			ResultState.resultText = result;
			ResultState.resultCode = resultState;
			ResultState.resultBytes = croppedJpeg;
					
			// start new activity with result
			Intent resultIntent = new Intent(ScanActivity.this, ResultWebChromActivity.class);
			
			if(gpsOnlyMode) {
				resultIntent.putExtra("LAT", latitude);
				resultIntent.putExtra("LON", longitude);
				Logger.log("gps_lat : " + latitude);
				Logger.log("gps_long : " + longitude);
			} else {
				if (locationHelper.getLocation() == null) {
					resultIntent.putExtra("LAT", latitude);
					resultIntent.putExtra("LON", longitude);
					Logger.log("gps_lat : " + latitude);
					Logger.log("gps_long : " + longitude); 
				} else {
					resultIntent.putExtra("LAT", locationHelper.getLatitude());
					resultIntent.putExtra("LON", locationHelper.getLongitude());
					Logger.log("gps_lat : " + locationHelper.getLatitude());
					Logger.log("gps_long : " + locationHelper.getLongitude());
				}
			}
			startActivity(resultIntent);
			
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// ResultState.resultBytes already references the JPEG array, so clearing croppedJpeg
			// and resultState here leaves what the result screen reads intact.
			resultState = 0;
			croppedJpeg = null;
			System.gc();
		}
	}
		
	/**
	 * Cuts the crop rectangle out of the decoded preview and turns it upright. It returns null if
	 * either step fails, for example when Bitmap.createBitmap rejects a rectangle that extends
	 * past the bitmap's edge.
	 */
	private Bitmap cropBitmap(Bitmap b) {
		Bitmap resultBitmap = null;
		
		try {
			resultBitmap = Bitmap.createBitmap(b, cropX, cropY, cropWidth, cropHeight);
			resultBitmap = rotateBitmap(resultBitmap);
		} catch (Exception e) {
			e.printStackTrace();			
		}
		
		return resultBitmap;
	}
	
	/**
	 * Rotates by the mounting orientation of the first back-facing camera found. With an
	 * orientation of 90, a 640x480 bitmap comes back as 480x640. With no back camera the rotation
	 * stays 0. Running out of memory returns null instead of throwing.
	 */
	private Bitmap rotateBitmap(Bitmap b) {
		Bitmap rotatedBitmap = null;
		int rotation = 0;
		int curCam = -1;		
		int numberOfCameras = Camera.getNumberOfCameras();
		
		//get the orientation of the back-facing camera
		for(int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
				
			if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				curCam = i;
				break;
			}
		}
				
		if(curCam >= 0) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(curCam, info);
			rotation = info.orientation;
		}
		
		try {
			Matrix matrix = new Matrix();
			matrix.setRotate(rotation, b.getWidth(), b.getHeight());
			rotatedBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		
		return rotatedBitmap;
	}
	
	private String decodeFrame(int orientation) {
		String result = null;
		int detRet = 0;
		int resultLen = 0;
		// Copies only the first previewWidth*previewHeight bytes, for example 921,600 at 1280x720.
		// In the default NV21 preview layout these are the luminance bytes. The detector then gets
		// them together with the crop rectangle.
		byte[] imgData = new byte[previewWidth * previewHeight]; //full frame
		
		System.arraycopy(previewData, 0, imgData, 0, previewWidth * previewHeight);
		
		DetNDK detObj = new DetNDK();
		try {
			detRet = detObj.a(appContext,
					imgData, previewWidth,  previewHeight,
					cropX, cropY, cropWidth, cropHeight); 
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
										
		// Only a return of 1 from the first call leads to the second call. Any other value leaves
		// result null, so the decode thread reattaches the preview callback and tries the next
		// frame.
		if(detRet == 1) {
			// A zero-filled 128-byte buffer. Its unused tail survives as zero characters in the
			// UTF-8 string, and the trim() in the decode thread removes them, because trim strips
			// every character up to U+0020.
			byte[] resultMsg = new byte[128];
			String[] resultUrl = new String[3];
			resultUrl[0] = resultUrl[1] = resultUrl[2] = "";			
			Arrays.fill(resultMsg, (byte)0x00);
			
			//to decode into UTF8, get result from SDK
			try {
				// The second overload gets the buffer and the three-slot array. A normal return
				// sets resultState to 2. An exception sets it to 0 and leaves resultLen at 0, so
				// the else branch below reports no result.
				resultLen = detObj.a(appContext, resultMsg, resultUrl);
				resultState = 2; 
			} catch (Exception e) {
				resultState = 0;
				e.printStackTrace();
				resultMsg = null;
			}
			
			if(resultLen > 0) {
				try {
					result = new String(resultMsg, "UTF-8");					
					originalUrl = resultUrl[0];
					ScanActivity.resultUrl = originalUrl.replaceAll("http", "https");
					if(!ScanActivity.resultUrl.contains("https://www.codevendor.example"))
					{
						originalUrl = ScanActivity.resultUrl.replaceAll("https", "http");
						ScanActivity.resultUrl = originalUrl;
					}						
					// Slot 1 of the array becomes resultMeta. Slot 2 is not read here.
					resultMeta = resultUrl[1]; 
					//if the code includes link, get URL from resultUrl for display					
					if(resultState == 3) {
						String[] resultBuffer = result.split(",");
						if(resultBuffer.length >= 2)
							result = resultBuffer[1];
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else
				resultState = 0; 
		}
		
		return result;
	}
	
	private void showPermissionDialog() {
		PermissionDialog permDlg = new PermissionDialog(appContext);
		permDlg.show();		
	}
	
	private void initViews() {
		// Binds the views inside the overlay that setupScanView inflates, so it must run after
		// setupScanView. Each animation is the AnimationDrawable behind its view's background.
		scanImage = (ImageView)findViewById(R.id.img_amin);
		scanImage.setBackgroundResource(R.drawable.scan_normal_ani);
		imgAnim = (AnimationDrawable) scanImage.getBackground();
		
		scanSurface = null;
		scanSurface = (ScanSurfaceView)findViewById(R.id.surfaceview);
		scanSurface.setBackgroundColor(Color.TRANSPARENT);
		
		urlButton = (Button)findViewById(R.id.urlBtn);
		historyButton = (Button)findViewById(R.id.history_btn);
		
		urlButton.setOnClickListener(menuClickListener); // Button click event
		historyButton.setOnClickListener(menuClickListener); // Button click event
		
		focusImage = (ImageView)findViewById(R.id.focus);
		focusImage.setBackgroundResource(R.drawable.scan_color_ani);	
		imgFocus = (AnimationDrawable) focusImage.getBackground();
	}
	
	/**
	 * Sets both backgrounds again and starts the fresh AnimationDrawables, so the scan-line and
	 * focus animations restart from their first frame whenever scanning restarts.
	 */
	private void restartAnimations() {
		if(imgAnim.isRunning()) 
			imgAnim.stop();
		scanImage.setBackgroundResource(R.drawable.scan_normal_ani);
		
		imgAnim = (AnimationDrawable) scanImage.getBackground();
		imgAnim.start();
		
		if(imgFocus.isRunning()) {
			imgFocus.stop();
			
		}
		focusImage.setBackgroundResource(R.drawable.scan_color_ani);
					
		imgFocus = (AnimationDrawable) focusImage.getBackground();
		imgFocus.start();
	}
	
	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The URL button opens the address held in a string resource with ACTION_VIEW. The
			// history button stops the preview and opens the history list.
			if (v.getId() == R.id.urlBtn) {
				Uri uri = Uri.parse(getString(R.string.txt_button_url));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} else if(v.getId() == R.id.history_btn) {
				openHistory();
				// Disabled for 300 ms, then EnableButtonTask turns it back on, so a quick double
				// tap cannot start two history screens.
				historyButton.setEnabled(false);
		        new Handler().postDelayed(new EnableButtonTask(), 300);
			}		
		}
    };
    
    private void openHistory() {
    	// While the surface is previewing, pending autofocus is removed and the preview callback
    	// is detached before the preview stops, so no frame reaches the decoder while history is
    	// shown.
    	if(scanSurface.previewing) {
    		focusHandler.removeMessages(autoFocusWhat);
			scanSurface.camera.cancelAutoFocus();
			scanSurface.camera.setPreviewCallback(null);
			scanSurface.camera.stopPreview();
		}				
    	
    	Intent historyIntent = new Intent(ScanActivity.this, HistoryActivity.class);
		startActivity(historyIntent);  	        
    }
    
    //Enable button(history)
    class EnableButtonTask implements Runnable {
    	@Override
    	public void run() {
    		historyButton.setEnabled(true);
    	}
    }
        
    private void resetScan() {
    	// Called from startAutoFocus, so each new focus cycle also restarts both animations.
    	System.gc();
    	restartAnimations();
    }
    
    private void startDecodeThread() {
    	// Decodes the captured frame off the main thread. With a result it posts stopDecodeWhat,
    	// stops the preview and calls showResult. Without one it reattaches the preview callback
    	// and reopens canCapture, so the next preview frame is tried.
    	decodeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String result = decodeFrame(scanOrientation);
				
				if(result != null) {
					messageHandler.sendEmptyMessage(stopDecodeWhat);
					
					result = result.trim();
					
					scanSurface.camera.stopPreview();    			
					scanSurface.camera.setPreviewCallback(null);
					
					scanStartTime = System.currentTimeMillis();
					
					showResult(result);
				}
				else {
					installPreviewCallback();
					canCapture = true;
				}
			}
		});
				
    	decodeThread.start();
    }	
	
	/*
	 * Store the preview image as jpeg
	 * note that previewData should have yuv format
	 */
	private void saveCapturedImage() {
		// Reads the preview size and format from the camera rather than the fields. It encodes the
		// YUV frame as a JPEG at quality 30 and decodes that back into a Bitmap, which cropBitmap
		// cuts and rotates and compressToJpeg recompresses at quality 80. Any exception finishes
		// the activity.
		try {
			int previewWidth, previewHeight, previewFormat;
			Camera.Parameters parameters = scanSurface.camera.getParameters();
			previewWidth = parameters.getPreviewSize().width;
			previewHeight = parameters.getPreviewSize().height;
			previewFormat = parameters.getPreviewFormat();
			
			YuvImage saveFormat = new YuvImage(previewData, previewFormat, previewWidth, previewHeight, null);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			saveFormat.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 30, os);
			
			//release the previous full image before decoding a new one
			if(fullBitmap != null) {
				// Frees the pixel memory of the previous frame's bitmap before a new one is
				// decoded into the field.
				fullBitmap.recycle();
			}
			
			fullBitmap = BitmapFactory.decodeByteArray(os.toByteArray(), 0, os.size());
			croppedBitmap = cropBitmap(fullBitmap);
			croppedJpeg = compressToJpeg(croppedBitmap);
			
		} catch(Exception e) {
			e.printStackTrace();
			finish();
		}
	}
	
	/*
	 * Permission check
	 */
	private void checkPermissionsAndStart() {
		/*
		 *	On Android M and higher: request missing permissions, show the rationale popup
		 *	or the settings dialog if needed, otherwise set up the scan view.
		 *	On lower versions: set up the scan view directly.
		 *	Then show the GPS agreement popup if not yet agreed and start the location check.
		 */
		
		/**************************************************
		*	checking device permissions
		**************************************************/
		if(Build.VERSION.SDK_INT >= 23) {
			// All three permissions are requested together. The answer arrives in
			// onRequestPermissionsResult, so this pass stops here.
			if( (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) ||
					(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
					(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ) {							
				requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE}, permissionRequestCode);
				return;
			}
			
			// Reached only with all three permissions granted. It shows PermissionDialog whenever
			// the system reports that a rationale should be shown for any of them.
			if(this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
					this.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) ||
					this.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
				showPermissionDialog();
				return;
			}
								
			// When a permission is missing at this point, OK opens this app's details page in
			// system settings and finishes the screen. Cancel just finishes.
			if( (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) ||
					(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
					(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ) {
				AlertDialog.Builder builder;
				if(Build.VERSION.SDK_INT >= 23){
					builder = new AlertDialog.Builder(appContext, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
				} else {
					builder = new AlertDialog.Builder(appContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
				}
								
				builder.setTitle(" " + getString(R.string.please_allow_permission));
				builder.setMessage(getString(R.string.txt_permission) + " " +  getString(R.string.important_permission));
				builder.setCancelable(false);
				
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {						  
						dialog.dismiss();
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.parse("package:" + appContext.getPackageName());
						intent.setData(uri);
						appContext.startActivity(intent);
						finish();
					}
				});	
				builder.setNegativeButton(getString(R.string.scan_activity_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});	
				builder.show();							
			} else {
				// if permission was granted				
				/*******************************************
				*	initialize layout, views
				*******************************************/
					
				setupScanView();
				
				//if gps agreement is first time then show it again
				if(!PrefsStore.getValue(appContext, "gps_service_agreement").equals("true")) {
					// The agreement dialog is created once and shown again if it is hidden. Its
					// agree button, through agreeClickListener, stores the flag and starts the
					// location request.
					if(agreementDialog == null){
						agreementDialog = new AgreementDialog(ScanActivity.this, agreeClickListener);
						agreementDialog.show();
					}
					else if(agreementDialog.isShowing() == false){
						agreementDialog.show();
					}
				}
				
				// In gpsOnlyMode the fused request starts at most once per resume. Otherwise the
				// first locationCheckWhat message starts the LocationHelper loop, which also sets
				// locationRequested. Once that flag is set, later passes skip both paths.
				if(gpsOnlyMode && locationRequested == false) {
					requestLocationUpdates();
					return;
				} else if( locationRequested == true ) {
					return;	
				}
				
				messageHandler.sendEmptyMessage(locationCheckWhat);	
			}
		} else {				
			//if used platform is lower than Android M							
			/*******************************************
			*	initialize layout, views
			*******************************************/
			
			setupScanView();
				
			//if gps agreement is first time then show it again
			if(!PrefsStore.getValue(appContext, "gps_service_agreement").equals("true")) {
				if(agreementDialog == null){
					agreementDialog = new AgreementDialog(ScanActivity.this, agreeClickListener);
					agreementDialog.show();
				}
				else if(agreementDialog.isShowing() == false){
					agreementDialog.show();
				}
			}
			
			// Same location start-up as the Android M branch. Below Android M permissions are
			// granted at install, so no runtime check is made.
			if(gpsOnlyMode && locationRequested == false) {
				requestLocationUpdates();
				return;
			} else if( locationRequested == true ) {
				return;
			} 
			
			messageHandler.sendEmptyMessage(locationCheckWhat);
		}
	}
	
	private void setupScanView() {
		// Sets the camera layout as the content and adds the scan overlay over it at full size,
		// then binds the overlay views. The screen stays on while this window is shown.
		Window window = getWindow();
		window.setContentView(R.layout.camera);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//keep the screen on while the app is on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.scan_activity1, null);
		
		window.addContentView(view, params);
		initViews();
	}
	
	//install the preview callback to get camera preview data
	private void installPreviewCallback() {
		// Guarded because it runs both from startAutoFocus and after a failed decode, when the
		// camera may be gone. Exceptions from setPreviewCallback are ignored.
		if(scanSurface != null && scanSurface.camera != null){
			try{
				//get preview data
				scanSurface.camera.setPreviewCallback(previewCallback);
			}catch(Exception ignore){}
		}
	}
	//start auto focus
	private void startAutoFocus() {
		// Sets the flag before touching the camera, so later location callbacks in the same resume
		// never start a second loop, even if autoFocus throws or the camera is null.
		autoFocusStarted = true;
				
		canCapture = true;
		
		if(scanSurface.camera != null) {
			installPreviewCallback();
			
			try {
				scanSurface.camera.autoFocus(ScanActivity.this);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
							
			// Starts the repeating cycle: focus now, another pass after autoFocusDelayMs, and
			// every onAutoFocus callback schedules the next.
			scheduleAutoFocus();
			
			resetScan();
		}
	}	
	
    private void requestLastLocation() {
        // Reads the fused provider's last known location once after updates are requested, so a
        // known fix can start autofocus before the first update arrives. A null location is
        // ignored and the screen waits for locationCallback.
        Task<Location> task = fusedLocationClient.getLastLocation();
        task.addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					if (locationDialog != null && locationDialog.isShowing()) {
						locationDialog.dismiss();
						locationDialog = null;
					}
			
					if (PrefsStore.getValue(appContext, "gps_service_agreement").equals("true")) {
						if (!autoFocusStarted && scanSurface.camera != null) {
							startAutoFocus();
						}
					}
                }
            }
        });
    }

	// request location updates through the fused location provider
    private void requestLocationUpdates() {
		// Set first, so checkPermissionsAndStart does not request again during this resume.
		locationRequested = true;
		if (fusedLocationClient == null) {
			fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		}

        final LocationRequest locationRequest = new LocationRequest();
        // Asks for updates every 5000 ms, never faster than 2500 ms, at high accuracy. The same
        // request drives both the settings check and the updates.
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(2500);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
					// The waiting dialog is created only when none exists. The first location
					// delivered by locationCallback or requestLastLocation dismisses it and sets
					// the field back to null.
					if (locationDialog == null) {
						locationDialog = new GpsPopupDialog(ScanActivity.this, 3);
					
						try {	
							if (!locationDialog.isShowing()) {
								locationDialog.show();
							}
						} catch (Exception e) {
							locationDialog = null;
							e.printStackTrace();
						}
					}

					// All location settings are satisfied, start periodic location updates
					if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(ScanActivity.this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						// Does not have permissions to use location
						Logger.log("location state permission not granted");
						return;
					}

                    // A null looper makes callbacks on the calling thread. That is the main thread
                    // here, because the success listener is bound to the activity.
                    fusedLocationClient.requestLocationUpdates(locationRequest,
                            locationCallback, null);   
					requestLastLocation();
                }
            }
        );

        task.addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // A resolvable failure opens the system dialog for turning location on, and
                    // its outcome comes back in onActivityResult under resolutionRequestCode.
                    // Other failures are not handled.
                    if (e instanceof ResolvableApiException) {
                        // Location settings are not sufficient, but this can be fixed by showing the user a dialog.
                        try {
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            resolvable.startResolutionForResult(ScanActivity.this, resolutionRequestCode);
                        } catch (IntentSender.SendIntentException sendEx) {
                            // Ignore the error.
                        }
                    }
                }
            }
        );
    }

	/*************************************************************
	 * 
	 * auto focus schedule
	 * 
	 *************************************************************/
	private void scheduleAutoFocus() {
		// Queues one delayed autoFocusWhat message. focusHandler removes any duplicates before it
		// calls autoFocus.
		focusHandler.sendEmptyMessageDelayed(autoFocusWhat, autoFocusDelayMs);
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		// Sets up what outlives one resume: the fused location callback, analytics, display
		// metrics, the app-execute check, both handlers and gpsOnlyMode. Camera and location work
		// starts later, from onResume.
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		latitude = longitude = 0;
		appContext = ScanActivity.this;
		
		locationCallback = 
        	new LocationCallback() {
            	@Override
            	public void onLocationResult(LocationResult locationResult) {
					// Each location in a batch overwrites the coordinates, so the last one wins.
					// The first fix dismisses the waiting dialog and, once the agreement is
					// stored, starts autofocus once per resume.
					for (Location location : locationResult.getLocations()) {
						latitude = location.getLatitude();
						longitude = location.getLongitude();
						
						if (locationDialog != null && locationDialog.isShowing()) {
							locationDialog.dismiss();
							locationDialog = null;
						}
			
						if (PrefsStore.getValue(appContext, "gps_service_agreement").equals("true")) {
							if (!autoFocusStarted && scanSurface.camera != null) {
								startAutoFocus();
							}
						}
					}
				}
        };
	
		packageName = getPackageName();
		
		// Tracker analytics 
		sendScreenAnalytics();	
		
		//load display info
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Full display size in pixels. computeCropRect instead uses ScreenConfig.width and height,
		// which saveScreenSize takes from the laid-out view.
		ScreenConfig.screenWidth = dm.widthPixels;
		ScreenConfig.screenHeight = dm.heightPixels;
			
		//see if the app can be executed		
		NetworkClient networkClient = new NetworkClient(appContext);
		networkClient.checkAppExecute();	
		
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case locationCheckWhat: // check the location status
						// Each check either settles or reschedules itself: it waits while the
						// provider is on without a cached fix, asks for settings when the provider
						// is off, and starts autofocus once a fix is known.
						locationRequested = true;
		        		/*
						 *	check the location setting status
						 *	if location setting is on, check current location
						 *		if location is located then auto focus
						 *		if location is not located, then search location again
						 *	if location setting is off, ask setting page
						 */
						
						if(locationHelper == null) {
							locationHelper = new LocationHelper(appContext);
						}
							
						if (locationHelper.getCachedLocation() == null && locationHelper.isProviderEnabled()) {
							/*******************************************
							* 	get first estimate of location fix
							*******************************************/  
							
							if (locationHelper.isGpsMode()) {
								// Example: the first check without a fix starts the clock. In GPS
								// mode it repeats every 500 ms, and the first check more than
								// 10000 ms later shows an error dialog whose OK ends the process.
								long nowTime = System.currentTimeMillis();
								
								if (firstLocationWaitStart == 0) {	
									firstLocationWaitStart = nowTime;
								}
								
								if ((nowTime - firstLocationWaitStart) > 10000) {
									if (locationDialog != null) {
										if (locationDialog.isShowing()) {
											locationDialog.dismiss();
										}
									}
									
									AlertDialog.Builder builder;
									if (Build.VERSION.SDK_INT >= 14) {
										if(Build.VERSION.SDK_INT >= 23) {	
											builder = new AlertDialog.Builder(appContext, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
										} else {
											builder = new AlertDialog.Builder(appContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
										}
									} else {
										builder = new AlertDialog.Builder(appContext);
									}
									
									builder.setCancelable(false);
									builder.setIcon(android.R.drawable.ic_dialog_alert);
									builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();   
											System.exit(0);
										}
									});
									builder.setMessage(appContext.getString(R.string.gps_failed));
									builder.show();
									return;
								} else {
									locationReady = false;
									
									if (locationDialog != null) {
										if (!locationDialog.isShowing()) {
											locationDialog = new GpsPopupDialog(ScanActivity.this, 3);								
											locationDialog.show();
										}
									} else {
										locationDialog = new GpsPopupDialog(ScanActivity.this, 3);								
										locationDialog.show();
									}	
									
									messageHandler.sendEmptyMessageDelayed(locationCheckWhat, shortDelayMs);
								}
							} else {	
								// Outside GPS mode, the popup built with popupClickListener offers
								// the settings and close buttons, and the check retries every 2000
								// ms.
								locationReady = false;
								
								if (locationDialog != null) {
									if (!locationDialog.isShowing()) {
										locationDialog = new GpsPopupDialog(ScanActivity.this, popupClickListener, 2);
										
										locationDialog.show();
									}
								} else {	
									locationDialog = new GpsPopupDialog(ScanActivity.this, popupClickListener, 2);
									
									locationDialog.show();
								}
								
								messageHandler.sendEmptyMessageDelayed(locationCheckWhat, retryDelayMs);
							}
						} else if (!locationHelper.isProviderEnabled()) {
								/*******************************************
								*	Displaying popup for GPS agreement
								*******************************************/ 
							if (latitude == 0) {
								locationReady = false;
								
								if (locationDialog != null) {
									if (locationDialog.isShowing()) {
										locationDialog.dismiss();
									}
									locationDialog = null;
								}		
								
								locationDialog = new GpsPopupDialog(ScanActivity.this, agreeClickListener, 1);
								
								if (!locationHelper.isProviderEnabled()){
									locationDialog.show();
								}
							} else {
								locationReady = true;
							
								if (PrefsStore.getValue(appContext, "gps_service_agreement").equals("true")) {
									if (!autoFocusStarted && scanSurface.camera != null) {
										startAutoFocus();
									}
								}
							}
						} else {
							/*******************************************
							*	get current location and start auto focus
							*******************************************/    
							if (locationDialog != null) {
								if (locationDialog.isShowing()) {
									locationDialog.dismiss();
								}
								locationDialog = null;
							}
			
							lastLocation = locationHelper.getLocation();	
							latitude = lastLocation.getLatitude();
							longitude = lastLocation.getLongitude();
	
							locationReady = true;
							
							if (PrefsStore.getValue(appContext, "gps_service_agreement").equals("true")) {
								if (!autoFocusStarted && scanSurface.camera != null) {
									startAutoFocus();
								}
							}
						} 
							break;
					case stopDecodeWhat:
						// Posted by the decode thread before it shows a result. The main thread
						// stops the focus loop here and interrupts the decode thread.
						focusHandler.removeMessages(autoFocusWhat);
						decodeThread.interrupt();
						break;
					case 14:
						// Code 14 has no named constant here. It recomputes the crop rectangle on
						// the main thread, where the view measurements it needs can be read.
						computeCropRect();
						break;
						
				}
			}
		};
		focusHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				// Clears duplicate queued requests, then starts one focus pass. The pass's
				// onAutoFocus callback schedules the next one, so the loop continues until the
				// messages are removed.
				case autoFocusWhat:
				    focusHandler.removeMessages(autoFocusWhat);
					// Guarded because a queued message can fire after the camera has been
					// released.
					if(scanSurface != null && scanSurface.camera != null) {
					    scanSurface.camera.autoFocus(ScanActivity.this);
					}
					break;
				case cancelFocusWhat:
					focusHandler.removeMessages(cancelFocusWhat);
					if(scanSurface != null && scanSurface.camera != null) {
						scanSurface.camera.cancelAutoFocus();
					}
					break;
				}
			}
		};
					
		gpsOnlyMode = DeviceInfo.getInstance(appContext).isGooglePlayAvailable();			
	}

	@Override
	protected void onDestroy() {
		// Repeats the onPause cleanup. Every dialog and camera step is guarded by null and showing
		// or previewing checks, so it works whether or not onPause already ran.
		super.onDestroy();
		stopLocationHelper();
		focusHandler.removeMessages(autoFocusWhat);
		messageHandler.removeMessages(locationCheckWhat);
		if(locationDialog != null) {
			if(locationDialog.isShowing()) {
				locationDialog.dismiss();
			}
			locationDialog = null;
		}
		if(agreementDialog != null) {
			if(agreementDialog.isShowing()) {
				agreementDialog.dismiss();
			}
			agreementDialog = null;
		}
		if (scanSurface != null) {
			if (scanSurface.camera != null) {
				if (scanSurface.previewing) {
					scanSurface.camera.setPreviewCallback(null);
					scanSurface.surfaceDestroyed(scanSurface.getHolder());
				}
			}
		}
		System.gc();
	}
	
	@Override
	public void onBackPressed() {
		// Stops the focus loop and the location polling before the exit prompt. End calls
		// System.exit(0), which ends the whole process. Cancel only dismisses the dialog.
		focusHandler.removeMessages(autoFocusWhat);
		messageHandler.removeMessages(locationCheckWhat);
		
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= 14) {
			if (Build.VERSION.SDK_INT >= 23) {	
				builder = new AlertDialog.Builder(appContext, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
			} else {
				builder = new AlertDialog.Builder(appContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			}
		} else {
			builder = new AlertDialog.Builder(appContext);
		}
		builder.setCancelable(false);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(R.string.scan_activity_exit);
		
		builder.setPositiveButton(R.string.scan_activity_end, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		});

		builder.setNegativeButton(R.string.scan_activity_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exitDialog.dismiss();
				exitDialog = null;
			}
		});
		exitDialog = builder.create();
		exitDialog.setTitle(R.string.scan_activity_end);
		exitDialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key here, after showing the same exit dialog as
		// onBackPressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			focusHandler.removeMessages(autoFocusWhat);
			messageHandler.removeMessages(locationCheckWhat);
			
			AlertDialog.Builder builder;
			if (Build.VERSION.SDK_INT >= 14) {
				if (Build.VERSION.SDK_INT >= 23) {	
					builder = new AlertDialog.Builder(appContext, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
				} else {
					builder = new AlertDialog.Builder(appContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
				}
			} else {
				builder = new AlertDialog.Builder(appContext);
			}
			builder.setCancelable(false);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.scan_activity_exit);
			
			builder.setPositiveButton(R.string.scan_activity_end, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
				}
			});
	
			builder.setNegativeButton(R.string.scan_activity_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					exitDialog.dismiss();
					exitDialog = null;
				}
			});
			exitDialog = builder.create();
			exitDialog.setTitle(R.string.scan_activity_end);
			exitDialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		// Stops location updates and pending focus and location messages, dismisses and drops both
		// dialogs, and detaches the preview callback before releasing the surface, so nothing is
		// handled while paused. onResume builds everything again.
		super.onPause();
		stopLocationHelper();	
		focusHandler.removeMessages(autoFocusWhat);
		messageHandler.removeMessages(locationCheckWhat);
		
		if (locationDialog != null) {
			if (locationDialog.isShowing()) {
				locationDialog.dismiss();
			}
			locationDialog = null;
		}
		if (agreementDialog != null) {
			if (agreementDialog.isShowing()) {
				agreementDialog.dismiss();
			}
			agreementDialog = null;
		}
	
		if(scanSurface != null) {
			if(scanSurface.camera != null) {
				if (scanSurface.previewing) {
					scanSurface.camera.setPreviewCallback(null);
					scanSurface.surfaceDestroyed(scanSurface.getHolder());
				}
			}
		}
		System.gc();	 
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == permissionRequestCode)
		{
			if (grantResults.length > 0) {
				// The indices follow the order of the request array: camera, fine location, phone
				// state. Any denial shows a toast and finishes the screen.
				if ((grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
					(grantResults[1] == PackageManager.PERMISSION_GRANTED) &&
					grantResults[2] == PackageManager.PERMISSION_GRANTED) {
					// In gpsOnlyMode only a toast is shown here. The other path sets up the scan
					// view and the agreement dialog itself.
					if(gpsOnlyMode == true){
						Toast.makeText(this, R.string.agree, Toast.LENGTH_SHORT).show();
					}
					else {
						if(locationHelper == null) {
							locationHelper = new LocationHelper(appContext);
						}
						setupScanView();
					    Toast.makeText(this, R.string.agree, Toast.LENGTH_SHORT).show();
					    if(!PrefsStore.getValue(appContext, "gps_service_agreement").equals("true")) {
						    if(agreementDialog == null){
							    agreementDialog = new AgreementDialog(ScanActivity.this, agreeClickListener);
						    }
						    else if(agreementDialog.isShowing()) {
							    return;
					        }
						    agreementDialog.show();
					    }
					}
				} else {
					Toast.makeText(this, R.string.denied, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		
		// Clears the per-resume flags before the check, so location requests and the focus loop
		// start again after every pause.
		locationReady = false;
		autoFocusStarted = false;
		locationRequested = false;	
		checkPermissionsAndStart();
				
		resumeTime = System.currentTimeMillis();	
	}
	
	protected void stopLocationHelper () {
        // Called from both onPause and onDestroy. It stops LocationHelper and removes the fused
        // callback, so no fix updates the fields while the screen is in the background.
        if (locationHelper != null) {
        	locationHelper.stop();
        }
        // onResume requests the fused updates again
        if (fusedLocationClient != null) {
        	fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }
	
	/**
	 * A popup that cannot be cancelled, shown when a rationale is due. Its button requests any
	 * permissions still missing through the activity with permissionRequestCode, and it closes the
	 * popup whether or not a request was made.
	 */
	class PermissionDialog extends Dialog {
		TextView titleView, contentView;
		Button checkButton;
		String titleText = "", contentText = "";
		Context context;
	
		protected PermissionDialog(Context context) {
			super(context);
			this.context = context;
			initDialog();
			this.setCancelable(false);
		}
	
		/*
		* set up the layout and texts of the permission popup
		*/
		void initDialog() {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.permission_popup);
				
			titleView = (TextView)findViewById(R.id.perm_popup_title);
			contentView = (TextView)findViewById(R.id.perm_popup_content);
			checkButton = (Button)findViewById(R.id.btn_hiddentag_perm_check);
			
			checkButton.setOnClickListener(new View.OnClickListener() {			
				// Only checkPermissionsAndStart's Android M branch shows this dialog, which is why
				// the API 23 calls are allowed here.
				@TargetApi(23)
				@Override
				public void onClick(View v) {
					if( (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) ||
						(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
						(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ) {							
						requestPermissions(new String[]{Manifest.permission.CAMERA,	Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE}, permissionRequestCode);
					}
				
					dismiss();
				}
			});
			
			loadStrings();
			titleView.setText(titleText);
			contentView.setText(contentText); 
		}
	
		void loadStrings() {
			titleText = getString(R.string.permission);
			contentText = getString(R.string.please_allow_permission) + " " + getString(R.string.important_permission);
		}
	}
	
	public byte[] compressToJpeg(Bitmap bitmap) {
		// Compresses at quality 80 into memory and returns the bytes.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
		return stream.toByteArray();
	}
	
	public void computeCropRect() {
		/*
		 *	map the position and size of the scan frame on the screen
		 *	to a crop region of the camera preview image;
		 *	the preview image is rotated relative to the screen,
		 *	so screen y maps to image x and screen x maps to image y
		 */
		int widthPixels = 0, heightPixels = 0;		
		
		// Screen size taken from the laid-out view by saveScreenSize. It must be set before this
		// runs, or the divisions below divide by zero.
		widthPixels = ScreenConfig.width;
		heightPixels = ScreenConfig.height;
		
		// Get the screen coordinates for the bordered area inside of the surface view
		// These are the relative coordinates of the camera crop within the surface view
		int frameWidth = scanImage.getMeasuredWidth();
		int frameHeight = scanImage.getMeasuredHeight();
		int[] calculatedCameraLeftTop = new int[2];
		scanImage.getLocationOnScreen(calculatedCameraLeftTop);
		int cameraX = calculatedCameraLeftTop[0];
		int cameraY = calculatedCameraLeftTop[1];
		
		Camera.Size previewSize;
		try {
			previewSize = scanSurface.camera.getParameters().getPreviewSize();
			previewWidth = previewSize.width;
			previewHeight = previewSize.height;
		}
		catch (Exception ex) {
			System.exit(0);
		}

		// Calculate the crop region based on the relative crop region coordinates in the surface view
		cropX = (int)((((float)cameraY / (float)heightPixels) * previewWidth));
		cropY = (int)((((float)cameraX / (float)widthPixels) * previewHeight));
					
		cropWidth = (int)((((float)frameHeight / (float)heightPixels) * previewWidth)); 
		cropHeight = (int)((((float)frameWidth / (float)widthPixels) * previewHeight)); 
			
		//round the crop size up to the next multiple of 4
		cropWidth = cropWidth + (4 - (cropWidth % 4));
		cropHeight = cropHeight + (4 - (cropHeight % 4));
		
		cropX = (int)((((float)cameraY / (float)heightPixels) * previewWidth));
		cropY = (int)((((float)cameraX / (float)widthPixels) * previewHeight));
		
		// Example: a 536x480 region has a difference of 56, so cropHeight becomes 536 and cropY
		// moves up by 28 to keep the square centred.
		if(cropWidth != cropHeight) {
			//make the crop region square and shift its origin by half the difference
			if(cropWidth > cropHeight) {
				int diff = cropWidth - cropHeight;
				cropHeight = cropWidth; 
				cropY -= (int)(diff / 2.0f);	
			}
			else {
				int diff = cropHeight - cropWidth;
				cropWidth = cropHeight;
				cropX -= (int)(diff / 2.0f);
			}
		}
		
		//keep the crop origin, squared, inside the image
		if(cropX < 0)
			cropX = 0;
		// Only the origin is clamped at 0. The size is kept as computed, so the square can shrink
		// in neither dimension.
		if(cropY < 0)
			cropY = 0;
		
		// Outside gpsOnlyMode, autofocus waits for both the crop rectangle and the location check,
		// whichever finishes last starting it.
		if (PrefsStore.getValue(appContext, "gps_service_agreement").equals("true")) {
			if (locationReady && !autoFocusStarted) {
				if (!gpsOnlyMode) {
					startAutoFocus();
				}
			}
		}
	}
	
	public void saveScreenSize() {
		// Reads the size of the layout with id test. Before layout these sizes are 0, so this must
		// run after the view has been measured.
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.test);
		ScreenConfig.height = layout.getHeight();
		ScreenConfig.width = layout.getWidth();
	}
	
	void sendScreenAnalytics() {
		// Sends one screen view named Execute through the application's shared Tracker on each
		// onCreate.
		mTracker = ((ApplicationController)getApplication()).getTracker();
		
		mTracker.setScreenName("Execute");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == resolutionRequestCode) {
			// A cancelled location-settings resolution ends the screen, since scanning waits for a
			// location fix.
			if (resultCode == Activity.RESULT_CANCELED) {
				try {
					// if the location settings were not enabled, end this screen
					finish();				
				} catch (Exception  e) {
					e.printStackTrace();
				}
			} 
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//auto focus callback 
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		try {
			// Ignores whether focusing succeeded. Every completed pass just schedules the next one
			// through focusHandler.
			scheduleAutoFocus();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
		
	//preview callback 
	private PreviewCallback previewCallback = new PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {	
			// ignore subsequent image data 
			if(canCapture) {
				canCapture = false;  
				scanSurface.camera.setPreviewCallback(null);
				previewData = data;	
				startDecodeThread();
			}
		}
	};

	//agreement popup click listener
	private android.view.View.OnClickListener agreeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Shared by the agreement dialog and the provider-off location popup, so it handles
			// the buttons of both.
			switch(v.getId()) {
				case R.id.btn_agree:
					/*******************************************
					*	Agree GPS Popup
					*******************************************/ 
					//Set flag stored, Popup is never displayed again.
					PrefsStore.putValue(appContext, "gps_service_agreement", "true"); 
					if(agreementDialog != null && agreementDialog.isShowing()){
						agreementDialog.dismiss();	// Dismiss setting popup
						agreementDialog = null;
					}
					//in GPS-only mode, request location updates
					if(gpsOnlyMode) {
						requestLocationUpdates();
						return;
					}	
					messageHandler.sendEmptyMessage(locationCheckWhat);
					break;
				// Declining the agreement ends the whole process.
				case R.id.btn_cancel: //Disagree 
					System.exit(0);
					break;
					
				case R.id.btn_close_popup:
					if(locationDialog != null && locationDialog.isShowing()) { // Dismiss setting popup
						locationDialog.dismiss();
					}
					System.exit(0);
					break;
				case R.id.btn_setting: // Config GPS 
					// Opening location settings pauses this screen. onResume then runs the
					// permission and location checks again.
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					appContext.startActivity(intent);
					
					if(locationDialog != null && locationDialog.isShowing()) 
						locationDialog.dismiss();
					break;
			}
		}	
	};
	
	//GPS popup click listener
	private View.OnClickListener popupClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			    // Used by the popups shown outside GPS mode while waiting for a fix.
			    case R.id.btn_close_popup:
			    	/*******************************************
					*	Close GPS Popup
					*******************************************/ 
			        if(locationDialog != null && locationDialog.isShowing()) { // Dismiss setting popup
						locationDialog.dismiss();
					}
			        System.exit(0);
			        break;	
			    case R.id.btn_setting: // Config GPS 
			    	Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					appContext.startActivity(intent);
					
					if(locationDialog != null && locationDialog.isShowing()) { // Dismiss setting popup
						locationDialog.dismiss();
					}
					// Stops the 2000 ms retry loop while the user is in the settings screen.
					messageHandler.removeMessages(locationCheckWhat);	
			}
		}
	};
}
