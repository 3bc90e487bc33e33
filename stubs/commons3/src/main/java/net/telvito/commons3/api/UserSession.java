/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.api;

import javax.annotation.Nullable;

import net.telvito.commons3.types.DateTimeHolder;

public interface UserSession {

	String getUserSessionId();

	String getUsername();

	DateTimeHolder getCreatedAt();

	DateTimeHolder getUpdatedAt();

	DateTimeHolder getExpiresAt();

	@Nullable
	DateTimeHolder getExpiredAt();
}
