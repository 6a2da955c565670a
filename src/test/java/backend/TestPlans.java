package backend;

import java.time.LocalDate;

/** Test-only: owning a training plan is a purchase, so only the tests give a user one, through the state package-privately. */
public final class TestPlans {

	private TestPlans() {
	}

	/** Gives the user with this e-mail the training plan with this id, owned from today. */
	public static void grant(BackendServer server, String email, String planId) {
		BackendState state = server.state();
		synchronized (state) {
			BackendState.User u = state.byEmail(email);
			if (u == null || !state.plans.containsKey(planId)) throw new IllegalArgumentException("unknown user or plan: " + email + ", " + planId);
			u.plans.putIfAbsent(planId, LocalDate.now());
		}
	}
}
