/*
 * Boots the real application under Robolectric, builds the manifest's launcher intent and follows
 * it to the splash screen. It then moves the main looper's clock two seconds so the splash
 * screen's timed hand-off runs, and checks that, with no stored token, the splash finishes and the
 * login form shows its three inputs.
 */
package com.qualanor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qualanor.android.activity.LoginActivity;
import com.qualanor.android.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the manifest's launcher activity inside the real WODApplication. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launchWithoutTokenEndsOnTheLoginForm() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(context instanceof WODApplication);
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity splash = TestSupport.follow(launcher);
		assertEquals(SplashActivity.class, splash.getClass());

		// Two seconds of looper time is what lets the splash's delayed start happen; without
		// advancing, no started activity is recorded and next would be null.
		TestSupport.advance(2000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		Activity login = TestSupport.follow(next);
		assertTrue(login.findViewById(R.id.txt_username).isShown());
		assertTrue(login.findViewById(R.id.txt_password).isShown());
		assertTrue(login.findViewById(R.id.loginBtn).isShown());
	}
}
