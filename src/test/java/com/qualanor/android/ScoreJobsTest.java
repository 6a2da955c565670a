/*
 * Robolectric tests for timing a workout on its detail screen, playing videos, submitting and
 * editing scores, sharing to Facebook and opening PDFs. They use WorkoutJobsTest's helpers to open
 * the home screen, tiles, details and rows, and the same test backend. The static helpers here
 * read and answer MaterialDialogs and drive the number or time picker the score field opens. They
 * also fetch the member's own entries from the backend with the TOKEN in "WODGlobalPrefs". The
 * timer tests move ShadowSystemClock by hand and run the main looper one task at a time, since the
 * stopwatch reposts itself. After each test, WorkoutJobsTest's settleImageLoaders is run.
 */
package com.qualanor.android;

import static com.qualanor.android.TestSupport.follow;
import static com.qualanor.android.TestSupport.nextStarted;
import static com.qualanor.android.TestSupport.waitFor;
import static com.qualanor.android.WorkoutJobsTest.call;
import static com.qualanor.android.WorkoutJobsTest.detail;
import static com.qualanor.android.WorkoutJobsTest.home;
import static com.qualanor.android.WorkoutJobsTest.images;
import static com.qualanor.android.WorkoutJobsTest.row;
import static com.qualanor.android.WorkoutJobsTest.text;
import static com.qualanor.android.WorkoutJobsTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;
import com.fasterxml.jackson.databind.JsonNode;
import com.qualanor.android.activity.ExercisesDetailActivity;
import com.qualanor.android.activity.MainActivity;
import com.qualanor.android.activity.PDFViewerActivity;
import com.qualanor.android.activity.SaveWorkoutActivity;
import com.qualanor.android.activity.SubmitScorePopupActivity;
import com.qualanor.android.activity.YouTubeVideoPlayerActivity;
import com.qualanor.android.fragments.FragmentLeaderboards;
import com.qualanor.android.fragments.FragmentLeaderboardsTabHost;
import com.qualanor.android.model.WODWorkouts;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Timing a workout, videos, submitting and editing a score, Facebook sharing, PDFs. */
@RunWith(RobolectricTestRunner.class)
public class ScoreJobsTest {

	/** The text of the dialog on screen. */
	static String asked() {
		// Fails with a ClassCastException if the latest dialog is not a MaterialDialog, and with
		// an assertion if it is not showing.
		MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d.getContentView().getText().toString();
	}

	/**
	 * Clicks the POSITIVE, NEGATIVE or NEUTRAL button of the latest MaterialDialog.
	 */
	static void answer(DialogAction which) {
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(which).performClick();
	}

	/** Taps the score field and types the keys on the picker it opens (HMS or number), then OK. */
	static void pick(SaveWorkoutActivity save, String keys) {
		// The save form's score field; other screens pass their own field id.
		pick(save, R.id.scoreEditTxt, keys);
	}

	static void pick(FragmentActivity save, int field, String keys) {
		save.findViewById(field).performClick();
		// The condition is never true, so this is a 200 ms wait that lets the picker dialog
		// fragment appear.
		waitFor(() -> false, 200);
		View root = null;
		// The last DialogFragment in the manager wins; with none, root stays null and the key
		// search below throws.
		for (Fragment f : save.getSupportFragmentManager().getFragments())
			if (f instanceof DialogFragment) root = ((DialogFragment) f).getDialog().getWindow().getDecorView();
		// Each character is one key label, so "10575" taps 1, 0, 5, 7 and 5 in that order.
		for (char k : keys.toCharArray()) key(root, String.valueOf(k)).performClick();
		root.findViewById(R.id.done_button).performClick();
		waitFor(() -> true, 0);
	}

