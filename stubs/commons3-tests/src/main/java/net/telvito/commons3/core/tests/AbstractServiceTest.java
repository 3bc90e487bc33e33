/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.core.tests;

import net.telvito.commons3.utils.Clock;

import org.joda.time.DateTime;

/**
 * Base of service tests: the subclass supplies the beans (typically DAOs) built on a given clock.
 */
public abstract class AbstractServiceTest<B> {

	protected abstract B getBeans(Clock clock) throws Exception;

	protected DateTime now() {
		return CoreTestUtils.defaultClock().now();
	}
}
