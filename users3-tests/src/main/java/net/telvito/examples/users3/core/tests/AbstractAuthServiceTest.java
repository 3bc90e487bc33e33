/*
 * Exercises authentication and user-session handling against a UsersDao and AuthDao pair that a
 * subclass supplies through getBeans. Before each test, setUpBeans builds a stepping clock, points
 * the superadmin authorization file property at a file under target and creates that file, then
 * builds an AuthServiceImpl and a UsersServiceImpl over the same DAO pair with grant-all
 * permissions. Sharing the pair lets a user created through usersService log in through
 * authService. Tests create users, authenticate, resolve sessions by session id or by
 * authorization string, advance the shared clock with now() to separate activity from expiry, and
 * terminate sessions either as the owner or through the default user.
 */
package net.telvito.examples.users3.core.tests;

import static net.telvito.commons3.core.tests.CoreTestUtils.newCorrelationId;
import static net.telvito.commons3.databeans.DataBeans.instantiate;
import static net.telvito.examples.users3.core.tests.UsersCoreTestUtils.setCorrelationId;

import java.io.File;

import net.telvito.commons3.api.User;
import net.telvito.commons3.api.UserSession;
import net.telvito.commons3.api.UserSessions;
import net.telvito.commons3.api.exception.UnauthenticatedException;
import net.telvito.commons3.core.AuthService;
import net.telvito.commons3.core.tests.AbstractServiceTest;
import net.telvito.commons3.core.tests.CoreTestUtils;
import net.telvito.commons3.utils.Clock;
import net.telvito.commons3.utils.LogFactory;
import net.telvito.examples.shared3.Role;
import net.telvito.examples.shared3.core.tests.MyCoreTestUtils;
import net.telvito.examples.users3.api.UserCreate;
import net.telvito.examples.users3.api.UserInfo;
import net.telvito.examples.users3.core.api.UsersService;
import net.telvito.examples.users3.core.impl.AuthServiceImpl;
import net.telvito.examples.users3.core.impl.UsersServiceImpl;
import net.telvito.examples.users3.dao.AuthDao;
import net.telvito.examples.users3.dao.UsersDao;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@SuppressWarnings("null")
public abstract class AbstractAuthServiceTest extends AbstractServiceTest<Pair<UsersDao, AuthDao>> {

	/**
	 * Used by the session and authorization tests to authenticate, resolve, list and terminate
	 * sessions.
	 */
	protected AuthService authService;
	protected UsersService usersService;
	/**
	 * One clock instance is shared by the DAO factory and both services; tests call now() on it to
	 * move time forward between lookups.
	 */
	protected Clock dummyClock;

	/**
	 * Holds the superadmin authorization token; testSuperadminAuthorization writes a fresh token
	 * into it before presenting that token.
	 */
	protected File superadminAuthorizationFile;

	@Before
	public final void setUpBeans() throws Exception {

		// clock happens every 60s
		this.dummyClock = new DummyClock(60);

		{
			// getBeans comes from the subclass, and passing the stepping clock gives the DAO
			// factory the same time source the services use.
			final Pair<UsersDao, AuthDao> beans = getBeans(dummyClock);

			final UsersDao usersDao = beans.getLeft();
			final AuthDao authDao = beans.getRight();

			final String superadminAuthorizationFilePath = "target/superadmin.authorization";
			// Sets the system property naming the superadmin authorization file to the same path
			// that the tests write into.
			System.setProperty("superadmin.authorizationFile", superadminAuthorizationFilePath);

			this.superadminAuthorizationFile = new File(superadminAuthorizationFilePath);

			// touch creates the file empty if it does not exist, so it is present even for tests
			// that never write a token into it.
			FileUtils.touch(superadminAuthorizationFile);

			// Both services are built over the same DAO pair, so users and sessions written by one
			// are visible to the other.
			this.authService = new AuthServiceImpl(
					CoreTestUtils.grantAll(),
					dummyClock,
					usersDao, authDao);

			this.usersService = new UsersServiceImpl(
					CoreTestUtils.grantAll(),
					dummyClock,
					usersDao, authDao);
		}

		// Clears any correlation id left in LogFactory by earlier work before the test body runs.
		LogFactory.resetCorrelationId();
	}

	@Test
	public final void testSuperadminAuthorization() throws Exception {

		final String authorization = CoreTestUtils.random20();

		// The random token is written to the superadmin file, then presented as the authorization
		// argument with a null session id; the assertion expects a SUPERADMIN user back.
		FileUtils.writeStringToFile(superadminAuthorizationFile, authorization, "UTF-8");

		final User user = authService.getAuthenticatedUser(authorization, null);

		Assert.assertSame(Role.SUPERADMIN, user.getRole());
	}

