/*
 * Robolectric tests for the account tab, the profile photo, the change-password screens, About Us
 * and the support contact, run against the test backend that TestSupport.backend() provides. Each
 * test logs a member in through the PlanJobsTest helpers, builds MainActivity, and switches bottom
 * tabs with tab(). It then types into fields and taps buttons, waiting for a toast or for the text
 * of the MaterialDialog on screen. The server's record is read back with user() and logsIn(),
 * using the TOKEN kept in the "WODGlobalPrefs" preferences. The photo tests register Gallery under
 * the "media" authority and point its static image at a file each test writes.
 */
package com.qualanor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.fasterxml.jackson.databind.JsonNode;
import com.qualanor.android.activity.GetStartedTutorialActivity;
import com.qualanor.android.activity.MainActivity;
import com.qualanor.android.fragments.FragmentMyAccount;
import com.qualanor.android.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Contact support, my account, profile photo, change password, about us. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

	/**
	 * The app's "WODGlobalPrefs" store: tests read TOKEN, USERNAME and IMAGE_URL from it and write
	 * login flags into it directly.
	 */
	private SharedPreferences pref;
	/**
	 * Address of the member that openTab or a test logged in; compared with the account form's
	 * e-mail field and reused by logsIn.
	 */
	private String email;

	@Before
	public void setUp() {
		// Called before anything logs in; the returned backend is not kept here, and tests that
		// need its address call it again.
		TestSupport.backend();
		// Mode 0 is MODE_PRIVATE, and the name matches the file ScoreJobsTest.token reads the
		// TOKEN from.
		pref = RuntimeEnvironment.getApplication().getSharedPreferences("WODGlobalPrefs", 0);
	}

	/** Home's loading tasks end in the test that started them: finishing in the next one, they trip Robolectric's ViewRootImpl. */
	@After
	public void settleHomeTasks() {
		// Passes as soon as the latest dialog is not a ProgressDialog or is no longer showing; the
		// result is not asserted, so a 10 s timeout ends the wait without failing the test.
		TestSupport.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing(), 10000);
	}

	/** Logs in a new user (password secret123) and opens the main screen on the given bottom tab. */
	private Activity openTab(int position) throws Exception {
		// logIn returns the new member's address, which is kept so later checks can log in with
		// it.
		email = PlanJobsTest.logIn(pref, "me", "secret123");
		Activity main = startMain();
		tab(main, position);
		return main;
	}

	/** Home loads first, as on a device; tabs are switched once its progress dialog is gone. */
	private static Activity startMain() {
		Activity built = null;
		// The loop ends once a screen is built, so there are at most three attempts (0, 1, 2), and
		// the third exception is rethrown.
		for (int attempt = 0; built == null; attempt++) {
			try {
				built = Robolectric.buildActivity(MainActivity.class).setup().get();
			} catch (IllegalStateException e) {
				// Robolectric quirk: Home's progress dialog dismissed while setup() still idles the looper can trip
				// ViewRootImpl's sync barrier ("barrier token has not been posted"); the screen is built again.
				if (attempt == 2) throw e;
			}
		}
		// Effectively final copy, so the lambda below can read it.
		Activity main = built;
		// workoutBaseLayout being shown is taken as the sign that Home has finished loading; up to
		// 10 s.
		assertTrue(TestSupport.waitFor(() -> main.findViewById(R.id.workoutBaseLayout).isShown(), 10000));
		return main;
	}

	/**
	 * Clicks the AHBottomNavigation item at that position. In these tests 2 starts the support
	 * conversation, 3 shows My Account and 4 holds Change Password and About Us.
	 */
	static void tab(Activity main, int position) {
		((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).getViewAtPosition(position).performClick();
		// A 100 ms advance lets the click's fragment switch run before the caller looks for its
		// views.
		TestSupport.advance(100);
	}

	/**
	 * Returns the same activity so calls can be chained, as in openAccount(openTab(3)); fails
	 * unless myAccountLayout exists and is VISIBLE within 10 s.
	 */
	private static Activity openAccount(Activity main) {
		assertTrue(TestSupport.waitFor(() -> main.findViewById(R.id.myAccountLayout) != null
				&& main.findViewById(R.id.myAccountLayout).getVisibility() == View.VISIBLE, 10000));
		return main;
	}

	private static String text(Activity activity, int id) {
		// Works for EditText fields too, since EditText is a TextView; it throws if the id is
		// missing or is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String value) {
		// Focus is requested on the view and also set on the shadow before the text changes, so
		// both the view and the activity report this field as focused.
		EditText field = activity.findViewById(id);
		field.requestFocus();
		shadowOf(activity).setCurrentFocus(field); // Robolectric's getCurrentFocus reports only what a test sets
		field.setText(value);
	}

	/**
	 * Returns null unless the latest dialog is a MaterialDialog and still showing, so
	 * assertNull(dialogText()) means no message dialog is up; a progress dialog also yields null.
	 */
	private static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof MaterialDialog && dialog.isShowing() ? ((MaterialDialog) dialog).getContentView().getText().toString() : null;
	}

	private JsonNode user() throws Exception {
		// path() returns a missing node rather than null, so a field absent from the response
		// reads as "" through asText().
		return PlanJobsTest.call("GET", "service/user/getuser", null, pref.getString("TOKEN", "")).path("data").path("user");
	}

	/**
	 * True only when the login response's header.code is the text "200". The address and password
	 * are put into the JSON unescaped, so they must contain no double quotes or backslashes.
	 */
	private static boolean logsIn(String email, String password) throws Exception {
		return "200".equals(PlanJobsTest.call("POST", "service/user/login", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}", null)
				.path("header").path("code").asText());
	}

	@Test
	public void myAccountShowsTheProfileAndSavesEdits() throws Exception {
		// The expected names are the ones PlanJobsTest.logIn gave the member.
		Activity main = openAccount(openTab(3));
		assertEquals("Pat", text(main, R.id.firstNameEditTxt));
		assertEquals("Lane", text(main, R.id.lastNameEditTxt));
		assertEquals(email, text(main, R.id.emailIdEditTxt));

		type(main, R.id.firstNameEditTxt, "Patricia");
		type(main, R.id.phoneNoEditTxt, "01234567890");
		main.findViewById(R.id.femaleRadioButton).performClick();
		// The first save fails (no connection); the same edits, sent again, are saved.
		HistoryJobsTest.offline(() -> {
			// Inside offline() the save cannot reach the server, and the app answers with an error
			// dialog.
			main.findViewById(R.id.button_submit).performClick();
			assertTrue(TestSupport.waitFor(() -> "Failed to update your details, try again later".equals(dialogText()), 10000));
		});
		// The error dialog is closed so the retry's result is seen as a toast, not hidden behind
		// it.
		ShadowDialog.getLatestDialog().dismiss();
		main.findViewById(R.id.button_submit).performClick();
		assertTrue(TestSupport.waitFor(() -> "Your details updated successfully".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// After the save, USERNAME holds the first and last names joined by a space.
		assertEquals("Patricia Lane", pref.getString("USERNAME", ""));
		JsonNode user = user();
		assertEquals("Patricia", user.path("first_name").asText());
		assertEquals("01234567890", user.path("phone_number").asText());
		// The female radio button is stored by the server as "F".
		assertEquals("F", user.path("gender").asText());

		// Leaving for tab 4 and coming back checks that the form shows the saved values, not just
		// what was typed.
		tab(main, 4);
		tab(main, 3);
		openAccount(main);
		assertEquals("Patricia", text(main, R.id.firstNameEditTxt));
		assertTrue(((RadioButton) main.findViewById(R.id.femaleRadioButton)).isChecked());
	}

	@Test
	public void clearingTheLastNameAndPhoneIsSavedAndStaysCleared() throws Exception {
		email = PlanJobsTest.logIn(pref, "me", "secret123");
		// The phone number is set on the server first, so the form opens with a value to clear.
		PlanJobsTest.call("POST", "service/user/update_user_profile", "{\"user\":{\"phone_number\":\"01234567890\"}}", pref.getString("TOKEN", ""));
		Activity main = startMain();
		tab(main, 3);
		openAccount(main);
		assertEquals("01234567890", text(main, R.id.phoneNoEditTxt));
		// Typing "" clears the field; both clears must reach the server as empty strings.
		type(main, R.id.lastNameEditTxt, "");
		type(main, R.id.phoneNoEditTxt, "");
		main.findViewById(R.id.button_submit).performClick();
		assertTrue(TestSupport.waitFor(() -> "Your details updated successfully".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals("", user().path("last_name").asText());
		assertEquals("", user().path("phone_number").asText());

		tab(main, 4);
		tab(main, 3);
		openAccount(main);
		assertEquals("", text(main, R.id.lastNameEditTxt));
		assertEquals("", text(main, R.id.phoneNoEditTxt));
	}

	@Test
	public void accountFormChecksNameAndPhoneAndSendsNothingUnchanged() throws Exception {
		// The first submit is on the unchanged form, so no error dialog may appear.
		Activity main = openAccount(openTab(3));
		main.findViewById(R.id.button_submit).performClick();
		TestSupport.advance(100);
		// After 100 ms no message dialog is showing: the unchanged form produced neither an error
		// nor a failure dialog.
		assertNull(dialogText());

		type(main, R.id.firstNameEditTxt, "");
		main.findViewById(R.id.button_submit).performClick();
		// No wait is needed here: the dialog is already up right after the click.
		assertEquals("Please enter first name", dialogText());
		ShadowDialog.getLatestDialog().dismiss();

		type(main, R.id.firstNameEditTxt, "Pat");
		// A five-digit number and ten zeros must both be refused; the phone is used as the
		// assertion message to show which case failed.
		for (String phone : new String[] {"12345", "0000000000"}) {
			type(main, R.id.phoneNoEditTxt, phone);
			main.findViewById(R.id.button_submit).performClick();
			assertEquals(phone, "Please enter valid phone number", dialogText());
			ShadowDialog.getLatestDialog().dismiss();
		}
		// The extra 500 ms gives any request time to land; the server's phone must still be empty.
		TestSupport.advance(500);
		assertEquals("", user().path("phone_number").asText());
	}

	@Test
	public void changePasswordChecksTheFormAndOnlyTheNewPasswordLogsIn() throws Exception {
		Activity main = openTab(4);
		main.findViewById(R.id.changePasswordLayout).performClick();
		// nextStarted waits up to 2000 ms for the started intent, and follow builds the activity
		// it names.
		Activity form = TestSupport.follow(TestSupport.nextStarted(main, 2000));
		// Each row holds old password, new password, confirm password and the expected dialog
		// text. Only the last row, a wrong old password, needs the server, which is why each check
		// waits.
		String[][] cases = {
				{"", "newpass123", "newpass123", "Please enter valid current password"},
				{"secret123", "short", "short", "Please enter valid new password"},
				{"secret123", "new pass123", "new pass123", "Please enter valid new password"},
				{"secret123", "newpass123", "newpass124", "New password and Confirm password should be the same"},
				{"wrongpass1", "newpass123", "newpass123", "Your old password is incorrect."}};
		for (String[] c : cases) {
			type(form, R.id.oldPasswordEditTxt, c[0]);
			type(form, R.id.newPasswordEditTxt, c[1]);
			type(form, R.id.confirmPasswordEditTxt, c[2]);
			form.findViewById(R.id.button_submit).performClick();
			assertTrue(c[3], TestSupport.waitFor(() -> c[3].equals(dialogText()), 10000));
			ShadowDialog.getLatestDialog().dismiss();
		}
		// None of the refused attempts changed the password.
		assertTrue(logsIn(email, "secret123"));

		type(form, R.id.oldPasswordEditTxt, "secret123");
		type(form, R.id.newPasswordEditTxt, "newpass123");
		type(form, R.id.confirmPasswordEditTxt, "newpass123");
		form.findViewById(R.id.button_submit).performClick();
		assertTrue(TestSupport.waitFor(() -> "Password changed successfully".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// After a successful change the old-password field is cleared.
		assertEquals("", text(form, R.id.oldPasswordEditTxt));
		assertFalse(logsIn(email, "secret123"));
		assertTrue(logsIn(email, "newpass123"));
	}

	@Test
	public void fbChangePasswordSetsAPasswordTwiceAndTheSecondLogsIn() throws Exception {
		// nanoTime makes the address unique, so every run registers a new social account.
		String fbEmail = "fb" + System.nanoTime() + "@example.com";
		// The social id is made unique the same way; the response's data holds the token used
		// below.
		JsonNode data = PlanJobsTest.call("POST", "service/user/social_register", "{\"user\":{\"first_name\":\"Fay\",\"last_name\":\"Book\",\"email\":\""
				+ fbEmail + "\",\"social_id\":\"fb-" + System.nanoTime() + "\",\"type\":\"facebook\"}}", null).path("data");
		// The session is written straight into the preferences instead of going through a login
		// screen; apply() updates the in-memory values at once, so startMain sees them.
		pref.edit().putString("TOKEN", data.path("token").asText()).putBoolean("isFromSocialLogin", true).putBoolean("FIRSTLAUNCH", false).apply();
		Activity main = startMain();
		tab(main, 4);
		main.findViewById(R.id.changePasswordLayout).performClick();
		Activity form = TestSupport.follow(TestSupport.nextStarted(main, 2000));
		// A member flagged as a social login gets FragmentFBChangePassword, where the old-password
		// row is GONE.
		assertEquals("FragmentFBChangePassword", form.getClass().getSimpleName());
		assertEquals(View.GONE, form.findViewById(R.id.oldPasswordEditTxt).getVisibility());

		// A second change from the same screen needs no old password either; only the newest one logs in.
		for (String password : new String[] {"fbpass123", "fbpass456"}) {
			// Reset so the second pass cannot match the first pass's success toast.
			ShadowToast.reset();
			type(form, R.id.newPasswordEditTxt, password);
			type(form, R.id.confirmPasswordEditTxt, password);
			form.findViewById(R.id.button_submit).performClick();
			assertTrue(password, TestSupport.waitFor(() -> "Password changed successfully".equals(ShadowToast.getTextOfLatestToast()), 10000));
		}
		assertFalse(logsIn(fbEmail, "fbpass123"));
		assertTrue(logsIn(fbEmail, "fbpass456"));

		// Logged in by e-mail, the same account gets the Old Password row, and a wrong old password is refused.
		pref.edit().remove("TOKEN").remove("isFromSocialLogin").apply();
		// Same account, now logged in by e-mail with the second password.
		PlanJobsTest.logInByEmail(pref, fbEmail, "fbpass456");
		Activity byEmail = startMain();
		tab(byEmail, 4);
		byEmail.findViewById(R.id.changePasswordLayout).performClick();
		Activity withOld = TestSupport.follow(TestSupport.nextStarted(byEmail, 2000));
		// This login gets the ordinary FragmentChangePassword with an Old Password field.
		assertEquals("FragmentChangePassword", withOld.getClass().getSimpleName());
		type(withOld, R.id.oldPasswordEditTxt, "not_my_old_9");
		type(withOld, R.id.newPasswordEditTxt, "fbpass789");
		type(withOld, R.id.confirmPasswordEditTxt, "fbpass789");
		withOld.findViewById(R.id.button_submit).performClick();
		assertTrue(TestSupport.waitFor(() -> "Your old password is incorrect.".equals(dialogText()), 10000));
		// The refused change left the password at fbpass456.
		assertTrue(logsIn(fbEmail, "fbpass456"));
	}

	@Test
	public void aboutUsShowsAndReplaysTheTutorialInCloseMode() throws Exception {
		Activity main = openTab(4);
		main.findViewById(R.id.aboutUsLayout).performClick();
		// The About Us row starts a new screen, followed here and checked by its toolbar title.
		Activity about = TestSupport.follow(TestSupport.nextStarted(main, 2000));
		assertEquals("About Us", text(about, R.id.toolbar_title));
		assertTrue(about.findViewById(R.id.aboutUsDescriptionTxt).isShown());

		about.findViewById(R.id.tutorialButton).performClick();
		// The tutorial button starts GetStartedTutorialActivity with isFromAboutUsScreen set to
		// true.
		Intent replay = TestSupport.nextStarted(about, 2000);
		assertEquals(GetStartedTutorialActivity.class.getName(), replay.getComponent().getClassName());
		assertTrue(replay.getBooleanExtra("isFromAboutUsScreen", false));
		Activity tutorial = TestSupport.follow(replay);
		// In this mode the tutorial's button reads "Close" instead of leading on.
		assertEquals("Close", text(tutorial, R.id.getStartedTxt));
		tutorial.findViewById(R.id.button_layout).performClick();
		assertTrue(tutorial.isFinishing());
		// Tapping it only finishes the tutorial: no further activity is started.
		assertNull(shadowOf(tutorial).getNextStartedActivity());
	}

	/** Stands in for the device's gallery (MediaStore): one image and its DATA path (its bytes: registerInputStreamSupplier). */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider from its class; tests set this file
		 * before registering it, and null selects the no-path cursor.
		 */
		static File image;

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A cursor with only an "_id" column and no rows: the query yields no DATA path.
			if (image == null) return new MatrixCursor(new String[] {"_id"}); // a provider with no file path
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			// One row whose DATA column holds the image file's absolute path, whatever the uri
			// asked for.
			cursor.addRow(new Object[] {image.getAbsolutePath()});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every uri is reported as a PNG, even when the file behind it is text.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported: insert gives null, and delete and update report zero rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void png(File file, int color) throws Exception {
		// A 120x80 ARGB bitmap filled with one colour, so uploads differ only by colour.
		Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect; try-with-resources closes
			// the file.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Taps the avatar and picks an item of the "Profile Photo" menu. */
	private static void photoMenu(Activity main, int item) {
		main.findViewById(R.id.profileImageview).performClick();
		// The tap must already have permission; otherwise the latest dialog is not the menu and
		// this cast fails.
		MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals("Profile Photo", menu.getTitleView().getText().toString());
		// 100 ms lets the menu's RecyclerView lay out its rows before a view holder is looked up.
		TestSupport.advance(100);
		// Item 0 is the camera, 1 the gallery and 2 removal in these tests.
		menu.getRecyclerView().findViewHolderForAdapterPosition(item).itemView.performClick();
	}

	/** Waits for the next toast, which must be the upload's; then the avatar shows a bitmap and the server holds a new image. */
	private void assertUploaded(Activity main, int toasts, String before) throws Exception {
		// toasts is the count before the action, so this waits for one more toast, up to 20 s.
		assertTrue(TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts, 20000));
		assertEquals("Profile image updated successfully", ShadowToast.getTextOfLatestToast());
		assertTrue(((ImageView) main.findViewById(R.id.profileImageview)).getDrawable() instanceof BitmapDrawable);
		String url = user().path("image_url").asText();
		// The new URL must lie under /files/user/ and differ from the one before; the first upload
		// passes "" as before.
		assertTrue(url, url.contains("/files/user/") && !url.equals(before));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image bytes for the upload
	public void galleryOrCameraPhotoIsUploadedAndShownAndRemovingClearsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Granted up front, so tapping the avatar opens the menu directly instead of asking for
		// permission.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Gallery.image = new File(app.getFilesDir(), "picked.png");
		png(Gallery.image, Color.RED);
		Robolectric.setupContentProvider(Gallery.class, "media");
		Uri picked = Uri.parse("content://media/external/images/media/7");
		byte[] bytes = Files.readAllBytes(Gallery.image.toPath());
		// openInputStream on the picked uri returns the same PNG bytes.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(bytes));
		Activity main = openAccount(openTab(3));

		photoMenu(main, 1);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		// The chooser result comes back with the picked uri as data, as a gallery app would return
		// it.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertUploaded(main, 0, "");

		String galleryUrl = user().path("image_url").asText();
		photoMenu(main, 0);
		ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// No camera app runs, so the test writes the photo itself into the cache file the fragment
		// names.
		png(new File(Utils.getCacheDirectory(app), FragmentMyAccount.profileImageFileName), Color.BLUE);
		// A capture result carries no data; the app reads the file written above.
		shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertUploaded(main, 1, galleryUrl);

		// The camera came back without writing the photo (an empty file): an error, nothing uploaded.
		String cameraUrl = user().path("image_url").asText();
		photoMenu(main, 0);
		capture = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
		// Two toasts so far, so a third means the capture was handled.
		assertTrue(TestSupport.waitFor(() -> ShadowToast.shownToastCount() > 2, 10000));
		assertEquals("Error while capturing image.", ShadowToast.getTextOfLatestToast());
		// The server's image is unchanged by the failed capture.
		assertEquals(cameraUrl, user().path("image_url").asText());

		photoMenu(main, 2);
		assertTrue(TestSupport.waitFor(() -> "Profile image removed successfully".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Removal deletes the IMAGE_URL key from the preferences and sets the server back to the
		// default avatar.
		assertFalse(pref.contains("IMAGE_URL"));
		assertTrue(user().path("image_url").asText().endsWith("/files/img/default-avatar.png"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image bytes for the upload
	public void photoMenuWaitsForStoragePermissionThenReportsNoCameraAndAnUnreadablePick() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// No permissions are granted in this test, so tapping the avatar asks for storage access
		// first.
		Activity main = openAccount(openTab(3));
		main.findViewById(R.id.profileImageview).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// Until the request is answered, no menu is shown.
		assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		// Robolectric does not answer the request, so the granted result is handed to the activity
		// by hand, which then opens the menu.
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals("Profile Photo", menu.getTitleView().getText().toString());
		menu.dismiss();

		// FEATURE_CAMERA is not set in this test, and choosing the camera answers with a toast.
		photoMenu(main, 0);
		assertEquals("Camera is not available.", ShadowToast.getTextOfLatestToast());

		Gallery.image = new File(app.getFilesDir(), "notes.txt");
		// Gallery now points at a text file, and the stream below yields the same text, so the
		// pick cannot be decoded as an image.
		Files.write(Gallery.image.toPath(), "not an image".getBytes());
		Robolectric.setupContentProvider(Gallery.class, "media");
		Uri picked = Uri.parse("content://media/external/images/media/8");
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream("not an image".getBytes()));
		photoMenu(main, 1);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(TestSupport.waitFor(() -> "Failed to update profile image".equals(dialogText()), 10000));
		// The failed upload left the server at the default avatar.
		assertTrue(user().path("image_url").asText().endsWith("/files/img/default-avatar.png"));

		// A pick whose provider gives no file path: the same error.
		ShadowDialog.getLatestDialog().dismiss();
		// With no image, Gallery's query returns no DATA path.
		Gallery.image = null;
		photoMenu(main, 1);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/9")));
		assertTrue(TestSupport.waitFor(() -> "Failed to update profile image".equals(dialogText()), 10000));
	}

	@Test
	public void contactUsOpensHelpshiftConversation() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		email = PlanJobsTest.logIn(pref, "hs", "secret123");
		// Starts from the launcher intent, as a device would, so the splash screen runs.
		Activity splash = TestSupport.follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// Two seconds let the splash start the next screen, which is then built with its own
		// intent.
		TestSupport.advance(2000);
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, TestSupport.nextStarted(splash, 10000)).setup();
		// Tab 2 does not switch fragments; it starts the support conversation.
		tab(home.get(), 2);
		Intent conversation = TestSupport.nextStarted(home.get(), 10000);
		// The intent resolves to Helpshift's ParentActivity.
		assertEquals("com.helpshift.support.activities.ParentActivity", conversation.resolveActivityInfo(app.getPackageManager(), 0).name);
		// Helpshift's own screen and servers take it from here (its store stays bound to the first Application of
		// this JVM sandbox, and its servers cannot be reached): the run stops at the started conversation.
		home.pause().stop();
		// Coming back to the main screen shows the Home tab again, not the tab that started the
		// conversation.
		home.restart().start().resume();
		assertEquals(0, ((AHBottomNavigation) home.get().findViewById(R.id.bottom_navigation)).getCurrentItem());
	}
}
