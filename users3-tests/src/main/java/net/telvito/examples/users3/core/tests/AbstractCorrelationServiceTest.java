/*
 * Checks how CorrelationService.getCorrelationId picks between its two candidate arguments, using
 * the default clock and a CorrelationDao from the subclass. Values the service never issued ("xx",
 * "yyy", or nulls) still produce a non-null id, and an id it issued earlier is returned as is in
 * either argument position.
 */
package net.telvito.examples.users3.core.tests;

import static net.telvito.commons3.core.tests.CoreTestUtils.defaultClock;

import net.telvito.commons3.core.CorrelationService;
import net.telvito.commons3.core.tests.AbstractServiceTest;
import net.telvito.commons3.core.tests.CoreTestUtils;
import net.telvito.commons3.dao.CorrelationDao;
import net.telvito.examples.shared3.core.impl.CorrelationServiceImpl;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@SuppressWarnings("null")
public abstract class AbstractCorrelationServiceTest extends AbstractServiceTest<CorrelationDao> {

	protected CorrelationService correlationService;

	@Before
	public final void setUpBeans() throws Exception {

		final CorrelationDao correlationDao = getBeans(defaultClock());

		this.correlationService = new CorrelationServiceImpl(CoreTestUtils.grantAll(), defaultClock(), correlationDao);
	}

	@Test
	public final void test_correlationIdParam() throws Exception {

		// Two values the service never issued still produce a non-null correlation id.
		final String correlationId = correlationService.getCorrelationId("xx", "yyy");

		Assert.assertNotNull(correlationId);

		// In first position the issued id is returned whether the second argument is null or the
		// unrelated "yyy".
		Assert.assertEquals(correlationId, correlationService.getCorrelationId(correlationId, null));
		Assert.assertEquals(correlationId, correlationService.getCorrelationId(correlationId, "yyy"));
	}

	@Test
	public final void test_correlationIdHeader() throws Exception {

		final String correlationId = correlationService.getCorrelationId("xx", "yyy");

		Assert.assertNotNull(correlationId);

		// In second position the issued id is returned too, and it also wins over the unrelated
		// first value "xx".
		Assert.assertEquals(correlationId, correlationService.getCorrelationId(null, correlationId));

		final String correlationId2 = correlationService.getCorrelationId("xx", correlationId);

		Assert.assertEquals(correlationId, correlationId2);
	}

	@Test
	public final void test_correlationId_null_null() throws Exception {

		// With no candidates at all, the service still issues an id.
		final String correlationId = correlationService.getCorrelationId(null, null);

		Assert.assertNotNull(correlationId);
	}
}
