/*
 * Base class for the app's Robolectric tests. Before each test it clears the UserManager singleton
 * and starts an AttendanceServer loaded from the employees file; after each test it stops that
 * server. The helpers launch the launcher activity, fill in the login form, switch tabs and follow
 * started activities. They also spin the main looper while AsyncTask work runs on real threads, so
 * a test can wait for the results of real HTTP calls.
 */
package com.belrevio.android.mobile_ta;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;


import attendance.AttendanceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the stand-in attendance server, started on the port of
 * the web_service_url setting. Each test gets a fresh server and no loaded user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;
	/**
	 * serve replaces this field, so a test can swap servers partway through, and stopServer stops
	 * whichever server is current.
	 */
	protected AttendanceServer server;
	/** The launched activity's controller, to recreate it as a rotation or low memory does. */
	protected ActivityController<? extends Activity> launched;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Cleared first so that a user loaded by an earlier test does not carry over; the saved
		// setting itself is left as it is.
		forgetUser();
		serve(new AttendanceServer(Paths.get("stubs/server/attendance/employees.csv")));
	}

	/** Starts the given stand-in server on the port of the web_service_url setting. */
	protected void serve(AttendanceServer attendanceServer) throws Exception {
		server = attendanceServer;
		// Only the setting's port is used; URI.getPort gives -1 when the setting names no port.
		server.start(URI.create(app.getString(R.string.web_service_url)).getPort());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the app as the launcher does. */
	protected Activity launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the launch intent, so the test follows whichever activity the
		// manifest marks as the launcher.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible, so the activity comes back
		// fully shown.
		launched = Robolectric.buildActivity(launcher, intent).setup();
		return launched.get();
	}

	/** Types the employee ID and password into the login screen and taps Login. */
	protected void typeAndLogin(Activity login, String employeeID, String password) {
		((EditText) login.findViewById(R.id.login_employee_id_edit_text)).setText(employeeID);
		((EditText) login.findViewById(R.id.login_password_edit_text)).setText(password);
		login.findViewById(R.id.login_button).performClick();
	}

	/** Shows the main screen's tab as a tap on it does. */
	protected void showTab(FragmentActivity main, int tab) {
		main.getActionBar().selectTab(main.getActionBar().getTabAt(tab));
		// Tab selection commits fragment transactions that run later; executing the pending ones
		// makes the new tab's views findable at once.
		main.getSupportFragmentManager().executePendingTransactions();
	}

	/** Starts the activity that the given one started last, as the system would. */
	protected <T extends Activity> T next(Activity from, Class<T> expected) {
		// getNextStartedActivity also takes the intent off the shadow's queue, so each intent is
		// followed only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		ActivityController<T> controller = Robolectric.buildActivity(expected, intent);
		return controller.setup().get();
	}

	/** Runs the main looper until the condition holds, while background tasks work. */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The wait gives up after 10 s by failing the assertion.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling runs posted main-thread work such as onPostExecute; the short sleep gives the
			// background threads time to progress.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Saves a user the way LoginActivity does, then forgets it so the app reads it back. */
	protected void saveUser(String employeeID, String password) throws Exception {
		UserManager userManager = UserManager.getInstance(app);
		// This calls the live server, so serve must already have run.
		userManager.user = new WebService(app).login(employeeID, password);
		userManager.saveUserSetting(app);
		forgetUser();
	}

	/** Drops the loaded UserManager, as a restart of the app does. */
	protected void forgetUser() throws Exception {
		// Reflection sets the private static _instance to null, so the next getInstance builds a
		// fresh manager.
		Field instance = UserManager.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
