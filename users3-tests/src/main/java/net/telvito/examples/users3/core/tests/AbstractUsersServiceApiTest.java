/*
 * Base for API-level tests that serve the health-check and users controllers over a DAO pair from
 * the subclass's getBeans. The constructor hands the test spec, the string "tutu" and the
 * controller classes to AbstractServiceApiTest. Before each test, setUpBeans injects an
 * AuthServiceImpl and a UsersServiceImpl that share one DAO pair and real permission checks, then
 * writes "tutu" into the superadmin authorization file named by the system property.
 */
package net.telvito.examples.users3.core.tests;

import java.io.File;

import net.telvito.commons3.api.tests.TestsSpec;
import net.telvito.commons3.core.AuthService;
import net.telvito.commons3.core.Permissions;
import net.telvito.commons3.core.impl.PermissionsImpl;
import net.telvito.commons3.core.tests.AbstractServiceApiTest;
import net.telvito.commons3.core.tests.CoreTestUtils;
import net.telvito.examples.users3.core.api.UsersService;
import net.telvito.examples.users3.core.impl.AuthServiceImpl;
import net.telvito.examples.users3.core.impl.UsersServiceImpl;
import net.telvito.examples.users3.dao.AuthDao;
import net.telvito.examples.users3.dao.UsersDao;
import net.telvito.examples.users3.web.HealthCheckController;
import net.telvito.examples.users3.web.UsersController;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Before;

public abstract class AbstractUsersServiceApiTest extends AbstractServiceApiTest<Pair<UsersDao, AuthDao>> {

	protected AbstractUsersServiceApiTest(final TestsSpec.TestSpec spec) {
		// This string is the same one setUpBeans writes into target/superadmin.Authorization;
		// change both together.
		super(spec, "tutu", //
				HealthCheckController.class, //
				UsersController.class);
	}

	@Before
	public final void setUpBeans() throws Exception {

		final Pair<UsersDao, AuthDao> beans = getBeans(CoreTestUtils.defaultClock());

		final UsersDao usersDao = beans.getLeft();
		final AuthDao authDao = beans.getRight();

		// Real PermissionsImpl rather than grant-all, so the injected services apply role checks
		// to API calls.
		final Permissions permissions = new PermissionsImpl();

		System.setProperty("superadmin.authorizationFile", "target/superadmin.Authorization");

		inject(AuthService.class, new AuthServiceImpl(permissions, CoreTestUtils.defaultClock(), usersDao, authDao));

		inject(UsersService.class, new UsersServiceImpl(permissions, CoreTestUtils.defaultClock(), usersDao, authDao));

		// The file content matches the property set above and the string given to the constructor.
		FileUtils.write(new File("target", "superadmin.Authorization"), "tutu", "UTF-8");
	}
}
