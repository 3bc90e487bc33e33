/*
 * Adds setters to the read-only UserInfo view so a user record can be filled in or changed. Every
 * setter is declared to return MutableUserInfo, so calls can be chained without casting.
 */
package net.telvito.examples.users3.core.api;

import javax.annotation.Nullable;

import net.telvito.commons3.core.MutableEntity;
import net.telvito.commons3.types.DateTimeHolder;
import net.telvito.examples.shared3.Role;
import net.telvito.examples.users3.api.UserInfo;

public interface MutableUserInfo extends UserInfo, MutableEntity {

	MutableUserInfo setUsername(String username);

	MutableUserInfo setRole(Role role);

	/**
	 * Only the language, time zone and last-active setters are marked nullable; the other setters
	 * carry no such marker.
	 */
	MutableUserInfo setPreferredLang(@Nullable String preferredLang);

	MutableUserInfo setPreferredTimeZone(@Nullable String preferredTimeZone);

	// implemented in Entity

	@Override
	MutableUserInfo setCreatedAt(DateTimeHolder createdAt);

	@Override
	MutableUserInfo setUpdatedAt(DateTimeHolder updatedAt);

	@Override
	MutableUserInfo setRevision(int revision);

	MutableUserInfo setLastActiveAt(@Nullable DateTimeHolder lastActiveAt);

	MutableUserInfo setEnabled(boolean enabled);
}
