/*
 * Checks the form, then runs a LoginTask that calls WebService.login off the main thread. On
 * success the task puts the returned user into the shared UserManager, saves it, starts
 * MainActivity and finishes, so Back does not return to the login screen. On failure it shows the
 * error text in a dialog. The latest task is kept in a field so that onDestroy can cancel it.
 */
package com.belrevio.android.mobile_ta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

/**
 * Asks for the employee ID and password, has the server check them, then saves the user and opens
 * the main screen.
 */
public class LoginActivity extends Activity {
	private EditText employeeIDEditText;
	private EditText passwordEditText;
	private LoginTask loginTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		employeeIDEditText = (EditText) findViewById(R.id.login_employee_id_edit_text);
		passwordEditText = (EditText) findViewById(R.id.login_password_edit_text);
		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The ID is trimmed, so an ID of only spaces counts as empty; the password is used
				// exactly as typed.
				String employeeID = employeeIDEditText.getText().toString().trim();
				String password = passwordEditText.getText().toString();
				if (employeeID.equals("") || password.equals("")) {
					Toast.makeText(LoginActivity.this, "Please enter your employee ID and password.", Toast.LENGTH_SHORT).show();
				} else {
					// Each tap starts a new task and overwrites the field, so onDestroy cancels
					// only the latest one.
					loginTask = new LoginTask(employeeID, password);
					loginTask.execute();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// A screen left or recreated while logging in can show no answer.
		if (loginTask != null) {
			// With false, a request already running is not interrupted, but AsyncTask then calls
			// onCancelled instead of onPostExecute, so no dialog or activity start follows.
			loginTask.cancel(false);
		}
		super.onDestroy();
	}

	/**
	 * A null result comes with error: the server's refusal, or no connection.
	 */
	public class LoginTask extends AsyncTask<Void, Void, User> {
		/**
		 * error is set on the background thread and read in onPostExecute, which AsyncTask runs
		 * only after doInBackground has returned.
		 */
		private String employeeID, password, error;

		public LoginTask(String employeeID, String password) {
			this.employeeID = employeeID;
			this.password = password;
		}

		@Override
		protected User doInBackground(Void... v) {
			try {
				return new WebService(LoginActivity.this).login(employeeID, password);
			} catch (IOException ex) {
				error = "No internet connection.";
			} catch (Exception ex) {
				error = ex.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(User user) {
			if (user == null) {
				new AlertDialog.Builder(LoginActivity.this).setTitle("Login Error!").setMessage(error)
						.setNeutralButton("OK", null).show();
				return;
			}
			UserManager userManager = UserManager.getInstance(LoginActivity.this);
			// MainActivity checks hasUser on this same instance when it starts, so the user is set
			// here before the screen opens.
			userManager.user = user;
			userManager.saveUserSetting(LoginActivity.this);
			startActivity(new Intent(LoginActivity.this, MainActivity.class));
			finish();
		}
	}
}
