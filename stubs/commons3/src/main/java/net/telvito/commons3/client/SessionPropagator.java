/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.client;

import javax.annotation.Nullable;

/**
 * Holds, for the current thread, the Authorization and the session id of the caller being
 * served, so that the calls it makes to other services carry them on.
 */
public class SessionPropagator {

	private final ThreadLocal<String> authorization = new ThreadLocal<>();
	private final ThreadLocal<String> userSessionId = new ThreadLocal<>();

	public void propagate(@Nullable final String authorization, @Nullable final String userSessionId) {

		this.authorization.set(authorization);
		this.userSessionId.set(userSessionId);
	}

	@Nullable
	public String getAuthorization() {
		return authorization.get();
	}

	@Nullable
	public String getUserSessionId() {
		return userSessionId.get();
	}
}
