package com.belrevio.android.mobile_ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void withoutUserShowsLogin() throws Exception {
		Activity launcher = launch();
		assertTrue(launcher.isFinishing());
		LoginActivity login = next(launcher, LoginActivity.class);
		assertNotNull(login.findViewById(R.id.login_button));
	}

	@Test
	public void withUserShowsThreeTabs() throws Exception {
		saveUser("E1001", "pass1001");
		FragmentActivity main = (FragmentActivity) launch();
		ActionBar actionBar = main.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, actionBar.getNavigationMode());
		assertEquals(3, actionBar.getTabCount());
		int[] views = { R.id.check_map_view, android.R.id.list, R.id.profile_logout_button };
		for (int tab = 0; tab < 3; tab++) {
			showTab(main, tab);
			assertNotNull(main.findViewById(views[tab]));
			for (int other = 0; other < 3; other++) {
				if (other != tab) {
					assertEquals(null, main.findViewById(views[other]));
				}
			}
		}
	}
}
