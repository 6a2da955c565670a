/*
 * Drives the training-plan screens under Robolectric against a test backend. Each test registers a
 * fresh user over HTTP and logs in with the app's own authentication task, which stores the
 * session token in the "WODGlobalPrefs" preferences. It then opens screens the way a user does and
 * checks what they show. The static call helper sends raw requests with the stored token, both to
 * set up server state (granting plan 1, completing workouts) and to check it afterwards. Waiting,
 * clock advancing and following started intents all go through TestSupport, so most steps poll
 * rather than assume work is finished.
 */
package com.qualanor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.qualanor.android.activity.AvailablePlanActivity;
import com.qualanor.android.activity.LoginActivity;
import com.qualanor.android.activity.MainActivity;
import com.qualanor.android.activity.PurchasedPlanActivity;
import com.qualanor.android.activity.TrainingPlanActivity;
import com.qualanor.android.activity.tasks.WODAuthenticationTask;
import com.qualanor.android.model.Request.WODLoginRequest;
import com.qualanor.android.model.WODTrainingPlanDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.TestPlans;

/** Training plans, from the Home tile to completing a plan workout. */
@RunWith(RobolectricTestRunner.class)
public class PlanJobsTest {

	/**
	 * One mapper serves two uses: parsing backend replies and turning a plan's JSON node into
	 * WODTrainingPlanDetails.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * The app's global preferences file, opened by the same name, so the tests can read and write
	 * TOKEN, purchasedPlanID and SelectedPlanID directly.
	 */
	private SharedPreferences pref;
	/**
	 * Set by logIn so that TestPlans.grant can give a plan to the account that was just created.
	 */
	private String email;

	@Before
	public void setUp() {
		// The returned backend is not kept; call and each grant ask TestSupport.backend() again.
		TestSupport.backend();
		// Mode 0 is Context.MODE_PRIVATE.
		pref = RuntimeEnvironment.getApplication().getSharedPreferences("WODGlobalPrefs", 0);
	}

	private void logIn() throws Exception {
		email = logIn(pref, "plan", "secret123");
	}

	/** Registers a user through the backend's HTTP API, then logs in with the app's own task, which stores the session prefs. */
	static String logIn(SharedPreferences pref, String name, String password) throws Exception {
		String email = name + System.nanoTime() + "@example.com";
		// The JSON is built by concatenation with no escaping, so the name and password must not
		// contain quotes or backslashes. The reply is ignored, and a failed registration only
		// shows up when the login wait below fails.
		call("POST", "service/user/register", "{\"user\":{\"first_name\":\"Pat\",\"last_name\":\"Lane\",\"email\":\"" + email
				+ "\",\"password\":\"" + password + "\"}}", null);
		logInByEmail(pref, email, password);
		return email;
	}

	/** Logs an existing account in through the app's login task. */
	static void logInByEmail(SharedPreferences pref, String email, String password) {
		WODLoginRequest login = new WODLoginRequest();
		login.setEmail(email);
		login.setPassword(password);
		new WODAuthenticationTask(pref) {
		}.execute(login);
		// Polls for up to 10 s until the task has stored a non-empty TOKEN. The assertion fails if
		// the login never completes.
		assertTrue(TestSupport.waitFor(() -> !pref.getString("TOKEN", "").isEmpty(), 10000));
		// Written only after the token check passes, so a failed login leaves the flag as it was.
		pref.edit().putBoolean("FIRSTLAUNCH", false).apply();
	}