	@Test
	public final void testCreate10Users() throws Exception {

		final String password = CoreTestUtils.random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		// Ten users with distinct random names share one password; the test passes as long as no
		// createUser call throws.
		for (int i = 0; i < 10; ++i) {
			usersService.createUser(correlationId, MyCoreTestUtils.defaultUser(), CoreTestUtils.random40("USER-"),
					instantiate(UserCreate.class).setRole(Role.REGULAR).setPassword(password).setEnabled(true));
		}
	}

	@Test
	public final void testCreateUsernamePassword() throws Exception {

		final String username = CoreTestUtils.random40("USER-");

		final String password = CoreTestUtils.random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		final UserInfo userInfo0 = usersService.createUser(correlationId, MyCoreTestUtils.defaultUser(), username,
				instantiate(UserCreate.class).setRole(Role.REGULAR).setPassword(password).setEnabled(true));

		// A freshly created user has equal createdAt and updatedAt, no lastActiveAt yet, and
		// revision 1.
		Assert.assertEquals(username, userInfo0.getUsername());
		Assert.assertSame(Role.REGULAR, userInfo0.getRole());
		Assert.assertNotNull(userInfo0.getCreatedAt());
		Assert.assertEquals(userInfo0.getCreatedAt(), userInfo0.getUpdatedAt());
		Assert.assertNull(userInfo0.getLastActiveAt());

		Assert.assertEquals(1, userInfo0.getRevision()); // creation

		final UserSession session = authService.authenticate(correlationId, username, password);

		final String userSessionId = session.getUserSessionId();

		Assert.assertEquals(username, session.getUsername());
		Assert.assertNotNull(session.getCreatedAt());
		Assert.assertNotNull(session.getUpdatedAt());
		Assert.assertNotNull(session.getExpiresAt());
		Assert.assertNull(session.getExpiredAt());

		// A null authorization with the session id resolves the user through the session alone.
		final User user = authService.getAuthenticatedUser(null, userSessionId);

		Assert.assertEquals(username, user.getUsername());
		Assert.assertSame(Role.REGULAR, user.getRole());

		final UserInfo userInfo2 = usersService.getUser(correlationId, MyCoreTestUtils.defaultUser(), username);

		Assert.assertEquals(username, userInfo2.getUsername());
		// After authenticate and the session lookup, lastActiveAt is set while updatedAt and
		// revision stay as at creation, so recording activity does not count as an update.
		Assert.assertEquals(userInfo2.getCreatedAt(), userInfo2.getUpdatedAt());
		Assert.assertNotNull(userInfo2.getLastActiveAt());

		Assert.assertEquals(1, userInfo2.getRevision());
	}

	@Test(expected = UnauthenticatedException.class)
	public final void testInvalidUsernamePassword() throws Exception {

		final String username = CoreTestUtils.random40("USER-");

		final String password = CoreTestUtils.random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		// The random username was never created, so authenticate is expected to throw
		// UnauthenticatedException.
		authService.authenticate(correlationId, username, password);
	}

	@Test
	public final void testGetSessions_null() throws Exception {

		// A null filter still yields a non-null page of sessions.
		final UserSessions sessions = authService.getUserSessions(newCorrelationId(), MyCoreTestUtils.defaultUser(),
				null);

		Assert.assertNotNull(sessions);
		// These bare getter calls only check that reading the paging fields does not throw.
		sessions.getStart();
		sessions.getLimit();
		sessions.getSize();
		sessions.getTotal();
		sessions.getTookMs();
		Assert.assertNotNull(sessions.getResults());
		// With no filter given, the generated SQL where clause is expected to be blank.
		Assert.assertTrue(StringUtils.isBlank(sessions.getSqlWhereClause()));
	}

