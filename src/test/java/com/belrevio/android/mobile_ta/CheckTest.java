/*
 * Drives the check tab of MainActivity with the saved user E1001, GPS fixes fed through the shadow
 * LocationManager, and place names from DeviceGeocoder. The tests cover the profile and map shown,
 * waiting for a place name, the camera photo, the confirm and result dialogs, recreation partway
 * through, refusals for GPS off or a stale fix, and submit errors. What was sent is checked
 * against the server's checks list.
 */
package com.belrevio.android.mobile_ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import attendance.AttendanceServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

/**
 * With Geocoder replaced, the screen names a fix at latitude 13.75 "Road 13.75, Bangkok".
 */
@Config(shadows = DeviceGeocoder.class)
public class CheckTest extends AppTest {
	private MainActivity main;

	@After
	public void findAddressesAgain() {
		DeviceGeocoder.findsAddresses = true;
	}

	private void openCheckScreen() throws Exception {
		saveUser("E1001", "pass1001");
		// The saved user makes the launcher show MainActivity, whose first tab is the check
		// screen.
		main = (MainActivity) launch();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void reportLocation(double latitude, double longitude) throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
		// When no address is found the location text never changes, so there is nothing to wait
		// for.
		if (DeviceGeocoder.findsAddresses) {
			waitFor(() -> text(R.id.check_location_text_view).equals("Road " + latitude + ", Bangkok"));
		}
	}

	/**
	 * Answers the camera app that the check screen opened with a 1200x600 photo taken turned; with
	 * recreate, the screen is recreated first, as a rotation or low memory does meanwhile.
	 */
	private void answerCamera(boolean recreate) throws Exception {
		// Takes the camera request the screen made; its EXTRA_OUTPUT is the file the photo must be
		// written to.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		File file = new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A 1200x600 JPEG tagged ROTATE_90 must be turned to 600x1200, so a shown size of 300x600
		// proves both the scaling and the turn.
		ImageIO.write(new BufferedImage(1200, 600, BufferedImage.TYPE_INT_RGB), "jpg", file);
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		if (recreate) {
			// recreate goes through saving and restoring state, so the result below reaches the
			// new activity under the old request code.
			main = (MainActivity) launched.recreate().get();
		}
		// The result intent is empty because the photo is already in the output file.
		shadowOf(main).callOnActivityResult(started.requestCode, android.app.Activity.RESULT_OK, new Intent());
	}

