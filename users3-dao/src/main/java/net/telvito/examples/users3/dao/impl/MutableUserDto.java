/*
 * Adds fluent setters to UserDto so a data layer can build a user field by field. The overridden
 * inherited setters narrow their return type to MutableUserDto, which keeps chained calls typed
 * without casts.
 */
package net.telvito.examples.users3.dao.impl;

import javax.annotation.Nullable;

import net.telvito.commons3.dao.impl.MutableEntityDto;
import net.telvito.examples.users3.dao.UserDto;

import org.joda.time.DateTime;

public interface MutableUserDto extends MutableEntityDto, UserDto {

	MutableUserDto setUsername(String username);

	MutableUserDto setRolename(String rolename);

	/**
	 * The preferred language, the time zone and the last active time may each be null.
	 */
	MutableUserDto setPreferredLang(@Nullable String preferredLang);

	MutableUserDto setPreferredTimeZone(@Nullable String preferredTimeZone);

	MutableUserDto setLastActiveAt(@Nullable DateTime lastActiveAt);

	@Override
	MutableUserDto setCreatedAt(DateTime createdAt);

	@Override
	MutableUserDto setUpdatedAt(DateTime updatedAt);

	MutableUserDto setEnabled(boolean enabled);

	@Override
	MutableUserDto setRevision(int revision);
}
