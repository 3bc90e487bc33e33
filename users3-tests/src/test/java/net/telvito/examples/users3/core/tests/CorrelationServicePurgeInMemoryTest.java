/*
 * Runs the shared correlation purge tests on an in-memory correlation DAO built on the clock the
 * base class supplies.
 */
package net.telvito.examples.users3.core.tests;

import net.telvito.commons3.dao.CorrelationDao;
import net.telvito.commons3.dao.impl.CorrelationDaoInMemory;
import net.telvito.commons3.utils.Clock;

public class CorrelationServicePurgeInMemoryTest extends AbstractCorrelationServicePurgeTest {

	@Override
	protected CorrelationDao getBeans(final Clock clock) throws Exception {

		return new CorrelationDaoInMemory(clock);
	}
}
