/*
 * Read-only view of one stored user, with getters only; updates must send back its revision as
 * fromRevision, and lastActiveAt is null until a first login.
 */
package net.telvito.examples.users3.api;

import javax.annotation.Nullable;

import net.telvito.commons3.types.DateTimeHolder;
import net.telvito.examples.shared3.Role;

public interface UserInfo {

	String getUsername();

	Role getRole();

	@Nullable
	String getPreferredLang();

	@Nullable
	String getPreferredTimeZone();

	boolean isEnabled();

	DateTimeHolder getCreatedAt();

	DateTimeHolder getUpdatedAt();

	/**
	 * Null until the user first logs in.
	 */
	@Nullable
	DateTimeHolder getLastActiveAt();

	int getRevision();
}
