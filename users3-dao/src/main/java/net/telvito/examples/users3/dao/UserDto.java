/*
 * Read-only user record, whose getters Comparators finds by name from a sort column with a get or
 * is prefix; the Nullable ones may return null.
 */
package net.telvito.examples.users3.dao;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

public interface UserDto {

	String getUsername();

	String getRolename();

	@Nullable
	String getPreferredLang();

	@Nullable
	String getPreferredTimeZone();

	boolean isEnabled();

	DateTime getCreatedAt();

	DateTime getUpdatedAt();

	@Nullable
	DateTime getLastActiveAt();

	int getRevision();
}
