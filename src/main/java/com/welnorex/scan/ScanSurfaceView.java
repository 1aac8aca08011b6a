/*
 * Shows the camera preview inside a SurfaceView for a scanning screen hosted by ScanActivity. The
 * surface callbacks drive the camera's life. surfaceCreated opens the camera, sets its display
 * orientation, chooses a preview size that matches the screen's aspect ratio and attaches the
 * holder. surfaceChanged sets format and focus and starts the preview, and surfaceDestroyed stops
 * and releases it. The fields camera and previewSize carry state from one callback to the next. On
 * older API levels, camera open errors show as toasts through a Handler, and a permission failure
 * keeps re-showing its toast until the surface is destroyed.
 */
package com.welnorex.scan;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.welnorex.utills.Logger;
import com.welnorex.utills.ScreenConfig;

import java.io.IOException;
import java.util.List;

public class ScanSurfaceView extends SurfaceView implements SurfaceHolder.Callback{

	public SurfaceHolder holder = null;
	/**
	 * Opened in surfaceCreated and set back to null when opening or attaching the display fails;
	 * surfaceChanged does nothing while it is null.
	 */
	public Camera camera = null;
	private Context context = null;
	/**
	 * Set true after startPreview in surfaceChanged, and false after open failures and in
	 * surfaceDestroyed.
	 */
	public boolean previewing = false;
	
	
	/**
	 * Chosen in surfaceCreated by getBestPreviewSize and applied in surfaceChanged; null means the
	 * camera's current preview size is kept.
	 */
	Camera.Size previewSize = null;
	
	
	private Handler handler =null;
	/**
	 * The only message code the handler acts on; surfaceDestroyed removes pending messages with
	 * this code.
	 */
	private final int toastMessageCode = 1;
	
	// Constructors
	public ScanSurfaceView(Context context) {
		super(context);
		this.context = context;
		holder = getHolder();
		holder.addCallback(this);
		previewing = false;
		
		// The no-argument Handler binds to the Looper of the thread that builds the view, so the
		// toasts show on that thread. A message carrying the permission hint posts itself again
		// after 5000 ms, so its toast repeats until surfaceDestroyed clears the queue.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != toastMessageCode) {
					return;
				}

