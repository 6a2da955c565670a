/*
 * Drives the account screens under Robolectric against the backend that TestSupport.backend()
 * prepares before each test. Results are checked in two places: what the user sees (the next
 * started activity, dialog and toast text) and what is stored in the WODGlobalPrefs preferences or
 * on the backend. Every test creates its own user through the backend's HTTP API with a fresh
 * address from newEmail. Background work is awaited with TestSupport.waitFor or nextStarted and a
 * timeout, while TestSupport.advance moves Robolectric's clock. The first group runs the normal
 * jobs; the second checks validation messages and the backend's refusals.
 */
package com.qualanor.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualanor.android.activity.GetStartedTutorialActivity;
import com.qualanor.android.activity.LoginActivity;
import com.qualanor.android.activity.MainActivity;
import com.qualanor.android.activity.SignupActivity;
import com.qualanor.android.activity.TodayWorkoutsActivity;
import com.qualanor.android.model.WODUserDetails;
import com.qualanor.android.utils.FingerprintAuthenticationDialogFragment;

import device.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Security;
import java.util.Arrays;
import java.util.Date;

/** Launch, tutorial, login, sign-up, forgot password, Facebook, fingerprint, logout, 401. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Passes the sign-up password rules that the sign-up test exercises with a too-short password
	 * and one containing a space.
	 */
	private static final String PASSWORD = "secret_12";
	/**
	 * Static so addresses stay distinct across tests in one run; newEmail also adds nanoTime.
	 */
	private static int seq;
	private Context app;

	@Before
	public void setUp() {
		TestSupport.backend();
		app = RuntimeEnvironment.getApplication();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void launchWithAStoredTokenFetchesTheAccountAndOpensMainOrTheTutorialAfterSignUp() throws Exception {
		String email = seedUser();
		// FIRSTLAUNCH false sends the splash to MainActivity; the second half sets it to true and
		// gets the tutorial instead.
		prefs().edit().putBoolean("FIRSTLAUNCH", false).commit();
		logIn(email, PASSWORD, false);
		Activity splash = launch();
		// Waits up to 10000 ms because the splash fetches the account over the network before
		// choosing a screen.
		Intent next = TestSupport.nextStarted(splash, 10000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(email, prefs().getString("EMAILID", null));
		// The stored name joins the first and last names that seedUser registered: "Ann" and "Lee"
		// give "Ann Lee".
		assertEquals("Ann Lee", prefs().getString("USERNAME", null));

		prefs().edit().putBoolean("FIRSTLAUNCH", true).commit(); // as registration leaves it
		splash = launch();
		next = shadowOf(splash).getNextStartedActivity();
		assertEquals(GetStartedTutorialActivity.class.getName(), next.getComponent().getClassName());
		// The default true makes this pass only when the splash puts the extra in explicitly as
		// false.
		assertFalse(next.getBooleanExtra("isFromAboutUsScreen", true));
	}

	@Test
	public void tutorialShowsThreePagesAndItsButtonOpensMain() throws Exception {
		prefs().edit().putBoolean("FIRSTLAUNCH", true).commit();
		Activity tutorial = TestSupport.follow(new Intent(app, GetStartedTutorialActivity.class).putExtra("isFromAboutUsScreen", false));
		ViewPager pager = tutorial.findViewById(R.id.pager);
		LinearLayout dots = tutorial.findViewById(R.id.llDots);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		assertEquals("Skip", text(tutorial, R.id.getStartedTxt));
		// Starts at page 1 because page 0 is selected at first; each step checks that the new dot
		// is selected and the one before it is not.
		for (int page = 1; page < 3; page++) {
			pager.setCurrentItem(page);
			TestSupport.advance(1000);
			assertTrue(dots.getChildAt(page).isSelected());
			assertFalse(dots.getChildAt(page - 1).isSelected());
		}
		assertEquals("Compare your results with others on the leaderboards", text(tutorial, R.id.pager_3_text));
		tutorial.findViewById(R.id.button_layout).performClick();
		assertStarted(MainActivity.class, shadowOf(tutorial).getNextStartedActivity());
		assertTrue(tutorial.isFinishing());
		// Reading with default true means a removed key would fail here; the button must store
		// false.
		assertFalse(prefs().getBoolean("FIRSTLAUNCH", true));
	}

	@Test
	public void logInWithEmailAndPasswordAndRememberMe() throws Exception {
		String email = seedUser();
		prefs().edit().putBoolean("FIRSTLAUNCH", false).commit();
		Intent next = logIn(email, PASSWORD, true);
		assertStarted(MainActivity.class, next);
		assertFalse(prefs().getString("TOKEN", "").isEmpty());
		assertEquals(email, prefs().getString("EMAILID", null));
		assertTrue(prefs().getBoolean("isRemember", false));

		// Reopening the login screen after a remembered login shows the stored address and a
		// ticked box.
		Activity again = open(LoginActivity.class);
		assertEquals(email, text(again, R.id.txt_username));
		assertTrue(((CheckBox) again.findViewById(R.id.rememberMeCheckBox)).isChecked());
	}

	@Test
	public void signUpFromTheLoginScreenLandsOnTheTutorial() throws Exception {
		Activity login = open(LoginActivity.class);
		login.findViewById(R.id.signUpBtn).performClick();
		Activity signup = TestSupport.follow(shadowOf(login).getNextStartedActivity());
		// The login screen closes itself when it opens sign-up.
		assertTrue(login.isFinishing());
		String email = newEmail();
		fillSignUp(signup, email, PASSWORD, PASSWORD, "Ann");
		// The female choice is checked on the backend below as gender "F".
		signup.findViewById(R.id.femaleRadioButton).performClick();
		((CheckBox) signup.findViewById(R.id.termsAndConditionsCheckBox)).setChecked(true);
		signup.findViewById(R.id.signUpBtn).performClick();

		Intent next = TestSupport.nextStarted(signup, 10000);
		assertStarted(GetStartedTutorialActivity.class, next);
		assertTrue(signup.isFinishing());
		assertEquals(email, prefs().getString("EMAILID", null));
		// Registration leaves FIRSTLAUNCH true, which is why the tutorial opens next.
		assertTrue(prefs().getBoolean("FIRSTLAUNCH", false));
		// Reads the new account straight from the backend with the token the app stored; path()
		// yields missing nodes instead of null, so a missing field fails as "" rather than with an
		// exception.
		JsonNode user = get("service/user/getuser", prefs().getString("TOKEN", "")).path("data").path("user");
		assertEquals("Ann", user.path("first_name").asText());
		assertEquals("F", user.path("gender").asText());
	}

	@Test
	public void forgotPasswordShowsTheBackendsMessage() throws Exception {
		String email = seedUser();
		Activity login = open(LoginActivity.class);
		login.findViewById(R.id.forgotPasswordTxt).performClick();
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals("Reset Password", dialog.getTitleView().getText().toString());
		View reset = dialog.getActionButton(DialogAction.POSITIVE);
		// The reset button stays disabled until the field has text.
		assertFalse(reset.isEnabled());
		((EditText) dialog.findViewById(R.id.emailEdtTxt)).setText(email);
		assertTrue(reset.isEnabled());
		reset.performClick();
		assertTrue(TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		assertEquals("A temporary password has been sent to " + email + ".", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookButtonAndCallbackAreWiredAndSocialLoginRegistersThenLogsIn() throws Exception {
		Activity login = open(LoginActivity.class);
		login.findViewById(R.id.fbLoginBtn).performClick();
		// The intent is taken for its request code, so the Facebook result can be fed back to that
		// exact request below.
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		assertStarted(FacebookActivity.class, shadowOf(login).getNextStartedActivity());
		// The SDK's request object is pulled out of the intent so a matching result can be built
		// for it.
		Object request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").get("request");
		// A token valid for one more hour (3600_000 ms) with the email permission, as a real
		// Facebook login would return it.
		AccessToken token = new AccessToken("fb-token", app.getString(R.string.facebook_app_id), "fb-user",
				Arrays.asList("public_profile", "email"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
				new Date(System.currentTimeMillis() + 3600_000), null, null);
		// createTokenResult is not public, so it is reached by reflection and made accessible.
		Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult",
				request.getClass(), AccessToken.class);
		result.setAccessible(true);
		Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable) result.invoke(null, request, token));
		// Delivers RESULT_OK as if Facebook had returned, which runs the app's login callback.
		shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, data);
		// onSuccess asks Graph for /me under a progress dialog. The run stops there: the request fails (no
		// graph.facebook.com), onCompleted gets no profile and only closes the dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Up to 30000 ms because the Graph request must fail before the dialog closes.
		assertTrue(TestSupport.waitFor(() -> !progress.isShowing(), 30000));
		assertNull(shadowOf(login).getNextStartedActivity());

		// What the Graph callback does with the profile: an unknown social id registers the account.
		String socialId = "fb" + System.nanoTime();
		((LoginActivity) login).SocialLogin(facebookUser(socialId, newEmail()));
		// An unknown social id registers a new account, so the tutorial opens and
		// isFromSocialLogin is stored.
		assertStarted(GetStartedTutorialActivity.class, TestSupport.nextStarted(login, 10000));
		assertTrue(prefs().getBoolean("isFromSocialLogin", false));

		// Clears the session but sets FIRSTLAUNCH to false, so the second social login lands on
		// MainActivity; an empty address is accepted because the social id is already registered.
		prefs().edit().clear().putBoolean("FIRSTLAUNCH", false).commit();
		LoginActivity again = (LoginActivity) open(LoginActivity.class);
		again.SocialLogin(facebookUser(socialId, ""));
		assertStarted(MainActivity.class, TestSupport.nextStarted(again, 10000));
		assertFalse(prefs().getString("TOKEN", "").isEmpty());
	}

	@Test
	public void fingerprintIsEnabledAtLoginAndItsButtonLogsInWithoutAPassword() throws Exception {
		// The fingerprint option needs detected hardware, an enrolled finger and a secure
		// keyguard; the unique ANDROID_ID becomes the device id sent at login.
		sensor().setIsHardwareDetected(true);
		sensor().setDefaultFingerprints(1);
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
		String email = seedUser();
		prefs().edit().putBoolean("FIRSTLAUNCH", false).commit();
		Security.addProvider(new AndroidKeyStoreProvider()); // the phone's keystore, as its platform registers it
		try {
			Activity login = open(LoginActivity.class);
			CheckBox enable = login.findViewById(R.id.enableFingerprintCheckBox);
			// The checkbox shows once the sensor conditions hold; the fingerprint button stays
			// hidden until a login has enabled it.
			assertTrue(enable.isShown());
			assertFalse(login.findViewById(R.id.loginWithFingerprintBtn).isShown());
			enable.setChecked(true);
			type(login, R.id.txt_username, email);
			type(login, R.id.txt_password, PASSWORD);
			login.findViewById(R.id.loginBtn).performClick();
			assertStarted(MainActivity.class, TestSupport.nextStarted(login, 10000));
			// A login with the box ticked stores the address that later fingerprint logins use.
			assertEquals(email, prefs().getString("fingerprintEmail", null));

			// The login screen again: its button shows the app's dialog, Robolectric's sensor accepts the finger.
			prefs().edit().remove("TOKEN").remove("EMAILID").commit();
			// TOKEN and EMAILID are gone but fingerprintEmail remains, so this screen offers the
			// fingerprint button.
			Activity again = open(LoginActivity.class);
			View button = again.findViewById(R.id.loginWithFingerprintBtn);
			assertTrue(button.isShown());
			button.performClick();
			// Moving the clock lets the fragment transaction commit, so the dialog can be found by
			// its tag.
			TestSupport.advance(100);
			assertTrue(again.getFragmentManager().findFragmentByTag("myFragment") instanceof FingerprintAuthenticationDialogFragment);
			// The shadow sensor reports a match, the dialog calls onAuthenticatedSuccess and the
			// app logs in with the stored address, without a password.
			sensor().authenticationSucceeds();
			assertStarted(MainActivity.class, TestSupport.nextStarted(again, 10000));
			assertFalse(prefs().getString("TOKEN", "").isEmpty());
			assertEquals(email, prefs().getString("EMAILID", null));
		} finally {
			// In finally so the provider is removed even when an assertion fails, leaving later
			// tests without it.
			Security.removeProvider("AndroidKeyStore");
		}
	}

	@Test
	public void logoutFromMoreClearsTheSessionAndOpensLogin() throws Exception {
		String email = seedUser();
		prefs().edit().putBoolean("FIRSTLAUNCH", false).commit();
		Activity main = TestSupport.follow(logIn(email, PASSWORD, true));
		AHBottomNavigation nav = main.findViewById(R.id.bottom_navigation);
		// Index 4 is the fifth tab, the one with the logout row; the 500 ms advance lets its
		// fragment show.
		nav.setCurrentItem(4);
		TestSupport.advance(500);
		main.findViewById(R.id.logoutLayout).performClick();
		MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure to logout?", confirm.getContentView().getText().toString());
		confirm.getActionButton(DialogAction.POSITIVE).performClick();
		assertStarted(LoginActivity.class, shadowOf(main).getNextStartedActivity());
		assertTrue(main.isFinishing());
		assertNull(prefs().getString("TOKEN", null));
		assertNull(prefs().getString("USERID", null));
		// Logout removes TOKEN and USERID but keeps EMAILID, the same keys that
		// Utils.handleFailure clears.
		assertEquals(email, prefs().getString("EMAILID", null));
	}

	@Test
	public void anExpiredSessionClosesTheOpenScreensAndOpensLogin() throws Exception {
		String email = seedUser();
		prefs().edit().putBoolean("FIRSTLAUNCH", false).commit();
		Intent main = logIn(email, PASSWORD, false);
		// A token the backend does not know, so the next authenticated call gets 401.
		prefs().edit().putString("TOKEN", "expired-token").commit();
		// Opened first so a second screen is listening when the logout broadcast goes out.
		Activity workouts = open(TodayWorkoutsActivity.class);
		Activity home = TestSupport.follow(main);
		assertTrue(TestSupport.waitFor(home::isFinishing, 10000));
		// The other screen finished too, through the ACTION_LOGOUT broadcast, not through its own
		// request.
		assertTrue(workouts.isFinishing());
		assertStarted(LoginActivity.class, shadowOf(home).getNextStartedActivity());
		assertNull(prefs().getString("TOKEN", null));
	}

	// ------------------------------------------------------------------ rules and error branches

	@Test
	public void launchWithATokenTheBackendRejectsEndsTheSession() throws Exception {
		// The splash sends this token to the backend, gets a refusal and ends the session as for a
		// 401.
		prefs().edit().putString("TOKEN", "unknown-token").putBoolean("FIRSTLAUNCH", false).commit();
		Activity splash = launch();
		assertTrue(TestSupport.waitFor(splash::isFinishing, 10000));
		assertStarted(LoginActivity.class, shadowOf(splash).getNextStartedActivity());
		assertNull(prefs().getString("TOKEN", null));
	}

	@Test
	public void tutorialFromAboutUsOnlyCloses() throws Exception {
		prefs().edit().putBoolean("FIRSTLAUNCH", true).commit();
		Activity tutorial = TestSupport.follow(new Intent(app, GetStartedTutorialActivity.class).putExtra("isFromAboutUsScreen", true));
		assertEquals("Close", text(tutorial, R.id.getStartedTxt));
		assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.button_layout).findViewById(R.id.getStartedImageview).getVisibility());
		// In about-us mode the back key does not close the screen.
		tutorial.onBackPressed();
		assertFalse(tutorial.isFinishing());
		tutorial.findViewById(R.id.button_layout).performClick();
		assertTrue(tutorial.isFinishing());
		assertNull(shadowOf(tutorial).getNextStartedActivity());
		// Closing from about-us leaves FIRSTLAUNCH as it was; the default false makes a removed
		// key fail.
		assertTrue(prefs().getBoolean("FIRSTLAUNCH", false));
	}

	@Test
	public void loginRefusesEmptyFieldsAWrongPasswordAndNoNetworkThenImeDoneLogsIn() throws Exception {
		String email = seedUser();
		Activity login = open(LoginActivity.class);
		type(login, R.id.txt_username, email);
		login.findViewById(R.id.loginBtn).performClick();
		assertEquals("Please enter valid credentials", message());
		// An address without "@" and a domain fails the same local check as an empty password.
		type(login, R.id.txt_username, "not-an-email");
		type(login, R.id.txt_password, PASSWORD);
		login.findViewById(R.id.loginBtn).performClick();
		assertEquals("Please enter valid credentials", message());

		type(login, R.id.txt_username, email);
		type(login, R.id.txt_password, "wrong_pass1");
		login.findViewById(R.id.loginBtn).performClick();
		// The backend refuses the wrong password, and nothing is stored.
		assertTrue(TestSupport.waitFor(() -> "Failed to authenticate".equals(message()), 10000));
		assertNull(prefs().getString("TOKEN", null));

		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network isOnline returns false and the message appears without a request;
		// the original network is restored afterwards so the next step reaches the backend.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		type(login, R.id.txt_password, PASSWORD);
		login.findViewById(R.id.loginBtn).performClick();
		assertEquals("Please check your WiFi / Mobile Data connection. You are offline", message());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		((EditText) login.findViewById(R.id.txt_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertStarted(GetStartedTutorialActivity.class, TestSupport.nextStarted(login, 10000));
		assertFalse(prefs().getBoolean("isRemember", true));
	}

	@Test
	public void signUpChecksItsFieldsInOrderAndShowsTheBackendsRefusal() throws Exception {
		String used = seedUser();
		Activity signup = open(SignupActivity.class);
		View button = signup.findViewById(R.id.signUpBtn);
		// Each row fixes the previous row's fault and keeps the next one; for example the second
		// row has a valid address but the five-letter "short", so the checks must run in field
		// order.
		String[][] cases = {
				{"", PASSWORD, PASSWORD, "Ann", "Please enter valid email"},
				{used, "short", "short", "Ann", app.getString(R.string.new_password_alert_msg)},
				{used, "pass word1", "pass word1", "Ann", app.getString(R.string.new_password_alert_msg)},
				{used, PASSWORD, PASSWORD + "x", "Ann", "Password and Retype password should be the same"},
				{used, PASSWORD, PASSWORD, "", "Please enter first name"},
				{used, PASSWORD, PASSWORD, "Ann", "Please agree to the Terms & Conditions."}};
		for (String[] c : cases) {
			fillSignUp(signup, c[0], c[1], c[2], c[3]);
			button.performClick();
			assertEquals(c[4], message());
		}
		((CheckBox) signup.findViewById(R.id.termsAndConditionsCheckBox)).setChecked(true);
		button.performClick();
		// With the terms accepted every local check passes, so the refusal of the already used
		// address comes from the backend.
		assertTrue(TestSupport.waitFor(() -> "An account with this e-mail already exists.".equals(message()), 10000));
		assertNull(prefs().getString("TOKEN", null));

		signup.findViewById(R.id.cancelBtn).performClick();
		assertStarted(LoginActivity.class, shadowOf(signup).getNextStartedActivity());
		assertTrue(signup.isFinishing());
	}

	@Test
	public void forgotPasswordRefusesABadAddressAndShowsTheBackendsRefusal() throws Exception {
		Activity login = open(LoginActivity.class);
		login.findViewById(R.id.forgotPasswordTxt).performClick();
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		EditText field = (EditText) dialog.findViewById(R.id.emailEdtTxt);
		// The missing domain fails the local check, and the dialog stays open for a retry.
		field.setText("nobody@");
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals("Please enter valid email address", message());
		assertTrue(dialog.isShowing());
		field.setText(newEmail());
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		// A valid address closes the dialog before the request; the refusal then appears as a
		// MaterialDialog, and no toast is shown.
		assertFalse(dialog.isShowing());
		assertTrue(TestSupport.waitFor(() -> "No account is registered with this e-mail.".equals(message()), 10000));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void socialSignUpAsksForAMissingEmailAndShowsTheBackendsRefusal() throws Exception {
		String used = seedUser();
		LoginActivity login = (LoginActivity) open(LoginActivity.class);
		// A social profile without an address makes the app ask for one in a dialog with the
		// emailid field.
		login.SocialLogin(facebookUser("fb" + System.nanoTime(), ""));
		assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.emailid) != null, 10000));
		Dialog ask = ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.emailid)).setText(used);
		// The backend refuses the used address; the same ask dialog is reused below, so it stays
		// usable after a refusal.
		ask.findViewById(R.id.okButton).performClick();
		assertTrue(TestSupport.waitFor(() -> "An account with this e-mail already exists.".equals(message()), 10000));
		assertNull(prefs().getString("TOKEN", null));

		((EditText) ask.findViewById(R.id.emailid)).setText("fay@");
		ask.findViewById(R.id.okButton).performClick();
		assertEquals("Please enter valid email", message());
		String email = newEmail();
		((EditText) ask.findViewById(R.id.emailid)).setText(email);
		ask.findViewById(R.id.okButton).performClick();
		assertStarted(GetStartedTutorialActivity.class, TestSupport.nextStarted(login, 10000));
		assertEquals(email, prefs().getString("EMAILID", null));
	}

	@Test
	public void fingerprintStaysHiddenWithoutASensorAndIsRefusedFromAnotherDevice() throws Exception {
		Activity login = open(LoginActivity.class);
		// With no hardware detected the option is hidden; with hardware but no enrolled finger and
		// no secure keyguard it stays hidden too.
		assertFalse(login.findViewById(R.id.enableFingerprintCheckBox).isShown());
		sensor().setIsHardwareDetected(true);
		assertFalse(open(LoginActivity.class).findViewById(R.id.enableFingerprintCheckBox).isShown());

		// enabled on one device, then tried from another
		String email = seedUser();
		// Enables fingerprint login for this account from device-a by calling the backend
		// directly.
		call("POST", "service/user/login", null, "{\"email\":\"" + email + "\",\"password\":\"" + PASSWORD
				+ "\",\"is_touch_id_enabled\":true,\"device_id\":\"device-a\"}");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-b");
		prefs().edit().putString("fingerprintEmail", email).commit();
		((LoginActivity) login).onAuthenticatedSuccess();
		assertTrue(TestSupport.waitFor(() -> "Failed to authenticate".equals(message()), 10000));
		assertNull(prefs().getString("TOKEN", null));
	}

	// ------------------------------------------------------------------ helpers

	private Activity launch() throws Exception {
		// Opens the app's launcher activity and moves the clock 2000 ms so work the splash has
		// posted can run.
		Activity splash = TestSupport.follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		TestSupport.advance(2000);
		return splash;
	}

	/** Logs in through the login screen and returns the screen it starts. */
	private Intent logIn(String email, String password, boolean remember) throws Exception {
		Activity login = open(LoginActivity.class);
		type(login, R.id.txt_username, email);
		type(login, R.id.txt_password, password);
		((CheckBox) login.findViewById(R.id.rememberMeCheckBox)).setChecked(remember);
		login.findViewById(R.id.loginBtn).performClick();
		// Waits up to 10000 ms for the login request to finish and the next screen to start.
		return TestSupport.nextStarted(login, 10000);
	}

	private Activity open(Class<? extends Activity> type) throws Exception {
		return TestSupport.follow(new Intent(app, type));
	}

	private ShadowFingerprintManager sensor() {
		// The shadow of the same FingerprintManager instance the app gets, so settings made here
		// are what the app sees.
		return Shadow.extract(app.getSystemService(FingerprintManager.class));
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("WODGlobalPrefs", Context.MODE_PRIVATE);
	}

	private static void fillSignUp(Activity a, String email, String password, String retype, String first) {
		type(a, R.id.edTxt_emailId, email);
		type(a, R.id.edTxt_password, password);
		type(a, R.id.edTxt_password_retype, retype);
		type(a, R.id.edTxt_firstName, first);
		type(a, R.id.edTxt_lastName, "Lee");
	}

	private static WODUserDetails facebookUser(String socialId, String email) {
		WODUserDetails u = new WODUserDetails();
		u.setSocial_user_id(socialId);
		u.setFirst_name("Fay");
		u.setLast_name("Book");
		u.setEmail(email);
		u.setGender("female");
		// Points at the local backend's port, so any image load stays on this machine.
		u.setImage_url("http://127.0.0.1:" + TestSupport.PORT + "/files/img/fb.png");
		return u;
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The message of the latest MaterialDialog shown (Utils.error). */
	private static String message() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when the latest dialog is another kind or already dismissed, so waitFor keeps
		// polling until the expected message is showing.
		return d instanceof MaterialDialog && d.isShowing() ? ((MaterialDialog) d).getContentView().getText().toString() : null;
	}

	private static void assertStarted(Class<?> type, Intent intent) {
		// A null intent becomes a null class name, so the assertion fails with both values instead
		// of a NullPointerException.
		assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
	}

	private static String newEmail() {
		return "acct" + (++seq) + "." + System.nanoTime() + "@example.com";
	}

	/** Registers "Ann Lee" with PASSWORD through the backend's HTTP API; returns the e-mail. */
	private static String seedUser() throws IOException {
		String email = newEmail();
		JsonNode reply = call("POST", "service/user/register", null,
				"{\"user\":{\"email\":\"" + email + "\",\"password\":\"" + PASSWORD + "\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"}}");
		// The backend reports success in the body's header.code, not only in the HTTP status.
		assertEquals("200", reply.path("header").path("code").asText());
		return email;
	}

	private static JsonNode get(String path, String token) throws IOException {
		return call("GET", path, token, null);
	}

	private static JsonNode call(String method, String path, String token, String json) throws IOException {
		// Talks to the backend without the app's RestTemplate; the token goes in WTOKEN, the
		// header getHttpEntity also uses.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TestSupport.PORT + "/" + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Content-Type", "application/json");
		if (token != null) {
			c.setRequestProperty("WTOKEN", token);
		}
		if (json != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(UTF_8));
			}
		}
		// Replies with status 400 or above are read from the error stream, so a refusal's JSON
		// body can still be checked.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new ObjectMapper().readTree(in);
		}
	}
}