	static View key(View v, String label) {
		// Depth-first search for a clickable TextView whose text equals the label exactly; the
		// first match in child order is returned, or null.
		if (v instanceof TextView && label.contentEquals(((TextView) v).getText()) && v.isClickable()) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = key(((ViewGroup) v).getChildAt(i), label);
			if (found != null) return found;
		}
		return null;
	}

	static SaveWorkoutActivity form(Activity detail, int footer) throws Exception {
		// footer is the row index of the detail screen's submit footer, for example 5 on Fran's
		// screen.
		row(detail, footer).findViewById(R.id.button_submit).performClick();
		return (SaveWorkoutActivity) follow(nextStarted(detail, 2000));
	}

	static void submit(Activity save) {
		save.findViewById(R.id.button_submit).performClick();
	}

	static String token(Activity a) {
		// Null when no one is logged in.
		return a.getSharedPreferences("WODGlobalPrefs", 0).getString("TOKEN", null);
	}

	/** The member's own entries, newest first, from the backend. */
	static JsonNode history(Activity a) throws Exception {
		// At most 20 entries, the newest first, taken from data.result.
		return call("GET", "service/workouts/recent?start=0&rows=20", null, token(a), "DOWNTOWN").at("/data/result");
	}

	/** Fran's details with their images loaded, so that nothing but the timer keeps the main looper busy. */
	static ExercisesDetailActivity fran(MainActivity main) throws Exception {
		// The first workout of the first category tile; row 3 is a movement card, and waiting up
		// to 15 s for its images leaves the timer as the looper's only work.
		ExercisesDetailActivity d = (ExercisesDetailActivity) detail(main, R.id.category1Layout, 0);
		View card = row(d, 3);
		waitFor(() -> images(card), 15000);
		return d;
	}

	/** Runs the countdown out; the stopwatch then reposts itself at once, so the clock moves a task at a time. */
	static void countDown(ExercisesDetailActivity d, ShadowLooper looper) {
		// The countdown starts at 00:10; an 8 s advance runs most of it, and single tasks finish
		// the rest until its layout hides.
		d.findViewById(R.id.btnStart).performClick();
		TestSupport.advance(8_000);
		while (d.findViewById(R.id.countDownTimerLayout).getVisibility() == View.VISIBLE) looper.runOneTask();
	}

	/**
	 * Moves the clock by millis, then runs at most 50 tasks until the timer text starts with
	 * shows. For example, 7_199_950 ms is 1 h 59 min 59.95 s, shown as "01:59:59.95"; the
	 * assertion message is the text on screen.
	 */
	static void stopwatch(ExercisesDetailActivity d, ShadowLooper looper, long millis, String shows) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		for (int i = 0; i < 50 && !text(d, R.id.timerTxtView).startsWith(shows); i++) looper.runOneTask();
		assertTrue(text(d, R.id.timerTxtView), text(d, R.id.timerTxtView).startsWith(shows));
	}

	static View leaderRow(FragmentLeaderboardsTabHost leaders) {
		// Waits until the tab view is shown and the static leaderboardUserDetails list has data.
		assertTrue(waitFor(() -> leaders.findViewById(R.id.tabViewLayout).isShown()
				&& !FragmentLeaderboardsTabHost.leaderboardUserDetails.isEmpty(), 15000));
		// A fixed 500 ms wait before the list is looked up.
		waitFor(() -> false, 500);
		RecyclerView list = null;
		// If several FragmentLeaderboards exist, the last one's cardList is used.
		for (Fragment f : leaders.getSupportFragmentManager().getFragments())
			if (f instanceof FragmentLeaderboards) list = f.getView().findViewById(R.id.cardList);
		RecyclerView rows = list;
		assertTrue(waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null, 5000));
		// The first row of the list, which the tests expect to be the member's own entry.
		return rows.findViewHolderForAdapterPosition(0).itemView;
	}

	@After
	public void settleImageLoaders() {
		// A fresh WorkoutJobsTest instance is made only to run its cleanup.
		new WorkoutJobsTest().settleImageLoaders();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void timingAWorkoutCountsDownBeepsThenRunsTheStopwatchIntoTheForm() throws Exception {
		ExercisesDetailActivity d = fran(home("DOWNTOWN"));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Clears earlier tests' tones, so the first recorded tone belongs to this countdown.
		ShadowToneGenerator.reset();
		d.findViewById(R.id.btnStart).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.countDownTimerLayout).getVisibility());
		waitFor(() -> true, 0);
		// The countdown starts at ten seconds.
		assertEquals("00:10", text(d, R.id.countDownTimerTxt));
		// During the countdown the window ignores touches.
		assertTrue((d.getWindow().getAttributes().flags & FLAG_NOT_TOUCHABLE) != 0);
		TestSupport.advance(8_000);
		while (d.findViewById(R.id.countDownTimerLayout).getVisibility() == View.VISIBLE) looper.runOneTask();
		List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
		// The first tone lasts 150 ms and the last one 300 ms.
		assertEquals(44, tones.get(0).type());
		assertEquals(Duration.ofMillis(150), tones.get(0).duration());
		assertEquals(21, tones.get(tones.size() - 1).type());
		assertEquals(Duration.ofMillis(300), tones.get(tones.size() - 1).duration());
		// After the countdown, touches are accepted again and the screen is kept on.
		assertEquals(FLAG_KEEP_SCREEN_ON, d.getWindow().getAttributes().flags & (FLAG_NOT_TOUCHABLE | FLAG_KEEP_SCREEN_ON));
		stopwatch(d, looper, 7_199_950, "01:59:59.95");

		d.findViewById(R.id.btnStart).performClick();
		// Tapping Start while the stopwatch runs asks first; POSITIVE leads to the save form.
		assertEquals("Have you completed this workout?", asked());
		answer(DialogAction.POSITIVE);
		Intent next = nextStarted(d, 1000);
		// The extra uses colons between all parts, including the hundredths, while the screen uses
		// a dot.
		assertEquals("01:59:59:95", next.getStringExtra("workoutTime"));
		// The stopwatch is reset once the form is started.
		assertEquals("00:00:00.00", text(d, R.id.timerTxtView));
		SaveWorkoutActivity save = (SaveWorkoutActivity) follow(next);
		assertEquals("119.59.95", text(save, R.id.workoutTimeEditTxt)); // hours fold into minutes
		// 119 min 59.95 s rounded to whole seconds becomes 120 min 00 s.
		assertEquals("120.00", text(save, R.id.scoreEditTxt)); // .95 rounds up, carrying into the minutes
	}

	@Test
	public void theWorkoutsAndAnExercisesVideoPlayInThePlayer() throws Exception {
		Activity d = detail(home("DOWNTOWN"), R.id.category1Layout, 0);
		// Row 0 plays the workout's own video, and a movement card's YouTube button plays that
		// movement's video; the player's view shows the video id as text.
		row(d, 0).performClick();
		Activity player = follow(nextStarted(d, 2000));
		assertEquals(YouTubeVideoPlayerActivity.class, player.getClass());
		assertEquals("FranDemo101", text(player, R.id.youtube_view));
		row(d, 3).findViewById(R.id.youTubeButtonImageView).performClick();
		assertEquals("Thruster0A1", text(follow(nextStarted(d, 2000)), R.id.youtube_view));
	}

	@Test
	public void submittingATimeScoreMarksTheWorkoutDoneAndOpensTheLeaderboard() throws Exception {
		MainActivity main = home("DOWNTOWN");
		Activity d = detail(main, R.id.category1Layout, 0);
		SaveWorkoutActivity save = form(d, 5);
		assertEquals("Score: For Time (mm.ss)", text(save, R.id.scoreTxt));
		// Opened from the footer rather than the timer, so the form hides the workout-time row.
		assertEquals(View.GONE, save.findViewById(R.id.workoutTimeLayout).getVisibility());
		pick(save, "10575");
		// 1 h and 05 min make 65 min; 75 s carries one more minute and leaves 15 s, giving 66.15.
		assertEquals("66.15", text(save, R.id.scoreEditTxt)); // 1 h 05 min 75 s
		((TextView) save.findViewById(R.id.commentsEditTxt)).setText("Felt good");
		// Tapping the like image makes the entry a favourite (is_favorite 1 below).
		save.findViewById(R.id.likeImage).performClick();
		submit(save);
		// After the save, the leaderboard is started from the main screen within 15 s.
		Intent board = nextStarted(main, 15000);
		assertEquals(FragmentLeaderboardsTabHost.class.getName(), board.getComponent().getClassName());
		assertEquals("Workout submitted successfully", ShadowToast.getTextOfLatestToast());
		// Both the form and the detail screen close.
		assertTrue(save.isFinishing() && d.isFinishing());
		JsonNode entry = history(main).get(0);
		assertEquals("66.15", entry.path("score").asText());
		assertEquals("Felt good", entry.path("comments").asText());
		assertEquals(1, entry.path("is_favorite").asInt());

		Activity done = detail(main, R.id.category1Layout, 0);
		TextView footer = row(done, 5).findViewById(R.id.button_submit);
		assertEquals("Completed", footer.getText().toString());
		// Reopened, the workout's footer reads Completed and is disabled, and the timer is hidden.
		assertFalse(footer.isEnabled());
		assertEquals(View.GONE, done.findViewById(R.id.timerLayout).getVisibility());
		View card = row(tile(main, R.id.category1Layout), 0);
		assertEquals(View.VISIBLE, card.findViewById(R.id.checkImageview).getVisibility());
		// The home tile's card shows a check mark and the score with its scoring label.
		assertEquals("For Time 66.15", text(card, R.id.scoreLabel) + " " + text(card, R.id.scoreTx));
		assertEquals("66.15", text(leaderRow((FragmentLeaderboardsTabHost) follow(board)), R.id.pointsTxt));
		// No WorkoutID is left in the preferences after the submit.
		assertNull(main.getSharedPreferences("WODGlobalPrefs", 0).getString("WorkoutID", null));
	}

	@Test
	public void editingMyOwnScoreFromTheLeaderboardReplacesIt() throws Exception {
		MainActivity main = home("DOWNTOWN");
		// Enters a score straight through the API, so the leaderboard has an entry of the member's
		// own to edit.
		assertEquals("200", call("POST", "service/workouts/submit_score", "{\"workout_id\":101,\"location_id\":1,\"score\":\"5.30\","
				+ "\"comments\":\"first try\",\"is_favorite\":true,\"workout_time\":\"05.29.80\"}", token(main), "DOWNTOWN").at("/header/code").asText());
		// The seventh category tile opens the leaderboards screen.
		FragmentLeaderboardsTabHost leaders = (FragmentLeaderboardsTabHost) tile(main, R.id.category7Layout);
		View mine = leaderRow(leaders);
		assertEquals("Ann Lee", text(mine, R.id.userNameTxt));
		mine.findViewById(R.id.editImageview).performClick();
		SaveWorkoutActivity save = (SaveWorkoutActivity) follow(nextStarted(leaders, 2000));
		assertEquals("5.30", text(save, R.id.scoreEditTxt));
		assertEquals("first try", text(save, R.id.commentsEditTxt));
		assertEquals("05.29.80", text(save, R.id.workoutTimeEditTxt));
		// The keys 4, 4 and 5 make 4 min 45 s, stored as "04.45".
		pick(save, "445");
		submit(save);
		assertTrue(waitFor(save::isFinishing, 15000));
		JsonNode entries = history(main);
		// Still one entry: the edit replaced the score instead of adding one.
		assertEquals(1, entries.size());
		assertEquals("04.45 05.29.80 1", entries.get(0).path("score").asText() + " " + entries.get(0).path("workout_time").asText()
				+ " " + entries.get(0).path("is_favorite").asInt());
		assertEquals(FragmentLeaderboardsTabHost.class.getName(), nextStarted(main, 15000).getComponent().getClassName());
	}

	@Test
	public void sharingOnFacebookOpensTheSdksShareDialogWithTheLinkAndSubmitsAfterIt() throws Exception {
		Activity d = detail(home("DOWNTOWN"), R.id.category1Layout, 0);
		shadowOf(d.getApplication()).grantPermissions(android.Manifest.permission.INTERNET); // granted at install
		SaveWorkoutActivity save = form(d, 5);
		pick(save, "712");
		// With the Facebook image toggled, submitting opens the SDK's share dialog before anything
		// is saved.
		save.findViewById(R.id.facebookImage).performClick();
		submit(save);
		Intent share = nextStarted(save, 5000);
		assertEquals("com.facebook.FacebookActivity", share.getComponent().getClassName());
		Bundle args = share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
		assertEquals("feed", args.getString("action"));
		// The shared link is the backend's page for workout 101.
		assertEquals(TestSupport.backend().baseUrl() + "workout/101", args.getBundle("params").getString("link")); // the workout's own page
		// Nothing is saved until the share has an answer.
		assertEquals(0, history(save).size());
		// The SDK's feed dialog needs Facebook's servers: the run stops there, and its answer is handed back as
		// FacebookActivity returns it, first a cancel, then a post.
		shadowOf(save).receiveResult(share, Activity.RESULT_CANCELED,
				NativeProtocol.createProtocolResultIntent(share, null, new FacebookOperationCanceledException()));
		assertEquals("Facebook sharing cancelled", ShadowToast.getTextOfLatestToast());
		// A cancelled share shows a toast and still saves nothing.
		assertEquals(0, history(save).size());
		submit(save);
		Intent again = nextStarted(save, 5000);
		Bundle posted = new Bundle();
		posted.putString("post_id", "10_20");
		// A result with a post_id counts as posted, and only then is the score saved.
		shadowOf(save).receiveResult(again, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(again, posted, null));
		assertTrue(waitFor(save::isFinishing, 15000));
		assertEquals("Workout shared and submitted successfully", ShadowToast.getTextOfLatestToast());
		JsonNode row = call("GET", "service/workouts/search?workout_id=101&location_id=1&is_challenge=0&start=0&rows=20", null,
				token(d), "DOWNTOWN").at("/data/workouts/0/users/0");
		// "712" is 7 min 12 s, stored as "07.12"; social_share_id is 1 for the shared entry.
		assertEquals("07.12 1", row.path("score").asText() + " " + row.path("social_share_id").asInt());
	}

	/** The real viewer, keeping the page count the PDF view reports to it. */
	public static class CountingPdfViewer extends PDFViewerActivity {
		/**
		 * -1 until loadComplete reports a count, so the wait below can tell that loading finished.
		 */
		int pages = -1;

		@Override
		public void loadComplete(int nbPages) {
			// Recorded before the real handler runs.
			pages = nbPages;
			super.loadComplete(nbPages);
		}
	}

	@Test
	public void aWorkoutsPdfOpensInTheViewerWithItsPagesAndItsLinkIsShared() throws Exception {
		Activity d = detail(home("DOWNTOWN"), R.id.category1Layout, 0);
		// With activity checks on, an intent that no app can handle is not started, and the app
		// falls back to its own viewer.
		shadowOf(d.getApplication()).checkActivities(true); // no PDF app on this device
		row(d, 1).findViewById(R.id.pdfViewImageView).performClick();
		Intent open = nextStarted(d, 2000);
		// Turned off again, so later starts are recorded without checks.
		shadowOf(d.getApplication()).checkActivities(false);
		String url = TestSupport.backend().baseUrl() + "files/pdf/fran.pdf";
		assertEquals(PDFViewerActivity.class.getName() + " " + url, open.getComponent().getClassName() + " " + open.getStringExtra("pdf"));
		// The viewer's intent is redirected to this subclass, so the page count can be read.
		ActivityController<CountingPdfViewer> c = Robolectric.buildActivity(CountingPdfViewer.class, open.setClass(d, CountingPdfViewer.class));
		c.get().setTheme(R.style.AppTheme_NoActionBar); // the manifest's theme for PDFViewerActivity
		CountingPdfViewer viewer = c.setup().get();
		// For fran.pdf the title is "fran".
		assertEquals("fran", viewer.getTitle().toString());
		assertTrue(waitFor(() -> viewer.pages >= 0, 15000));
		assertEquals(2, viewer.pages);
		// The loading dialog is closed once the pages are in.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ArrayList<View> found = new ArrayList<>();
		// The toolbar's share action is found by its content description "Share".
		viewer.findViewById(R.id.toolbar).findViewsWithText(found, "Share", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps a send intent whose text is the PDF's URL and whose subject is "fran".
		assertEquals(url + " fran", send.getStringExtra(Intent.EXTRA_TEXT) + " " + send.getStringExtra(Intent.EXTRA_SUBJECT));

		row(d, 3).findViewById(R.id.pdfViewImageView).performClick(); // with a PDF app, a movement's PDF goes to it
		Intent view = nextStarted(d, 2000);
		// An ACTION_VIEW intent typed application/pdf, with the PDF's URL as its data.
		assertEquals(Intent.ACTION_VIEW + " application/pdf", view.getAction() + " " + view.getType());
		assertEquals(TestSupport.backend().baseUrl() + "files/pdf/thruster.pdf", view.getDataString());
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void aPdfTheBackendCannotServeShowsAnErrorThatClosesTheViewer() throws Exception {
		Intent open = new Intent().putExtra("pdf", TestSupport.backend().baseUrl() + "files/pdf/missing.pdf");
		// A missing file makes the viewer show its error dialog, and OK closes the viewer.
		PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, open).setup().get();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog, 15000));
		assertEquals("Oops! Something went wrong. Please try again", asked());
		answer(DialogAction.POSITIVE);
		assertTrue(viewer.isFinishing());

		// A body that is not a PDF (the workout's web page, served with 200): the same error, the wait closed.
		open = new Intent().putExtra("pdf", TestSupport.backend().baseUrl() + "workout/101");
		PDFViewerActivity page = Robolectric.buildActivity(PDFViewerActivity.class, open).setup().get();
		Dialog loading = ShadowDialog.getShownDialogs().stream().filter(w -> w instanceof ProgressDialog).reduce((first, last) -> last).get(); // the viewer's
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog, 15000));
		// The viewer's loading dialog is closed before the error is shown.
		assertFalse(loading.isShowing());
		assertEquals("Oops! Something went wrong. Please try again", asked());
		answer(DialogAction.POSITIVE);
		assertTrue(page.isFinishing());
	}

	@Test
	public void abortingTheTimerAsksFirstAndTheFooterOpensTheFormWithoutTheTime() throws Exception {
		ExercisesDetailActivity d = fran(home("DOWNTOWN"));
		View footer = row(d, 5).findViewById(R.id.button_submit);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		countDown(d, looper);
		// Back during the stopwatch asks first; NEGATIVE keeps the screen open and the stopwatch
		// running.
		d.onBackPressed();
		assertEquals("Are you sure you want to abort the workout timer?", asked());
		answer(DialogAction.NEGATIVE);
		assertFalse(d.isFinishing());
		stopwatch(d, looper, 2_000, "00:00:02"); // resumed
		// The footer during the stopwatch asks the same question; POSITIVE stops and resets the
		// timer, then opens the form.
		footer.performClick();
		assertEquals("Are you sure you want to abort the workout timer?", asked());
		answer(DialogAction.POSITIVE);
		assertFalse(d.isTimerRunning());
		assertEquals("00:00:00.00", text(d, R.id.timerTxtView));
		Intent next = nextStarted(d, 1000);
		// The default is true, so this passes only if the extra is present and false.
		assertFalse(next.getBooleanExtra("isFromTimerStop", true));
		// Opened this way, the form hides the workout-time row.
		assertEquals(View.GONE, follow(next).findViewById(R.id.workoutTimeLayout).getVisibility());

		// A logout closes the screen while the stopwatch runs: the stopwatch stops with it.
		ExercisesDetailActivity running = fran(home("DOWNTOWN"));
		countDown(running, looper);
		stopwatch(running, looper, 1_000, "00:00:01");
		// The logout broadcast makes the detail screen finish.
		running.sendBroadcast(new Intent("ACTION_LOGOUT"));
		for (int i = 0; i < 50 && !running.isFinishing(); i++) looper.runOneTask(); // idling would spin with the stopwatch
		assertTrue(running.isFinishing());
		// The destroy is called by hand, since finishing alone does not run onDestroy here.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(running);
		String shown = text(running, R.id.timerTxtView);
		// Five more seconds on the clock; if the stopwatch still ran, its next task would change
		// the text.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		try {
			// At most 50 tasks, or until the looper is idle.
			for (int i = 0; i < 50 && !looper.isIdle(); i++) looper.runOneTask();
			assertEquals(shown, text(running, R.id.timerTxtView));
		} finally {
			running.pauseTimer(); // a stopwatch left running would keep the looper from ever idling after the test
		}
	}

	@Test
	public void aPickedTimeInTheScorePopupKeepsTwoDigitsOfSeconds() throws Exception {
		WODWorkouts timed = new WODWorkouts();
		// A timed "For Time" workout, so the popup's field opens the time picker.
		timed.setScoring_type("For Time");
		timed.setScoring_unit("Time");
		Intent open = new Intent().putExtra("wodWorkouts", timed);
		SubmitScorePopupActivity popup = Robolectric.buildActivity(SubmitScorePopupActivity.class, open).setup().get();
		pick(popup, R.id.scoreEdt, "205"); // 2 min 5 s
		// Five seconds keep two digits, giving "2.05" rather than "2.5".
		assertEquals("2.05", text(popup, R.id.scoreEdt));
		popup.findViewById(R.id.okButton).performClick();
		// OK returns the score to the caller in the "Score" extra.
		assertEquals("2.05", shadowOf(popup).getResultIntent().getStringExtra("Score"));
	}

	@Test
	public void aNumberScoreIsCheckedBeforeSubmitAndCompletionOnlySendsZero() throws Exception {
		MainActivity main = home("DOWNTOWN");
		Activity strength = tile(main, R.id.category2Layout);
		row(strength, 1).performClick(); // today's only "None" workout has no leaderboard: no submit footer
		Activity mobility = follow(nextStarted(strength, 2000));
		// That workout's screen has four rows, and the last one has no submit button.
		assertEquals(4, WorkoutJobsTest.rows(mobility));
		assertNull(row(mobility, 3).findViewById(R.id.button_submit));
		// The listed item at index 1, as the tile's intent carried it, is kept for the "None" form
		// below.
		Object listed = ((List<?>) strength.getIntent().getSerializableExtra("wodWorkoutLists")).get(1);
		row(strength, 0).performClick();
		// Row 0 opens a workout whose footer is row 2.
		SaveWorkoutActivity save = form(follow(nextStarted(strength, 2000)), 2);
		assertEquals("Score: Max Load", text(save, R.id.scoreTxt));
		// A weight score: the field's hint gives the unit as lbs.
		assertEquals("lbs", ((TextView) save.findViewById(R.id.scoreEditTxt)).getHint().toString());
		submit(save);
		// Submitting with no score is refused.
		assertEquals("Please enter the valid score", asked());
		answer(DialogAction.POSITIVE);
		// The picker's decimal is truncated to two places, not rounded down through a binary double (160.69).
		pick(save, "12.349");
		// "12.349" keeps two decimals: "12.34".
		assertEquals("12.34", text(save, R.id.scoreEditTxt));
		pick(save, "160.7");
		// "160.7" gets a trailing zero: "160.70".
		assertEquals("160.70", text(save, R.id.scoreEditTxt));
		ConnectivityManager cm = (ConnectivityManager) save.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the form refuses to submit and shows the offline dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		submit(save);
		assertEquals("Please check your WiFi / Mobile Data connection. You are offline", asked());
		answer(DialogAction.POSITIVE);
		// The offline attempt saved nothing.
		assertEquals(0, history(main).size());
		// The network is restored before the retry, which is then saved.
		shadowOf(cm).setActiveNetworkInfo(online);
		submit(save);
		assertTrue(waitFor(save::isFinishing, 15000));
		assertEquals("160.70", history(main).get(0).path("score").asText());

		// "None": no score row, and "0" is sent (the form is opened with the workout as the app listed it).
		SaveWorkoutActivity none = Robolectric.buildActivity(SaveWorkoutActivity.class,
				new Intent().putExtra("wodWorkouts", (Serializable) listed)).setup().get();
		// A "None" workout hides the score row.
		assertEquals(View.GONE, none.findViewById(R.id.scoreLayout).getVisibility());
		submit(none);
		assertTrue(waitFor(none::isFinishing, 15000));
		// The newest entry is the "None" workout, saved with score "0".
		assertEquals("Mobility Flow 0", history(main).get(0).path("name").asText() + " " + history(main).get(0).path("score").asText());
	}
}
