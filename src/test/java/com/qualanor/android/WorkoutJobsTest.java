/*
 * Drives the app end to end against the HTTP backend that TestSupport starts on a local port. Each
 * test registers a fresh member through the backend's API, logs in with the app's own
 * authentication task, opens MainActivity and follows the intents it and later screens start.
 * Background work is awaited by polling with waitFor, which idles the main looper between checks,
 * and timed work such as image loading is pushed with advance. The helpers chain: call serves
 * login, login serves home, home serves tile and detail, and row and images read views once laid
 * out.
 */
package com.qualanor.android;

import static com.qualanor.android.TestSupport.follow;
import static com.qualanor.android.TestSupport.nextStarted;
import static com.qualanor.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualanor.android.activity.LoginActivity;
import com.qualanor.android.activity.MainActivity;
import com.qualanor.android.activity.TodayChallengesActivity;
import com.qualanor.android.activity.tasks.WODAuthenticationTask;
import com.qualanor.android.model.Request.WODLoginRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;

/** The main screen, the member QR code, Home, today's workouts and challenges, workout details. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutJobsTest {

	// ------------------------------------------------------------------ helpers (also used by ScoreJobsTest)

	/** A call to the stand-in backend's HTTP API. */
	static JsonNode call(String method, String path, String body, String token, String gym) throws Exception {
		// backend() starts the server on first use, so this call works even before any activity
		// has touched the network.
		HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.backend().baseUrl() + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Content-Type", "application/json");
		// The gym code goes on every call; a token is sent only when one is given, and
		// registration passes none.
		c.setRequestProperty("WLOCATION", gym);
		if (token != null) c.setRequestProperty("WTOKEN", token);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// For statuses of 400 and above HttpURLConnection throws from getInputStream, so the error
		// stream is read instead and both kinds of body are parsed as JSON.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new ObjectMapper().readTree(in);
		}
	}

	/**
	 * Registers a member of the gym with this code through the backend's API, then logs in with the app's own login
	 * task, which stores the session prefs (TOKEN, QR_IMAGE, LOCATIONS ...) as LoginActivity's login does.
	 */
	static SharedPreferences login(String gym) throws Exception {
		// nanoTime makes each address unique, so repeated registrations on the one backend in the
		// run never collide.
		String email = "m" + System.nanoTime() + "@example.com";
		// Success is checked as the string code in the JSON body's header object, apart from the
		// HTTP status.
		assertEquals("200", call("POST", "service/user/register", "{\"user\":{\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\""
				+ email + "\",\"password\":\"secret123\"}}", null, gym).at("/header/code").asText());
		SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("WODGlobalPrefs", Context.MODE_PRIVATE);
		WODLoginRequest request = new WODLoginRequest();
		request.setEmail(email);
		request.setPassword("secret123");
		// The task is handed the prefs it writes the session into, so the returned pref holds the
		// login result.
		AsyncTask<?, ?, ?> task = new WODAuthenticationTask(pref) {
		}.execute(request);
		// Polled instead of blocking, because the task's result step runs on the main looper,
		// which waitFor idles on each pass.
		assertTrue(waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED, 15000));
		// apply updates the in-memory values at once, so activities built straight after see
		// FIRSTLAUNCH as false.
		pref.edit().putBoolean("FIRSTLAUNCH", false).apply();
		return pref;
	}

	/** Logs in and starts MainActivity, waiting for Home's tiles (their titles come from the backend). */
	static MainActivity home(String gym) throws Exception {
		login(gym);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// This title comes from the backend, so the text changing to it marks Home as loaded.
		assertTrue(waitFor(() -> "Strength & Skill".equals(text(main, R.id.category2TitleTextView)), 15000));
		return main;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps a Home tile and opens the screen it starts. */
	static Activity tile(MainActivity main, int id) throws Exception {
		main.findViewById(id).performClick();
		// The start is only recorded on the shadow, so follow builds and resumes the named
		// activity by hand.
		return follow(nextStarted(main, 5000));
	}

	/** Opens the workout card at this position of a Home tile's list. */
	static Activity detail(MainActivity main, int tile, int card) throws Exception {
		Activity list = tile(main, tile);
		row(list, card).performClick();
		// The list is already loaded when its row is tapped, so a shorter wait is allowed here.
		return follow(nextStarted(list, 2000));
	}

	/** The row of the screen's list at this adapter position, scrolled into view. */
	static View row(Activity a, int position) {
		RecyclerView list = a.findViewById(R.id.cardList);
		assertTrue(waitFor(() -> {
			list.scrollToPosition(position); // again, in case images arriving re-laid the list out
			TestSupport.advance(20); // a frame, for the layout pass
			return list.findViewHolderForAdapterPosition(position) != null;
		}, 3000));
		// Looked up again because the holder found inside the condition is not kept.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	static int rows(Activity a) {
		// Counts every adapter item, header and footer rows included, as the six rows of the
		// details screen show.
		return ((RecyclerView) a.findViewById(R.id.cardList)).getAdapter().getItemCount();
	}

	/** Picasso's preview then Glide's full image are in; their threads wait on the clock, so it is moved on. */
	static boolean images(View card) {
		// Each check moves the clock 200 ms, so simulated time passes along with waitFor's short
		// real sleeps.
		TestSupport.advance(200);
		// Ready means the spinner is gone and the view holds a Glide bitmap rather than a
		// placeholder.
		return card.findViewById(R.id.progressBarWorkout).getVisibility() == View.GONE
				&& ((ImageView) card.findViewById(R.id.workoutImageView)).getDrawable() instanceof GlideBitmapDrawable;
	}

	/** Lets image loads in flight land before Robolectric clears the loopers (Picasso would stay stuck after). */
	@After
	public void settleImageLoaders() {
		// The condition is always false, so this runs the full 600 ms and moves the clock 250 ms
		// on each pass.
		waitFor(() -> {
			TestSupport.advance(250);
			return false;
		}, 600);
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void mainScreenTabsOpenTheirScreensAndBackAsksBeforeExit() throws Exception {
		MainActivity main = home("DOWNTOWN");
		AHBottomNavigation nav = main.findViewById(R.id.bottom_navigation);
		SharedPreferences pref = main.getSharedPreferences("WODGlobalPrefs", 0);
		String[] titles = {"Home", "Calendar", "Contact Us", "My Account", "More"};
		String[] fragments = {"FragmentHomePage", "FragmentCalendarWorkout", null, "FragmentMyAccount", "FragmentMore"};
		// Visits 1, 3 and 4 and ends on Home; tab 2 is tested apart because it starts another
		// activity instead of swapping a fragment.
		for (int i : new int[] {1, 3, 4, 0}) {
			nav.getViewAtPosition(i).performClick();
			// A fixed 300 ms pause, since the condition never holds, for the fragment transaction
			// to commit.
			waitFor(() -> false, 300);
			assertEquals(titles[i], text(main, R.id.toolbar_title));
			assertEquals(fragments[i], main.getSupportFragmentManager().findFragmentById(R.id.frame).getClass().getSimpleName());
			// Each tab stores its index under Position, and the QR code shows on Home only.
			assertEquals(i, pref.getInt("Position", -1));
			assertEquals(i == 0 ? View.VISIBLE : View.GONE, main.findViewById(R.id.qrCodeImageView).getVisibility());
		}
		nav.getViewAtPosition(2).performClick();
		Intent contact = nextStarted(main, 2000); // Helpshift's conversation (its servers are not reached)
		assertTrue(contact.getComponent().getClassName().startsWith("com.helpshift"));
		// Contact Us swaps no fragment, so Position keeps the 0 of the last tab visited.
		assertEquals(0, pref.getInt("Position", -1));

		main.onBackPressed();
		assertEquals("Are you sure to exit the application?", ScoreJobsTest.asked());
		ScoreJobsTest.answer(DialogAction.POSITIVE);
		assertTrue(main.isFinishing());
		// Confirming the exit removes both the tab position and the chosen location.
		assertFalse(pref.contains("Position") || pref.contains("LocationID"));

		// A tab position left in the preferences: the main screen opens on Home, and that tab still opens its screen.
		pref.edit().putInt("Position", 3).commit();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		AHBottomNavigation againNav = again.findViewById(R.id.bottom_navigation);
		// The stored 3 is not restored: the new screen opens on Home and writes 0 back.
		assertEquals(0, againNav.getCurrentItem());
		assertEquals(0, pref.getInt("Position", -1));
		againNav.getViewAtPosition(3).performClick();
		waitFor(() -> false, 300);
		assertEquals("FragmentMyAccount", again.getSupportFragmentManager().findFragmentById(R.id.frame).getClass().getSimpleName());
	}

	@Test
	public void memberQrCodeOpensFullScreen() throws Exception {
		MainActivity main = home("DOWNTOWN");
		main.findViewById(R.id.qrCodeImageView).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		// A nonzero result of the mask means the window carries the full-screen flag.
		assertTrue((popup.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void homeShowsTodaysTilesOfTheFirstLocation() throws Exception {
		MainActivity main = home("DOWNTOWN");
		// The five titles are joined with a bar, so a mismatch prints the whole row in one
		// failure.
		assertEquals("Today's Workouts|Strength & Skill|Challenges|Training Plans|Leaderboards", text(main, R.id.category1TitleTextView)
				+ "|" + text(main, R.id.category2TitleTextView) + "|" + text(main, R.id.category5TitleTextView) + "|"
				+ text(main, R.id.category6TitleTextView) + "|" + text(main, R.id.category7TitleTextView));
		SharedPreferences pref = main.getSharedPreferences("WODGlobalPrefs", 0);
		// Location 1 with its name is the one stored for this gym after login.
		assertEquals("1 Downtown Box", pref.getString("LocationID", null) + " " + pref.getString("LocName", null));
		assertEquals(View.GONE, main.findViewById(R.id.retryLayout).getVisibility());
	}

	@Test
	public void todaysWorkoutsListTheLocationsWorkoutsAndOpenOne() throws Exception {
		Activity list = tile(home("DOWNTOWN"), R.id.category2Layout);
		assertEquals("Strength & Skill", list.getTitle().toString());
		// This gym has two entries in the category, Back Squat 5x5 first and Mobility Flow second.
		assertEquals(2, rows(list));
		View card = row(list, 0);
		assertEquals("Back Squat 5x5", text(card, R.id.title));
		assertEquals("Build to a heavy set of five.", text(card, R.id.overviewTxtView));
		// The card date is today in ISO form, as LocalDate prints it.
		assertEquals(LocalDate.now().toString(), text(card, R.id.calenderDateTxtView));
		assertEquals(View.INVISIBLE, card.findViewById(R.id.checkImageview).getVisibility());
		assertEquals("Mobility Flow", text(row(list, 1), R.id.title));
		row(list, 0).performClick();
		assertEquals("Back Squat 5x5", follow(nextStarted(list, 2000)).getTitle().toString());
	}

	@Test
	public void todaysChallengesListTheRunningChallenge() throws Exception {
		Activity list = tile(home("DOWNTOWN"), R.id.category5Layout);
		assertEquals(TodayChallengesActivity.class, list.getClass());
		assertEquals(1, rows(list));
		View card = row(list, 0);
		assertEquals("100 Burpees a Day", text(card, R.id.title));
		// A challenge that began three days ago and ends four days ahead shows both ends joined by
		// a spaced dash.
		assertEquals(LocalDate.now().minusDays(3) + " - " + LocalDate.now().plusDays(4), text(card, R.id.calenderDateTxtView));
		card.performClick();
		assertEquals("100 Burpees a Day", follow(nextStarted(list, 2000)).getTitle().toString());
	}

	@Test
	public void workoutDetailsShowHeaderExercisesWidgetsAndTheSubmitFooter() throws Exception {
		Activity d = detail(home("DOWNTOWN"), R.id.category1Layout, 0);
		assertEquals("Fran", d.getTitle().toString());
		assertEquals(View.VISIBLE, d.findViewById(R.id.timerLayout).getVisibility());
		// Six rows: a video row, the header, a section title, the thruster row, one more row and
		// the submit footer.
		assertEquals(6, rows(d));
		assertNotNull(row(d, 0).findViewById(R.id.youtube_view));
		View header = row(d, 1);
		assertEquals("Classic couplet: 21-15-9 thrusters and pull-ups for time.", text(header, R.id.overviewTxt));
		assertEquals(View.VISIBLE, header.findViewById(R.id.pdfViewImageView).getVisibility());
		assertEquals("21-15-9 reps for time", text(row(d, 2), R.id.title));
		View thruster = row(d, 3);
		// Attributes are joined with a line break, and the equipment text ends with a no-break
		// space.
		assertEquals("Thruster|Full squat, bar finishes overhead.|95 lb\n45 reps|Barbell\u00A0", text(thruster, R.id.title) + "|"
				+ text(thruster, R.id.desc) + "|" + text(thruster, R.id.attributesTxt) + "|" + text(thruster, R.id.EquipmentsTxt));
		assertEquals(View.VISIBLE, thruster.findViewById(R.id.pdfViewImageView).getVisibility());
		// Waits up to 15 s for both image loads on the thruster card.
		assertTrue(waitFor(() -> images(thruster), 15000));
		// This row's PDF icon is INVISIBLE, hidden but keeping its space, unlike the thruster's.
		assertEquals(View.INVISIBLE, row(d, 4).findViewById(R.id.pdfViewImageView).getVisibility());
		TextView submit = row(d, 5).findViewById(R.id.button_submit);
		assertEquals("Submit Score", submit.getText().toString());
		assertTrue(submit.isEnabled());
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void homeRetriesAfterTheBackendIsUnreachableAndAnExpiredSessionGoesToLogin() throws Exception {
		SharedPreferences pref = login("DOWNTOWN");
		ProxySelector direct = ProxySelector.getDefault();
		// Sends every URL through port 1 on loopback, where nothing listens, so Home's requests
		// fail while the backend keeps running.
		ProxySelector.setDefault(new ProxySelector() { // every connection goes to a closed port
			@Override
			public List<Proxy> select(URI uri) {
				return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		MainActivity main;
		try {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Failure shows the retry panel and hides the workout tiles.
			assertTrue(waitFor(() -> main.findViewById(R.id.retryLayout).getVisibility() == View.VISIBLE, 15000));
			assertEquals(View.GONE, main.findViewById(R.id.workoutBaseLayout).getVisibility());
		} finally {
			// Restored in finally so a failing assertion cannot leave later tests unable to
			// connect.
			ProxySelector.setDefault(direct);
		}
		// With the proxy gone the retry reaches the backend and the tiles load.
		main.findViewById(R.id.retryButton).performClick();
		assertTrue(waitFor(() -> "Strength & Skill".equals(text(main, R.id.category2TitleTextView)), 15000));
		assertEquals(View.GONE, main.findViewById(R.id.retryLayout).getVisibility());

		// A token the backend rejects; the next MainActivity must send the member to login and
		// drop TOKEN.
		pref.edit().putString("TOKEN", "expired").apply();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), nextStarted(again, 15000).getComponent().getClassName());
		assertFalse(pref.contains("TOKEN"));
		// On the way to login neither the retry panel nor the tiles are shown.
		assertEquals(View.GONE, again.findViewById(R.id.retryLayout).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.workoutBaseLayout).getVisibility());
	}

	@Test
	public void emptyCategoriesSayNothingIsFoundAndQrHidesWithoutAnImage() throws Exception {
		// This gym's member is placed on location 2, where only one category has content.
		MainActivity main = home("RIVERSIDE");
		assertEquals("2", main.getSharedPreferences("WODGlobalPrefs", 0).getString("LocationID", null));
		Activity strength = tile(main, R.id.category2Layout);
		assertEquals(View.VISIBLE, strength.findViewById(R.id.noWorkoutsLayout).getVisibility());
		assertEquals("No Strength & Skill found!", text(strength, R.id.noWorkoutLabel));
		// The empty-state label is built from the category's name.
		assertEquals("No Challenges found!", text(tile(main, R.id.category5Layout), R.id.noWorkoutLabel));
		// Today's Workouts holds a single entry for this gym.
		assertEquals(1, rows(tile(main, R.id.category1Layout)));

		// Without QR_IMAGE in the session the QR view on Home is hidden.
		main.getSharedPreferences("WODGlobalPrefs", 0).edit().remove("QR_IMAGE").apply();
		MainActivity noQr = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.GONE, noQr.findViewById(R.id.qrCodeImageView).getVisibility());
	}
}
