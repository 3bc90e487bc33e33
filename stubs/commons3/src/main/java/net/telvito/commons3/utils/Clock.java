/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.utils;

import org.joda.time.DateTime;

public interface Clock {

	/**
	 * The clock of this machine.
	 */
	Clock SYSTEM = () -> new DateTime();

	DateTime now();

	default long nowMs() {
		return now().getMillis();
	}
}
