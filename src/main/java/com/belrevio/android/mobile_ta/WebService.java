/*
 * Each public call builds its fields in a Uri.Builder, POSTs them through request to the service
 * address plus a path, and parses the answer. login returns a User. submitCheck sends one check,
 * with the photo as base64 JPEG, and reports success or the refusal. getCheckHistory makes a Check
 * from each element of a JSON array. requestRemovingImage ignores the answer. Calls made on behalf
 * of an employee take the ID from the user held by UserManager, so a user must be loaded first.
 */
package com.belrevio.android.mobile_ta;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Calls the attendance server whose address is the web_service_url setting. Requests are form
 * encoded, answers are JSON; a refused request answers {"Error": text}. A server that can't be
 * reached throws an IOException.
 */
public class WebService {
	private final Context context;
	private final String serviceUrl;

	public WebService(Context context) {
		this.context = context;
		// The address is read once, so a changed setting reaches only new instances.
		this.serviceUrl = context.getString(R.string.web_service_url);
	}

	/**
	 * Gives back the employee without a profile image, or throws an Exception whose message is
	 * the server's error.
	 */
	public User login(String employeeID, String password) throws Exception {
		JSONObject answer = new JSONObject(request("/login", new Uri.Builder()
				.appendQueryParameter("EmployeeID", employeeID)
				.appendQueryParameter("Password", password)));
		// Error is checked first; a success answer that lacks any of the four fields makes
		// getString throw a JSONException.
		if (answer.has("Error")) {
			throw new Exception(answer.getString("Error"));
		}
		// The profile image is left null here.
		return new User(answer.getString("EmployeeID"), answer.getString("EmployeeName"),
				answer.getString("CompanyName"), answer.getString("Position"));
	}

	public CheckSubmitResult submitCheck(Check check) throws Exception {
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		// With no photo the stream stays empty, so Image is sent as an empty base64 string.
		if (check.getPhoto() != null) {
			// JPEG at quality 90 of 100.
			check.getPhoto().compress(Bitmap.CompressFormat.JPEG, 90, photo);
		}
		// A null location name is sent as an empty value.
		String locationName = check.getLocationName() != null ? check.getLocationName() : "";
		JSONObject answer = new JSONObject(request("/checks", employee()
				.appendQueryParameter("InoutMode", check.getCheckTypeForSubmit())
				.appendQueryParameter("ClockDate", check.getDateText())
				.appendQueryParameter("ClockTime", check.getTimeText())
				.appendQueryParameter("Remarks", check.getComment())
				.appendQueryParameter("GpsLat", String.valueOf(check.getLatitude()))
				.appendQueryParameter("GpsLong", String.valueOf(check.getLongitude()))
				.appendQueryParameter("GpsLocation", locationName)
				.appendQueryParameter("Image", Base64.encodeToString(photo.toByteArray(), Base64.NO_WRAP))));
		CheckSubmitResult result = new CheckSubmitResult();
		// Success means only that the answer has no Error key. optString gives "" for a missing
		// key, so after a success error is "", and after a refusal time is "".
		result.isSuccess = !answer.has("Error");
		result.time = answer.optString("Time");
		result.error = answer.optString("Error");
		return result;
	}

	/**
	 * The logged-in employee's checks from startIndex to endIndex, 1-based and inclusive, newest
	 * first.
	 */
	public ArrayList<Check> getCheckHistory(int startIndex, int endIndex) throws Exception {
		// For example, 1 and 10 ask for the ten newest checks, and 11 and 20 ask for the next
		// page.
		JSONArray answer = new JSONArray(request("/history", employee()
				.appendQueryParameter("StartIndex", String.valueOf(startIndex))
				.appendQueryParameter("EndIndex", String.valueOf(endIndex))));
		ArrayList<Check> checks = new ArrayList<Check>();
		for (int i = 0; i < answer.length(); i++) {
			checks.add(new Check(answer.getJSONObject(i)));
		}
		return checks;
	}

	public void requestRemovingImage(String imageCacheID) throws Exception {
		request("/images/remove", new Uri.Builder().appendQueryParameter("ImageCacheId", imageCacheID));
	}

	/**
	 * A user must be loaded; with none, user.getEmployeeID() throws a NullPointerException.
	 */
	private Uri.Builder employee() {
		User user = UserManager.getInstance(context).user;
		return new Uri.Builder().appendQueryParameter("EmployeeID", user.getEmployeeID());
	}

	/**
	 * Timeouts are 10 s to connect and 30 s to read. A timeout or a refused connection comes out
	 * as an IOException, which LoginActivity reports as no connection.
	 */
	private String request(String path, Uri.Builder form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl + path).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.build().getEncodedQuery().getBytes("UTF-8"));
			out.close();
			// Status codes of 400 and above are read from the error stream, so the caller still
			// gets the server's JSON body instead of getInputStream throwing.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Bytes are collected until the stream ends and are then decoded as UTF-8 all at once,
			// so a character split across two buffers still decodes intact.
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			// disconnect runs even when writing or reading throws.
			connection.disconnect();
		}
	}
}
