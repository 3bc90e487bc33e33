/*
 * Checks role rules for creating users through UsersServiceImpl with real PermissionsImpl over a
 * DAO pair from the subclass. setUpBeans registers the service with UsersCoreTestUtils before the
 * tests call its ensureAnyUser helper to get an acting user of a given role, and stores a fresh
 * correlation id. The tests show that USERMGR may create USERMGR users and ADMIN may create both
 * ADMIN and USERMGR users. A USERMGR creating an ADMIN is expected to fail with
 * UnauthorizedException.
 */
package net.telvito.examples.users3.core.tests;

import static net.telvito.commons3.core.tests.CoreTestUtils.newCorrelationId;
import static net.telvito.commons3.databeans.DataBeans.instantiate;
import static net.telvito.examples.users3.core.tests.UsersCoreTestUtils.ensureAnyUser;
import static net.telvito.examples.users3.core.tests.UsersCoreTestUtils.setCorrelationId;

import net.telvito.commons3.api.User;
import net.telvito.commons3.api.exception.UnauthorizedException;
import net.telvito.commons3.core.Permissions;
import net.telvito.commons3.core.impl.PermissionsImpl;
import net.telvito.commons3.core.tests.AbstractServiceTest;
import net.telvito.commons3.core.tests.CoreTestUtils;
import net.telvito.commons3.utils.LogFactory;
import net.telvito.examples.shared3.Role;
import net.telvito.examples.users3.api.UserCreate;
import net.telvito.examples.users3.core.api.UsersService;
import net.telvito.examples.users3.core.impl.UsersServiceImpl;
import net.telvito.examples.users3.dao.AuthDao;
import net.telvito.examples.users3.dao.UsersDao;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Before;
import org.junit.Test;

@SuppressWarnings("null")
public abstract class AbstractUsersServicePermissionsTest extends AbstractServiceTest<Pair<UsersDao, AuthDao>> {

	protected UsersService usersService;
	/**
	 * Set anew in setUpBeans, so each test works under its own correlation id.
	 */
	private String correlationId;

	@Before
	public final void setUpBeans() throws Exception {

		final Pair<UsersDao, AuthDao> beans = getBeans(CoreTestUtils.defaultClock());

		final UsersDao usersDao = beans.getLeft();

		final AuthDao authDao = beans.getRight();

		final Permissions permissions = new PermissionsImpl();

		this.usersService = new UsersServiceImpl(permissions, CoreTestUtils.defaultClock(), usersDao, authDao);

		// Registers this service with UsersCoreTestUtils before the tests call its ensureAnyUser
		// helper.
		UsersCoreTestUtils.setUsersService(usersService);

		LogFactory.resetCorrelationId();

		// Reset first, then replaced with a new id that the tests pass to createUser.
		correlationId = setCorrelationId(newCorrelationId());
	}

	@Test
	public final void test_Usermgr_can_createUsermgrUser() throws Exception {

		final User user0 = ensureAnyUser(Role.USERMGR);

		// The new user gets no password; the test passes as long as the role check lets createUser
		// through without throwing.
		usersService.createUser(correlationId, user0, CoreTestUtils.random40("USER-"),
				instantiate(UserCreate.class).setEnabled(true).setRole(Role.USERMGR));
	}

	@Test
	public final void test_Admin_can_createAdminUser() throws Exception {

		final User user0 = ensureAnyUser(Role.ADMIN);

		usersService.createUser(correlationId, user0, CoreTestUtils.random40("USER-"),
				instantiate(UserCreate.class).setEnabled(true).setRole(Role.ADMIN));
	}

	@Test
	public final void test_Admin_can_createUsermgrUser() throws Exception {

		final User user0 = ensureAnyUser(Role.ADMIN);

		usersService.createUser(correlationId, user0, CoreTestUtils.random40("USER-"),
				instantiate(UserCreate.class).setEnabled(true).setRole(Role.USERMGR));
	}

	@Test(expected = UnauthorizedException.class)
	public final void test_Usermgr_cannot_createAdminUser() throws Exception {

		final User user0 = ensureAnyUser(Role.USERMGR);

		// A USERMGR asking for an ADMIN user is expected to be refused with UnauthorizedException.
		usersService.createUser(correlationId, user0, CoreTestUtils.random40("USER-"),
				instantiate(UserCreate.class).setEnabled(true).setRole(Role.ADMIN));
	}
}
