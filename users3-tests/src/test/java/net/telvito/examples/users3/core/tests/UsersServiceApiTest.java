/*
 * Drives the users HTTP API through AbstractUsersServiceApiTest, with one JUnit run per spec
 * loaded from users-api.spec, each on the in-memory DAO pair that getBeans returns and with a
 * CorrelationService injected before the test.
 */
package net.telvito.examples.users3.core.tests;

import java.util.List;

import net.telvito.commons3.api.tests.TestsSpec;
import net.telvito.commons3.core.CorrelationService;
import net.telvito.commons3.core.impl.PermissionsImpl;
import net.telvito.commons3.core.tests.CoreTestUtils;
import net.telvito.commons3.dao.impl.CorrelationDaoInMemory;
import net.telvito.commons3.utils.Clock;
import net.telvito.examples.shared3.core.impl.CorrelationServiceImpl;
import net.telvito.examples.users3.dao.AuthDao;
import net.telvito.examples.users3.dao.UsersDao;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Runs each spec of users-api.spec on fresh in-memory DAOs.
 */
@RunWith(Parameterized.class)
public class UsersServiceApiTest extends AbstractUsersServiceApiTest {

	/**
	 * The run label {0} is the string form of each run's spec.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> specs() throws Exception {

		return TestsSpec.load("users-api.spec");
	}

	/**
	 * JUnit calls this once per entry of specs(), passing the single element of its Object array.
	 */
	public UsersServiceApiTest(final TestsSpec.TestSpec spec) {

		super(spec);
	}

	@Override
	protected Pair<UsersDao, AuthDao> getBeans(final Clock clock) throws Exception {

		return TestBeans.inMemory(clock);
	}

	/**
	 * UsersController also needs a CorrelationService. JUnit runs this after the base class's
	 * setUpBeans and before the harness's test().
	 */
	@Before
	public final void setUpCorrelationService() throws Exception {

		// A fresh default clock goes to both the service and its DAO, apart from the clock the
		// base class passes to getBeans.
		inject(CorrelationService.class, new CorrelationServiceImpl(new PermissionsImpl(), //
				CoreTestUtils.defaultClock(), //
				new CorrelationDaoInMemory(CoreTestUtils.defaultClock())));
	}
}