	@Test
	public final void testSessionExpires() throws Exception {

		final String username = CoreTestUtils.random40("USER-");

		final String password = CoreTestUtils.random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		usersService.createUser(correlationId, MyCoreTestUtils.defaultUser(), username,
				instantiate(UserCreate.class).setPassword(password).setRole(Role.REGULAR).setEnabled(true));

		final UserSession session0 = authService.authenticate(correlationId, username, password);

		Assert.assertEquals(session0.getCreatedAt(), session0.getUpdatedAt());
		Assert.assertNotNull(session0.getExpiresAt());
		Assert.assertNull(session0.getExpiredAt());

		// --------

		final String userSessionId = session0.getUserSessionId();

		final User user1 = authService.getAuthenticatedUser(null, userSessionId);

		Assert.assertNotNull(user1); // user1 : session lastActiveAt=now

		// One clock step between two lookups, so the later lookup stamps a time that differs from
		// the session's createdAt while the session is still valid.
		dummyClock.now();

		// ########

		final User user2 = authService.getAuthenticatedUser(null, userSessionId);

		Assert.assertNotNull(user2); // user2 : session lastActiveAt=now
		// but #expireAt not reached yet

		// ########

		final UserSession session2 = authService.getUserSession(correlationId, MyCoreTestUtils.defaultUser(),
				userSessionId);

		Assert.assertEquals(session0.getCreatedAt(), session2.getCreatedAt());
		// The second lookup changed updatedAt, but expiredAt stays null because expiresAt has not
		// been reached.
		Assert.assertNotEquals(session2.getCreatedAt(), session2.getUpdatedAt());
		Assert.assertNull(session2.getExpiredAt());

		// ========

		Assert.assertNotNull(user2);

		// A hundred clock steps with no lookup in between, after which the session is expected to
		// have expired.
		for (int i = 0; i < 100; ++i) {
			dummyClock.now();
		}

		// ########

		final User user3 = authService.getAuthenticatedUser(null, userSessionId);

		// The lookup after the long gap returns null instead of a user.
		Assert.assertNull(user3);

		// ########

		final UserSession session3 = authService.getUserSession(correlationId, MyCoreTestUtils.defaultUser(),
				userSessionId);

		Assert.assertEquals(session0.getCreatedAt(), session3.getCreatedAt());
		Assert.assertNotEquals(session3.getCreatedAt(), session3.getUpdatedAt());
		Assert.assertNotNull(session3.getExpiresAt());
		// The stored session now carries an expiredAt, while its createdAt is unchanged.
		Assert.assertNotNull(session3.getExpiredAt());
	}

	@Test
	public final void testSessionKeptAliveDoesntExpire() throws Exception {

		final String username = CoreTestUtils.random40("USER-");

		final String password = CoreTestUtils.random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		usersService.createUser(correlationId, MyCoreTestUtils.defaultUser(), username,
				instantiate(UserCreate.class).setPassword(password).setRole(Role.REGULAR).setEnabled(true));

		final UserSession session0 = authService.authenticate(correlationId, username, password);

		Assert.assertEquals(session0.getCreatedAt(), session0.getUpdatedAt());
		Assert.assertNotNull(session0.getExpiresAt());
		Assert.assertNull(session0.getExpiredAt());

		// --------

		final String userSessionId = session0.getUserSessionId();

		final User user1 = authService.getAuthenticatedUser(null, userSessionId);

		Assert.assertNotNull(user1); // user1 : session lastActiveAt=now

		dummyClock.now();

		// ########

		final User user2 = authService.getAuthenticatedUser(null, userSessionId);

		Assert.assertNotNull(user2); // user2 : session lastActiveAt=now
		// but #expireAt not reached yet

		// ########

		final UserSession session2 = authService.getUserSession(correlationId, MyCoreTestUtils.defaultUser(),
				userSessionId);

		Assert.assertEquals(session0.getCreatedAt(), session2.getCreatedAt());
		Assert.assertNotEquals(session2.getCreatedAt(), session2.getUpdatedAt());
		Assert.assertNull(session2.getExpiredAt());

		// ========

		Assert.assertNotNull(user2); // now keep session alive

		// Each iteration touches the session before stepping the clock; the same hundred steps
		// that expired the session in testSessionExpires must leave this one valid.
		for (int i = 0; i < 100; ++i) {
			authService.getAuthenticatedUser(null, userSessionId); // keeping session alive

			dummyClock.now();
		}

		// ########

		final User user3 = authService.getAuthenticatedUser(null, userSessionId);

		Assert.assertNotNull(user3);

		// ########

		final UserSession session3 = authService.getUserSession(correlationId, MyCoreTestUtils.defaultUser(),
				userSessionId);

		Assert.assertEquals(session0.getCreatedAt(), session3.getCreatedAt());
		Assert.assertNotEquals(session3.getCreatedAt(), session3.getUpdatedAt());
		Assert.assertNotNull(session3.getExpiresAt());
		// The kept-alive session still has no expiredAt after the hundred steps.
		Assert.assertNull(session3.getExpiredAt());
	}

