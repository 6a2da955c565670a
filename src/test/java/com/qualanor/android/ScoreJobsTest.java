package com.qualanor.android;

import static com.qualanor.android.TestSupport.follow;
import static com.qualanor.android.TestSupport.nextStarted;
import static com.qualanor.android.TestSupport.waitFor;
import static com.qualanor.android.WorkoutJobsTest.call;
import static com.qualanor.android.WorkoutJobsTest.detail;
import static com.qualanor.android.WorkoutJobsTest.home;
import static com.qualanor.android.WorkoutJobsTest.row;
import static com.qualanor.android.WorkoutJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fasterxml.jackson.databind.JsonNode;
import com.qualanor.android.activity.ExercisesDetailActivity;
import com.qualanor.android.activity.MainActivity;
import com.qualanor.android.activity.PDFViewerActivity;
import com.qualanor.android.activity.SaveWorkoutActivity;
import com.qualanor.android.activity.YouTubeVideoPlayerActivity;
import com.qualanor.android.fragments.FragmentLeaderboards;
import com.qualanor.android.fragments.FragmentLeaderboardsTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;

/** Jobs 14-19: timing a workout, videos, submitting and editing a score, Facebook sharing, PDFs. */
@RunWith(RobolectricTestRunner.class)
public class ScoreJobsTest {

	// ------------------------------------------------------------------ helpers

