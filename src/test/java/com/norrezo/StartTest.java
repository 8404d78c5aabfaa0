/*
 * Checks that the launcher opens the splash screen and that, with no account, the app then moves
 * on to login.
 */
package com.norrezo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import com.priterex.norrezo.activity.YSLoginActivity;
import com.priterex.norrezo.activity.YSSplashActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsSplashThenLoginWithoutAccount() throws Exception {
		Activity splash = AppHost.launch();
		assertTrue(splash instanceof YSSplashActivity);
		// Runs the main looper past the splash's delay so its next activity is started.
		AppHost.idle(3500);
		assertTrue(AppHost.follow() instanceof YSLoginActivity);
	}
}
