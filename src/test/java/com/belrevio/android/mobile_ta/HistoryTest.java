/*
 * Tests the history tab against checks that E1001 submits directly through WebService. Twelve
 * checks, with the odd-numbered ones as check-ins, give a first page of ten rows plus a loading
 * row, and that row fetches the rest when reached. Other tests cover refreshing with and without a
 * server, empty and unreadable histories, and opening CheckMapActivity or CheckPhotoActivity from
 * a row. Photos arrive later from the background, so the tests wait on each check's photo and on
 * the server's image cache.
 */
package com.belrevio.android.mobile_ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;


public class HistoryTest extends AppTest {
	private MainActivity main;
	private ListView list;

	/** Submits 12 checks through the app's web service, then opens the history tab. */
	private void openHistoryOfTwelveChecks() throws Exception {
		saveUser("E1001", "pass1001");
		WebService webService = new WebService(app);
		// Check i sits at latitude 13 + i/100, so check 12 is at 13.12, as the map test expects.
		for (int i = 1; i <= 12; i++) {
			Check check = new Check();
			check.setCheckType(i % 2 == 1 ? CheckTypeEnum.CHECK_IN : CheckTypeEnum.CHECK_OUT);
			check.setLatitude(13 + i / 100.0);
			check.setLongitude(100.5);
			check.setLocationName("Place " + i);
			check.setComment("Check " + i);
			check.setPhoto(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
			assertTrue(webService.submitCheck(check).isSuccess);
		}
		// Launching after the submits means the first load already sees all twelve checks.
		main = (MainActivity) launch();
		// Tab 1 is History.
		showTab(main, 1);
		list = (ListView) main.findViewById(android.R.id.list);
	}

	private MenuItem refreshItem() {
		// The refresh item carries an action view while loading, and the tests wait for it to
		// clear.
		return shadowOf(main).getOptionsMenu().findItem(R.id.history_refresh_button);
	}

	@Test
	public void pagesOfTenWithALoadingRowThatFetchesTheRest() throws Exception {
		openHistoryOfTwelveChecks();
		// 11 rows means ten checks plus the loading row.
		waitFor(() -> list.getAdapter().getCount() == 11);
		// Row 10 is the loading row, and its second child holds the text.
		assertEquals("Loading...", ((TextView) ((ViewGroup) list.getAdapter().getView(10, null, list)).getChildAt(1)).getText().toString());
		View row = list.getChildAt(0);
		Check newest = (Check) list.getAdapter().getItem(0);
		assertEquals(newest.getDateTimeText(), ((TextView) row.findViewById(R.id.check_row_time_text_view)).getText().toString());
		assertEquals("Place 12", ((TextView) row.findViewById(R.id.check_row_location_text_view)).getText().toString());
		assertEquals("Check 12", ((TextView) row.findViewById(R.id.check_row_comment_text_view)).getText().toString());
		assertEquals(48, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.check_row_type_image_view)).getDrawable()).getBitmap().getWidth());
		// The photo loads after the row appears; by then the server's cache entry for it must
		// already have been removed.
		waitFor(() -> newest.getPhoto() != null && !server.cachedImages.containsKey(newest.getPhotoCacheID()));
		assertEquals(newest.getPhoto(), ((BitmapDrawable) ((ImageButton) row.findViewById(R.id.check_row_photo_button)).getDrawable()).getBitmap());
		// Builds a view for the first row off screen, then reuses it for row 0, and checks that
		// the late photo for the off-screen check does not overwrite the reused view.
		int unseen = list.getLastVisiblePosition() + 1;
		Check later = (Check) list.getAdapter().getItem(unseen);
		View recycled = list.getAdapter().getView(unseen, null, list);
		list.getAdapter().getView(0, recycled, list);
		waitFor(() -> later.getPhoto() != null);
		assertEquals(newest.getPhoto(), ((BitmapDrawable) ((ImageButton) recycled.findViewById(R.id.check_row_photo_button)).getDrawable()).getBitmap());

		// Selecting the loading row fetches the next page, which holds the two remaining checks.
		list.setSelection(10);
		waitFor(() -> list.getAdapter().getCount() == 12);
		// Newest first, so the last item is check 1.
		assertEquals("Check 1", ((Check) list.getAdapter().getItem(11)).getComment());
	}

	@Test
	public void refreshShowsProgressAndReplacesTheList() throws Exception {
		openHistoryOfTwelveChecks();
		waitFor(() -> refreshItem().getActionView() == null && list.getAdapter().getCount() == 11);
		list.setSelection(10);
		waitFor(() -> list.getAdapter().getCount() == 12);

		// With the server stopped, a refresh fails and leaves all twelve rows in place.
		server.stop();
		shadowOf(main).clickMenuItem(R.id.history_refresh_button);
		assertNotNull(refreshItem().getActionView());
		waitFor(() -> refreshItem().getActionView() == null);
		assertEquals(12, list.getAdapter().getCount());

		// The same server object restarts with the checks it already stored.
		serve(server);
		list.setSelection(0);
		shadowOf(main).clickMenuItem(R.id.history_refresh_button);
		assertNotNull(refreshItem().getActionView());
		waitFor(() -> refreshItem().getActionView() == null);
		// A successful refresh replaces the list with the first page again: ten rows plus the
		// loading row.
		assertEquals(11, list.getAdapter().getCount());
		assertEquals("Check 12", ((Check) list.getAdapter().getItem(0)).getComment());

		server.stop();
		// With the server stopped, onLowMemory followed by a scroll leaves the list with no child
		// views once loading ends.
		main.onLowMemory();
		list.scrollListBy(200);
		waitFor(() -> refreshItem().getActionView() == null);
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void noChecksOrAnUnreadableOneShowNoRows() throws Exception {
		// E1002 has no checks.
		saveUser("E1002", "pass1002");
		main = (MainActivity) launch();
		showTab(main, 1);
		waitFor(() -> refreshItem().getActionView() == null);
		ListView list = (ListView) main.findViewById(android.R.id.list);
		assertEquals(0, list.getAdapter().getCount());

		Check check = new Check();
		check.setCheckType(CheckTypeEnum.CHECK_IN);
		check.setComment("Late");
		check.setPhoto(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		assertTrue(new WebService(app).submitCheck(check).isSuccess);
		// The stored time is made unreadable, and the refreshed list shows no row for that check.
		server.checks.get(0).put("ClockTime", "noon");
		shadowOf(main).clickMenuItem(R.id.history_refresh_button);
		waitFor(() -> refreshItem().getActionView() == null);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void tappingARowShowsTheCheckOnTheMap() throws Exception {
		openHistoryOfTwelveChecks();
		waitFor(() -> list.getAdapter().getCount() == 11);
		// Tapping the loading row opens nothing.
		list.performItemClick(list.getAdapter().getView(10, null, list), 10, 10);
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		list.performItemClick(list.getChildAt(0), 0, 0);
		CheckMapActivity map = next(main, CheckMapActivity.class);
		LatLng target = ((MapView) map.findViewById(R.id.check_map_map_view)).getMap().getCameraPosition().target;
		// Check 12 is at 13 + 12/100 = 13.12.
		assertEquals(13.12, target.latitude, 0);
		assertEquals(100.5, target.longitude, 0);
	}

	@Test
	public void tappingARowsPhotoOpensTheViewer() throws Exception {
		openHistoryOfTwelveChecks();
		waitFor(() -> list.getAdapter().getCount() == 11);
		Check newest = (Check) list.getAdapter().getItem(0);
		// Waits for the photo to load so that the button has one to open.
		waitFor(() -> newest.getPhoto() != null);
		list.getChildAt(0).findViewById(R.id.check_row_photo_button).performClick();
		CheckPhotoActivity viewer = next(main, CheckPhotoActivity.class);
		assertEquals("Check Image", viewer.getActionBar().getTitle().toString());
		assertNotNull(((ImageView) viewer.findViewById(R.id.activity_check_photo_image_view)).getDrawable());
	}
}
