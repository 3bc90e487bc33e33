/*
 * Writable form of UserSession, with one setter per field, each declared to return
 * MutableUserSession so a session's values can be set in one chained sequence.
 */
package net.telvito.examples.users3.core.api;

import javax.annotation.Nullable;

import net.telvito.commons3.api.UserSession;
import net.telvito.commons3.types.DateTimeHolder;

public interface MutableUserSession extends UserSession {

	MutableUserSession setUserSessionId(String userSessionId);

	MutableUserSession setUsername(String username);

	MutableUserSession setCreatedAt(DateTimeHolder createdAt);

	MutableUserSession setUpdatedAt(DateTimeHolder updatedAt);

	MutableUserSession setExpiresAt(DateTimeHolder expiresAt);

	/**
	 * Only expiredAt is marked nullable; expiresAt carries no such marker.
	 */
	MutableUserSession setExpiredAt(@Nullable DateTimeHolder expiredAt);

}
