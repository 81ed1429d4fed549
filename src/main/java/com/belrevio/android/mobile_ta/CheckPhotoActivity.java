/*
 * Shows a check photo passed in as encoded image bytes in an intent extra, filling one image view
 * and titling the action bar. The extra key must match the one used by the sender.
 */
package com.belrevio.android.mobile_ta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;

public class CheckPhotoActivity extends Activity {

	Bitmap checkPhoto;
	
    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_photo);
		
		getActionBar().setTitle("Check Image");

		// get photo from intent
		Intent intent = getIntent();
		byte[] byteArray = intent.getByteArrayExtra("mobile_ta_check_photo");
		// The extra must be present; a missing extra makes byteArray null and this line throw.
		this.checkPhoto = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		
		// set photo image to imageview
		ImageView imageView = (ImageView) findViewById(R.id.activity_check_photo_image_view);
		imageView.setImageBitmap(checkPhoto);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu adds entries from the check_photo resource and has no item handling here.
		getMenuInflater().inflate(R.menu.check_photo, menu);
		return true;
	}

}