	static JsonNode call(String method, String path, String body, String token) throws Exception {
		// The path is appended to baseUrl() as a plain string, so every caller passes it without a
		// leading slash.
		HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.backend().baseUrl() + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Content-Type", "application/json");
		// The header is added only when a token is given; registration passes null because there
		// is no session yet.
		if (token != null) c.setRequestProperty("WTOKEN", token);
		if (body != null) {
			// Output is enabled only when there is a body, so GET calls, which pass null, send
			// none.
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// For status 400 and above the error stream is read, since getInputStream throws for those
		// codes. Either way the reply must be JSON or readTree fails.
		return JSON.readTree(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream());
	}

	/** Home, then tile 6, as the user does; returns the training plans screen once its list is loaded. */
	private Activity openPlansFromHome() throws Exception {
		// setup() runs the activity through create, start and resume, so its views are ready to
		// click.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.category6Layout).performClick();
		Intent next = TestSupport.nextStarted(main, 2000);
		// The tile click sets this flag before the plans screen even starts.
		assertTrue(pref.getBoolean("isFromTrainingPlans", false));
		Activity plans = TestSupport.follow(next);
		// The result of waitFor is not checked here. On a timeout, the test goes on and the
		// assertions that follow fail instead.
		TestSupport.waitFor(() -> plans.findViewById(R.id.tabViewLayout).getVisibility() == View.VISIBLE
				&& plans.findViewById(R.id.noWorkoutsLayout) != null, 10000);
		// Advances a further 100 ms so work posted right after loading has run before the caller
		// looks at the screen.
		TestSupport.advance(100);
		return plans;
	}

	private static View row(Activity activity, int position) {
		RecyclerView list = activity.findViewById(R.id.cardList);
		// findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
		// list scrolls first and the clock is advanced to lay it out. The result can still be
		// null, which is why callers poll with waitFor.
		list.scrollToPosition(position);
		TestSupport.advance(100);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		return holder == null ? null : holder.itemView;
	}

	private static String text(View root, int id) {
		// Throws if the id is missing from the view or is not a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		// Searches from the decor view so that ids inside the toolbar are found as well.
		return text(activity.getWindow().getDecorView(), id);
	}

	@Test
	public void homeTileListsOwnedPlansOrTheEmptyMessage() throws Exception {
		logIn();
		Activity plans = openPlansFromHome();
		// A freshly registered user owns no plans, so the screen shows the empty message.
		assertEquals(View.VISIBLE, plans.findViewById(R.id.noWorkoutsLayout).getVisibility());
		assertEquals("You have not purchased any training plans yet.", text(plans, R.id.noWorkoutLabel));

		TestPlans.grant(TestSupport.backend(), email, "1");
		// The plan is granted on the server first; this broadcast is what makes the open screen
		// reload its list.
		plans.sendBroadcast(new Intent("ACTION_PURCHASE_COMPLETED"));
		TestSupport.waitFor(() -> row(plans, 0) != null, 10000);
		View card = row(plans, 0);
		assertEquals("4-Week Strength Builder", text(card, R.id.title));
		// The card's second line is the plan's group names joined with ", ".
		assertEquals("Week 1, Week 2", text(card, R.id.locationNameTxtView));

		// Closed (a logout, a turn of the screen) while the list still loads: its wait closes with it.
		synchronized (TestSupport.backend().state()) { // the backend answers after this block
			// setup() returns while the request is still held back, so the latest dialog is this
			// screen's loading dialog.
			ActivityController<TrainingPlanActivity> closing = Robolectric.buildActivity(TrainingPlanActivity.class).setup();
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			// Destroying the screen must dismiss the dialog; the assertion below checks exactly
			// that.
			closing.pause().stop().destroy();
			assertFalse(loading.isShowing());
		}
		TestSupport.waitFor(() -> false, 500); // its reply comes to no screen
	}

	/** Logs in a user who owns plan 1, opens it from Home and the plan list; returns the plan screen once loaded. */
	private Activity openOwnedPlan() throws Exception {
		logIn();
		TestPlans.grant(TestSupport.backend(), email, "1");
		Activity plans = openPlansFromHome();
		row(plans, 0).performClick();
		Activity plan = TestSupport.follow(TestSupport.nextStarted(plans, 2000));
		// Row 1 existing means both of the plan's groups are bound, which marks the end of
		// loading.
		assertTrue(TestSupport.waitFor(() -> row(plan, 1) != null, 10000));
		return plan;
	}

	private static boolean done(View card) {
		// A group's or workout's done state is shown only by the visibility of the check image.
		return card.findViewById(R.id.checkImageview).getVisibility() == View.VISIBLE;
	}

	@Test
	public void openOwnedPlanListsGroupsWithDoneStateAndOpensWorkouts() throws Exception {
		Activity plan = openOwnedPlan();
		// Opening a plan records its id in purchasedPlanID.
		assertEquals("1", pref.getString("purchasedPlanID", null));
		assertEquals("4-Week Strength Builder", text(plan, R.id.toolbar_title));
		View week1 = row(plan, 0), week2 = row(plan, 1);
		assertEquals("Foundation", text(week1, R.id.title));
		assertEquals("Week 1", text(week1, R.id.locationNameTxtView));
		assertEquals("Build", text(week2, R.id.title));
		assertFalse(done(week1));
		assertFalse(done(week2));

		week1.performClick();
		Activity group = TestSupport.follow(TestSupport.nextStarted(plan, 2000));
		assertEquals("ExercisesSelectionActivity", group.getClass().getSimpleName());
		assertEquals("Foundation", group.getTitle().toString());
		// In the group screen, workout names start at adapter position 1.
		assertEquals("Goblet Squat Primer", text(row(group, 1), R.id.title));
		assertEquals("Push-Up Ladder", text(row(group, 2), R.id.title));
		row(group, 2).performClick();
		Intent details = TestSupport.nextStarted(group, 2000);
		// The short class name may be relative, like ".activity.ExercisesDetailActivity", or fully
		// qualified. The regex keeps only the text after the last dot, giving
		// "ExercisesDetailActivity" in both cases.
		assertEquals("ExercisesDetailActivity", details.getComponent().getShortClassName().replaceAll(".*\\.", ""));

		// Week 2's row opens the detail screen directly, with no group list in between.
		row(plan, 1).performClick();
		Intent single = TestSupport.nextStarted(plan, 2000);
		assertEquals("ExercisesDetailActivity", single.getComponent().getShortClassName().replaceAll(".*\\.", ""));
		Activity workout = TestSupport.follow(single);
		assertEquals("Press & Pull", workout.getTitle().toString());
	}

	/** The footer button of an open workout's details. */
	private static TextView footer(Activity workout) {
		RecyclerView list = workout.findViewById(R.id.cardList);
		// The footer is the last adapter item. With an empty list the position would be -1, row
		// returns null, and this line throws.
		return row(workout, list.getAdapter().getItemCount() - 1).findViewById(R.id.button_submit);
	}

	@Test
	public void completingAPlanWorkoutMarksItDoneAndRefreshesThePlan() throws Exception {
		Activity plan = openOwnedPlan();
		row(plan, 1).performClick();
		Activity workout = TestSupport.follow(TestSupport.nextStarted(plan, 2000));
		TextView button = footer(workout);
		assertEquals("Complete Workout", button.getText().toString());
		button.performClick();

		// Success is seen through the toast, and the detail screen then finishes itself.
		assertTrue(TestSupport.waitFor(() -> "Workout submitted successfully".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(workout.isFinishing());
		// The plan screen refreshes on its own. Only row 1 turns done, and row 0 stays undone.
		assertTrue(TestSupport.waitFor(() -> row(plan, 1) != null && done(row(plan, 1)), 10000));
		assertFalse(done(row(plan, 0)));
		assertEquals("1", pref.getString("purchasedPlanID", null));
		// Checks the server as well: the first workout of group index 1 now has status 1.
		JsonNode groups = call("GET", "service/training_plans/purchasedTrainingPlan?id=1", null, pref.getString("TOKEN", "")).path("data").path("workout_list");
		assertEquals(1, groups.get(1).path("workouts").get(0).path("status").asInt());

		row(plan, 1).performClick();
		TextView completed = footer(TestSupport.follow(TestSupport.nextStarted(plan, 2000)));
		assertEquals("Completed", completed.getText().toString());
		// Reopening a completed workout shows a disabled "Completed" footer in place of the submit
		// action.
		assertFalse(completed.isEnabled());
	}

	@Test
	public void restoreFindsNothingToRestoreAndBuysNothing() throws Exception {
		logIn();
		Activity plans = openPlansFromHome();
		Menu menu = ((Toolbar) plans.findViewById(R.id.toolbar)).getMenu();
		assertEquals("Restore", menu.findItem(R.id.restore).getTitle().toString());
		// Runs the item's action as a tap on it would.
		menu.performIdentifierAction(R.id.restore, 0);
		MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure you want to restore your purchases from the store?", confirm.getContentView().getText().toString());
		confirm.getActionButton(DialogAction.POSITIVE).performClick();
		// Lets the restore attempt run after the confirmation. With nothing in the store, it ends
		// in the error dialog.
		TestSupport.advance(100);

		MaterialDialog error = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertEquals("No purchases available to be restored", error.getContentView().getText().toString());
		JsonNode owned = call("GET", "service/training_plans/getTrainingPlans", null, pref.getString("TOKEN", ""));
		// The restore must not have added any purchased plan on the server.
		assertEquals(0, owned.path("data").path("purchased_plans").size());
	}

	@Test
	public void availablePlanShowsDescriptionVideoAndWorkouts() throws Exception {
		logIn();
		TestPlans.grant(TestSupport.backend(), email, "1");
		JsonNode reply = call("GET", "service/training_plans/getTrainingPlans", null, pref.getString("TOKEN", ""));
		// The extra is built from the server's own reply, so the screen gets the same fields the
		// app would receive.
		WODTrainingPlanDetails details = JSON.treeToValue(reply.path("data").path("purchased_plans").get(0), WODTrainingPlanDetails.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AvailablePlanActivity.class).putExtra("available_plans", details);
		Activity plan = Robolectric.buildActivity(AvailablePlanActivity.class, intent).setup().get();
		TabLayout tabs = plan.findViewById(R.id.tabs);
		// Tab 0 holds the description, tab 1 the video and tab 2 the workouts, as the steps below
		// use them.
		assertEquals(3, tabs.getTabCount());
		assertEquals("Two weeks of foundations, then two weeks of heavier strength work.", text(plan, R.id.description));

		ViewPager pager = plan.findViewById(R.id.viewpager);
		pager.setCurrentItem(1);
		TestSupport.advance(100);
		plan.findViewById(R.id.youtube_view).performClick();
		assertEquals("PlanIntro01", TestSupport.nextStarted(plan, 1000).getStringExtra("VIDEOID"));

		pager.setCurrentItem(2);
		TestSupport.advance(100);
		assertEquals("Goblet Squat Primer", text(row(plan, 0), R.id.name));
		assertEquals("Press & Pull", text(row(plan, 2), R.id.name));
	}

	@Test
	public void planScreensSendAnExpiredSessionToLoginAndShowRetryForAPlanNotOwned() throws Exception {
		// A token the backend rejects: the screen must clear it, start LoginActivity and finish.
		pref.edit().putString("TOKEN", "expired").apply();
		Activity plans = Robolectric.buildActivity(TrainingPlanActivity.class).setup().get();
		Intent login = TestSupport.nextStarted(plans, 10000);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("", pref.getString("TOKEN", ""));
		assertTrue(plans.isFinishing());

		logIn();
		// Only the id and name are set, and the user does not own plan 1 yet, so loading fails and
		// the retry layout appears.
		WODTrainingPlanDetails notOwned = new WODTrainingPlanDetails();
		notOwned.setId("1");
		notOwned.setName("4-Week Strength Builder");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchasedPlanActivity.class).putExtra("purchased_plans", notOwned);
		Activity plan = Robolectric.buildActivity(PurchasedPlanActivity.class, intent).setup().get();
		assertTrue(TestSupport.waitFor(() -> plan.findViewById(R.id.retryLayout).getVisibility() == View.VISIBLE, 10000));
		assertEquals(View.GONE, plan.findViewById(R.id.cardList).getVisibility());

		TestPlans.grant(TestSupport.backend(), email, "1");
		// After the grant, retry reloads the plan and the list replaces the retry layout.
		plan.findViewById(R.id.retryButton).performClick();
		assertTrue(TestSupport.waitFor(() -> row(plan, 0) != null, 10000));
		assertEquals("Foundation", text(row(plan, 0), R.id.title));
	}

	@Test
	public void aSelectedPlanIdOpensThatPlanOnceAndAGroupIsDoneOnlyWhenAllItsWorkoutsAre() throws Exception {
		logIn();
		TestPlans.grant(TestSupport.backend(), email, "1");
		String token = pref.getString("TOKEN", "");
		// Completes workout 201 before the plan is opened. Its group must still show as undone
		// until 202 is completed too.
		call("POST", "service/training_plans/completeWorkout", "{\"workout_id\":201,\"id\":\"1\"}", token);
		// With SelectedPlanID set, the plans screen opens that plan by itself after a delay, which
		// the 700 ms advance covers.
		pref.edit().putString("SelectedPlanID", "1").apply();
		Activity plans = openPlansFromHome();
		TestSupport.advance(700);
		Intent opened = TestSupport.nextStarted(plans, 2000);
		assertEquals(PurchasedPlanActivity.class.getName(), opened.getComponent().getClassName());
		// The key is removed when the plan is opened, so the plan opens only once.
		assertFalse(pref.contains("SelectedPlanID"));

		Activity plan = TestSupport.follow(opened);
		assertTrue(TestSupport.waitFor(() -> row(plan, 1) != null, 10000));
		assertFalse(done(row(plan, 0)));
		call("POST", "service/training_plans/completeWorkout", "{\"workout_id\":202,\"id\":\"1\"}", token);
		// Completing 202 on the server alone changes nothing on screen; this broadcast makes the
		// plan reload, after which group 0 shows as done.
		plan.sendBroadcast(new Intent("ACTION_PLAN_COMPLETED"));
		assertTrue(TestSupport.waitFor(() -> row(plan, 0) != null && done(row(plan, 0)), 10000));
		assertFalse(done(row(plan, 1)));
	}
}
