/*
 * When UserManager holds no user, the activity opens login and finishes. Otherwise it adds one
 * action-bar tab per title. A tab's position indexes both the fragments and tabTitles arrays, so
 * the two must stay in the same order. Selecting a tab adds or reattaches its fragment under the
 * content view, and leaving a tab detaches it, so each fragment keeps its state while hidden. The
 * selected index is saved under "tab" and restored when the screen is recreated.
 */
package com.belrevio.android.mobile_ta;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * The launcher: opens login when no user is saved, else shows the check, history and profile
 * fragments one at a time, switched by action-bar tabs.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {
	/**
	 * These fresh instances are swapped in onCreate for the ones the fragment manager restores, so
	 * a recreated screen does not add a second copy.
	 */
	private final Fragment[] fragments = { new CheckFragment(), new HistoryFragment(), new ProfileFragment() };
	private final String[] tabTitles = { "Check", "History", "Profile" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!UserManager.getInstance(this).hasUser()) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (int i = 0; i < tabTitles.length; i++) {
			// A recreated screen gets its fragments back from the saved state.
			Fragment restored = getSupportFragmentManager().findFragmentByTag(tabTitles[i]);
			if (restored != null) {
				fragments[i] = restored;
			}
			// The first tab added becomes selected and fires onTabSelected at once, so the
			// restored fragment must already be in the array by then.
			actionBar.addTab(actionBar.newTab().setText(tabTitles[i]).setTabListener(this));
		}
		if (savedInstanceState != null) {
			// Selecting the saved tab calls onTabUnselected for the first tab, which detaches its
			// fragment.
			actionBar.setSelectedNavigationItem(savedInstanceState.getInt("tab"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
		Fragment fragment = fragments[tab.getPosition()];
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// A fragment detached on unselect is reattached. One never added is added with its title
		// as tag, which is the tag findFragmentByTag uses after recreation. An attached one gets
		// an empty commit.
		if (fragment.isDetached()) {
			transaction.attach(fragment);
		} else if (!fragment.isAdded()) {
			transaction.add(android.R.id.content, fragment, tabTitles[tab.getPosition()]);
		}
		transaction.commit();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
		getSupportFragmentManager().beginTransaction().detach(fragments[tab.getPosition()]).commit();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
	}
}
