/*
 * Drives the app's screens under Robolectric against the backend to check the calendar,
 * leaderboards, feed, workout history and favourites as a user meets them. Data is set up with the
 * app's own tasks through the static helpers register, signUp and submit, which BackendRulesTest
 * also imports. The screens read their session from the WODGlobalPrefs file, so each test
 * registers its own user there and keeps other users in separate files. Screens are opened by
 * clicks from MainActivity, and the tests wait with await or TestSupport.waitFor until lists fill,
 * reading rows by scrolling them into view. Later helpers cover paging, empty states, a
 * connection-dropping proxy and an unknown token.
 */
package com.qualanor.android;

import static com.qualanor.android.ProfileJobsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.qualanor.android.activity.ExercisesDetailActivity;
import com.qualanor.android.activity.LoginActivity;
import com.qualanor.android.activity.MainActivity;
import com.qualanor.android.activity.SaveWorkoutActivity;
import com.qualanor.android.activity.tasks.WODSubmitScoreTask;
import com.qualanor.android.activity.tasks.WODUserRegistrationTask;
import com.qualanor.android.fragments.FragmentFeeds;
import com.qualanor.android.fragments.FragmentHomePage;
import com.qualanor.android.fragments.FragmentLeaderboards;
import com.qualanor.android.fragments.FragmentLeaderboardsTabHost;
import com.qualanor.android.fragments.FragmentMore;
import com.qualanor.android.fragments.FragmentWorkoutFavorites;
import com.qualanor.android.fragments.FragmentWorkoutsHistory;
import com.qualanor.android.fragments.FragmentWorkoutHistoryTabHost;
import com.qualanor.android.model.WODLeaderboardWorkouts;
import com.qualanor.android.model.WODRegistration;
import com.qualanor.android.model.WODWorkouts;
import com.qualanor.android.model.Request.WODRegistrationRequest;
import com.qualanor.android.model.Request.WODSubmitScoreRequest;
import com.qualanor.android.model.Response.WODLoginResponse;
import com.qualanor.android.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Calendar workouts, leaderboards, feed, workout history and favourites, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

	/**
	 * The screens read the session and the tab position from this prefs file. Tests that open
	 * screens register their user here, and other users go to other files so they don't replace
	 * that session.
	 */
	static final String PREFS = "WODGlobalPrefs";

	@Before
	public void start() {
		// As in BackendRulesTest, the handle returned here is not kept.
		TestSupport.backend();
	}

	// ------------------------------------------------------------------ helpers (the app's own tasks)

	/** Signs a user up with the app's registration task; the prefs file then holds its session as after sign-up. */
	static SharedPreferences register(String prefsFile, String first) throws Exception {
		// The assertion stops the test here when sign-up fails, instead of later with an empty
		// session.
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences(prefsFile, 0);
		assertEquals("200", signUp(p, first).getHeader().getCode());
		return p;
	}

	static WODLoginResponse signUp(SharedPreferences p, String first) throws Exception {
		WODRegistration r = new WODRegistration();
		r.setFirst_name(first);
		r.setLast_name("Tester");
		r.setEmail(first.toLowerCase() + "@example.com");
		r.setPassword("secret123");
		r.setPhone_number("");
		r.setGender(" ");
		r.setRegistrationType("register");
		WODRegistrationRequest req = new WODRegistrationRequest();
		req.setUser(r);
		return new WODUserRegistrationTask(p) {}.execute(req).get();
	}

	/** Submits a score at Downtown Box (location 1) with the app's submit task, as SaveWorkoutActivity fills it. */
	static WODSubmitScoreTask submit(SharedPreferences p, int workout, String score, boolean favorite, String comments, int share) throws Exception {
		// Location 1 is the Downtown Box named by the screen assertions, and the date comes from
		// Utils.convertLocalTimeToUTC(). The method blocks on get() but returns the task, so a
		// caller can read both get() and getHttpStatus().
		WODSubmitScoreRequest s = new WODSubmitScoreRequest();
		s.setWorkout_id(workout);
		s.setLocation_id(1);
		s.setScore(score);
		s.setWorkout_date(Utils.convertLocalTimeToUTC());
		s.setComments(comments);
		s.setSocial_share_id(share);
		s.setIsis_favorite(favorite);
		WODSubmitScoreTask task = new WODSubmitScoreTask(p) {};
		task.execute(s).get();
		return task;
	}

	static String tag(String prefix) {
		// Appends System.nanoTime() in base 36, so names, and the e-mails built from them, differ
		// between calls and between tests that share one backend.
		return prefix + Long.toString(System.nanoTime(), 36);
	}

	static void await(BooleanSupplier condition) {
		// Fails with "timed out" unless the condition turns true within 30 s.
		assertTrue("timed out", TestSupport.waitFor(condition, 30000));
	}

	/** Scrolls the list to the row and returns it laid out. */
	static View row(RecyclerView list, int position) {
		// Scrolling first lets the RecyclerView bind the row; the following wait gives up after 2
		// s, and its result is not checked.
		list.scrollToPosition(position);
		TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 2000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Taps the second tab (Feed, Favorites) of the screen's TabLayout. */
	static void secondTab(Object screen) {
		// A View is searched directly, and anything else is treated as a FragmentActivity. Child 0
		// of the TabLayout is the strip holding the tab views, so its child 1 is the second tab.
		View tabs = screen instanceof View ? ((View) screen).findViewById(R.id.tabs) : ((FragmentActivity) screen).findViewById(R.id.tabs);
		((ViewGroup) ((ViewGroup) tabs).getChildAt(0)).getChildAt(1).performClick();
	}

	static boolean shown(View parent, int id) {
		// Only VISIBLE counts: INVISIBLE and GONE both read as hidden, and the parent's own
		// visibility plays no part.
		return parent.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static int rowOf(RecyclerView list, int id, String value) {
		// Scrolls through every row in adapter order and returns the first whose text equals
		// value, or -1; the tests compare these positions to check ranking order.
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) if (text(row(list, i), id).equals(value)) return i;
		return -1;
	}

	static MainActivity main() {
		// setup() takes the activity through create, start and resume, and get() returns the
		// running instance.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Opens More, then its "Workout History" row, as the user does; returns the main screen's frame. */
	static View historyHost(MainActivity main) {
		// Tab index 4 of the bottom navigation is More, chosen through ProfileJobsTest.tab.
		tab(main, 4);
		main.findViewById(R.id.workoutHistoryLayout).performClick();
		// advance(100) runs before the frame is read, so the history screen chosen by the click
		// has time to show.
		TestSupport.advance(100);
		return main.findViewById(R.id.frame);
	}

	static Fragment shownIn(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.frame);
	}

	/** The screen's list once it shows at least that many rows (the leaderboards build their pages after the first reply). */
	static RecyclerView listed(FragmentActivity screen, int rows) {
		RecyclerView[] list = new RecyclerView[1];
		// The one-element array lets the lambda pass the list out, and the assignment inside the
		// condition repeats on every poll, so a list created after the first reply is still found.
		await(() -> (list[0] = screen.findViewById(R.id.cardList)) != null && list[0].isShown() && list[0].getAdapter().getItemCount() >= rows);
		return list[0];
	}

	/** Opens the leaderboards from the home screen's tile, as the user does. */
	static FragmentLeaderboardsTabHost leaderboards() throws Exception {
		MainActivity main = main();
		// The tile click only starts an intent; TestSupport.nextStarted waits up to 2 s for it,
		// and follow turns it into the running screen.
		main.findViewById(R.id.category7Layout).performClick();
		Intent next = TestSupport.nextStarted(main, 2000);
		assertEquals(FragmentLeaderboardsTabHost.class.getName(), next.getComponent().getClassName());
		return (FragmentLeaderboardsTabHost) TestSupport.follow(next);
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void calendarListsTheDaysWorkoutsWithDoneStateAndAnEmptyDay() throws Exception {
		SharedPreferences me = register(PREFS, tag("Cal"));
		// Workout 102, shown below as Back Squat 5x5, is submitted as a favourite with 225.00, so
		// its row shows both the done check and the like icon.
		assertEquals("200", submit(me, 102, "225.00", true, "", 0).get().getHeader().getCode());
		MainActivity main = main();
		// Tab 1 of the bottom navigation opens the calendar screen.
		tab(main, 1);
		await(() -> main.findViewById(R.id.calendarView) != null);
		RecyclerView list = main.findViewById(R.id.cardList);
		await(() -> list.isShown() && list.getAdapter().getItemCount() > 0);
		assertEquals(main.getString(R.string.calendarWorkouts), text(main.findViewById(R.id.toolbar), R.id.toolbar_title));

		MaterialCalendarView calendar = main.findViewById(R.id.calendarView);
		// The selectable range runs from 180 days back to today, compared as CalendarDay values.
		Calendar today = Calendar.getInstance(), first = Calendar.getInstance();
		first.add(Calendar.DATE, -180);
		assertEquals(CalendarDay.from(today), calendar.getMaximumDate());
		assertEquals(CalendarDay.from(first), calendar.getMinimumDate());

		View squat = row(list, rowOf(list, R.id.overviewTxt, "Back Squat 5x5"));
		assertTrue(shown(squat, R.id.checkImageView) && shown(squat, R.id.likeImageView));
		assertEquals("225.00", text(squat, R.id.scoreTx));
		assertEquals("Max Load", text(squat, R.id.scoreLabel));
		// This new user never scored Fran, so its row shows neither the done check nor the points
		// block.
		View fran = row(list, rowOf(list, R.id.overviewTxt, "Fran"));
		assertFalse(shown(fran, R.id.checkImageView) || shown(fran, R.id.pointsLayout));
		// The squat row is fetched again after scrolling to Fran because its earlier view may have
		// been recycled for another position.
		squat = row(list, rowOf(list, R.id.overviewTxt, "Back Squat 5x5"));
		squat.performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(ExercisesDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertTrue(detail.getBooleanExtra("isFromWorkoutHistory", false) && detail.getBooleanExtra("isFromCalendarWorkout", false));

		// Four days ago nothing is scheduled at Downtown Box: the user taps that day.
		Calendar empty = Calendar.getInstance();
		empty.add(Calendar.DATE, -4);
		// When four days ago falls in the previous month, the calendar is paged back first, since
		// dayTile only finds shown, enabled tiles.
		if (empty.get(Calendar.MONTH) != today.get(Calendar.MONTH)) {
			calendar.goToPrevious();
			TestSupport.advance(500);
		}
		dayTile(calendar, CalendarDay.from(empty)).performClick();
		await(() -> main.findViewById(R.id.noWorkoutsLayout).isShown());
		// An empty day hides the list and shows the no-workouts label instead.
		assertFalse(list.isShown());
		assertEquals("No workouts for this date.", text(main.findViewById(R.id.frame), R.id.noWorkoutLabel));
	}

	/** The shown, enabled day tile of the calendar for that day (DayView is package-private, hence reflection). */
	static View dayTile(View v, CalendarDay day) throws Exception {
		// A shown, enabled DayView is compared by the CalendarDay its getDate returns, and
		// setAccessible lets the call reach that method on the package-private class.
		if (v.getClass().getSimpleName().equals("DayView") && v.isShown() && v.isEnabled()) {
			Method date = v.getClass().getMethod("getDate");
			date.setAccessible(true);
			return day.equals(date.invoke(v)) ? v : null;
		}
		// Other views are searched depth-first, child by child, and the first matching tile is
		// returned; a view with no match below it gives null.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = dayTile(((ViewGroup) v).getChildAt(i), day);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void leaderboardRanksTheChosenWorkoutWithTheUsersOwnEditableRow() throws Exception {
		String a = tag("Lba"), b = tag("Lbb"), mine = tag("Lbm");
		SharedPreferences me = register(PREFS, mine);
		// Workout 108 is scored first and 106 last, and the spinner lists workouts latest first,
		// so 106 becomes entry 0, Deadlift Ladder, and 108 entry 1, Row Intervals.
		submit(me, 108, "5000", false, "", 0);
		submit(register("other1", a), 106, "9300", false, "", 0);
		submit(register("other2", b), 106, "9100", false, "", 0);
		// On a Max Load board the scores 9300, 9200 and 9100 rank highest first, which places this
		// user's row directly between a's and b's.
		submit(me, 106, "9200", false, "felt heavy", 0);

		FragmentLeaderboardsTabHost host = leaderboards();
		RecyclerView list = listed(host, 3);
		Spinner spinner = host.findViewById(R.id.workoutSpinner);
		assertEquals(0, spinner.getSelectedItemPosition());
		assertEquals("Deadlift Ladder", text(spinner.getSelectedView(), R.id.workout_name));
		assertEquals("Downtown Box", text(spinner.getSelectedView(), R.id.location_name));

		int ra = rowOf(list, R.id.userNameTxt, a + " Tester"), rm = rowOf(list, R.id.userNameTxt, mine + " Tester"),
				rb = rowOf(list, R.id.userNameTxt, b + " Tester");
		assertTrue(ra >= 0 && rm == ra + 1 && rb == rm + 1);
		View own = row(list, rm);
		// numberTxt shows the 1-based place, rm + 1.
		assertEquals(String.valueOf(rm + 1), text(own, R.id.numberTxt));
		assertEquals("9200", text(own, R.id.pointsTxt));
		assertEquals("Max Load", text(own, R.id.pointsLabel));
		// Only the signed-in user's row offers the edit icon; the own row is looked up again after
		// scrolling to ra because its view may have been recycled.
		assertFalse(shown(row(list, ra), R.id.editImageview));
		own = row(list, rm);
		assertTrue(shown(own, R.id.editImageview));
		own.findViewById(R.id.editImageview).performClick();
		Intent edit = shadowOf(host).getNextStartedActivity();
		assertEquals(SaveWorkoutActivity.class.getName(), edit.getComponent().getClassName());
		// The edit opens SaveWorkoutActivity flagged as an edit, carrying the entry's workout id,
		// score and comment.
		assertTrue(edit.getBooleanExtra("isFromEditScoreScreen", false));
		WODWorkouts w = (WODWorkouts) edit.getSerializableExtra("wodWorkouts");
		assertEquals("106", w.getId());
		assertEquals("9200", w.getScore());
		assertEquals("felt heavy", w.getComments());

		// The user picks the workout scored before it (the list runs latest first).
		assertEquals("Row Intervals", ((WODLeaderboardWorkouts) spinner.getItemAtPosition(1)).getWorkout_name());
		spinner.setSelection(1);
		// Choosing entry 1 stores its workout id under NewWorkoutID in the prefs; waiting on that
		// key shows the choice was handled before the new page is searched.
		await(() -> "108".equals(me.getString("NewWorkoutID", "")));
		RecyclerView[] chosen = new RecyclerView[1];
		// The chosen workout's page is a FragmentLeaderboards inside the host, looked up again on
		// each poll until it shows this user's row.
		await(() -> (chosen[0] = page(host, FragmentLeaderboards.class).findViewById(R.id.cardList)).isShown()
				&& rowOf(chosen[0], R.id.userNameTxt, mine + " Tester") >= 0);
		own = row(chosen[0], rowOf(chosen[0], R.id.userNameTxt, mine + " Tester"));
		assertEquals("5000", text(own, R.id.pointsTxt));
		assertEquals("Total Distance", text(own, R.id.pointsLabel));
	}

	@Test
	public void feedShowsTheWorkoutsEntriesWithCommentsShareIconAndOwnEdit() throws Exception {
		String other = tag("Fdo"), mine = tag("Fdm");
		// Only the other user posts with social share id 1 and a comment, so only that row shows
		// the share icon and comment text.
		submit(register("other1", other), 104, "9950", false, "rx all the way", 1);
		SharedPreferences me = register(PREFS, mine);
		submit(me, 104, "9940", false, "", 0);

		FragmentLeaderboardsTabHost host = leaderboards();
		// The tab bar and the feed page must both exist before the second tab is tapped.
		await(() -> host.findViewById(R.id.tabViewLayout).isShown() && page(host, FragmentFeeds.class) != null);
		secondTab(host);
		RecyclerView list = page(host, FragmentFeeds.class).findViewById(R.id.cardList);
		await(list::isShown);
		// Picking the second tab stores tabPosition 1 in the prefs.
		assertEquals(1, host.getSharedPreferences(PREFS, 0).getInt("tabPosition", 0));

		int ro = rowOf(list, R.id.userNameTxt, other + " Tester"), rm = rowOf(list, R.id.userNameTxt, mine + " Tester");
		// The other user's earlier entry sits directly before this user's later one in the feed.
		assertTrue(ro >= 0 && rm == ro + 1);
		View theirs = row(list, ro);
		// The points label joins the workout name and the score, for example "AMRAP 20 : 9950".
		assertEquals("AMRAP 20 : 9950", text(theirs, R.id.pointsLabel));
		assertEquals("rx all the way", text(theirs, R.id.commentsTxt));
		assertTrue(shown(theirs, R.id.fbImageView) && !shown(theirs, R.id.editImageview));
		View own = row(list, rm);
		assertEquals("AMRAP 20 : 9940", text(own, R.id.pointsLabel));
		assertFalse(shown(own, R.id.fbImageView) || shown(own, R.id.commentsTxt));
		assertTrue(shown(own, R.id.editImageview));
		own.findViewById(R.id.editImageview).performClick();
		Intent edit = shadowOf(host).getNextStartedActivity();
		assertEquals(SaveWorkoutActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("9940", ((WODWorkouts) edit.getSerializableExtra("wodWorkouts")).getScore());
	}

	/** The view of the first fragment of that class in the activity. */
	static View page(FragmentActivity a, Class<? extends Fragment> type) {
		return page(a.getSupportFragmentManager(), type);
	}

	/** Pages of a tab host fragment live in its child fragment manager. */
	private static View page(FragmentManager fm, Class<? extends Fragment> type) {
		// A fragment of the type counts only once it has a view; otherwise the search goes
		// depth-first into the child managers of added fragments, returning null when nothing
		// matches.
		for (Fragment f : fm.getFragments()) {
			if (type.isInstance(f) && f.getView() != null) return f.getView();
			View inner = f.isAdded() ? page(f.getChildFragmentManager(), type) : null;
			if (inner != null) return inner;
		}
		return null;
	}

	@Test
	public void historyListsTheUsersSubmittedWorkoutsNewestFirst() throws Exception {
		SharedPreferences me = register(PREFS, tag("His"));
		// Submits workouts 101, 102 and 103 in that order, and the list shows them reversed, so
		// the newest, Mobility Flow, is row 0.
		submit(me, 101, "3.15", false, "", 0);
		// Only 102 is a favourite, so only its row shows the like icon.
		submit(me, 102, "200", true, "", 0);
		submit(me, 103, "0", false, "", 0);

		MainActivity main = main();
		historyHost(main);
		assertTrue(shownIn(main) instanceof FragmentWorkoutHistoryTabHost);
		assertEquals("Workout History", text(main.findViewById(R.id.toolbar), R.id.toolbar_title));
		RecyclerView list = page(main, FragmentWorkoutsHistory.class).findViewById(R.id.cardList);
		await(() -> list.isShown() && list.getAdapter().getItemCount() == 3);
		String[] names = {"Mobility Flow", "Back Squat 5x5", "Fran"};
		for (int i = 0; i < 3; i++) assertEquals(names[i], text(row(list, i), R.id.title));
		View squat = row(list, 1);
		assertEquals("Downtown Box", text(squat, R.id.locationNameTxtView));
		assertEquals("200", text(squat, R.id.scoreTx));
		assertEquals("Max Load", text(squat, R.id.scoreLabel));
		assertTrue(shown(squat, R.id.likeImageView));
		// The date column reads as yyyy-MM-dd HH:mm:ss.
		assertTrue(text(squat, R.id.dateTx).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		View fran = row(list, 2);
		assertEquals("3.15", text(fran, R.id.scoreTx));
		assertFalse(shown(fran, R.id.likeImageView));
		// The row for the workout scored "0" hides its score.
		assertFalse(shown(row(list, 0), R.id.scoreTx));
		row(list, 2).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(ExercisesDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertTrue(detail.getBooleanExtra("isFromWorkoutHistory", false));
		assertEquals("Fran", ((WODWorkouts) detail.getSerializableExtra("wodWorkouts")).getName());

		// The bottom navigation still leads away: More (the selected tab) and Home show their screens again.
		tab(main, 4);
		assertTrue(shownIn(main) instanceof FragmentMore);
		// Left while its pages still load: their waits close with them.
		synchronized (TestSupport.backend().state()) { // the backend answers after this block
			historyHost(main);
			// Collects the loading dialogs the history pages show while their requests are held
			// back.
			List<Dialog> loading = new ArrayList<>();
			for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) loading.add(d);
			assertFalse(loading.isEmpty());
			// Switching to Home while the requests wait must dismiss every one of those dialogs.
			tab(main, 0);
			for (Dialog d : loading) assertFalse(d.isShowing());
		}
		assertTrue(shownIn(main) instanceof FragmentHomePage);
		// Opened twice, the history left none of its pages behind in the main screen's fragment manager.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			assertFalse(f.toString(), f instanceof FragmentWorkoutsHistory || f instanceof FragmentWorkoutFavorites);
		assertEquals(main.getString(R.string.home), text(main.findViewById(R.id.toolbar), R.id.toolbar_title));
	}

	@Test
	public void favoritesListOnlyTheWorkoutsSubmittedAsFavourite() throws Exception {
		SharedPreferences me = register(PREFS, tag("Fav"));
		// 101 (Fran) and 104 (Cindy) are favourites and 102 is not, so the list holds two, newest
		// first: Cindy, then Fran.
		submit(me, 101, "4.05", true, "", 0);
		submit(me, 102, "180", false, "", 0);
		submit(me, 104, "14", true, "", 0);

		MainActivity main = main();
		View frame = historyHost(main);
		// Here the tab bar lives inside the main frame, so secondTab searches that view.
		secondTab(frame);
		TestSupport.advance(100);
		await(() -> page(main, FragmentWorkoutFavorites.class) != null);
		RecyclerView list = page(main, FragmentWorkoutFavorites.class).findViewById(R.id.cardList);
		await(() -> list.isShown() && list.getAdapter().getItemCount() == 2);
		// As in the feed, picking the second tab stores tabPosition 1.
		assertEquals(1, main.getSharedPreferences(PREFS, 0).getInt("tabPosition", 0));
		assertEquals("Cindy", text(row(list, 0), R.id.title));
		assertEquals("Fran", text(row(list, 1), R.id.title));
		assertTrue(shown(row(list, 0), R.id.likeImageView) && shown(row(list, 1), R.id.likeImageView));
		row(list, 0).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertTrue(detail.getBooleanExtra("isFromWorkoutHistory", false));
		assertEquals("Cindy", ((WODWorkouts) detail.getSerializableExtra("wodWorkouts")).getName());
	}

	// ------------------------------------------------------------------ rules and branches

	/** Scrolls to the last row and waits until the list holds more than before or, when nothing is loaded, 1 s. */
	static int scrollToEnd(RecyclerView list) {
		// Counts the rows before scrolling; the tests rely on showing the last row to request the
		// next page.
		int before = list.getAdapter().getItemCount();
		row(list, before - 1);
		// Waits for a larger count and a closed loading dialog; the result is not checked, so when
		// no more data comes the wait runs its full second.
		TestSupport.waitFor(() -> list.getAdapter().getItemCount() > before && !ShadowDialog.getLatestDialog().isShowing(), 1000);
		// The count returned equals before when nothing more was loaded.
		TestSupport.advance(100);
		return list.getAdapter().getItemCount();
	}

	@Test
	public void pagingLoadsTheNextTwentyAndStopsAtTheCount() throws Exception {
		// Each of 21 other users posts one score from 10.00 to 30.00, giving the board more than
		// one page of 20.
		for (int i = 0; i < 21; i++) submit(register("other" + i, tag("Pg" + i)), 105, (10 + i) + ".00", false, "", 0);
		SharedPreferences me = register(PREFS, tag("Pgm"));
		// This user posts 21 scores, 9.00 to 9.09 repeating; the history keeps all 21.
		for (int i = 0; i < 21; i++) submit(me, 105, "9.0" + (i % 10), false, "", 0);

		FragmentLeaderboardsTabHost host = leaderboards();
		RecyclerView board = listed(host, 20);
		assertEquals(20, board.getAdapter().getItemCount());
		// totalRecords is a static field of the host, read after the first page arrives. The 21
		// other users plus this one make it at least 22, and total <= 40 holds only if the board
		// keeps one row per user.
		int total = FragmentLeaderboardsTabHost.totalRecords;
		assertTrue(total > 21 && total <= 40);
		assertEquals(total, scrollToEnd(board));
		// The last row's place equals the total, so the second page continues the numbering.
		assertEquals(String.valueOf(total), text(row(board, total - 1), R.id.numberTxt));
		// Keeping the latest dialog lets the next scroll show that no request was made, because a
		// request would show a new dialog.
		Dialog last = ShadowDialog.getLatestDialog();
		assertEquals(total, scrollToEnd(board));
		assertTrue("no request past the count", last == ShadowDialog.getLatestDialog());

		// A fresh leaderboard screen makes the feed start again from its first page; feedHost is
		// an effectively final copy for the lambda.
		host = leaderboards();
		FragmentLeaderboardsTabHost feedHost = host;
		await(() -> feedHost.findViewById(R.id.tabViewLayout).isShown() && page(feedHost, FragmentFeeds.class) != null);
		secondTab(host);
		RecyclerView feed = page(host, FragmentFeeds.class).findViewById(R.id.cardList);
		await(() -> feed.isShown() && feed.getAdapter().getItemCount() == 20);
		assertEquals(total, scrollToEnd(feed));
		last = ShadowDialog.getLatestDialog();
		assertEquals(total, scrollToEnd(feed));
		assertTrue(last == ShadowDialog.getLatestDialog());

		MainActivity main = main();
		historyHost(main);
		RecyclerView history = page(main, FragmentWorkoutsHistory.class).findViewById(R.id.cardList);
		await(() -> history.isShown() && history.getAdapter().getItemCount() == 20);
		// The history holds all 21 of this user's scores: 20, then the one left.
		assertEquals(21, scrollToEnd(history));
		last = ShadowDialog.getLatestDialog();
		assertEquals(21, scrollToEnd(history));
		assertTrue(last == ShadowDialog.getLatestDialog());
	}

	@Test
	public void emptyStatesShowTheirMessages() throws Exception {
		// This new user has no scores, so both history tabs show their empty messages.
		register(PREFS, tag("Emp"));
		MainActivity main = main();
		View frame = historyHost(main);
		await(() -> page(main, FragmentWorkoutsHistory.class).findViewById(R.id.noWorkoutsLayout).isShown());
		assertEquals("You have not completed any workouts yet.", text(page(main, FragmentWorkoutsHistory.class), R.id.noWorkoutLabel));
		secondTab(frame);
		await(() -> page(main, FragmentWorkoutFavorites.class) != null && page(main, FragmentWorkoutFavorites.class).findViewById(R.id.noWorkoutsLayout).isShown());
		assertEquals("You have no favorite workouts yet.", text(page(main, FragmentWorkoutFavorites.class), R.id.noWorkoutLabel));

		// A member of Hilltop Studio, where nobody has posted a score yet (signed up there through the backend's API).
		HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.backend().baseUrl() + "service/user/register").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.setRequestProperty("WLOCATION", "HILLTOP");
		c.getOutputStream().write(("{\"user\":{\"first_name\":\"Hill\",\"email\":\"" + tag("hill") + "@example.com\",\"password\":\"secret123\"}}").getBytes());
		// The reply's data holds the token and user id, and both are written into WODGlobalPrefs
		// so the screens opened next act as this user.
		JsonNode data = new ObjectMapper().readTree(c.getInputStream()).path("data");
		main.getSharedPreferences(PREFS, 0).edit().putString("TOKEN", data.path("token").asText())
				.putString("USERID", data.path("user").path("user_id").asText()).commit();
		FragmentLeaderboardsTabHost host = leaderboards();
		await(() -> host.findViewById(R.id.noWorkoutsLayout).isShown());
		assertEquals("No workouts found!", text(host.findViewById(R.id.noWorkoutsLayout), R.id.noWorkoutLabel));
		// With no workouts at the location, the host shows only the empty layout, neither the
		// spinner nor the tabs.
		assertFalse(host.findViewById(R.id.workoutSpinner).isShown() || host.findViewById(R.id.tabViewLayout).isShown());
	}

	/** Runs the action while every connection is dropped (a proxy that hangs up at once), as a lost connection does. */
	static void offline(Runnable action) throws Exception {
		// The default selector is saved so that finally restores it even when the action fails.
		ProxySelector normal = ProxySelector.getDefault();
		// Port 0 takes any free port, and closing the socket at the end of the try makes accept
		// throw, which ends the thread.
		try (ServerSocket drop = new ServerSocket(0)) {
			new Thread(() -> {
				while (true) try {
					drop.accept().close();
				} catch (IOException e) {
					return;
				}
			}).start();
			// Every URI is routed through the dropping proxy, so any connection that consults the
			// default ProxySelector is closed at once.
			ProxySelector.setDefault(new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {
					return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", drop.getLocalPort())));
				}

				@Override
				public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
				}
			});
			action.run();
		} finally {
			ProxySelector.setDefault(normal);
		}
	}

	@Test
	public void aLostConnectionShowsRetryAndRetryReloads() throws Exception {
		SharedPreferences me = register(PREFS, tag("Rty"));
		submit(me, 102, "150", false, "", 0);
		MainActivity main = main();
		// The array carries the screen opened inside the lambda out to the rest of the test.
		FragmentLeaderboardsTabHost[] host = new FragmentLeaderboardsTabHost[1];
		offline(() -> {
			historyHost(main);
			await(() -> page(main, FragmentWorkoutsHistory.class).findViewById(R.id.retryLayout).isShown());
			try {
				host[0] = leaderboards();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			await(() -> host[0].findViewById(R.id.retryLayout).isShown());
		});
		View history = page(main, FragmentWorkoutsHistory.class);
		// In the retry state neither the list nor the empty message shows.
		assertFalse(history.findViewById(R.id.cardList).isShown() || history.findViewById(R.id.noWorkoutsLayout).isShown());
		// Once offline has restored the proxy, retry loads the single submitted workout.
		history.findViewById(R.id.retryButton).performClick();
		await(() -> history.findViewById(R.id.cardList).isShown() && !history.findViewById(R.id.retryLayout).isShown());
		assertEquals(1, ((RecyclerView) history.findViewById(R.id.cardList)).getAdapter().getItemCount());

		host[0].findViewById(R.id.retryButton).performClick();
		await(() -> host[0].findViewById(R.id.tabViewLayout).isShown() && ((RecyclerView) host[0].findViewById(R.id.cardList)).getAdapter().getItemCount() > 0);
		assertFalse(host[0].findViewById(R.id.retryLayout).isShown());
	}

	@Test
	public void anExpiredSessionEndsOnTheLoginScreen() throws Exception {
		SharedPreferences me = register(PREFS, tag("Exp"));
		MainActivity main = main();
		// Waiting for LocID in the prefs lets the main screen's start-up requests finish with the
		// valid token before it is replaced.
		await(() -> me.contains("LocID"));
		// The session runs out while the app is open (the backend no longer knows the token).
		me.edit().putString("TOKEN", "expired-token").commit();
		historyHost(main);
		// An unknown token must end on LoginActivity within 10 s, with TOKEN and USERID removed.
		Intent login = TestSupport.nextStarted(main, 10000);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertFalse(me.contains("TOKEN") || me.contains("USERID"));
		View history = page(main, FragmentWorkoutsHistory.class);
		// The history page shows neither retry nor an empty message after the session ends.
		assertFalse(history.findViewById(R.id.retryLayout).isShown() || history.findViewById(R.id.noWorkoutsLayout).isShown());
	}
}
