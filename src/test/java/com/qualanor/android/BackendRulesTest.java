/*
 * Checks the backend's account, token and scoring rules by driving the app's own tasks under
 * Robolectric, with no screen opened. Users are signed up through HistoryJobsTest's register and
 * signUp helpers, and each user's session is kept in its own SharedPreferences file. Later tasks
 * are given that file, so they send that user's token. The fran helper fetches workout 101's
 * ranked users, and rank finds a user's position in that list by the USERID stored in the user's
 * prefs.
 */
package com.qualanor.android;

import static com.qualanor.android.HistoryJobsTest.register;
import static com.qualanor.android.HistoryJobsTest.signUp;
import static com.qualanor.android.HistoryJobsTest.submit;
import static com.qualanor.android.HistoryJobsTest.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import com.qualanor.android.activity.tasks.WODAuthenticationTask;
import com.qualanor.android.activity.tasks.WODFavoriteWorkoutsTask;
import com.qualanor.android.activity.tasks.WODLeaderBoardUserDetailsTask;
import com.qualanor.android.activity.tasks.WODLeaderBoardWorkoutsTask;
import com.qualanor.android.activity.tasks.WODRecentWorkoutsTask;
import com.qualanor.android.activity.tasks.WODSubmitScoreTask;
import com.qualanor.android.model.WODLeaderboardUserDetails;
import com.qualanor.android.model.WODWorkouts;
import com.qualanor.android.model.Request.WODLoginRequest;
import com.qualanor.android.model.Request.WODSubmitScoreRequest;
import com.qualanor.android.model.Response.WODLeaderBoardResponse;
import com.qualanor.android.model.Response.WODLoginResponse;
import com.qualanor.android.model.Response.WODRecentWorkoutsResponse;
import com.qualanor.android.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.http.HttpStatus;

import java.util.List;

/** The stand-in backend's rules, seen through the app's own tasks. */
@RunWith(RobolectricTestRunner.class)
public class BackendRulesTest {

	/**
	 * Calls TestSupport.backend() before each test and discards the returned handle; the tasks
	 * below depend on whatever that call prepares.
	 */
	@Before
	public void start() {
		TestSupport.backend();
	}

	/**
	 * Mode 0 is Context.MODE_PRIVATE, and the same name returns the same file, so a test can
	 * reread what a task wrote into it.
	 */
	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	/**
	 * Blocks on get() for the reply; the test's TOKEN checks show the task replacing the session
	 * in p on success and leaving it unchanged on a 400.
	 */
	static WODLoginResponse login(SharedPreferences p, String email, String password) throws Exception {
		WODLoginRequest r = new WODLoginRequest();
		r.setEmail(email);
		r.setPassword(password);
		r.setDevice_id("robolectric");
		return new WODAuthenticationTask(p) {}.execute(r).get();
	}

	@Test
	public void registeringTwiceAndAWrongPasswordAreRefused() throws Exception {
		// tag makes the first name unique per run, and signUp builds the e-mail from it in lower
		// case, so signing up the same first name twice reuses one address.
		String first = tag("Acc"), email = first.toLowerCase() + "@example.com";
		SharedPreferences p = register("acc", first);
		String token = p.getString("TOKEN", null);

		// The repeated sign-up writes to a fresh prefs file, so the test can show that the refusal
		// stored no token anywhere.
		WODLoginResponse again = signUp(prefs("acc2"), first);
		assertEquals("400", again.getHeader().getCode());
		assertEquals("An account with this e-mail already exists.", again.getHeader().getMessage());
		assertNull(again.getData());
		assertNull(prefs("acc2").getString("TOKEN", null));

		// A wrong password is refused with 400 and must leave the earlier token in p untouched.
		WODLoginResponse wrong = login(p, email, "not-the-password");
		assertEquals("400", wrong.getHeader().getCode());
		assertNull(wrong.getData());
		assertEquals(token, p.getString("TOKEN", null));

		// The right password succeeds and the token changes, so a login issues a new one; USERNAME
		// joins the first name with the fixed last name Tester.
		assertEquals("200", login(p, email, "secret123").getHeader().getCode());
		assertNotEquals(token, p.getString("TOKEN", null));
		assertEquals(first + " Tester", p.getString("USERNAME", null));
	}

