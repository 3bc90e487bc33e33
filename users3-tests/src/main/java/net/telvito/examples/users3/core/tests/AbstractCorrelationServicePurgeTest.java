/*
 * Checks that a correlation id issued by the service survives one purge and is dropped by a later
 * one. setUpBeans gives each run a stepping clock, a CorrelationDao from the subclass's getBeans
 * and a CorrelationServiceImpl with grant-all permissions over that clock and DAO. test_purge then
 * alternates clock steps with 200-second purges.
 */
package net.telvito.examples.users3.core.tests;

import net.telvito.commons3.core.CorrelationService;
import net.telvito.commons3.core.tests.AbstractServiceTest;
import net.telvito.commons3.core.tests.CoreTestUtils;
import net.telvito.commons3.dao.CorrelationDao;
import net.telvito.commons3.utils.Clock;
import net.telvito.commons3.utils.LogFactory;
import net.telvito.examples.shared3.core.impl.CorrelationServiceImpl;
import net.telvito.examples.shared3.core.tests.MyCoreTestUtils;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@SuppressWarnings("null")
public abstract class AbstractCorrelationServicePurgeTest extends AbstractServiceTest<CorrelationDao> {

	protected CorrelationService correlationService;
	/**
	 * Passed to both the DAO factory and the service, so a now() call in the test advances the
	 * time seen by both.
	 */
	protected Clock dummyClock;

	@Before
	public final void setUpBeans() throws Exception {

		// clock happens every 60s

		this.dummyClock = new DummyClock(60);

		final CorrelationDao correlationDao = getBeans(dummyClock);

		this.correlationService = new CorrelationServiceImpl(CoreTestUtils.grantAll(), dummyClock, correlationDao);

		LogFactory.resetCorrelationId();
	}

	@Test
	public final void test_purge() throws Exception {

		// With both arguments null the service issues an id; passing it back as the first
		// argument, the second or both must return it unchanged, which shows it was stored.
		final String correlationId = correlationService.getCorrelationId(null, null);

		Assert.assertEquals(correlationId, correlationService.getCorrelationId(correlationId, null));
		Assert.assertEquals(correlationId, correlationService.getCorrelationId(null, correlationId));
		Assert.assertEquals(correlationId, correlationService.getCorrelationId(correlationId, correlationId));

		dummyClock.now();

		// After one clock step, a 200-second purge still keeps the id, so echoing it returns the
		// same value.
		correlationService.purgeOlderThanSec(correlationId, MyCoreTestUtils.defaultUser(), 200);

		Assert.assertEquals(correlationId, correlationService.getCorrelationId(correlationId, null));

		dummyClock.now();

		correlationService.purgeOlderThanSec(correlationId, MyCoreTestUtils.defaultUser(), 200);

		// After a second step, the same purge removes it, so the service returns a different id
		// for it.
		Assert.assertNotEquals(correlationId, correlationService.getCorrelationId(correlationId, null));
	}
}
