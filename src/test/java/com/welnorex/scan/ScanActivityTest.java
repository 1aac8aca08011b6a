/*
 * Drives ScanActivity under Robolectric through its whole flow: the permission request, the GPS
 * service agreement, the location checks that gate autofocus, decoding a camera frame into a
 * result page, the history and link buttons, the exit dialog and the screen view hit. Each test
 * builds a fresh activity. start() grants the permissions and presets the agreement so later steps
 * are reached. openCamera() plays the system's surface callbacks, and frame() with awaitDecode()
 * feeds one preview frame and waits for the decoder thread. setUp leaves exactly one back-facing
 * camera for the activity to find.
 */
package com.welnorex.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welnorex.R;
import com.welnorex.dialog.AgreementDialog;
import com.welnorex.dialog.GpsPopupDialog;
import com.welnorex.history.HistoryActivity;
import com.welnorex.result.ResultState;
import com.welnorex.result.ResultWebChromActivity;
import com.welnorex.utills.PrefsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * ScanActivity is instrumented so that its System.currentTimeMillis follows Robolectric's clock
 * (the 10 s GPS limit).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.welnorex.scan.ScanActivity")
public class ScanActivityTest {
	/**
	 * Order matters: answerPermissions compares the activity's requested array with this list
	 * element by element.
	 */
	private static final String[] PERMS = {Manifest.permission.CAMERA,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};
	private Application app;
	/**
	 * Shadow of the system location manager, through which tests switch providers on and off, set
	 * a last known fix or push a new one.
	 */
	private ShadowLocationManager locations;

