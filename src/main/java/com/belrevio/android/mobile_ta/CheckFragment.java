/*
 * Runs a check-in/check-out screen: it shows the user's name, company, time, profile picture and a
 * map, follows the device position through the map's location callback, and turns each position
 * into an address on a background task. The in and out buttons lead to validateAndSubmitCheck,
 * which may open the camera first; the camera result goes back into validation when pendingCheck
 * records which button started it, and the confirmation dialog leads to submitCheck and a web
 * service call. The callbacks share check, lastLocationUpdateTime and isLocationTimeout, and a
 * delayed handler message marks the address as unavailable if none has arrived about ten seconds
 * after a position update. onResume must run before the map and locationManager exist.
 */
package com.belrevio.android.mobile_ta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CheckFragment extends Fragment implements GoogleMap.OnMyLocationChangeListener, TextView.OnEditorActionListener {	
	
	/* private field */
	private GoogleMap map;
	/**
	 * Replaced by a new task on every position update, so several lookups can be running at once.
	 */
	private ReverseGeocodingTask reverseGeocodingTask;
	/**
	 * CHECK_IN or CHECK_OUT while the camera was opened by a check button; UNKNOWN_CHECK_TYPE
	 * otherwise, so a returning photo does not start a submission.
	 */
	private CheckTypeEnum pendingCheck;
	/**
	 * Time of the last successful address lookup; validation compares it with the three-minute
	 * limit.
	 */
	private Date lastLocationUpdateTime;
	private Context context;
	private Uri imageUri;
	private User currentUser;
	private LocationManager locationManager;
	/**
	 * Set by the handler when no address arrived in time, which lets a check go ahead without a
	 * location name.
	 */
	private boolean isLocationTimeout;
	
	/* private view */
	private ImageView profileImageView;
	private ImageButton cameraButton;
	private ImageButton checkInButton;
	private ImageButton checkOutButton;
	private MapView mapView;
	private View loadingView;
	private EditText commentEditText;

	private Check check;
	private TextView employeeNameTextView;
	private TextView companyTextView;
	private TextView timeTextView;
	private TextView locationNameTextView;
	
	/* const */
	private final int CAMERA_REQUEST_CODE = 101;
	/**
	 * Smallest target side in pixels for decoding the camera photo; see getResizedImage for how it
	 * becomes a sample size.
	 */
	private final int MAX_IMAGE_SIZE = 300;
	/**
	 * Example: last address at 10:00 and a submit at 10:04 give a limit of 10:01, so the address
	 * counts as stale.
	 */
	private final int ACCEPTABLE_DELAY_MINUTE = 3;
	private final int REQUEST_GOOGLE_SERVICE_CODE = 10110;
	/**
	 * Map centre used when the network provider has no last known position.
	 */
	private final double MAP_DEFAULT_LATITUDE = 13.776060104370117;
	private final double MAP_DEFAULT_LONGITUDE = 100.54470825195312;
	/**
	 * Handler message code for the location timeout.
	 */
	private final int LOCATION_TIME_OUT_EVENT = 10100;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// The activity context is kept for toasts, system services and background tasks.
		context = this.getActivity();
		UserManager manager = UserManager.getInstance(context);
		// onCreateView reads this user's name, company and profile image, so it must be set here.
		this.currentUser = manager.user;
		this.isLocationTimeout = false;
		// Each screen starts with an empty check; clearCheck replaces it after a successful
		// submit.
		this.check = new Check();
		this.pendingCheck = CheckTypeEnum.UNKNOWN_CHECK_TYPE;
		// A screen recreated while the camera app was open takes the photo's file and the pending
		// check back.
		if (savedInstanceState != null) {
			this.imageUri = savedInstanceState.getParcelable("imageUri");
			this.pendingCheck = (CheckTypeEnum) savedInstanceState.getSerializable("pendingCheck");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys must match the ones read back in onCreate.
		outState.putParcelable("imageUri", imageUri);
		outState.putSerializable("pendingCheck", pendingCheck);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentCheckView;
		// Any failure while building the view is logged and the fragment returns a null view.
		try{
			fragmentCheckView = inflater.inflate(R.layout.fragment_check, container, false);
			/* create loading view */
			loadingView = fragmentCheckView.findViewById(R.id.check_loading_layout);

			/* get employee name */
			employeeNameTextView = (TextView) fragmentCheckView.findViewById(R.id.check_name_text_view);
			employeeNameTextView.setText(currentUser.getEmployeeName());
			
			/* get company name */
			companyTextView = (TextView) fragmentCheckView.findViewById(R.id.check_company_text_view);
			companyTextView.setText(currentUser.getCompanyName());
			
			/* show time*/
			timeTextView = (TextView) fragmentCheckView.findViewById(R.id.check_time_text_view);
			timeTextView.setText(check.getDateTimeText());
			
			/* show location name */
			locationNameTextView = (TextView) fragmentCheckView.findViewById(R.id.check_location_text_view);
			locationNameTextView.setText("Loading...");
			
			commentEditText = (EditText) fragmentCheckView.findViewById(R.id.check_comment_text_field);
			commentEditText.setOnEditorActionListener(this);
			// The Done key is handled in onEditorAction, which only hides the keyboard.
			commentEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			

			/* get a profile image */
			profileImageView = (ImageView) fragmentCheckView.findViewById(R.id.check_profile_image_view);
			profileImageView.setImageBitmap(currentUser.getProfileImage());
		
			/* press "cameraButton" to open camera and take an image*/
			cameraButton = (ImageButton) fragmentCheckView.findViewById(R.id.check_camera_button);
			cameraButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A photo taken from this button alone must not resume a submission.
					pendingCheck = CheckTypeEnum.UNKNOWN_CHECK_TYPE;
					openCamera();	
				}
			});
			
			/* press "checkInButton" to check in */
			checkInButton = (ImageButton) fragmentCheckView.findViewById(R.id.check_check_in_button);
			checkInButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The type is set before pendingCheck so that a return from the camera
					// continues with the chosen type.
					check.setCheckType(CheckTypeEnum.CHECK_IN);
					pendingCheck = CheckTypeEnum.CHECK_IN;
					validateAndSubmitCheck();
				}
			});
			
			/* press "checkOutButton" to check out */
			checkOutButton = (ImageButton) fragmentCheckView.findViewById(R.id.check_check_out_button);
			checkOutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					check.setCheckType(CheckTypeEnum.CHECK_OUT);
					pendingCheck = CheckTypeEnum.CHECK_OUT;
					validateAndSubmitCheck();
				}
			});
			
			mapView = (MapView) fragmentCheckView.findViewById(R.id.check_map_view);
			// MapView needs every lifecycle event forwarded, starting with this one; the other
			// overrides below forward the rest.
			mapView.onCreate(savedInstanceState);
		}catch(Exception exception){
			exception.printStackTrace();
			fragmentCheckView = null;
		}
		return fragmentCheckView;
	}
	
	/* check whether every field is valid */
	public void validateAndSubmitCheck(){
		// The comment is read at submit time, so text typed after the last submit is included.
		check.setComment(commentEditText.getText().toString());
		
		// check the delay of location update
		Calendar now = Calendar.getInstance();
		now.add(Calendar.MINUTE, -ACCEPTABLE_DELAY_MINUTE);
		Date acceptableTime = now.getTime();
		
		// check gps status
		if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			Toast.makeText(context, "Please enable GPS on your device.", Toast.LENGTH_SHORT).show();
		}
		// check whether the location is available or it is time out
		else if ((lastLocationUpdateTime != null && 
				check.getLocationName() != null &&
				!check.getLocationName().equals("")) ||
				isLocationTimeout) {
			// the location is old
			if (lastLocationUpdateTime != null && lastLocationUpdateTime.before(acceptableTime)) {
				// Resetting all three fields makes the user wait for a fresh lookup before the
				// next attempt.
				locationNameTextView.setText("Loading...");
				lastLocationUpdateTime = null;
				isLocationTimeout = false;
				check.setLocationName(null);
				Toast.makeText(context, "The last location isn't updated.\nPlease wait for the location to update.", Toast.LENGTH_SHORT).show();
			}
			// the location is current
			else {
				// check whether a check imge exists, open camera if not exist.
				if (check.getPhoto() == null) {
					// The photo comes first; onActivityResult calls this method again because
					// pendingCheck is set.
					openCamera();
				}
				// confirm the check details
				else {
					showSubmitConfirmDialog();
				}
			}
		}
		// location is not available
		else {
			Toast.makeText(context, "Please wait for the location to update.", Toast.LENGTH_SHORT).show();
		}		
	}
	
	/* show details of the check and call submitCheck() when "SUBMIT" button is pressed */
	public void showSubmitConfirmDialog(){
		String dialogTitle = check.getCheckTypeText();
		// A timed-out check can reach here without an address, shown as "Not available".
		String dialogLocation = check.getLocationName() != null ? check.getLocationName() : "Not available";
		String dialogMessage = String.format("Time: %s %s\n\nLocation: %s\n\nComment: %s", check.getDateText(), check.getTimeText(), dialogLocation, check.getComment());
		
		AlertDialog.Builder submitDialogBuilder = new AlertDialog.Builder(getActivity());
		submitDialogBuilder.setTitle(dialogTitle);
		submitDialogBuilder.setMessage(dialogMessage);
		submitDialogBuilder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				submitCheck();
			}
		});
		submitDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {/* empty function */}
		});
		submitDialogBuilder.show();
	}
	
	public void submitCheck(){

		// The loading overlay stays up until one of the result dialogs hides it.
		loadingView.setVisibility(View.VISIBLE);
		// The task keeps its own reference, so clearCheck replacing the field later does not
		// change what is being sent.
		new SubmitCheckTask(this.context, this.check).execute();
	}

	/**
	 * An inner class so that onPostExecute can reach the fragment's dialogs and clearCheck on the
	 * main thread.
	 */
	public class SubmitCheckTask extends AsyncTask<Void, Void, CheckSubmitResult>{
		private Context context;
		private Check check;
		
		public SubmitCheckTask(Context context, Check check){
			this.context = context;
			this.check = check;
		}
		
		protected CheckSubmitResult doInBackground(Void... tasks){
			WebService webService = new WebService(this.context);
			CheckSubmitResult result = null;
			try{
				// Any exception leaves the result null, which onPostExecute reports as a
				// connection failure.
				result = webService.submitCheck(this.check);
			}catch (Exception ex){
				ex.printStackTrace();
			}
			return result;
		}
		
		protected void onPostExecute(CheckSubmitResult submitResult){
			// After the screen is left or recreated, this fragment has no activity to show on.
			if (getActivity() == null){
				return;
			}
			if (submitResult != null){
				if (submitResult.isSuccess)
				{
					showSubmitSuccessDialog(submitResult);
					// The check is cleared only on success, so a failed check keeps its photo and
					// comment for a retry.
					clearCheck();
				}
				else{
					showSubmitErrorDialog(submitResult);
				}
			}
			else{
				showSubmitErrorDialog("No internet connection.");
			}
		}
		
		/**
		 * Nothing to undo on cancel; the overlay is not hidden here.
		 */
		protected void onCancelled(){
			
		}
	}
	
	private void showSubmitSuccessDialog(CheckSubmitResult result){
		loadingView.setVisibility(View.GONE);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
		dialogBuilder.setTitle("Submit Successfully");
		dialogBuilder.setMessage(String.format("Time: %s", result.time));
		dialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {/* empty function */}
		});
		dialogBuilder.show();
	}
	
	private void showSubmitErrorDialog(CheckSubmitResult result){
		loadingView.setVisibility(View.GONE);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
		dialogBuilder.setTitle("Submit Error!");
		dialogBuilder.setMessage(result.error);
		dialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {/* empty function */}
		});
		dialogBuilder.show();
	}
	
	private void showSubmitErrorDialog(String error){
		loadingView.setVisibility(View.GONE);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
		dialogBuilder.setTitle("Submit Error!");
		dialogBuilder.setMessage(error);
		dialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {/* empty function */}
		});
		dialogBuilder.show();
	}
	
	/* Clear every field except employee and company name */
	private void clearCheck(){
		// Name and company stay because they are set once in onCreateView; lastLocationUpdateTime
		// and isLocationTimeout are not touched.
		this.check = new Check();
		pendingCheck = CheckTypeEnum.UNKNOWN_CHECK_TYPE;
		
		// clear picture
		cameraButton.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.camera_button));
		
		// clear comment
		commentEditText.setText("");
	}
	
	/* load and open camera */
	public void openCamera(){
		// The camera app writes the full-size photo to the file given in EXTRA_OUTPUT instead of
		// returning a thumbnail.
		Intent cameraIntent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
		
		String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/mobile-ta/";
		File file = new File(dirPath);
        file.mkdirs();
        // The same file name is used every time, so each photo overwrites the previous one.
        String path = dirPath + "cameraImage.jpg";
        File imageFile = new File(path);
        // Stored in a field so onActivityResult can find the file and onSaveInstanceState can keep
        // it across recreation.
        imageUri = Uri.fromFile(imageFile);
      	cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
      	startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
	}

	
	/* save location to this check if the location has update */
	public void locationUpdated(Location newLocation){
		
		// save latitude and longitude
		double myLatitude = newLocation.getLatitude();
		double myLongitude = newLocation.getLongitude();
		// Coordinates are stored at once, while the name and time follow only when the address
		// lookup succeeds.
		this.check.setLatitude(myLatitude);
		this.check.setLongitude(myLongitude);
		
		// allow GeocoderTask to get the location name and update the screen to show the location name
		reverseGeocodingTask = new ReverseGeocodingTask(this.context);
		// The lookup runs off the main thread; its result arrives in
		// ReverseGeocodingTask.onPostExecute.
		reverseGeocodingTask.execute(newLocation);
		
		// Every update without an address queues another timeout message; the handler's
		// isLocationTimeout check lets only the first one act.
		if (this.check.getLocationName() == null) {
			Message msg = locationTimeoutHandler.obtainMessage(LOCATION_TIME_OUT_EVENT);
			locationTimeoutHandler.sendMessageDelayed(msg, 10000);
		}
	}
	
	/**
	 * Used once when the map is set up, before any position update has arrived.
	 */
	private void moveMapToDefaultLocation(){
		/* get last location */
		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		LatLng myLocation;
		if (location != null){
			myLocation = new LatLng(location.getLatitude(), location.getLongitude());
		}
		else{
			// Without a network fix the map opens at the fixed default coordinates.
			myLocation = new LatLng(MAP_DEFAULT_LATITUDE, MAP_DEFAULT_LONGITUDE);
		}
		
		/* move map to current location */
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(myLocation, 15);
		// map.moveCamera needs the map from onResume; a failure here is caught there.
		map.moveCamera(cameraUpdate);
	}
	
	/* update information on the sreen */
	public void updateDisplay(){
		
		// move camera to the new location
		try{
			// If map was never obtained or the move fails, the error is logged and the text fields
			// below still update.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(check.getLatitude(), check.getLongitude()), 15);
			map.moveCamera(cameraUpdate);
		}catch(Exception exception){
			exception.printStackTrace();
		}
		// update time display
		timeTextView.setText(check.getDateTimeText());
		
		// show location name
		locationNameTextView.setText(check.getLocationName());
	}
	
	/* compress and resize the image size to (MAX_IMAGE_SIZE * MAX_IMAGE_SIZE) pixels */
	private Bitmap getResizedImage(String imagePath) {
		// resized image size (pixel)
		int targetW = MAX_IMAGE_SIZE;
		// Both targets are equal, so the smaller whole-number ratio of the two sides decides the
		// scale.
		int targetH = MAX_IMAGE_SIZE;
		
		Bitmap resizedImage;
		
		try{
			/* get image information */
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// The first decode only reads the dimensions and allocates no pixels.
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, bmOptions);
			int photoW = bmOptions.outWidth;
			int photoH = bmOptions.outHeight;
		
			/* resize image by setting a scale factor */
			int scaleFactor = Math.min(photoW/targetW, photoH/targetH);
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			// Lets the system reclaim the pixel memory under pressure on older Android versions.
			bmOptions.inPurgeable = true;
		
			/* save resized image */
			resizedImage = BitmapFactory.decodeFile(imagePath, bmOptions);
		}catch(Exception exception){
			exception.printStackTrace();
			resizedImage = null;
		}
		
		// Null on a decode failure; BitmapFactory can also return null for a file it cannot read.
		return resizedImage;
	}
	
	/* get the file path behind a content URI */
	public String getRealPathFromURI(Uri contentUri) {
		// Reads the DATA column from the first row of the content provider's result.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}
	
	/* rotate image by photo orientation */
	public Bitmap rotateImage(Bitmap image, int degree){
		// rotate the image by specific degree
		Matrix matrix = new Matrix();
		// A 90 or 270 degree turn swaps width and height; the result is a new bitmap.
		matrix.postRotate(degree);
		return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
	}
	
	/* Result got from camera application */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Any failure, such as an unreadable file or EXIF data, is logged and the photo is
		// dropped.
		try{
			// if the camera's photo is ready
			if (requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {	
				// get a real path to the camera's photo
				String imagePath = imageUri.getEncodedPath();
				
				// get resized image
				Bitmap image = getResizedImage(imagePath);
				
				// rotate the image by photo orientation
				ExifInterface exif = new ExifInterface(imagePath);
				// Defaults to normal orientation. Any value other than the three rotations,
				// including the flips, is left unrotated.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				switch(orientation) {
				    case ExifInterface.ORIENTATION_ROTATE_90:
				        image = rotateImage(image, 90);
				        break;
				    case ExifInterface.ORIENTATION_ROTATE_180:
				        image = rotateImage(image, 180);
				        break;
				    case ExifInterface.ORIENTATION_ROTATE_270:
				        image = rotateImage(image, 270);
				        break;
				}
		
				// set the check's photo to the chosen photo 
				if (image != null){
					this.check.setPhoto(image);
					// The camera button shows the new photo as its image.
					cameraButton.setImageBitmap(this.check.getPhoto());
			
					// if the camera was opened by a check in/out button, continue with the submission
					if (pendingCheck != CheckTypeEnum.UNKNOWN_CHECK_TYPE){
						validateAndSubmitCheck();
					}
				}
			}
		}catch(Exception exception){
			exception.printStackTrace();
		}
	}

	/**
	 * Turns one position into a single address line; the fragment's check and text fields are only
	 * touched in onPostExecute on the main thread.
	 */
	private class ReverseGeocodingTask extends AsyncTask<Location, Void, String>{
		Context mContext;
		
		public ReverseGeocodingTask(Context context){
			super();
			mContext = context;
		}
		
		@Override
		protected String doInBackground(Location... params) {
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
			
			// get location from params
			Location loc = params[0];
			List<Address> addresses = null;
			
			try{
				// At most one result is asked for.
				addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
				// if got 1 address, format the address into String
				if(addresses != null && addresses.size()>0){
					Address address = addresses.get(0);
					StringBuilder strReturnedAddress = new StringBuilder();
					// Address lines are joined with ", ", so lines "A" and "B" become "A, B".
					for(int i=0; i<=address.getMaxAddressLineIndex(); i++){
						strReturnedAddress.append(address.getAddressLine(i));
						if(i < address.getMaxAddressLineIndex()){
							strReturnedAddress.append(", ");
						}
					}
					return strReturnedAddress.toString();
				}
			}catch (IOException e) {
				e.printStackTrace();
			}
			// Null when no address was found or the lookup failed.
			return null;
		}
		
		protected void onPostExecute(String locationName){
			// Only a non-empty name stamps the check time and lastLocationUpdateTime, which starts
			// the three-minute freshness window.
			if(locationName != null && !locationName.equals("")){
				check.setLocationName(locationName);
				Calendar calendar = Calendar.getInstance();
				check.setDateTime(calendar.getTime());
				lastLocationUpdateTime = calendar.getTime();
				updateDisplay();
			}else if (locationName == null)
			{
				// An empty name shows nothing; only a null result gives this message.
				Toast.makeText(context, "Mobile-TA cannot get a location name, location service is disable\nRestart the device could fix the problem."
						, Toast.LENGTH_LONG).show();
			}
		}
		
	};
	
	@Override
	public void onMyLocationChange(Location lastKnownLocation) {
		// The map calls this for every position change once setMyLocationEnabled is on.
		locationUpdated(lastKnownLocation);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		 if (actionId == EditorInfo.IME_ACTION_DONE) {
			 InputMethodManager in = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			 in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		 }
		 // Returning true consumes every editor action, not only Done.
		 return true;
	}

	@Override
	public void onPause(){
		if(mapView != null)
		{
			mapView.onPause();
		}
		super.onPause();
	}
	
	@Override
	public void onResume(){

		// The map is set up once; a later resume only forwards the event to MapView.
		if (map == null)
		{
			int googlePlayServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context);
			if (googlePlayServicesStatus ==  ConnectionResult.SUCCESS){
				
				/* get map */
				map = mapView.getMap();
				
				/* disable default location button */
				map.getUiSettings().setMyLocationButtonEnabled(false);
				
				/* set on location change listener */
				map.setMyLocationEnabled(true);
				// This registration is what drives locationUpdated.
				map.setOnMyLocationChangeListener(this);
				
				/* view a map at default location */
				try{
					MapsInitializer.initialize(this.context);
					// Getting locationManager here also turns on the GPS check in
					// validateAndSubmitCheck.
					this.locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
					moveMapToDefaultLocation();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}else{
				// Without Play services the map stays null and no position updates arrive.
				GooglePlayServicesUtil.getErrorDialog(googlePlayServicesStatus, getActivity(), REQUEST_GOOGLE_SERVICE_CODE).show();
			}
		}
		
		// mapView is null when onCreateView failed.
		if (mapView != null)
		{
			mapView.onResume();
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    if(mapView != null)
	    {
	    	mapView.onDestroy();
	    }
	}
	
	@Override
	public void onLowMemory() {
	    super.onLowMemory();
	    if(mapView != null)
	    {
	    	mapView.onLowMemory();
	    }
	}
	
	
    /**
     * Runs on the looper of the thread that builds the fragment; the message is queued in
     * locationUpdated.
     */
    private Handler locationTimeoutHandler = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	        // Does nothing if an address arrived in the meantime or the timeout was already
	        // flagged.
	        if (msg.what == LOCATION_TIME_OUT_EVENT &&
	        	check.getLocationName() == null &&
	        	!isLocationTimeout) {
	        	isLocationTimeout = true;
	        	locationNameTextView.setText("Location address is not available.");
	        }
	    }
    };
}