				String text = (String) msg.obj;
				Context context = ScanSurfaceView.this.context;
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				if(text.contains("Please check the camera permission!"))
				{
					msg = new Message();
					msg.what = toastMessageCode;
					msg.obj = text;
					handler.sendMessageDelayed(msg, 5000);
				}
				
				
			}
		};
		
	}
	
	/**
	 * Same setup as the one-argument constructor, used when the view is inflated from XML.
	 */
	public ScanSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		holder = getHolder();
		holder.addCallback(this);
		previewing = false;
		
		
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != toastMessageCode) {
					return;
				}

				String text = (String) msg.obj;
				Context context = ScanSurfaceView.this.context;
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				if(text.contains("Please check the camera permission!"))
				{
					msg = new Message();
					msg.what = toastMessageCode;
					msg.obj = text;
					handler.sendMessageDelayed(msg, 5000);
				}
				
			}
		};
	}
	
	/**
	 * Same setup again, for inflation with a default style attribute.
	 */
	public ScanSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		holder = getHolder();
		holder.addCallback(this);
		previewing = false;
		
		
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != toastMessageCode) {
					return;
				}

				String text = (String) msg.obj;
				Context context = ScanSurfaceView.this.context;
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				if(text.contains("Please check the camera permission!"))
				{
					msg = new Message();
					msg.what = toastMessageCode;
					msg.obj = text;
					handler.sendMessageDelayed(msg, 5000);
				}
			}
		};
	}

	/**
	 * Takes the orientation from the first back-facing camera's CameraInfo, not from the camera
	 * passed in, and combines it with the display rotation. Example: a back camera at 90 on a
	 * display at ROTATION_90 gives (90 - 90 + 360) % 360 = 0. A front camera at 270 with
	 * ROTATION_0 gives 270, then (360 - 270) % 360 = 90.
	 */
	public static void setCameraDisplayOrientation(Activity activity, Camera camera) {
	     Camera.CameraInfo info = new Camera.CameraInfo();
	     int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
	     int degrees = 0;
	     int result;
	     
	     int cameraId = -1;
	     //Search for the back facing camera
	     //get the number of cameras
	     int numberOfCameras = Camera.getNumberOfCameras();
	     //for every camera check
	     for (int i = 0; i < numberOfCameras; i++) {
	         Camera.CameraInfo info2 = new Camera.CameraInfo();
	         Camera.getCameraInfo(i, info2);
	         if (info2.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
	             cameraId = i;
	             break;
	         }
	     }
	     
	     switch (rotation) {
	         case Surface.ROTATION_0: degrees = 0; break;
	         case Surface.ROTATION_90: degrees = 90; break;
	         case Surface.ROTATION_180: degrees = 180; break;
	         case Surface.ROTATION_270: degrees = 270; break;
	     }
	     
	     Camera.getCameraInfo(cameraId, info);
	     if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	         result = (info.orientation + degrees) % 360;
	         result = (360 - result) % 360;  // compensate the mirror
	     } else {  // back-facing
	         result = (info.orientation - degrees + 360) % 360;
	     }
	     camera.setDisplayOrientation(result);
	}
	
	/**
	 * Refreshes ScreenConfig through the hosting ScanActivity, then picks the supported size whose
	 * width/height ratio is closest to the screen's. Because the test is <=, the later of two
	 * equally close sizes wins. Example: target 1080/1920 = 0.5625 and a 1280x720 size at 1.778
	 * give a diff of 1.215. On screens wider than 1000, sizes 1000 wide or less are skipped, and
	 * if none remain the result is null.
	 */
	private Camera.Size getBestPreviewSize()
	{
		((ScanActivity)context).saveScreenSize();
		
		Camera.Size bestSize = null;
		List<Camera.Size> sizeList = camera.getParameters().getSupportedPreviewSizes();
		
		float targetRatio = (float) ScreenConfig.screenWidth / ScreenConfig.screenHeight;

		float bestRatio = Float.MAX_VALUE;
		
		// On large screens only preview sizes wider than 1000 are considered
		if(ScreenConfig.screenWidth > 1000){
			for (Camera.Size s : sizeList) {
				if(s.width <= 1000)
					continue;
				float r = (float) s.width / s.height;
				float diff = Math.abs(targetRatio - r);
				if (diff <= bestRatio) {
					bestRatio = diff;
					bestSize = s;
				}
			}
		}else{
			for (Camera.Size s : sizeList) {
				float r = (float) s.width / s.height;
				float diff = Math.abs(targetRatio - r);
				if (diff <= bestRatio) {
					bestRatio = diff;
					bestSize = s;
				}
			}
		}
		return bestSize;
		
	}
	
	/**
	 * Runs after surfaceCreated. If any configuration step throws, the catch retries with only the
	 * preview size set. Either way the hosting ScanActivity then recomputes its crop rectangle, so
	 * the context must be a ScanActivity.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		if (this.camera != null) {
			try {
				Camera.Parameters parameters = this.camera.getParameters();
				
				if(previewSize != null)
					parameters.setPreviewSize(previewSize.width, previewSize.height);
				else
					parameters.setPreviewSize(parameters.getPreviewSize().width, parameters.getPreviewSize().height);
				 

				Logger.log("size : " + parameters.getSupportedPreviewFormats().size());
				
				// NV21 is set only when the camera lists it; otherwise the default preview format
				// stays.
				for(int i=0; i<= parameters.getSupportedPreviewFormats().size()-1 ; i++)
				{
					Logger.log("format : " + parameters.getSupportedPreviewFormats().get(i));
					if(parameters.getSupportedPreviewFormats().get(i) == ImageFormat.NV21)
					{
						Logger.log("format YCbCr_420_SP");
						parameters.setPreviewFormat(ImageFormat.NV21);				
					}
				}
				
				if(ScreenConfig.useMacroFocus)
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
				else
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				
				this.camera.setParameters(parameters);

				Logger.log("startPreview");
				this.camera.startPreview();
				previewing = true;
			} catch (Exception e) {
				e.printStackTrace();
				Camera.Parameters parameters = this.camera.getParameters();
				if (previewSize != null)
					parameters.setPreviewSize(previewSize.width, previewSize.height);
				this.camera.setParameters(parameters);
				this.camera.startPreview();
				previewing = true;
			}
			((ScanActivity)context).computeCropRect();
		}

	}

	/**
	 * Opens the default camera, orients it, chooses a preview size and attaches this holder; the
	 * preview itself starts later in surfaceChanged. If attaching fails, the camera is released
	 * and this view stops receiving surface callbacks.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			Logger.log("surfaceCreated");
			this.camera = Camera.open();
			setCameraDisplayOrientation((ScanActivity) context, camera);

			previewSize = getBestPreviewSize();

			try {
				this.camera.setPreviewDisplay(this.holder);
			} catch (IOException exception) {
				getHolder().removeCallback(this);
				previewing = false;
				this.camera.stopPreview();
				this.camera.release();
				this.camera = null;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1){
				String text = e.getMessage();
				if(text.contains("Fail to connect to camera service"))
					text += ". Please check the camera permission!";
				Message msg = new Message();
				msg.what = toastMessageCode;
				msg.obj = text;
				handler.sendMessage(msg);
			}
			previewing = false;
			camera = null;
		}
	}

	
	/**
	 * Cancels any queued or repeating toast and unregisters the callback. It then clears the
	 * preview callback before stopping and releasing the camera.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		previewing = false;
		handler.removeMessages(toastMessageCode);
		getHolder().removeCallback(this);
		if(this.camera != null)
		{
			this.camera.setPreviewCallback(null);
			this.camera.stopPreview();
			this.camera.release();
			
		}
	}

	
}