	/**
	 * Clears the shadow's camera list before adding to it, so the list always holds exactly one
	 * entry: a back camera at index 0 mounted at 90 degrees.
	 */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, back);
	}

	/**
	 * Grants all three permissions and stores the agreement flag as the string "true" before the
	 * activity is created, so setup() passes the permission request and the agreement dialog. j3
	 * shows this flag is what the agree button writes.
	 */
	private ScanActivity start() {
		shadowOf(app).grantPermissions(PERMS);
		PrefsStore.putValue(app, "gps_service_agreement", "true");
		return Robolectric.buildActivity(ScanActivity.class).setup().get();
	}

	/** The system's part: the preview surface comes up, the camera opens and previews. */
	private ShadowCamera openCamera(ScanActivity scan) {
		// Robolectric does not create the surface by itself, so the test calls the holder
		// callbacks in the platform's order, created then changed, with the view's own size,
		// before it reads the view's camera.
		ScanSurfaceView surface = scan.findViewById(R.id.surfaceview);
		surface.surfaceCreated(surface.getHolder());
		surface.surfaceChanged(surface.getHolder(), PixelFormat.OPAQUE, surface.getWidth(), surface.getHeight());
		return shadowOf(surface.camera);
	}

	/**
	 * The fix takes the current clock time, so it counts as fresh. Its coordinates are used as
	 * given, e.g. 37.5 and 127.0 come back as the LAT and LON extras in j5.
	 */
	private static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/**
	 * Runs every task already due on the main looper without moving the clock; delayed tasks need
	 * idleFor instead.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The system's part of a permission request: the user answers, the activity hears it. */
	private ScanActivity answerPermissions(int answer) {
		// No start() here, so nothing is granted yet and setup() itself must ask for the
		// permissions.
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
		ShadowActivity.PermissionsRequest req = shadowOf(scan).getLastRequestedPermission();
		assertEquals(scan.permissionRequestCode, req.requestCode);
		assertEquals(Arrays.asList(PERMS), Arrays.asList(req.requestedPermissions));
		// Grants in the shadow first, so any recheck made inside the callback agrees with the
		// results array.
		if (answer == PackageManager.PERMISSION_GRANTED)
			shadowOf(app).grantPermissions(PERMS);
		// Every entry gets the same answer; a mixed answer is not exercised.
		int[] results = new int[PERMS.length];
		Arrays.fill(results, answer);
		scan.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
		return scan;
	}

	@Test
	public void j2_permissionsDeniedCloseGrantedShowScanAndAgreement() {
		ScanActivity denied = answerPermissions(PackageManager.PERMISSION_DENIED);
		assertEquals(denied.getString(R.string.denied), ShadowToast.getTextOfLatestToast());
		assertTrue(denied.isFinishing());

		// This test stores no agreement, so after granting, the agreement dialog is the latest
		// dialog shown and the scan views exist.
		ScanActivity granted = answerPermissions(PackageManager.PERMISSION_GRANTED);
		assertEquals(granted.getString(R.string.agree), ShadowToast.getTextOfLatestToast());
		assertFalse(granted.isFinishing());
		assertNotNull(granted.findViewById(R.id.img_amin));
		assertNotNull(granted.findViewById(R.id.surfaceview));
		Dialog latest = ShadowDialog.getLatestDialog();
		assertTrue(latest instanceof AgreementDialog && latest.isShowing());
	}

	/**
	 * Collects from every dialog shown during the test, not only the visible ones, so a later
	 * activity that skips the dialog leaves the count unchanged.
	 */
	private static List<AgreementDialog> agreements() {
		List<AgreementDialog> found = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AgreementDialog)
				found.add((AgreementDialog) d);
		return found;
	}

	@Test
	public void j3_agreeIsStoredAndNotAskedAgain() {
		shadowOf(app).grantPermissions(PERMS);
		// No agreement is stored yet, so this first activity shows the dialog.
		Robolectric.buildActivity(ScanActivity.class).setup().get();
		AgreementDialog agreement = agreements().get(0);
		agreement.findViewById(R.id.btn_agree).performClick();
		// Runs the work posted by the click before the stored flag and the dialog are checked.
		idle();
		assertEquals("true", PrefsStore.getValue(app, "gps_service_agreement"));
		assertFalse(agreement.isShowing());

		// The second activity finds the stored flag. A count that stays at 1 proves no new
		// agreement dialog was shown.
		ScanActivity second = Robolectric.buildActivity(ScanActivity.class).setup().get();
		assertNotNull(second.findViewById(R.id.surfaceview));
		assertEquals(1, agreements().size());
	}

	@Test
	public void j4_locationOffFailsOrFixStartsFocus() {
		// With both providers off, the activity shows the GPS popup with the disabled title.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		start();
		Dialog off = ShadowDialog.getLatestDialog();
		assertTrue(off instanceof GpsPopupDialog && off.isShowing());
		assertEquals(app.getString(R.string.title_dis_gps),
				((TextView) off.findViewById(R.id.gps_title)).getText().toString());

		// GPS is on but no fix arrives. Advancing 11 s passes the 10 s limit, so the failure alert
		// appears.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		start();
		shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(failed.isShowing());
		assertEquals(app.getString(R.string.gps_failed), shadowOf(failed).getMessage().toString());

		// Third run: the popup waits for a fix, and autofocus has not started. A fix plus 500 ms
		// of clock closes the popup and starts autofocus. A non-null preview callback then means
		// frames reach the decoder.
		ScanActivity scan = start();
		ShadowCamera camera = openCamera(scan);
		Dialog finding = ShadowDialog.getLatestDialog();
		assertTrue(finding instanceof GpsPopupDialog && finding.isShowing());
		assertFalse(camera.hasRequestedAutoFocus());
		locations.simulateLocation(fix(37.5, 127.0));
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		assertFalse(finding.isShowing());
		assertTrue(camera.hasRequestedAutoFocus());
		assertNotNull(ReflectionHelpers.getField(camera, "previewCallback"));
	}

	/** An NV21 frame, grey, with the text's QR code in the middle of the scan crop, or left of it. */
	private static byte[] frame(ScanActivity scan, int w, int h, String text, boolean inCrop) throws Exception {
		// NV21 is w*h luminance bytes followed by w*h/2 chroma bytes, e.g. 640x480 gives 460800.
		// The whole buffer is set to mid-grey 128, and only Y bytes are painted after that.
		byte[] nv21 = new byte[w * h * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		if (text != null) {
			int cx = ReflectionHelpers.getField(scan, "cropX"), cy = ReflectionHelpers.getField(scan, "cropY");
			int cw = ReflectionHelpers.getField(scan, "cropWidth"), ch = ReflectionHelpers.getField(scan, "cropHeight");
			// Inside the crop, the code asks for 40 px less than the crop's shorter side and is
			// centred in the crop. Outside, it asks for cropX - 20 px and starts at (10, 10), e.g.
			// cropX 200 asks for 180 px from x 10. The outside case requires cropX above 20, and
			// both cases require the code to fit in the frame.
			int side = inCrop ? Math.min(cw, ch) - 40 : cx - 20;
			BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			int x0 = inCrop ? cx + (cw - qr.getWidth()) / 2 : 10, y0 = inCrop ? cy + (ch - qr.getHeight()) / 2 : 10;
			for (int y = 0; y < qr.getHeight(); y++)
				for (int x = 0; x < qr.getWidth(); x++)
					nv21[(y0 + y) * w + x0 + x] = qr.get(x, y) ? 0 : (byte) 255;
		}
		return nv21;
	}

	/**
	 * Waits up to 10 s for the activity's decode thread, then idles the main looper so anything
	 * the thread posted there runs before the asserts.
	 */
	private static void awaitDecode(ScanActivity scan) throws Exception {
		Thread decoder = ReflectionHelpers.getField(scan, "decodeThread");
		decoder.join(10000);
		idle();
	}

	@Test
	public void j5_codeInCropOpensResultGreyFrameOrCodeOutsideScansOn() throws Exception {
		// This last known fix is what the result intent later carries as LAT and LON.
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(37.5, 127.0));
		ScanActivity scan = start();
		ShadowCamera camera = openCamera(scan);
		// Frames are built at the camera's preview size so the crop fields match the buffer's
		// layout.
		Camera.Size size = ((ScanSurfaceView) scan.findViewById(R.id.surfaceview)).camera.getParameters().getPreviewSize();

		String link = "https://a.example/p?srno=7";
		// Neither a grey frame nor a code left of the crop may start anything. The preview
		// callback must stay set so scanning goes on.
		for (String outside : new String[] {null, link}) {
			camera.invokePreviewCallback(frame(scan, size.width, size.height, outside, false));
			awaitDecode(scan);
			assertNull(shadowOf(scan).getNextStartedActivity());
			assertNotNull(ReflectionHelpers.getField(camera, "previewCallback"));
		}

		// A code inside the crop opens the result page with the fix and the decoded link, stores
		// the link in both static fields and finishes the scan activity.
		camera.invokePreviewCallback(frame(scan, size.width, size.height, link, true));
		awaitDecode(scan);
		Intent result = shadowOf(scan).getNextStartedActivity();
		assertEquals(ResultWebChromActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(37.5, result.getDoubleExtra("LAT", 0), 1e-9);
		assertEquals(127.0, result.getDoubleExtra("LON", 0), 1e-9);
		assertEquals(link, ResultState.resultText);
		assertEquals(link, ScanActivity.resultUrl);
		assertTrue(scan.isFinishing());
	}

	@Test
	public void j6_historyAndUrlButtons() {
		ScanActivity scan = start();
		View history = scan.findViewById(R.id.history_btn);
		history.performClick();
		assertEquals(HistoryActivity.class.getName(),
				shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
		// The history button is disabled on click and enabled again within 300 ms of looper time.
		assertFalse(history.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
		assertTrue(history.isEnabled());

		scan.findViewById(R.id.urlBtn).performClick();
		Intent browse = shadowOf(scan).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse(scan.getString(R.string.txt_button_url)), browse.getData());
	}

	@Test
	public void j7_backShowsExitDialogCancelCloses() {
		ScanActivity scan = start();
		// true means the back key is consumed: the activity shows the exit dialog rather than
		// finishing.
		assertTrue(scan.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals(scan.getString(R.string.scan_activity_exit), shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // never the positive one: System.exit
		// Runs the dismissal posted by the click before the dialog is checked.
		idle();
		assertFalse(exit.isShowing());
		assertFalse(scan.isFinishing());
	}

	@Test
	public void j17_executeScreenViewGoesToTracker() {
		// The analytics stub logs the hit type and then the screen name under the Tracker tag, so
		// "Execute" must come from the screen name the activity set.
		start();
		boolean sent = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker"))
			sent |= item.msg.contains("Execute");
		assertTrue(sent);
	}
}
