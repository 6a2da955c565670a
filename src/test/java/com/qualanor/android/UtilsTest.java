/*
 * Tests three helpers against the Robolectric application's WODGlobalPrefs store:
 * Utils.handleFailure, Utils' UTC and local timestamp conversions, and the headers that
 * WODServiceUtils puts on backend requests. Each test writes into the shared prefs field directly,
 * so what it stores is exactly what the helper under test reads next.
 */
package com.qualanor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.qualanor.android.activity.GetStartedTutorialActivity;
import com.qualanor.android.activity.LoginActivity;
import com.qualanor.android.activity.TodayChallengesActivity;
import com.qualanor.android.utils.Utils;
import com.qualanor.android.utils.WODServiceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The session-expiry handler, the workout_date conversions and the request headers. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same store that the helpers receive as an argument below, so assertions read back
	 * exactly what they wrote or removed.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("WODGlobalPrefs", Context.MODE_PRIVATE);

	@Test
	public void handleFailureEndsTheSessionKeepsTheLoginChoicesAndClosesTheOpenScreens() {
		// Every key listed here is expected to be gone after the handler runs.
		String[] session = {"TOKEN", "USERNAME", "USERID", "IMAGE_URL", "LOCATIONS", "LocationID", "LocationName",
				"WorkoutUrl", "QR_IMAGE"};
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : session) {
			editor.putString(key, "x");
		}
		// Mixed keys: isFromSocialLogin and Position must be removed, FIRSTLAUNCH must be set to
		// false, and EMAILID, isRemember and fingerprintEmail must survive as the login choices
		// the test name speaks of.
		editor.putBoolean("isFromSocialLogin", true).putInt("Position", 3).putBoolean("FIRSTLAUNCH", true)
				.putString("EMAILID", "ann@example.com").putBoolean("isRemember", true)
				.putString("fingerprintEmail", "ann@example.com").commit();
		// Two screens are open before the call, so the test shows the handler closes every open
		// screen and not only the current one.
		Activity tutorial = Robolectric.buildActivity(GetStartedTutorialActivity.class).setup().get();
		Activity challenges = Robolectric.buildActivity(TodayChallengesActivity.class).setup().get();

		Utils.handleFailure(app, prefs);
		// Lets work the handler posted to the main looper run before the finishing states and the
		// started intent are read.
		TestSupport.advance(100);

		assertTrue(tutorial.isFinishing());
		assertTrue(challenges.isFinishing());
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Exactly these two flags and no others, since it is started from the application and must
		// replace the whole task.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
		for (String key : session) {
			assertFalse(key, prefs.contains(key));
		}
		assertFalse(prefs.contains("isFromSocialLogin"));
		assertFalse(prefs.contains("Position"));
		// The default here is true, so a pass proves the handler stored false rather than removing
		// the key.
		assertFalse(prefs.getBoolean("FIRSTLAUNCH", true));
		assertEquals("ann@example.com", prefs.getString("EMAILID", null));
		assertTrue(prefs.getBoolean("isRemember", false));
		assertEquals("ann@example.com", prefs.getString("fingerprintEmail", null));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void utcAndLocalTimeConversionsAgree() throws Exception {
		TimeZone saved = TimeZone.getDefault();
		// Kolkata has a fixed +5:30 offset and no daylight saving, so the expected strings do not
		// move with the season.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			// 10:00:00 UTC plus 5:30 gives 15:30:00 local; a value with no time part comes back
			// unchanged.
			assertEquals("2024-01-15 15:30:00", Utils.convertUtcToLocalTime("2024-01-15 10:00:00", app));
			assertEquals("2024-01-15", Utils.convertUtcToLocalTime("2024-01-15", app));

			SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			// Cut to whole seconds because the formatted string carries no milliseconds; otherwise
			// the parsed round trip could fall just below before.
			long before = System.currentTimeMillis() / 1000 * 1000;
			long roundTrip = local.parse(Utils.convertUtcToLocalTime(Utils.convertLocalTimeToUTC(), app)).getTime();
			assertTrue(roundTrip >= before && roundTrip <= System.currentTimeMillis());
			// In a +5:30 zone the UTC string cannot equal the local one, which shows a real
			// conversion took place.
			assertFalse(Utils.convertLocalTimeToUTC().equals(local.format(new Date())));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void requestHeadersCarryTheStoredTokenAndTheLocationCode() {
		HttpHeaders none = WODServiceUtils.getHttpEntity(prefs).getHeaders();
		// With no TOKEN stored the header is still sent, as an empty string.
		assertEquals("", none.getFirst("WTOKEN"));
		prefs.edit().putString("TOKEN", "token-1").commit();
		HttpHeaders headers = WODServiceUtils.getHttpEntity(prefs).getHeaders();
		assertEquals("token-1", headers.getFirst("WTOKEN"));
		assertEquals(app.getString(R.string.locationCode), headers.getFirst("WLOCATION"));
		assertEquals(MediaType.APPLICATION_JSON, headers.getContentType());
	}
}
