package com.belrevio.android.mobile_ta;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app from its launcher under Robolectric, against the stand-in server, and prints what
 * each screen shows. With -Demployee=ID -Dpassword=PASSWORD it logs in first (README).
 */
public class Launch extends AppTest {
	@Test
	public void start() throws Exception {
		Activity screen = launch();
		if (screen.isFinishing()) {
			screen = next(screen, LoginActivity.class);
			show(screen);
			if (System.getProperty("employee") == null) {
				return;
			}
			typeAndLogin(screen, System.getProperty("employee"), System.getProperty("password", ""));
			Activity login = screen;
			waitFor(() -> login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
			if (!login.isFinishing()) {
				System.out.println("Login refused: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
				return;
			}
			screen = next(login, MainActivity.class);
		}
		ActionBar actionBar = screen.getActionBar();
		for (int tab = 0; tab < actionBar.getTabCount(); tab++) {
			showTab((FragmentActivity) screen, tab);
			System.out.println("[tab " + actionBar.getTabAt(tab).getText() + "]");
			show(screen);
		}
	}

	private void show(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName() + " (" + screen.getActionBar().getTitle() + ")");
		print(screen.getWindow().getDecorView());
	}

	private void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + ": " + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else {
			System.out.println("  " + view.getClass().getSimpleName());
		}
	}
}