	static MaterialDialog dialog() {
		MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	static void answer(DialogAction which) {
		dialog().getActionButton(which).performClick();
		waitFor(() -> true, 0);
	}

	/** Taps the score field and types the keys on the picker it opens (HMS or number), then OK. */
	static void pick(AppCompatActivity save, String keys) {
		save.findViewById(R.id.scoreEditTxt).performClick();
		waitFor(() -> false, 200);
		DialogFragment picker = null;
		for (Fragment f : save.getSupportFragmentManager().getFragments()) if (f instanceof DialogFragment) picker = (DialogFragment) f;
		View root = picker.getDialog().getWindow().getDecorView();
		for (char k : keys.toCharArray()) key(root, String.valueOf(k)).performClick();
		root.findViewById(R.id.done_button).performClick();
		waitFor(() -> true, 0);
	}

	static View key(View v, String label) {
		if (v instanceof TextView && label.contentEquals(((TextView) v).getText()) && v.isClickable()) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = key(((ViewGroup) v).getChildAt(i), label);
				if (found != null) return found;
			}
		}
		return null;
	}

	static SaveWorkoutActivity form(Activity detail, int footer) throws Exception {
		row(detail, footer).findViewById(R.id.button_submit).performClick();
		return (SaveWorkoutActivity) follow(nextStarted(detail, 2000));
	}

	static String token(Activity a) {
		return a.getSharedPreferences("WODGlobalPrefs", 0).getString("TOKEN", null);
	}

	/** The member's own entries, newest first, as the backend's history call returns them. */
	static JsonNode history(Activity a) throws Exception {
		return call("GET", "service/workouts/recent?start=0&rows=20", null, token(a), "DOWNTOWN").at("/data/result");
	}

	// ------------------------------------------------------------------ job 14

	@Test
	public void timingAWorkoutCountsDownBeepsThenRunsTheStopwatchIntoTheForm() throws Exception {
		ExercisesDetailActivity d = (ExercisesDetailActivity) detail(home("DOWNTOWN"), R.id.category1Layout, 0);
		View card = row(d, 3);
		waitFor(() -> WorkoutJobsTest.images(card), 15000);
		ShadowToneGenerator.reset();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		View overlay = d.findViewById(R.id.countDownTimerLayout);
		d.findViewById(R.id.btnStart).performClick();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		looper.runToNextTask();
		assertEquals("00:10", text(d, R.id.countDownTimerTxt));
		assertTrue((d.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
		TestSupport.advance(9_500);
		assertEquals("00:01", text(d, R.id.countDownTimerTxt));
		// The stopwatch reposts itself at once, so from its start the clock is moved by hand, a task at a time.
		while (overlay.getVisibility() == View.VISIBLE) looper.runOneTask();
		assertEquals(44, ShadowToneGenerator.getPlayedTones().get(0).type());
		assertEquals(Duration.ofMillis(150), ShadowToneGenerator.getPlayedTones().get(0).duration());
		ShadowToneGenerator.Tone last = ShadowToneGenerator.getPlayedTones().get(ShadowToneGenerator.getPlayedTones().size() - 1);
		assertEquals(21, last.type());
		assertEquals(Duration.ofMillis(300), last.duration());
		int flags = d.getWindow().getAttributes().flags;
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(d.isTimerRunning());

		ShadowSystemClock.advanceBy(Duration.ofMillis(65_430));
		while (!text(d, R.id.timerTxtView).startsWith("00:01:05")) looper.runOneTask();
		assertEquals("00:01:05.43", text(d, R.id.timerTxtView));
		d.findViewById(R.id.btnStart).performClick();
		assertEquals("Have you completed this workout?", dialog().getContentView().getText().toString());
		answer(DialogAction.POSITIVE);
		Intent next = nextStarted(d, 1000);
		assertEquals("00:01:05:43", next.getStringExtra("workoutTime"));
		assertEquals("00:00:00.00", text(d, R.id.timerTxtView));
		SaveWorkoutActivity save = (SaveWorkoutActivity) follow(next);
		assertEquals("01.05.43", text(save, R.id.workoutTimeEditTxt));
		assertEquals("01.05", text(save, R.id.scoreEditTxt));
	}

	// ------------------------------------------------------------------ job 15 (and issue 7)

	@Test
	public void theWorkoutsAndAnExercisesVideoPlayInThePlayer() throws Exception {
		Activity d = detail(home("DOWNTOWN"), R.id.category1Layout, 0);
		row(d, 0).performClick();
		Activity player = follow(nextStarted(d, 2000));
		assertEquals(YouTubeVideoPlayerActivity.class, player.getClass());
		assertEquals("FranDemo101", text(player, R.id.youtube_view));
		row(d, 3).findViewById(R.id.youTubeButtonImageView).performClick();
		assertEquals("Thruster0A1", text(follow(nextStarted(d, 2000)), R.id.youtube_view));
	}

	// ------------------------------------------------------------------ job 16

	@Test
	public void submittingATimeScoreMarksTheWorkoutDoneAndOpensTheLeaderboard() throws Exception {
		MainActivity main = home("DOWNTOWN");
		Activity d = detail(main, R.id.category1Layout, 0);
		SaveWorkoutActivity save = form(d, 5);
		assertEquals("Score: For Time (mm.ss)", text(save, R.id.scoreTxt));
		assertEquals(View.GONE, save.findViewById(R.id.workoutTimeLayout).getVisibility());
		pick(save, "10575");
		assertEquals("66.15", text(save, R.id.scoreEditTxt));
		((TextView) save.findViewById(R.id.commentsEditTxt)).setText("Felt good");
		save.findViewById(R.id.likeImage).performClick();
		save.findViewById(R.id.button_submit).performClick();
		Intent board = nextStarted(main, 15000);
		assertEquals(FragmentLeaderboardsTabHost.class.getName(), board.getComponent().getClassName());
		assertEquals("Workout submitted successfully", ShadowToast.getTextOfLatestToast());
		assertTrue(save.isFinishing());
		assertTrue(d.isFinishing());
		SharedPreferences pref = main.getSharedPreferences("WODGlobalPrefs", 0);
		JsonNode entry = history(main).get(0);
		assertEquals("66.15", entry.path("score").asText());
		assertEquals("Felt good", entry.path("comments").asText());
		assertEquals(1, entry.path("is_favorite").asInt());

		Activity done = detail(main, R.id.category1Layout, 0);
		TextView submit = row(done, 5).findViewById(R.id.button_submit);
		assertEquals("Completed", submit.getText().toString());
		assertFalse(submit.isEnabled());
		assertEquals(View.GONE, done.findViewById(R.id.timerLayout).getVisibility());
		Activity list = WorkoutJobsTest.tile(main, R.id.category1Layout);
		View card = row(list, 0);
		assertEquals(View.VISIBLE, card.findViewById(R.id.checkImageview).getVisibility());
		assertEquals("66.15", text(card, R.id.scoreTx));
		assertEquals("For Time", text(card, R.id.scoreLabel));

		FragmentLeaderboardsTabHost leaders = (FragmentLeaderboardsTabHost) follow(board);
		View mine = leaderRow(leaders);
		assertEquals("66.15", text(mine, R.id.pointsTxt));
		assertNull(pref.getString("WorkoutID", null));
	}

	static View leaderRow(FragmentLeaderboardsTabHost leaders) {
		assertTrue(waitFor(() -> leaders.findViewById(R.id.tabViewLayout).isShown() && !FragmentLeaderboardsTabHost.leaderboardUserDetails.isEmpty(), 15000));
		waitFor(() -> false, 500);
		for (Fragment f : leaders.getSupportFragmentManager().getFragments()) {
			if (f instanceof FragmentLeaderboards) {
				android.support.v7.widget.RecyclerView list = f.getView().findViewById(R.id.cardList);
				waitFor(() -> list.findViewHolderForAdapterPosition(0) != null, 5000);
				return list.findViewHolderForAdapterPosition(0).itemView;
			}
		}
		throw new AssertionError("no leaderboard page");
	}

	// ------------------------------------------------------------------ job 17

	@Test
	public void editingMyOwnScoreFromTheLeaderboardReplacesIt() throws Exception {
		MainActivity main = home("DOWNTOWN");
		JsonNode seeded = call("POST", "service/workouts/submit_score", "{\"workout_id\":101,\"location_id\":1,\"score\":\"5.30\","
				+ "\"comments\":\"first try\",\"is_favorite\":true,\"workout_time\":\"05.29.80\"}", token(main), "DOWNTOWN");
		assertEquals("200", seeded.at("/header/code").asText());
		FragmentLeaderboardsTabHost leaders = (FragmentLeaderboardsTabHost) WorkoutJobsTest.tile(main, R.id.category7Layout);
		View mine = leaderRow(leaders);
		assertEquals("Ann Lee", text(mine, R.id.userNameTxt));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.editImageview).getVisibility());
		mine.findViewById(R.id.editImageview).performClick();
		SaveWorkoutActivity save = (SaveWorkoutActivity) follow(nextStarted(leaders, 2000));
		assertEquals("5.30", text(save, R.id.scoreEditTxt));
		assertEquals("first try", text(save, R.id.commentsEditTxt));
		assertEquals("05.29.80", text(save, R.id.workoutTimeEditTxt));
		pick(save, "445");
		assertEquals("04.45", text(save, R.id.scoreEditTxt));
		save.findViewById(R.id.button_submit).performClick();
		assertTrue(waitFor(save::isFinishing, 15000));
		JsonNode entries = history(main);
		assertEquals(1, entries.size());
		assertEquals("04.45", entries.get(0).path("score").asText());
		assertEquals("05.29.80", entries.get(0).path("workout_time").asText());
		assertEquals(1, entries.get(0).path("is_favorite").asInt());
		assertEquals(FragmentLeaderboardsTabHost.class.getName(), nextStarted(main, 15000).getComponent().getClassName());
	}

	// ------------------------------------------------------------------ job 18

	@Test
	public void sharingOnFacebookOpensTheSdksShareDialogWithTheLinkAndSubmitsAfterIt() throws Exception {
		Activity d = detail(home("DOWNTOWN"), R.id.category1Layout, 0);
		shadowOf(d.getApplication()).grantPermissions(android.Manifest.permission.INTERNET); // granted at install
		SaveWorkoutActivity save = form(d, 5);
		pick(save, "712");
		save.findViewById(R.id.facebookImage).performClick();
		save.findViewById(R.id.button_submit).performClick();
		Intent share = nextStarted(save, 5000);
		assertEquals("com.facebook.FacebookActivity", share.getComponent().getClassName());
		android.os.Bundle args = share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
		assertEquals("feed", args.getString("action"));
		assertEquals(save.getString(R.string.base_url_share), args.getBundle("params").getString("link"));
		assertEquals(0, history(save).size());
		// The SDK's feed dialog needs Facebook's servers; the run stops there and the dialog's answer is handed back
		// as FacebookActivity returns it: first a cancel, then a post.
		shadowOf(save).receiveResult(share, Activity.RESULT_CANCELED,
				com.facebook.internal.NativeProtocol.createProtocolResultIntent(share, null, new com.facebook.FacebookOperationCanceledException()));
		assertEquals("Facebook sharing cancelled", ShadowToast.getTextOfLatestToast());
		assertEquals(0, history(save).size());
		save.findViewById(R.id.button_submit).performClick();
		Intent again = nextStarted(save, 5000);
		android.os.Bundle posted = new android.os.Bundle();
		posted.putString("post_id", "10_20");
		shadowOf(save).receiveResult(again, Activity.RESULT_OK, com.facebook.internal.NativeProtocol.createProtocolResultIntent(again, posted, null));
		assertTrue(waitFor(save::isFinishing, 15000));
		assertEquals("Workout shared and submitted successfully", ShadowToast.getTextOfLatestToast());
		JsonNode board = call("GET", "service/workouts/search?workout_id=101&location_id=1&is_challenge=0&start=0&rows=20", null, token(d), "DOWNTOWN");
		JsonNode row = board.at("/data/workouts/0/users/0");
		assertEquals("07.12", row.path("score").asText());
		assertEquals(1, row.path("social_share_id").asInt());
	}

	// ------------------------------------------------------------------ job 19 (and issue 7)

	/** The real viewer, keeping the page count the PDF view reports to it. */
	public static class CountingPdfViewer extends PDFViewerActivity {
		int pages = -1;

		@Override
		public void loadComplete(int nbPages) {
			pages = nbPages;
			super.loadComplete(nbPages);
		}
	}

	@Test
	public void aWorkoutsPdfOpensInTheViewerWithItsPagesAndItsLinkIsShared() throws Exception {
		Activity d = detail(home("DOWNTOWN"), R.id.category1Layout, 0);
		shadowOf(d.getApplication()).checkActivities(true); // no PDF app on this device
		row(d, 1).findViewById(R.id.pdfViewImageView).performClick();
		Intent open = nextStarted(d, 2000);
		String url = TestSupport.backend().baseUrl() + "files/pdf/fran.pdf";
		assertEquals(url, open.getStringExtra("pdf"));
		assertEquals(PDFViewerActivity.class.getName(), open.getComponent().getClassName());
		shadowOf(d.getApplication()).checkActivities(false);
		org.robolectric.android.controller.ActivityController<CountingPdfViewer> c = Robolectric.buildActivity(CountingPdfViewer.class,
				open.setClass(d, CountingPdfViewer.class));
		c.get().setTheme(R.style.AppTheme_NoActionBar); // the theme the manifest gives PDFViewerActivity
		CountingPdfViewer viewer = c.setup().get();
		assertEquals("fran", viewer.getTitle().toString());
		assertTrue(waitFor(() -> viewer.pages >= 0, 15000));
		assertEquals(2, viewer.pages);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		viewer.findViewById(R.id.toolbar).findViewsWithText(found, "Share", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("fran", send.getStringExtra(Intent.EXTRA_SUBJECT));

		// With a PDF app installed, a movement's PDF goes to it.
		row(d, 3).findViewById(R.id.pdfViewImageView).performClick();
		Intent view = nextStarted(d, 2000);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(TestSupport.backend().baseUrl() + "files/pdf/thruster.pdf", view.getDataString());
	}

	@Test
	public void aPdfTheBackendCannotServeShowsAnErrorThatClosesTheViewer() throws Exception {
		Intent open = new Intent().putExtra("pdf", TestSupport.backend().baseUrl() + "files/pdf/missing.pdf");
		PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, open).setup().get();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog, 15000));
		assertEquals("Oops! Something went wrong. Please try again", dialog().getContentView().getText().toString());
		answer(DialogAction.POSITIVE);
		assertTrue(viewer.isFinishing());
	}

	// ------------------------------------------------------------------ rules behind jobs 14 and 16

	@Test
	public void abortingTheTimerAsksFirstAndTheFooterOpensTheFormWithoutTheTime() throws Exception {
		ExercisesDetailActivity d = (ExercisesDetailActivity) detail(home("DOWNTOWN"), R.id.category1Layout, 0);
		View card = row(d, 3);
		waitFor(() -> WorkoutJobsTest.images(card), 15000);
		View submit = row(d, 5).findViewById(R.id.button_submit);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		d.findViewById(R.id.btnStart).performClick();
		TestSupport.advance(9_500);
		while (d.findViewById(R.id.countDownTimerLayout).getVisibility() == View.VISIBLE) looper.runOneTask();
		d.onBackPressed();
		assertEquals("Are you sure you want to abort the workout timer?", dialog().getContentView().getText().toString());
		dialog().getActionButton(DialogAction.NEGATIVE).performClick(); // no idling: the stopwatch runs again
		assertFalse(d.isFinishing());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		for (int i = 0; i < 50 && !text(d, R.id.timerTxtView).startsWith("00:00:02"); i++) looper.runOneTask();
		assertTrue(text(d, R.id.timerTxtView).startsWith("00:00:02"));
		submit.performClick();
		assertEquals("Are you sure you want to abort the workout timer?", dialog().getContentView().getText().toString());
		answer(DialogAction.POSITIVE);
		assertFalse(d.isTimerRunning());
		assertEquals("00:00:00.00", text(d, R.id.timerTxtView));
		Intent next = nextStarted(d, 1000);
		assertFalse(next.getBooleanExtra("isFromTimerStop", true));
		assertEquals(View.GONE, follow(next).findViewById(R.id.workoutTimeLayout).getVisibility());
	}

	@Test
	public void aNumberScoreIsCheckedBeforeSubmitAndCompletionOnlySendsZero() throws Exception {
		MainActivity main = home("DOWNTOWN");
		Activity strength = WorkoutJobsTest.tile(main, R.id.category2Layout);
		// Today's only "None" workout has no leaderboard, so its details offer no submit footer.
		row(strength, 1).performClick();
		Activity mobility = follow(nextStarted(strength, 2000));
		assertEquals(4, WorkoutJobsTest.rows(mobility));
		assertNull(row(mobility, 3).findViewById(R.id.button_submit));
		Object listed = ((java.util.List<?>) strength.getIntent().getSerializableExtra("wodWorkoutLists")).get(1);
		row(strength, 0).performClick();
		SaveWorkoutActivity save = form(follow(nextStarted(strength, 2000)), 2);
		assertEquals("Score: Max Load", text(save, R.id.scoreTxt));
		assertEquals("lbs", ((TextView) save.findViewById(R.id.scoreEditTxt)).getHint().toString());
		save.findViewById(R.id.button_submit).performClick();
		assertEquals("Please enter the valid score", dialog().getContentView().getText().toString());
		answer(DialogAction.POSITIVE);
		pick(save, "225.5");
		assertEquals("225.50", text(save, R.id.scoreEditTxt));
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) save.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		save.findViewById(R.id.button_submit).performClick();
		assertEquals("Please check your WiFi / Mobile Data connection. You are offline", dialog().getContentView().getText().toString());
		answer(DialogAction.POSITIVE);
		assertEquals(0, history(main).size());
		shadowOf(cm).setActiveNetworkInfo(online);
		save.findViewById(R.id.button_submit).performClick();
		assertTrue(waitFor(save::isFinishing, 15000));
		assertEquals("225.50", history(main).get(0).path("score").asText());

		// "None": no score row, and "0" is submitted (the form is opened with the workout as the app listed it).
		SaveWorkoutActivity none = Robolectric.buildActivity(SaveWorkoutActivity.class,
				new Intent().putExtra("wodWorkouts", (java.io.Serializable) listed)).setup().get();
		assertEquals(View.GONE, none.findViewById(R.id.scoreLayout).getVisibility());
		none.findViewById(R.id.button_submit).performClick();
		assertTrue(waitFor(none::isFinishing, 15000));
		assertEquals("Workout submitted successfully", ShadowToast.getTextOfLatestToast());
		JsonNode entry = history(main).get(0);
		assertEquals("Mobility Flow", entry.path("name").asText());
		assertEquals("0", entry.path("score").asText());
	}
}
