/*
 * Adds fluent setters to UserSessionDto so session rows can be filled field by field. Each setter
 * returns the same type for chaining.
 */
package net.telvito.examples.users3.dao.impl;

import javax.annotation.Nullable;

import net.telvito.examples.users3.dao.UserSessionDto;

import org.joda.time.DateTime;

public interface MutableUserSessionDto extends UserSessionDto {

	MutableUserSessionDto setUserSessionId(String userSessionId);

	MutableUserSessionDto setUsername(String username);

	MutableUserSessionDto setCreatedAt(DateTime createdAt);

	MutableUserSessionDto setUpdatedAt(DateTime updatedAt);

	MutableUserSessionDto setExpiresAt(DateTime expiresAt);

	/**
	 * Only the expiry time may be null here.
	 */
	MutableUserSessionDto setExpiredAt(@Nullable DateTime expiredAt);
}