	private AlertDialog latestDialog() throws Exception {
		// Dialogs appear from onPostExecute, so the looper runs until one shows.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void theScreenFollowsTheLocationAndNamesThePlace() throws Exception {
		openCheckScreen();
		// The expected texts come from E1001's row in employees.csv.
		assertEquals("Anong Srisuk", text(R.id.check_name_text_view));
		assertEquals("Belrevio Co.", text(R.id.check_company_text_view));
		assertNotNull(((ImageView) main.findViewById(R.id.check_profile_image_view)).getDrawable());
		// Before any fix, the location text reads Loading...
		assertEquals("Loading...", text(R.id.check_location_text_view));

		reportLocation(13.75, 100.5);
		// The map camera moves to the reported fix.
		LatLng target = ((MapView) main.findViewById(R.id.check_map_view)).getMap().getCameraPosition().target;
		assertEquals(13.75, target.latitude, 0);
		assertEquals(100.5, target.longitude, 0);
		// The time is shown as yyyy/MM/dd HH:mm:ss.
		assertTrue(text(R.id.check_time_text_view).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void withNoPlaceNameAfterTenSecondsACheckCanStillGo() throws Exception {
		// No address will be found, so the screen has a fix but never gets a place name.
		DeviceGeocoder.findsAddresses = false;
		openCheckScreen();
		reportLocation(13.75, 100.5);
		main.findViewById(R.id.check_check_in_button).performClick();
		// A tap before a place name arrives is refused with a toast.
		assertEquals("Please wait for the location to update.", ShadowToast.getTextOfLatestToast());

		// Ten seconds of main-looper time makes the screen stop waiting for a name, after which a
		// check can go with the location "Not available".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("Location address is not available.", text(R.id.check_location_text_view));
		main.findViewById(R.id.check_check_in_button).performClick();
		answerCamera(false);
		assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("Location: Not available"));
	}

	@Test
	public void theCameraPhotoIsResizedTurnedAndShown() throws Exception {
		openCheckScreen();
		main.findViewById(R.id.check_camera_button).performClick();
		// The camera button works without a fix, and no confirm dialog follows because only the
		// check buttons submit.
		answerCamera(false);
		Bitmap shown = ((BitmapDrawable) ((ImageButton) main.findViewById(R.id.check_camera_button)).getDrawable()).getBitmap();
		// 1200x600 turned is 600x1200, which is shown halved at 300x600.
		assertEquals(300, shown.getWidth());
		assertEquals(600, shown.getHeight());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void checkOutWithoutPhotoOpensTheCameraThenSubmits() throws Exception {
		openCheckScreen();
		reportLocation(13.75, 100.5);
		((EditText) main.findViewById(R.id.check_comment_text_field)).setText("Site visit");
		main.findViewById(R.id.check_check_out_button).performClick();
		// Check-out with no photo opens the camera first; the confirm dialog follows the camera's
		// answer.
		answerCamera(false);

		AlertDialog confirm = latestDialog();
		assertEquals("Check-out", shadowOf(confirm).getTitle().toString());
		assertTrue(shadowOf(confirm).getMessage().toString().contains("Location: Road 13.75, Bangkok\n\nComment: Site visit"));
		// Reset so that latestDialog waits for the next dialog instead of returning the confirm
		// again.
		ShadowAlertDialog.reset();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog success = latestDialog();
		assertEquals("Submit Successfully", shadowOf(success).getTitle().toString());
		// After success the loading layout is hidden, the comment is cleared and the camera button
		// shows a 96-pixel-wide image again.
		assertEquals(View.GONE, main.findViewById(R.id.check_loading_layout).getVisibility());
		assertEquals("", text(R.id.check_comment_text_field));
		assertEquals(96, ((BitmapDrawable) ((ImageButton) main.findViewById(R.id.check_camera_button)).getDrawable()).getBitmap().getWidth());

		assertEquals(1, server.checks.size());
		Map<String, Object> stored = server.checks.get(0);
		// The success message shows the date and time the server stored.
		assertEquals("Time: " + stored.get("ClockDate") + " " + stored.get("ClockTime"), shadowOf(success).getMessage().toString());
		assertEquals("E1001", stored.get("EmployeeID"));
		assertEquals("OUT", stored.get("InoutMode"));
		assertEquals("Site visit", stored.get("Remarks"));
		assertEquals("Road 13.75, Bangkok", stored.get("GpsLocation"));
		assertEquals("13.75", stored.get("GpsLat"));
		// The stored Image bytes are not empty, so the photo was sent.
		assertTrue(((byte[]) stored.get("Image")).length > 0);
	}

	@Test
	public void aRecreatedScreenKeepsThePendingPhotoAndDropsALateAnswer() throws Exception {
		openCheckScreen();
		reportLocation(13.75, 100.5);
		main.findViewById(R.id.check_check_in_button).performClick();
		// The screen is recreated between the camera request and its answer.
		answerCamera(true);
		// A single child in the content view means the restored fragment was reused rather than
		// added a second time.
		assertEquals(1, ((ViewGroup) main.findViewById(android.R.id.content)).getChildCount());
		assertEquals(300, ((BitmapDrawable) ((ImageButton) main.findViewById(R.id.check_camera_button)).getDrawable()).getBitmap().getWidth());
		// The recreated screen has had no fix since, so a check is refused until one arrives.
		assertEquals("Please wait for the location to update.", ShadowToast.getTextOfLatestToast());

		reportLocation(13.76, 100.5);
		main.findViewById(R.id.check_check_in_button).performClick();
		// Confirming starts the submit, and recreating then drops that screen while the request is
		// still running.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		main = (MainActivity) launched.recreate().get();
		// Waits until the server has stored the check and no AsyncTask is active. The final idle
		// delivers the late result, and the test passes only if delivering it to the destroyed
		// screen does not throw.
		waitFor(() -> server.checks.size() == 1 && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gpsOffAndAStalePlaceStopACheck() throws Exception {
		openCheckScreen();
		reportLocation(13.75, 100.5);
		LocationManager locationManager = app.getSystemService(LocationManager.class);
		// With the GPS provider off, a check is refused with a toast.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		main.findViewById(R.id.check_check_in_button).performClick();
		assertEquals("Please enable GPS on your device.", ShadowToast.getTextOfLatestToast());

		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Sets the fragment's private last-update time four minutes back to make the current fix
		// stale.
		Field lastUpdate = CheckFragment.class.getDeclaredField("lastLocationUpdateTime");
		lastUpdate.setAccessible(true);
		lastUpdate.set(main.getSupportFragmentManager().findFragmentById(android.R.id.content), new Date(System.currentTimeMillis() - 4 * 60 * 1000));
		main.findViewById(R.id.check_check_in_button).performClick();
		// A stale fix is refused and also resets the location to Loading..., so the next tap is
		// told to wait.
		assertEquals("The last location isn't updated.\nPlease wait for the location to update.", ShadowToast.getTextOfLatestToast());
		assertEquals("Loading...", text(R.id.check_location_text_view));
		main.findViewById(R.id.check_check_in_button).performClick();
		assertEquals("Please wait for the location to update.", ShadowToast.getTextOfLatestToast());
		// None of the refused taps opened the camera.
		assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
	}

	/**
	 * Taps check-in, confirms, and returns the error dialog's message, after asserting that the
	 * form kept its comment.
	 */
	private String submitAndGetError() throws Exception {
		// Each reset makes latestDialog wait for a newly shown dialog.
		ShadowAlertDialog.reset();
		main.findViewById(R.id.check_check_in_button).performClick();
		AlertDialog confirm = latestDialog();
		ShadowAlertDialog.reset();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog error = latestDialog();
		assertEquals("Submit Error!", shadowOf(error).getTitle().toString());
		assertEquals("Keep", text(R.id.check_comment_text_field));
		return shadowOf(error).getMessage().toString();
	}

	@Test
	public void anUnsentOrRefusedCheckSaysWhyAndKeepsTheForm() throws Exception {
		openCheckScreen();
		reportLocation(13.75, 100.5);
		main.findViewById(R.id.check_camera_button).performClick();
		// A photo is taken first, so the check-in tap goes straight to the confirm dialog.
		answerCamera(false);
		((EditText) main.findViewById(R.id.check_comment_text_field)).setText("Keep");

		// With no server listening, the submit cannot connect and reports no internet connection.
		server.stop();
		assertEquals("No internet connection.", submitAndGetError());

		Path others = Files.createTempFile("employees", ".csv");
		// The new server knows only E1002, so E1001's check is refused with the server's text and
		// nothing is stored.
		Files.write(others, "EmployeeID,Password,EmployeeName,CompanyName,Position\nE1002,p,N,C,P\n".getBytes());
		serve(new AttendanceServer(others));
		assertEquals("Unknown employee.", submitAndGetError());
		assertEquals(0, server.checks.size());
	}
}
