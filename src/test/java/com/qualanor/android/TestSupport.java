package com.qualanor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Shared by the tests: the stand-in backend on the port the app's base_url names, and waits for AsyncTasks. */
public final class TestSupport {

	public static final int PORT = 8080;
	private static BackendServer server;

	private TestSupport() {
	}

	/**
	 * Starts the backend in stubs/ once for the whole run, as README's command does. Each Robolectric sandbox (e.g. a
	 * class in NATIVE graphics mode) loads its own copy of this class: the sandbox that asks takes the port over.
	 */
	public static synchronized BackendServer backend() {
		java.util.Properties jvm = System.getProperties();
		if (server == null || jvm.get("backend.owner") != TestSupport.class) {
			Object running = jvm.get("backend.stop");
			if (running instanceof Runnable) {
				((Runnable) running).run();
			}
			try {
				server = BackendServer.start(PORT);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			BackendServer started = server;
			jvm.put("backend.owner", TestSupport.class);
			jvm.put("backend.stop", (Runnable) started::stop);
		}
		return server;
	}

	/** Lets background tasks finish and their results reach the main looper, until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		} while (System.currentTimeMillis() < end);
		return condition.getAsBoolean();
	}

	/** Runs the main looper's clock forward, as time passing on a device does (timers, postDelayed). */
	public static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for the activity to start another one and returns that intent, or null. */
	public static Intent nextStarted(Activity activity, long millis) {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, millis);
		return next[0];
	}

	/** Creates, starts and resumes the activity that the intent names, as the system does. */
	public static Activity follow(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}
}