	@Test
	public void aBadTokenGets401() throws Exception {
		// This prefs file holds only an unknown token and was never registered, so every
		// authenticated call made with it is refused.
		SharedPreferences p = prefs("bad");
		p.edit().putString("TOKEN", "no-such-token").commit();
		WODSubmitScoreTask submit = submit(p, 101, "3.00", false, "", 0);
		// A refused submit yields null from get(), and the status is read from the task
		// afterwards, which is why submit returns the task.
		assertNull(submit.get());
		assertEquals(HttpStatus.UNAUTHORIZED, submit.getHttpStatus());
		WODLeaderBoardWorkoutsTask list = new WODLeaderBoardWorkoutsTask(p) {};
		list.execute("").get();
		assertEquals(HttpStatus.UNAUTHORIZED, list.getHttpStatus());
	}

	static List<WODLeaderboardUserDetails> fran(SharedPreferences p) throws Exception {
		// The reply's first workout carries the ranked users in list order.
		WODLeaderBoardResponse r = new WODLeaderBoardUserDetailsTask(p) {}.execute("101", "1", "1", "0").get();
		return r.getData().getWorkouts().get(0).getUsers();
	}

	/**
	 * Returns the position of p's user in rows, matched on the USERID saved at sign-up, or -1 when
	 * absent; "b directly above a" reads as rank(b) + 1 == rank(a).
	 */
	static int rank(List<WODLeaderboardUserDetails> rows, SharedPreferences p) {
		for (int i = 0; i < rows.size(); i++) if (rows.get(i).getUser_id().equals(p.getString("USERID", ""))) return i;
		return -1;
	}

	/** Fran is scored by time: the fastest ranks first, each user once with their best, and an edit replaces the entry. */
	@Test
	public void timesRankFastestFirstOncePerUserAndAnEditReplaces() throws Exception {
		SharedPreferences a = register("fa", tag("Fa")), b = register("fb", tag("Fb"));
		// Worked order: a posts 0.05, b posts 0.04, then a posts 0.06. a keeps its best of 0.05,
		// one place below b's 0.04, because the lower time ranks first.
		submit(a, 101, "0.05", false, "", 0);
		submit(b, 101, "0.04", false, "", 0);
		submit(a, 101, "0.06", false, "", 0);
		List<WODLeaderboardUserDetails> rows = fran(a);
		assertEquals(rank(rows, b) + 1, rank(rows, a));
		assertEquals("0.05", rows.get(rank(rows, a)).getScore());
		// a's 0.03 beats b's 0.04, so a moves to directly above b.
		submit(a, 101, "0.03", false, "", 0);
		rows = fran(a);
		assertEquals(rank(rows, a) + 1, rank(rows, b));

		WODSubmitScoreRequest edit = new WODSubmitScoreRequest();
		edit.setWorkout_id(101);
		edit.setLocation_id(1);
		edit.setScore("0.02");
		edit.setWorkout_date(Utils.convertLocalTimeToUTC());
		// This edit sets b's Fran entry to 0.02, which puts b back above a's 0.03.
		edit.setIsis_edit(true);
		assertEquals("200", new WODSubmitScoreTask(b) {}.execute(edit).get().getHeader().getCode());
		rows = fran(b);
		assertEquals(rank(rows, b) + 1, rank(rows, a));
		assertEquals("0.02", rows.get(rank(rows, b)).getScore());
		// b's history still counts one entry with score 0.02, showing that the edit replaced the
		// score instead of adding a second entry.
		WODRecentWorkoutsResponse history = new WODRecentWorkoutsTask(b) {}.execute(1).get();
		assertEquals("1", history.getHeader().getCount());
		WODWorkouts entry = history.getData().getResult().get(0);
		assertEquals("0.02", entry.getScore());
		assertEquals(1, (int) entry.getStatus());
	}

	@Test
	public void favouritePagesHoldTwentyAndTheExactCount() throws Exception {
		SharedPreferences p = register("fav", tag("Pf"));
		// Submits 25 scores, each a favourite unless i is 0, 12 or 24, which gives 22 favourites.
		// Page 1 holds 20, page 2 the last 2 and page 3 none, while the header count stays 22 on
		// every page.
		for (int i = 0; i < 25; i++) submit(p, 102, String.valueOf(100 + i), i % 12 != 0, "", 0);
		int[] sizes = new int[3];
		for (int page = 1; page <= 3; page++) {
			WODRecentWorkoutsResponse r = new WODFavoriteWorkoutsTask(p) {}.execute(page).get();
			assertEquals("22", r.getHeader().getCount());
			sizes[page - 1] = r.getData().getResult().size();
			// Newest favourite comes first: i = 24 is not a favourite, so the top entry is i = 23,
			// with score 100 + 23 = 123.
			if (page == 1) assertEquals("123", r.getData().getResult().get(0).getScore());
		}
		assertEquals("[20, 2, 0]", java.util.Arrays.toString(sizes));
	}
}
