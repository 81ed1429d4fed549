/*
 * Shows the signed-in user's name, employee ID, company, position and profile image, read from the
 * UserManager singleton, and offers logout. The whole view is built inside one try block, so any
 * failure is logged and onCreateView returns null rather than a partial view. The logout button
 * opens a confirmation dialog. Choosing Yes deletes the saved user, opens LoginActivity and
 * finishes the host activity; No just closes the dialog. View references are dropped in
 * onDestroyView.
 */
package com.belrevio.android.mobile_ta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ProfileFragment extends Fragment{
	private TextView employeeNameTextView;
	private TextView employeeIDTextView;
	private TextView companyTextView;
	private TextView positionTextView;
	private ImageView profileImageView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = null;
		try {
			rootView = inflater.inflate(R.layout.fragment_profile, container, false);
			Context context = getActivity();
			UserManager userManager = UserManager.getInstance(context);
			// user is null when no setting was loaded or after logout; the first getter call then
			// throws into the catch below.
			User currentUser = userManager.user;
						
			employeeNameTextView = (TextView)rootView.findViewById(R.id.profile_name_text_view);
			employeeNameTextView.setText(currentUser.getEmployeeName());
			
			employeeIDTextView = (TextView)rootView.findViewById(R.id.profile_employee_id_text_view);
			employeeIDTextView.setText(currentUser.getEmployeeID());
			
			companyTextView = (TextView)rootView.findViewById(R.id.profile_company_text_view);
			companyTextView.setText(currentUser.getCompanyName());
			
			positionTextView = (TextView)rootView.findViewById(R.id.profile_position_text_view);
			positionTextView.setText(currentUser.getPosition());
			
			profileImageView = (ImageView)rootView.findViewById(R.id.profile_profile_image_view);
			profileImageView.setImageBitmap(currentUser.getProfileImage());
			
			View logoutButton = rootView.findViewById(R.id.profile_logout_button);
			logoutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showLogoutConfirmDialog();
				}
			});

		} catch (Exception ex) {
			Log.e("Mobile-TA", "Exception", ex);
			rootView = null;
		}
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		
		// Cleared before the superclass call, so the fragment holds no views once its view
		// hierarchy is gone.
		employeeNameTextView = null;
		employeeIDTextView = null;
		companyTextView = null;
		positionTextView = null;
		profileImageView = null;
		
		super.onDestroyView();
	}
	
	private void showLogoutConfirmDialog() {
		AlertDialog.Builder logoutConfirmDialog = new AlertDialog.Builder(getActivity());
		logoutConfirmDialog.setTitle("Logout").setMessage("Are you sure you want to logout?").
				setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).show();
	}
	
	/**
	 * The host activity is captured first so it can start LoginActivity and then finish itself.
	 * clearUserSetting also nulls user on the shared instance, so later hasUser calls report no
	 * user.
	 */
	private void logout() {
		FragmentActivity activity = this.getActivity();
		UserManager userManager = UserManager.getInstance(this.getActivity());
		userManager.clearUserSetting(activity);
		
		Intent intent = new Intent(activity, LoginActivity.class);
		startActivity(intent);
		activity.finish();
	}

}
