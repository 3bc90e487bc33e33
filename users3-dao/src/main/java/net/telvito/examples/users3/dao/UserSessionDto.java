/*
 * Read-only session record, sorted by Comparators through these getters by name; getExpiredAt may
 * return null, which sorts before any date.
 */
package net.telvito.examples.users3.dao;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

public interface UserSessionDto {

	String getUserSessionId();

	String getUsername();

	DateTime getCreatedAt();

	DateTime getUpdatedAt();

	DateTime getExpiresAt();

	@Nullable
	DateTime getExpiredAt();
}
