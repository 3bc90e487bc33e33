/*
 * Test clock that starts at its construction time and hands out instants advancing by a fixed
 * step, giving predictable, strictly ordered timestamps when the step is positive.
 */
package net.telvito.examples.users3.core.tests;

import net.telvito.commons3.utils.Clock;

import org.joda.time.DateTime;

final class DummyClock implements Clock {

	private final int advanceBySec;
	private DateTime nextNow;

	DummyClock(final int advanceBySec) {

		nextNow = new DateTime();

		this.advanceBySec = advanceBySec;
	}

	@Override
	public synchronized DateTime now() {

		final DateTime now = nextNow;

		// Advance after capturing, so the first call returns the construction time. Synchronized,
		// so concurrent callers never get the same instant.
		nextNow = nextNow.plusSeconds(advanceBySec);

		return now;
	}

	/**
	 * Goes through now(), so each call also moves the clock forward.
	 */
	public long nowMs() {

		return now().getMillis();
	}
}
