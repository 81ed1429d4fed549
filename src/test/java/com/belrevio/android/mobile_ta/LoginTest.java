package com.belrevio.android.mobile_ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {
	private LoginActivity loginScreen() throws Exception {
		return next(launch(), LoginActivity.class);
	}

	@Test
	public void emptyFieldIsRefusedWithAMessage() throws Exception {
		LoginActivity login = loginScreen();
		typeAndLogin(login, "E1001", "");
		assertEquals("Please enter your employee ID and password.", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheServersError() throws Exception {
		LoginActivity login = loginScreen();
		typeAndLogin(login, "E1001", "wrong");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Invalid employee ID or password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(login.isFinishing());
		assertFalse(UserManager.getInstance(app).hasUser());
	}

	@Test
	public void loginOpensMainAndTheUserSurvivesARestart() throws Exception {
		LoginActivity login = loginScreen();
		typeAndLogin(login, "E1001", "pass1001");
		waitFor(login::isFinishing);
		assertNotNull(next(login, MainActivity.class).getActionBar().getTabAt(0));

		forgetUser();
		Activity main = launch();
		assertFalse(main.isFinishing());
		User user = UserManager.getInstance(app).user;
		assertEquals("Anong Srisuk", user.getEmployeeName());
		Bitmap image = user.getProfileImage();
		assertEquals(96, image.getWidth());
		assertEquals(96, image.getHeight());
	}

	@Test
	public void profileShowsTheUserAndLogoutAsksFirst() throws Exception {
		saveUser("E1002", "pass1002");
		MainActivity main = (MainActivity) launch();
		showTab(main, 2);
		assertEquals("Kittipong Chaiya", ((TextView) main.findViewById(R.id.profile_name_text_view)).getText().toString());
		assertEquals("E1002", ((TextView) main.findViewById(R.id.profile_employee_id_text_view)).getText().toString());
		assertEquals("Belrevio Co.", ((TextView) main.findViewById(R.id.profile_company_text_view)).getText().toString());
		assertEquals("Sales Representative", ((TextView) main.findViewById(R.id.profile_position_text_view)).getText().toString());
		assertNotNull(((ImageView) main.findViewById(R.id.profile_profile_image_view)).getDrawable());

		main.findViewById(R.id.profile_logout_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !confirm.isShowing());
		assertTrue(UserManager.getInstance(app).hasUser());
		assertNull(shadowOf(main).getNextStartedActivity());

		main.findViewById(R.id.profile_logout_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(main::isFinishing);
		next(main, LoginActivity.class);
		forgetUser();
		assertTrue(launch().isFinishing());
	}
}
