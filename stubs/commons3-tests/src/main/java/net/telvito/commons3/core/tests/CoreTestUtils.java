/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.core.tests;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import net.telvito.commons3.core.Permissions;
import net.telvito.commons3.utils.Clock;

import org.apache.commons.lang3.RandomStringUtils;

public abstract class CoreTestUtils {

	public static Clock defaultClock() {
		return Clock.SYSTEM;
	}

	public static String newCorrelationId() {
		return "C-" + random20();
	}

	public static String random8() {
		return RandomStringUtils.randomAlphanumeric(8);
	}

	public static String random20() {
		return RandomStringUtils.randomAlphanumeric(20);
	}

	/**
	 * The prefix followed by random alphanumeric characters, 40 characters in all.
	 */
	public static String random40(final String prefix) {

		checkNotNull(prefix, "prefix");
		checkArgument(prefix.length() <= 40, "prefix should be at most 40 characters: %s", prefix);

		return prefix + RandomStringUtils.randomAlphanumeric(40 - prefix.length());
	}

	/**
	 * Permissions that let every user run every method.
	 */
	public static Permissions grantAll() {
		return (correlationId, user, keyValues) -> {
			// everything passes
		};
	}
}