	@Test
	public final void testUnauthorizedByAuthorization() throws Exception {

		final String authorization = CoreTestUtils.random20();

		final User user = authService.getAuthenticatedUser(authorization, null);

		Assert.assertNull(user);
	}

	@Test
	public final void testTerminateMySession() throws Exception {

		final String username = CoreTestUtils.random40("USER-");

		final String password = CoreTestUtils.random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		// Baseline total of sessions visible to the default user; creating a user must leave it
		// unchanged, and only authenticate adds one.
		final int sessionCount0 = authService.getUserSessions(correlationId, MyCoreTestUtils.defaultUser(), null)
				.getTotal();

		usersService.createUser(correlationId, MyCoreTestUtils.defaultUser(), username,
				instantiate(UserCreate.class).setPassword(password).setRole(Role.REGULAR).setEnabled(true));

		Assert.assertEquals(sessionCount0,
				authService.getUserSessions(correlationId, MyCoreTestUtils.defaultUser(), null).getTotal());

		final UserSession session0 = authService.authenticate(correlationId, username, password);

		Assert.assertEquals(session0.getCreatedAt(), session0.getUpdatedAt());
		Assert.assertNotNull(session0.getExpiresAt());
		Assert.assertNull(session0.getExpiredAt());

		final UserSessions sessions1 = authService.getUserSessions(correlationId, MyCoreTestUtils.defaultUser(), null);

		Assert.assertEquals(sessionCount0 + 1, sessions1.getTotal());

		// -----------------------------------------

		final String userSessionId = session0.getUserSessionId();

		// The assertion expects the session just created to be listed first in the results.
		Assert.assertEquals(userSessionId, sessions1.getResults()[0].getUserSessionId());

		final User user1 = authService.getAuthenticatedUser(null, userSessionId);

		Assert.assertNotNull(user1); // user1 : session lastActiveAt=now

		// Steps the clock so the termination is stamped at a time different from createdAt.
		dummyClock.now();

		// ########

		authService.terminateMySession(correlationId, user1, userSessionId); // terminating my own session

		// ########

		final User user2 = authService.getAuthenticatedUser(null, userSessionId);

		// A terminated session no longer resolves to a user.
		Assert.assertNull(user2);

		// ########

		final UserSession session2 = authService.getUserSession(correlationId, MyCoreTestUtils.defaultUser(),
				userSessionId);

		Assert.assertEquals(session0.getCreatedAt(), session2.getCreatedAt());
		Assert.assertNotEquals(session2.getCreatedAt(), session2.getUpdatedAt());
		Assert.assertNotNull(session2.getExpiresAt());
		Assert.assertNotNull(session2.getExpiredAt());
		// After terminating one's own session, updatedAt and expiredAt are expected to hold the
		// same instant.
		Assert.assertEquals(session2.getUpdatedAt(), session2.getExpiredAt());
	}

	@Test
	public final void testTerminateUserSession() throws Exception {

		final String username = CoreTestUtils.random40("USER-");

		final String password = CoreTestUtils.random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		usersService.createUser(correlationId, MyCoreTestUtils.defaultUser(), username,
				instantiate(UserCreate.class).setPassword(password).setRole(Role.REGULAR).setEnabled(true));

		final UserSession session0 = authService.authenticate(correlationId, username, password);

		Assert.assertEquals(session0.getCreatedAt(), session0.getUpdatedAt());
		Assert.assertNotNull(session0.getExpiresAt());
		Assert.assertNull(session0.getExpiredAt());

		// --------

		final String userSessionId = session0.getUserSessionId();

		final User user1 = authService.getAuthenticatedUser(null, userSessionId);

		Assert.assertNotNull(user1); // user1 : session lastActiveAt=now

		dummyClock.now();

		// ########

		authService.terminateUserSession(correlationId, MyCoreTestUtils.defaultUser(), userSessionId);

		// ########

		final User user2 = authService.getAuthenticatedUser(null, userSessionId);

		Assert.assertNull(user2);

		// ########

		final UserSession session2 = authService.getUserSession(correlationId, MyCoreTestUtils.defaultUser(),
				userSessionId);

		Assert.assertEquals(session0.getCreatedAt(), session2.getCreatedAt());
		Assert.assertNotEquals(session2.getCreatedAt(), session2.getUpdatedAt());
		Assert.assertNotNull(session2.getExpiresAt());
		Assert.assertNotNull(session2.getExpiredAt());
		// Unlike self-termination, this path is expected to leave updatedAt and expiredAt
		// different.
		Assert.assertNotEquals(session2.getUpdatedAt(), session2.getExpiredAt());
	}
}
