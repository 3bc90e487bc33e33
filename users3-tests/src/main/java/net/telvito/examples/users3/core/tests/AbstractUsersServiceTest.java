/*
 * Exercises a users service and an auth service built over a DAO pair from getBeans, covering user
 * creation, lookup, update, deletion, authentication, query validation, filtering, sorting and
 * paging. setUpBeans rebuilds both services before each test over the same DAOs and the same
 * permissions object, so a user created through one service can be authenticated through the
 * other. Most tests act as defaultUser() and create users with random names, so data left by
 * earlier tests does not collide with them. Tests that count results or filter by time first
 * capture an instant and purge users touched since then with deleteIllegalUsers, then sleep
 * briefly between writes so that order and range filters give fixed results.
 */
package net.telvito.examples.users3.core.tests;

import static net.telvito.commons.query.impl.FilteringsFactory.and;
import static net.telvito.commons.query.impl.FilteringsFactory.or;
import static net.telvito.commons3.core.tests.CoreTestUtils.defaultClock;
import static net.telvito.commons3.core.tests.CoreTestUtils.newCorrelationId;
import static net.telvito.commons3.core.tests.CoreTestUtils.random40;
import static net.telvito.commons3.core.tests.CoreTestUtils.random8;
import static net.telvito.examples.shared3.Role.ADMIN;
import static net.telvito.examples.shared3.Role.ANONYMOUS;
import static net.telvito.examples.shared3.Role.REGULAR;
import static net.telvito.examples.shared3.Role.SUPERADMIN;
import static net.telvito.examples.shared3.Role.USERMGR;
import static net.telvito.examples.shared3.core.tests.MyCoreTestUtils.defaultUser;
import static net.telvito.examples.users3.api.UsersQuery.SortBy.SORT_BY_CREATED_AT;
import static net.telvito.examples.users3.api.UsersQuery.SortBy.SORT_BY_CREATED_AT_DESC;
import static net.telvito.examples.users3.api.UsersQuery.SortBy.SORT_BY_LAST_ACTIVE_AT;
import static net.telvito.examples.users3.api.UsersQuery.SortBy.SORT_BY_LAST_ACTIVE_AT_DESC;
import static net.telvito.examples.users3.api.UsersQuery.SortBy.SORT_BY_ROLE;
import static net.telvito.examples.users3.api.UsersQuery.SortBy.SORT_BY_ROLE_DESC;
import static net.telvito.examples.users3.api.UsersQuery.SortBy.SORT_BY_UPDATED_AT;
import static net.telvito.examples.users3.api.UsersQuery.SortBy.SORT_BY_UPDATED_AT_DESC;
import static net.telvito.examples.users3.api.UsersQuery.SortBy.SORT_BY_USERNAME;
import static net.telvito.examples.users3.api.UsersQuery.SortBy.SORT_BY_USERNAME_DESC;
import static net.telvito.examples.users3.core.tests.UsersCoreTestUtils.ensureUsername;
import static net.telvito.examples.users3.core.tests.UsersCoreTestUtils.getUserCount;
import static net.telvito.examples.users3.core.tests.UsersCoreTestUtils.setCorrelationId;
import static net.telvito.examples.users3.core.tests.UsersCoreTestUtils.setUsersService;
import static net.telvito.examples.users3.core.tests.UsersCoreTestUtils.toUser;
import static net.telvito.examples.users3.query.UserFiltering.Field.CREATED_AT;
import static net.telvito.examples.users3.query.UserFiltering.Field.LAST_ACTIVE_AT;
import static net.telvito.examples.users3.query.UserFiltering.Field.UPDATED_AT;
import static net.telvito.examples.users3.query.UserFilteringsUtils.gt;
import static net.telvito.examples.users3.query.UserFilteringsUtils.gte;
import static net.telvito.examples.users3.query.UserFilteringsUtils.lt;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.substringAfter;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.util.Locale;

import net.telvito.commons3.api.User;
import net.telvito.commons3.api.UserSession;
import net.telvito.commons3.api.exception.IllegalStateUpdateException;
import net.telvito.commons3.api.exception.InvalidQueryFilteringException;
import net.telvito.commons3.api.exception.InvalidRoleException;
import net.telvito.commons3.api.exception.ReservedUsernameException;
import net.telvito.commons3.api.exception.ServiceException;
import net.telvito.commons3.api.exception.UnauthenticatedException;
import net.telvito.commons3.api.exception.UnauthorizedException;
import net.telvito.commons3.api.exception.UsernameAlreadyExistsException;
import net.telvito.commons3.api.exception.UsernameNotFoundException;
import net.telvito.commons3.core.AuthService;
import net.telvito.commons3.core.Permissions;
import net.telvito.commons3.core.impl.PermissionsImpl;
import net.telvito.commons3.core.tests.AbstractServiceTest;
import net.telvito.commons3.databeans.DataBeans;
import net.telvito.commons3.utils.LogFactory;
import net.telvito.examples.shared3.Role;
import net.telvito.examples.users3.api.UserCreate;
import net.telvito.examples.users3.api.UserInfo;
import net.telvito.examples.users3.api.UserUpdate;
import net.telvito.examples.users3.api.UsersInfo;
import net.telvito.examples.users3.api.UsersQuery;
import net.telvito.examples.users3.api.UsersQuery.SortBy;
import net.telvito.examples.users3.core.api.UsersService;
import net.telvito.examples.users3.core.impl.AuthServiceImpl;
import net.telvito.examples.users3.core.impl.UsersServiceImpl;
import net.telvito.examples.users3.dao.AuthDao;
import net.telvito.examples.users3.dao.UsersDao;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;

/**
 * Left abstract: getBeans, called in setUpBeans with the default clock, supplies the UsersDao and
 * AuthDao pair that every test runs against.
 */
public abstract class AbstractUsersServiceTest extends AbstractServiceTest<Pair<UsersDao, AuthDao>> {

	/**
	 * Rebuilt before each test; it writes last_active_at through the same DAOs that usersService
	 * reads, and the authentication tests rely on that.
	 */
	protected AuthService authService;
	/**
	 * The service under test. It is replaced before each test, so no test sees a service instance
	 * from an earlier one.
	 */
	protected UsersService usersService;

	/**
	 * Runs before every test. Both services get the same Permissions instance and the same two
	 * DAOs, so a user written by usersService is immediately visible to authService.authenticate
	 * and the reverse. The service is handed to UsersCoreTestUtils before any test body runs, and
	 * the correlation id is reset so a value left by the previous test cannot leak into this one.
	 */
	@Before
	public final void setUpBeans() throws Exception {

		// A single call yields both DAOs, which keeps the users store and the auth store paired
		// for the two services built below.
		final Pair<UsersDao, AuthDao> beans = getBeans(defaultClock());

		final UsersDao usersDao = beans.getLeft();
		final AuthDao authDao = beans.getRight();

		// One shared permissions object, so both services decide authorization by the same rules.
		final Permissions permissions = new PermissionsImpl();

		authService = new AuthServiceImpl(permissions, defaultClock(), usersDao, authDao);
		usersService = new UsersServiceImpl(permissions, defaultClock(), usersDao, authDao);

		// Must follow the construction above: the helper receives the freshly built service, not
		// one from a previous test.
		setUsersService(usersService);

		// Each test then sets its own id through setCorrelationId, so the reset only clears what
		// came before.
		LogFactory.resetCorrelationId();
	}

	/**
	 * Passes a null query. The service must still return a result with non-null results and a
	 * blank SQL where clause, meaning no filter was applied.
	 */
	@Test
	public final void testGetUsers_null() throws Exception {

		final UsersInfo users = usersService.getUsers(newCorrelationId(), defaultUser(), null);

		assertNotNull(users);
		// These getters are called only to prove that each one returns without throwing on the
		// result of a null query. Their values are not checked here; testCreateUser_getUsers
		// checks the defaults.
		users.getStart();
		users.getLimit();
		users.getSize();
		users.getTotal();
		users.getTookMs();

		assertNotNull(users.getResults());

		assertTrue(isBlank(users.getSqlWhereClause()));
	}

	/**
	 * The name "me" is reserved, so createUser must refuse it with ReservedUsernameException even
	 * though the password, role and enabled flag are valid.
	 */
	@Test(expected = ReservedUsernameException.class)
	public final void testCreateUser_me_crash() throws Exception {

		final String password = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		usersService.createUser(correlationId, defaultUser(), "me", DataBeans.instantiate(UserCreate.class)
				.setPassword(password).setRole(USERMGR).setEnabled(true));
	}

	/**
	 * Unlike "me", the fixed name "full" is an ordinary username and must be accepted. The created
	 * user is then found again through a filter string parsed by validateUsersQuery.
	 */
	@Test
	public final void testCreateUser_full_noCrash() throws Exception {

		final String password = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		// The name is fixed rather than random, so a second run against data that still holds
		// "full" would fail as a duplicate. assumeFalse turns that case into a skipped test
		// instead of a failure.
		assumeFalse(usersService.hasUser(correlationId, defaultUser(), "full"));

		usersService.createUser(correlationId, defaultUser(), "full", DataBeans.instantiate(UserCreate.class)
				.setPassword(password).setRole(USERMGR).setEnabled(true));

		// The filter string is parsed into a UsersQuery with start 0 and limit 10. Because the
		// query names both role and username, the first result must be the user just created.
		final UserInfo user = usersService.getUsers(correlationId, defaultUser(),
				usersService.validateUsersQuery(correlationId, defaultUser(), "role = USERMGR and username = full", null,
						0, 10, null)).getResults()[0];

		assertEquals("full", user.getUsername());
	}

	/**
	 * A null password is allowed at creation; the user must exist afterwards with the requested
	 * role.
	 */
	@Test
	public final void testCreateUser_null_password() throws Exception {

		final String username = random40("USER-");

		final String correlationId = setCorrelationId(newCorrelationId());

		usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class).setPassword(null).setRole(USERMGR).setEnabled(true));

		// The filter concatenates the random username into the query text, so the single match
		// returned must be the user just created.
		final UserInfo user = usersService.getUsers(correlationId, defaultUser(),
				usersService.validateUsersQuery(correlationId, defaultUser(), "role = USERMGR and username = " + username,
						null, 0, 10, null)).getResults()[0];

		assertEquals(username, user.getUsername());
		assertSame(Role.USERMGR, user.getRole());
	}

	/**
	 * Creating the same username twice must fail with UsernameAlreadyExistsException, even when
	 * the second request carries a different password.
	 */
	@Test(expected = UsernameAlreadyExistsException.class)
	public final void testCreateDuplicateUser_crash() throws Exception {

		final String username = random40("USER-");

		final String password1 = random8();
		final String password2 = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		// The first creation must succeed; only the second call is expected to throw.
		usersService.createUser(correlationId, defaultUser(), username, DataBeans.instantiate(UserCreate.class)
				.setPassword(password1).setRole(REGULAR).setEnabled(true));

		usersService.createUser(correlationId, defaultUser(), username, DataBeans.instantiate(UserCreate.class)
				.setPassword(password2).setRole(REGULAR).setEnabled(true));
	}

	/**
	 * Creates a REGULAR user and then reads it back as that user through getUserMe rather than as
	 * defaultUser().
	 */
	@Test
	public final void testCreateUser_getUserMe() throws Exception {

		final String username = random40("USER-");
		final String password = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		// Counted before creation so the assertion below checks that exactly one row was added,
		// whatever earlier tests left behind. For example, 37 users before means 38 after.
		final int count0 = getUserCount();

		final UserInfo created = usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(REGULAR).setEnabled(true));

		assertEquals(count0 + 1, getUserCount());

		assertEquals(username, created.getUsername());
		assertSame(REGULAR, created.getRole());
		assertNotNull(created.getCreatedAt());
		// A freshly created user has never authenticated, so last_active_at starts null.
		assertNull(created.getLastActiveAt());
		assertEquals(true, created.isEnabled());

		// toUser turns the returned UserInfo into the caller identity, so getUserMe resolves the
		// caller's own record.
		final UserInfo user = usersService.getUserMe(correlationId, toUser(created));

		assertEquals(username, user.getUsername());
		assertSame(REGULAR, user.getRole());
		assertNotNull(user.getCreatedAt());
		// On creation, created_at and updated_at carry the same instant, so the stored created_at
		// equals the updated_at returned by createUser.
		assertEquals(user.getCreatedAt(), created.getUpdatedAt());
		assertEquals(true, user.isEnabled());
	}

	/**
	 * Same flow as the getUserMe test, but the user is read back by name as defaultUser() through
	 * getUser. Revision must start at 1 on both the returned and the stored copy.
	 */
	@Test
	public final void testCreateUser_getUser() throws Exception {

		final String username = random40("USER-");
		final String password = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		final int count0 = getUserCount();

		final UserInfo created = usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(USERMGR).setEnabled(true));

		assertEquals(count0 + 1, getUserCount());

		assertEquals(username, created.getUsername());
		assertSame(USERMGR, created.getRole());
		assertNotNull(created.getCreatedAt());
		// A new record has not been updated yet, so updated_at equals created_at.
		assertEquals(created.getCreatedAt(), created.getUpdatedAt());
		assertNull(created.getLastActiveAt());
		assertEquals(true, created.isEnabled());
		// Revision numbering starts at 1. updateUser later requires this value as fromRevision.
		assertEquals(1, created.getRevision());

		final UserInfo user = usersService.getUser(correlationId, defaultUser(), username);

		assertEquals(username, user.getUsername());
		assertSame(USERMGR, user.getRole());
		assertNotNull(user.getCreatedAt());
		assertNull(user.getLastActiveAt());
		assertEquals(true, user.isEnabled());
		assertEquals(1, user.getRevision());
	}

	/**
	 * A random name that was never created must produce UsernameNotFoundException rather than a
	 * null result.
	 */
	@Test(expected = UsernameNotFoundException.class)
	public final void testGetInexistentUser() throws Exception {

		final String username = random40("USER-");

		final String correlationId = setCorrelationId(newCorrelationId());

		usersService.getUser(correlationId, defaultUser(), username);
	}

	/**
	 * With a null query, getUsers must fall back to start 0 and limit 10. The total must count
	 * every user in the store, so it must equal the count taken before plus the one user just
	 * created.
	 */
	@Test
	public final void testCreateUser_getUsers() throws Exception {

		final String username = random40("USER-");
		final String password = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		final int count0 = getUserCount();

		usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(USERMGR).setEnabled(true));

		final UsersInfo users = usersService.getUsers(correlationId, defaultUser(), null);

		assertEquals(+0, users.getStart());
		assertEquals(+10, users.getLimit());
		// Only non-zero is checked: the page size is at most 10, while the total can be larger.
		assertNotEquals(+0, users.getSize());
		assertEquals(count0 + 1, users.getTotal());
		assertNotNull(users.getResults()[0]);
	}

	/**
	 * Checks a gte filter on created_at, plus the default order against an explicit created_at
	 * sort. username1 gets the prefix USERb- and username2 gets USERa-, so username order is the
	 * reverse of creation order.
	 */
	@Test
	public final void testCreateUser_getUsers_afterCreatedAt() throws Exception {

		final String username1 = random40("USERb-");
		final String username2 = random40("USERa-");
		final String password = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		// The pause sets the captured instant apart from writes made just before it, so the gte
		// filter below does not catch users from earlier tests.
		Thread.sleep(10);

		final DateTime now1 = now();

		// Removes any user already stamped at or after now1. Without this, leftovers would inflate
		// the exact totals asserted below.
		deleteIllegalUsers(correlationId, now1);

		usersService.createUser(correlationId, defaultUser(), username1,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(USERMGR).setEnabled(true));

		// Only username1 has been created since now1, so exactly one match is expected.
		final UsersInfo users1 = usersService.getUsers(correlationId, defaultUser(),
				DataBeans.instantiate(UsersQuery.class)//
						.setFiltering(gte(CREATED_AT, now1)));

		assertEquals(+0, users1.getStart());
		assertEquals(+10, users1.getLimit());
		assertEquals(+1, users1.getSize());
		assertEquals(1, users1.getTotal());
		assertEquals(username1, users1.getResults()[0].getUsername());

		// Keeps username2's created_at strictly after now2, and now2 strictly after username1's
		// creation, so the filter on now2 excludes username1.
		Thread.sleep(10);

		final DateTime now2 = now();

		usersService.createUser(correlationId, defaultUser(), username2,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(USERMGR).setEnabled(true));

		final UsersInfo users2 = usersService.getUsers(correlationId, defaultUser(),
				DataBeans.instantiate(UsersQuery.class)//
						.setFiltering(gte(CREATED_AT, now2)));

		assertEquals(+0, users2.getStart());
		assertEquals(+10, users2.getLimit());
		assertEquals(+1, users2.getSize());
		assertEquals(1, users2.getTotal());
		assertEquals(username2, users2.getResults()[0].getUsername());

		// No sort is given. The expected order is username2 (USERa-) before username1 (USERb-),
		// the reverse of creation order, so the default order must follow usernames rather than
		// creation time.
		final UsersInfo users_1_2_sortByUsername = usersService.getUsers(correlationId, defaultUser(),
				DataBeans.instantiate(UsersQuery.class)//
						.setFiltering(gte(CREATED_AT, now1)));

		assertEquals(+0, users_1_2_sortByUsername.getStart());
		assertEquals(+10, users_1_2_sortByUsername.getLimit());
		assertEquals(+2, users_1_2_sortByUsername.getSize());
		assertEquals(+2, users_1_2_sortByUsername.getTotal());
		assertEquals(username2, users_1_2_sortByUsername.getResults()[0].getUsername());
		assertEquals(username1, users_1_2_sortByUsername.getResults()[1].getUsername());

		// With an explicit ascending created_at sort, the order flips back to creation order:
		// username1 first, then username2.
		final UsersInfo users_1_2_sortByDate = usersService.getUsers(correlationId, defaultUser(),
				DataBeans.instantiate(UsersQuery.class)//
						.setFiltering(gte(CREATED_AT, now1)) //
						.setSortBys(new SortBy[] { SORT_BY_CREATED_AT }));

		assertEquals(+0, users_1_2_sortByDate.getStart());
		assertEquals(+10, users_1_2_sortByDate.getLimit());
		assertEquals(+2, users_1_2_sortByDate.getSize());
		assertEquals(+2, users_1_2_sortByDate.getTotal());
		assertEquals(username1, users_1_2_sortByDate.getResults()[0].getUsername());
		assertEquals(username2, users_1_2_sortByDate.getResults()[1].getUsername());
	}

	/**
	 * Checks limit and start paging over a filtered set of two users, including a page that starts
	 * past the end.
	 */
	@Test
	public final void testCreateUser_getUsers_smallPagination() throws Exception {

		final String username1 = random40("USERb-");
		final String username2 = random40("USERa-");
		final String password = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		// These four users are created before the captured instant, so the created_at filter below
		// must exclude them.
		for (int i = 0; i < 4; ++i) {

			usersService.createUser(correlationId, defaultUser(), random40("USER-"),
					DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(USERMGR).setEnabled(true));
		}

		Thread.sleep(10);

		final DateTime now = now();

		// Purges anything stamped at or after now, so the filtered set below holds only the two
		// users created next.
		deleteIllegalUsers(correlationId, now);

		usersService.createUser(correlationId, defaultUser(), username1,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(USERMGR).setEnabled(true));

		// Keeps the two creation times distinct, so sorting by created_at gives a fixed order.
		Thread.sleep(10);

		usersService.createUser(correlationId, defaultUser(), username2,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(USERMGR).setEnabled(true));

		// A descending created_at sort must put the later user, username2, first.
		final UsersInfo users2 = usersService.getUsers(correlationId, defaultUser(),
				DataBeans.instantiate(UsersQuery.class)//
						.setFiltering(gte(CREATED_AT, now)) //
						.setSortBys(new SortBy[] { SORT_BY_CREATED_AT_DESC }));

		System.out.println("users2:");
		System.out.println(users2.getSqlWhereClause());
		for (final UserInfo user : users2.getResults()) {
			System.out.println(user);
		}

		assertEquals(+0, users2.getStart());
		assertEquals(+10, users2.getLimit());
		assertEquals(+2, users2.getSize());
		assertEquals(+2, users2.getTotal());
		assertEquals(username2, users2.getResults()[0].getUsername());
		assertEquals(username1, users2.getResults()[1].getUsername());

		// Page one: start 0 with limit 1 returns only username1, the earlier user. The total still
		// reports both matches, 2.
		final UsersInfo users_1_2_page1 = usersService.getUsers(correlationId, defaultUser(),
				DataBeans.instantiate(UsersQuery.class)//
						.setFiltering(gte(CREATED_AT, now)) //
						.setStart(+0) //
						.setLimit(+1) //
						.setSortBys(new SortBy[] { SORT_BY_CREATED_AT }));

		assertEquals(+0, users_1_2_page1.getStart());
		assertEquals(+1, users_1_2_page1.getLimit());
		assertEquals(+1, users_1_2_page1.getSize());
		assertEquals(+2, users_1_2_page1.getTotal());
		assertEquals(1, users_1_2_page1.getResults().length);
		assertEquals(username1, users_1_2_page1.getResults()[0].getUsername());

		// Page two: start 1 skips username1 and returns username2. Start and limit are echoed back
		// as given.
		final UsersInfo users_1_2_page2 = usersService.getUsers(correlationId, defaultUser(),
				DataBeans.instantiate(UsersQuery.class)//
						.setFiltering(gte(CREATED_AT, now)) //
						.setStart(+1) //
						.setLimit(+1) //
						.setSortBys(new SortBy[] { SORT_BY_CREATED_AT }));

		assertEquals(+1, users_1_2_page2.getStart());
		assertEquals(+1, users_1_2_page2.getLimit());
		assertEquals(+1, users_1_2_page2.getSize());
		assertEquals(+2, users_1_2_page2.getTotal());
		assertEquals(1, users_1_2_page2.getResults().length);
		assertEquals(username2, users_1_2_page2.getResults()[0].getUsername());

		// Start 2 equals the total of 2, so the page is empty: size 0 and an empty array rather
		// than null. Total still reports 2.
		final UsersInfo users_1_2_page3 = usersService.getUsers(correlationId, defaultUser(),
				DataBeans.instantiate(UsersQuery.class)//
						.setFiltering(gte(CREATED_AT, now)) //
						.setStart(+2) //
						.setLimit(+1) //
						.setSortBys(new SortBy[] { SORT_BY_CREATED_AT }));

		assertEquals(+2, users_1_2_page3.getStart());
		assertEquals(+1, users_1_2_page3.getLimit());
		assertEquals(+0, users_1_2_page3.getSize());
		assertEquals(+2, users_1_2_page3.getTotal());
		assertEquals(0, users_1_2_page3.getResults().length);
	}

	/**
	 * Checks a strict range on created_at. The lower bound now0 is taken before any creation and
	 * the upper bound now3 just before username3 is created.
	 */
	@Test
	public final void testCreateUser_getUsers_betweenCreatedAt() throws Exception {

		final String username1 = random40("USERa-");
		final String username2 = random40("USERb-");
		final String username3 = random40("USERc-");

		final String password = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		final DateTime now0 = now();

		final int count0 = getUserCount();

		// The pauses keep each creation time strictly after the previous bound, so gt and lt give
		// a fixed split.
		Thread.sleep(10);

		usersService.createUser(correlationId, defaultUser(), username1,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(USERMGR).setEnabled(true));

		Thread.sleep(10);

		usersService.createUser(correlationId, defaultUser(), username2,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(USERMGR).setEnabled(true));

		Thread.sleep(10);

		final DateTime now3 = now();

		usersService.createUser(correlationId, defaultUser(), username3,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(USERMGR).setEnabled(true));

		assertEquals(count0 + 3, getUserCount());

		Thread.sleep(10);

		// gt(now0) admits username1 and username2, which were created after now0. lt(now3)
		// excludes username3, which was created after now3. Two results are therefore expected, in
		// username order USERa- then USERb-.
		final UsersInfo users2 = usersService.getUsers(correlationId, defaultUser(),
				DataBeans.instantiate(UsersQuery.class)//
						.setFiltering(and(gt(CREATED_AT, now0), lt(CREATED_AT, now3))));

		assertEquals(+0, users2.getStart());
		assertEquals(+10, users2.getLimit());
		assertEquals(+2, users2.getSize());
		assertEquals(+2, users2.getTotal());
		assertEquals(username1, users2.getResults()[0].getUsername());
		assertEquals(username2, users2.getResults()[1].getUsername());
	}

	/**
	 * Start 0 must come back as given when a filter string is present. Start 2 must come back as
	 * given when the filter is null.
	 */
	@Test
	public final void test_validQuery_start_0() throws Exception {

		final String correlationId = setCorrelationId(newCorrelationId());

		// The date literal "2019-03-04" only has to parse here. No data is read, since
		// validateUsersQuery only builds the query.
		final UsersQuery query1 = usersService.validateUsersQuery(correlationId, defaultUser(),
				"created_at eq 2019-03-04", null, 0, null, null);

		assertEquals(+0, query1.getStart().intValue());

		final UsersQuery query2 = usersService.validateUsersQuery(correlationId, defaultUser(), null, null, +2, null,
				null);

		assertEquals(+2, query2.getStart().intValue());
	}

	/**
	 * A limit of 1 or 2 must survive validation unchanged, with or without a filter string.
	 */
	@Test
	public final void test_validQuery_limit_1() throws Exception {

		final String correlationId = setCorrelationId(newCorrelationId());

		final UsersQuery query1 = usersService.validateUsersQuery(correlationId, defaultUser(),
				"created_at eq 2019-03-04", null, null, 1, null);

		assertEquals(1, query1.getLimit().intValue());

		final UsersQuery query2 = usersService.validateUsersQuery(correlationId, defaultUser(), null, null, null, 2,
				null);

		assertEquals(2, query2.getLimit().intValue());
	}

	/**
	 * A negative start is rejected with InvalidQueryFilteringException.
	 */
	@Test(expected = InvalidQueryFilteringException.class)
	public final void test_invalidQuery_start_minus1() throws Exception {

		usersService.validateUsersQuery(newCorrelationId(), defaultUser(), null, null, -1, null, null);
	}

	/**
	 * No exception is declared, so a limit of 0 must pass validation.
	 */
	@Test
	public final void test_invalidQuery_limit_0() throws Exception {

		usersService.validateUsersQuery(newCorrelationId(), defaultUser(), null, null, null, 0, null);
	}

	/**
	 * A negative limit is rejected in the same way as a negative start.
	 */
	@Test(expected = InvalidQueryFilteringException.class)
	public final void test_invalidQuery_limit_minus1() throws Exception {

		usersService.validateUsersQuery(newCorrelationId(), defaultUser(), null, null, null, -1, null);
	}

	/**
	 * A leading '+' marks an ascending sort: "+created_at" maps to SORT_BY_CREATED_AT.
	 */
	@Test
	public final void test_validQuery_sortBy_createdAt() throws Exception {

		final UsersQuery query = usersService.validateUsersQuery(newCorrelationId(), defaultUser(), null, "+created_at",
				null, null, null);

		assertArrayEquals(new SortBy[] { SORT_BY_CREATED_AT }, query.getSortBys());
	}

	/**
	 * Comma-separated sort keys keep their order. A leading '-' selects the _DESC variant, so
	 * "-created_at,username" gives [CREATED_AT_DESC, USERNAME].
	 */
	@Test
	public final void test_validQuery_sortBy_m_createdAt_username() throws Exception {

		final UsersQuery query = usersService.validateUsersQuery(newCorrelationId(), defaultUser(), null,
				"-created_at,username", null, null, null);

		assertArrayEquals(new SortBy[] { SORT_BY_CREATED_AT_DESC, SORT_BY_USERNAME }, query.getSortBys());
	}

	/**
	 * The same key may appear twice with opposite directions; both entries are kept in order
	 * rather than merged or rejected.
	 */
	@Test
	public final void test_validQuery_sortBy_role_m_role() throws Exception {

		final UsersQuery query = usersService.validateUsersQuery(newCorrelationId(), defaultUser(), null, "role,-role",
				null, null, null);

		assertArrayEquals(new SortBy[] { SORT_BY_ROLE, SORT_BY_ROLE_DESC }, query.getSortBys());
	}

	/**
	 * Deletes every user whose created_at, updated_at or last_active_at is at or after now, so
	 * that tests filtering on now see only users they create themselves. A failing deleteUser
	 * propagates and ends the test.
	 */
	private final void deleteIllegalUsers(final String correlationId, final DateTime now) throws ServiceException {

		// getUsers returns at most one page per call (10 by default), so the loop re-queries after
		// each batch of deletions until the total reaches 0. For example, 23 leftovers take three
		// passes: 10, 10, then 3.
		for (;;) {

			final UsersInfo usersK00 = usersService.getUsers(correlationId, defaultUser(),
					DataBeans.instantiate(UsersQuery.class)//
							.setFiltering(or(gte(CREATED_AT, now), gte(UPDATED_AT, now), gte(LAST_ACTIVE_AT, now))) //
							.setSortBys(new SortBy[] { SORT_BY_LAST_ACTIVE_AT, SORT_BY_CREATED_AT }));

			// A total of zero is the only exit from the loop.
			if (usersK00.getTotal() == 0) {

				break;
			}

			System.out.println("now: " + now);
			System.out.println("usersK00: (" + usersK00.getTotal() + ")");
			System.out.println("  sqlWhereClause: " + usersK00.getSqlWhereClause());

			for (final UserInfo user : usersK00.getResults()) {

				System.out.println("Deleting: " + user);

				// Deletes by username as defaultUser(). A reserved name such as "superadmin" would
				// throw here instead of being skipped.
				usersService.deleteUser(correlationId, defaultUser(), user.getUsername());
			}
		}
	}

	/**
	 * Creates six users and checks each sort key in both directions over the same created_at
	 * filter. Usernames use the prefixes USERa- to USERf-, so username order equals creation
	 * order. Roles are ADMIN for user 1, USERMGR for users 2 to 5 and REGULAR for user 6.
	 */
	@Test
	public final void testCreateUsers_getUsers_sortByXxx() throws Exception {

		final String correlationId = setCorrelationId(newCorrelationId());

		Thread.sleep(10);

		final DateTime now = now();

		deleteIllegalUsers(correlationId, now);

		final String username1 = random40("USERa-");
		final String username2 = random40("USERb-");
		final String username3 = random40("USERc-");
		final String username4 = random40("USERd-");
		final String username5 = random40("USERe-");
		final String username6 = random40("USERf-");

		{
			// Sanity check after the purge: no user may be active at or after now before anyone
			// authenticates.
			final UsersInfo usersKX = usersService.getUsers(correlationId, defaultUser(),
					DataBeans.instantiate(UsersQuery.class)//
							.setFiltering(gte(LAST_ACTIVE_AT, now))//
							.setSortBys(new SortBy[] { SORT_BY_LAST_ACTIVE_AT, SORT_BY_CREATED_AT }));

			assertEquals(0L, usersKX.getTotal());
		}

		// One UserCreate instance is reused for all six users and mutated before each call, so
		// each createUser must take the field values at the moment it is called.
		final UserCreate create = DataBeans.instantiate(UserCreate.class).setEnabled(true).setPassword("xxx");

		usersService.createUser(correlationId, defaultUser(), username1, create.setEnabled(true).setRole(ADMIN));

		Thread.sleep(10);

		usersService.createUser(correlationId, defaultUser(), username2, create.setEnabled(true).setRole(USERMGR));

		Thread.sleep(10);

		usersService.createUser(correlationId, defaultUser(), username3, create.setEnabled(true).setRole(USERMGR));

		Thread.sleep(10);

		usersService.createUser(correlationId, defaultUser(), username4, create.setEnabled(true).setRole(USERMGR));

		Thread.sleep(10);

		usersService.createUser(correlationId, defaultUser(), username5, create.setEnabled(true).setRole(USERMGR));

		Thread.sleep(10);

		usersService.createUser(correlationId, defaultUser(), username6, create.setEnabled(true).setRole(REGULAR));

		// Ascending username order: USERa- (username1), then USERb- (username2). The total counts
		// all six new users.
		final UsersInfo usersA = usersService.getUsers(correlationId, defaultUser(),
				DataBeans.instantiate(UsersQuery.class)//
						.setFiltering(gte(CREATED_AT, now))//
						.setSortBys(new SortBy[] { SORT_BY_USERNAME }));

		assertEquals(username1, usersA.getResults()[0].getUsername());
		assertEquals(username2, usersA.getResults()[1].getUsername());
		assertEquals(6, usersA.getTotal());

		final UsersInfo usersB = usersService.getUsers(correlationId, defaultUser(),
				DataBeans.instantiate(UsersQuery.class)//
						.setFiltering(gte(CREATED_AT, now))//
						.setSortBys(new SortBy[] { SORT_BY_USERNAME_DESC }));

		assertEquals(username6, usersB.getResults()[0].getUsername());
		assertEquals(username5, usersB.getResults()[1].getUsername());

		// Roles sorted ascending with created_at as the tiebreak: ADMIN (username1) comes first,
		// then REGULAR (username6), then the USERMGR users. This matches the alphabetical order of
		// the role names.
		final UsersInfo usersC = usersService.getUsers(correlationId, defaultUser(),
				DataBeans.instantiate(UsersQuery.class)//
						.setFiltering(gte(CREATED_AT, now))//
						.setSortBys(new SortBy[] { SORT_BY_ROLE, SORT_BY_CREATED_AT }));

		assertEquals(username1, usersC.getResults()[0].getUsername());
		assertEquals(username6, usersC.getResults()[1].getUsername());

		// Descending role puts the four USERMGR users first. The created_at tiebreak stays
		// ascending, so username2 precedes username3.
		final UsersInfo usersD = usersService.getUsers(correlationId, defaultUser(),
				DataBeans.instantiate(UsersQuery.class)//
						.setFiltering(gte(CREATED_AT, now))//
						.setSortBys(new SortBy[] { SORT_BY_ROLE_DESC, SORT_BY_CREATED_AT }));

		assertEquals(username2, usersD.getResults()[0].getUsername());
		assertEquals(username3, usersD.getResults()[1].getUsername());

		final UsersInfo usersG = usersService.getUsers(correlationId, defaultUser(),
				DataBeans.instantiate(UsersQuery.class)//
						.setFiltering(gte(CREATED_AT, now))//
						.setSortBys(new SortBy[] { SORT_BY_CREATED_AT }));

		assertEquals(username1, usersG.getResults()[0].getUsername());
		assertEquals(username2, usersG.getResults()[1].getUsername());

		final UsersInfo usersH = usersService.getUsers(correlationId, defaultUser(),
				DataBeans.instantiate(UsersQuery.class)//
						.setFiltering(gte(CREATED_AT, now))//
						.setSortBys(new SortBy[] { SORT_BY_CREATED_AT_DESC }));

		assertEquals(username6, usersH.getResults()[0].getUsername());
		assertEquals(username5, usersH.getResults()[1].getUsername());

		// No user has been updated, so updated_at equals created_at, and sorting on it gives
		// creation order.
		final UsersInfo usersI = usersService.getUsers(correlationId, defaultUser(),
				DataBeans.instantiate(UsersQuery.class)//
						.setFiltering(gte(UPDATED_AT, now)) //
						.setSortBys(new SortBy[] { SORT_BY_UPDATED_AT }));

		assertEquals(username1, usersI.getResults()[0].getUsername());
		assertEquals(username2, usersI.getResults()[1].getUsername());

		final UsersInfo usersJ = usersService.getUsers(correlationId, defaultUser(),
				DataBeans.instantiate(UsersQuery.class)//
						.setFiltering(gte(UPDATED_AT, now))//
						.setSortBys(new SortBy[] { SORT_BY_UPDATED_AT_DESC }));

		assertEquals(username6, usersJ.getResults()[0].getUsername());
		assertEquals(username5, usersJ.getResults()[1].getUsername());

		// Nobody has authenticated yet, so last_active_at is still null for all six users and the
		// and() of both filters matches none.
		final UsersInfo usersK0 = usersService.getUsers(correlationId, defaultUser(),
				DataBeans.instantiate(UsersQuery.class)//
						.setFiltering(and(gte(CREATED_AT, now), gte(LAST_ACTIVE_AT, now)))//
						.setSortBys(new SortBy[] { SORT_BY_LAST_ACTIVE_AT, SORT_BY_CREATED_AT }));

		assertEquals(0L, usersK0.getTotal());

		// A successful authenticate stamps last_active_at. The pause between the two logins makes
		// username1's stamp strictly earlier than username2's.
		authService.authenticate(correlationId, username1, "xxx");

		Thread.sleep(10);

		authService.authenticate(correlationId, username2, "xxx");

		final UsersInfo usersK1 = usersService.getUsers(correlationId, defaultUser(),
				DataBeans.instantiate(UsersQuery.class)//
						.setFiltering(gte(LAST_ACTIVE_AT, now))//
						.setSortBys(new SortBy[] { SORT_BY_LAST_ACTIVE_AT, SORT_BY_CREATED_AT }));

		System.out.println("username1: " + username1);
		System.out.println("username2: " + username2);
		System.out.println("username3: " + username3);
		System.out.println("username4: " + username4);
		System.out.println("username5: " + username5);
		System.out.println("username6: " + username6);

		System.out.println("usersK1: (" + usersK1.getTotal() + ")");
		System.out.println("  sqlWhereClause: " + usersK1.getSqlWhereClause());

		for (final UserInfo user : usersK1.getResults()) {

			System.out.println("  " + user);
		}

		// Only the two users who authenticated have last_active_at at or after now, so exactly two
		// match, in login order.
		assertEquals(2, usersK1.getTotal());

		assertEquals(username1, usersK1.getResults()[0].getUsername());
		assertEquals(username2, usersK1.getResults()[1].getUsername());

		// The descending sort reverses the login order: username2, who logged in later, comes
		// first.
		final UsersInfo usersL = usersService.getUsers(correlationId, defaultUser(),
				DataBeans.instantiate(UsersQuery.class)//
						.setFiltering(gte(LAST_ACTIVE_AT, now))//
						.setSortBys(new SortBy[] { SORT_BY_LAST_ACTIVE_AT_DESC }));

		assertEquals(username2, usersL.getResults()[0].getUsername());
		assertEquals(username1, usersL.getResults()[1].getUsername());
	}

	/**
	 * Checks that last_active_at moves only on successful authentication, and that a password
	 * change through updateUser takes effect for later logins.
	 */
	@Test
	public final void testCreateUser_authenticateSetLastActiveAt() throws Exception {

		final String username = random40("USER-");
		final String password1 = random8();
		final String password2 = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		final UserInfo created = usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class).setPassword(password1).setRole(USERMGR).setEnabled(true));

		assertNull(created.getLastActiveAt());

		// The first successful login sets last_active_at, which was null at creation.
		final UserSession session1 = authService.authenticate(correlationId, username, password1);

		assertNotNull(session1);

		final UserInfo authenticated1 = usersService.getUser(correlationId, defaultUser(), username);

		assertNotNull(authenticated1.getLastActiveAt());

		Thread.sleep(10);

		// A failed login may either return null or throw UnauthenticatedException. The catch maps
		// the exception to null so a single assertion covers both outcomes.
		UserSession session_invalid;

		try {
			session_invalid = authService.authenticate(correlationId, username, password2);
		} catch (final UnauthenticatedException e) {
			session_invalid = null;
		}

		assertNull(session_invalid);

		final UserInfo after_wrong_password = usersService.getUser(correlationId, defaultUser(), username);

		// The wrong password must not touch last_active_at, so the value equals the one from the
		// first login.
		assertEquals(authenticated1.getLastActiveAt(), after_wrong_password.getLastActiveAt());

		// fromRevision 1 matches the revision returned at creation, so this update is accepted and
		// changes the password to password2.
		final UserInfo updated = usersService.updateUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserUpdate.class).setPassword(password2).setRole(ADMIN).setFromRevision(1)
						.setEnabled(true));

		// Check that the user's LastActiveAt has not been reset:

		assertEquals(authenticated1.getLastActiveAt(), updated.getLastActiveAt());

		// After the update, the old password1 must be rejected.
		try {
			session_invalid = authService.authenticate(correlationId, username, password1);
		} catch (final UnauthenticatedException e) {
			session_invalid = null;
		}

		assertNull(session_invalid);

		// The pause keeps the second login's stamp distinct from the first, which the final
		// assertNotEquals relies on.
		Thread.sleep(10);

		final UserSession session2 = authService.authenticate(correlationId, username, password2);

		assertNotNull(session2);

		final UserInfo authenticated2 = usersService.getUser(correlationId, defaultUser(), username);

		assertNotNull(authenticated2.getLastActiveAt());
		// A successful login with the new password moves last_active_at forward.
		assertNotEquals(authenticated1.getLastActiveAt(), authenticated2.getLastActiveAt());
	}

	/**
	 * Checks that an update changes the role, the enabled flag and updated_at, bumps the revision
	 * from 1 to 2, and leaves created_at and last_active_at untouched.
	 */
	@Test
	public final void testCreateUser_updateUser() throws Exception {

		final String username = random40("USER-");
		final String password = random8();
		final String password2 = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		final UserInfo created = usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(USERMGR).setEnabled(false));

		assertEquals(username, created.getUsername());
		assertSame(USERMGR, created.getRole());
		assertNotNull(created.getCreatedAt());
		assertEquals(created.getCreatedAt(), created.getUpdatedAt());
		assertNull(created.getLastActiveAt());
		assertEquals(false, created.isEnabled());
		assertEquals(1, created.getRevision());

		// Without this pause, updated_at could equal created_at and the assertNotEquals below
		// could fail.
		Thread.sleep(10);

		final UserInfo updated = usersService.updateUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserUpdate.class).setPassword(password2).setRole(ADMIN).setFromRevision(1)
						.setEnabled(true));

		assertEquals(username, updated.getUsername());
		assertSame(ADMIN, updated.getRole());
		assertNotNull(updated.getUpdatedAt());
		assertEquals(created.getCreatedAt(), updated.getCreatedAt());
		assertNotEquals(updated.getCreatedAt(), updated.getUpdatedAt());
		// The update does not authenticate, so last_active_at stays null.
		assertNull(updated.getLastActiveAt());
		assertEquals(true, updated.isEnabled());
		assertEquals(2, updated.getRevision());

		final UserInfo user = usersService.getUser(correlationId, defaultUser(), username);

		assertEquals(username, user.getUsername());
		assertSame(ADMIN, user.getRole());
		assertNotNull(user.getUpdatedAt());
		assertEquals(updated.getCreatedAt(), user.getCreatedAt());
		assertEquals(updated.getUpdatedAt(), user.getUpdatedAt());
		assertNull(user.getLastActiveAt());
		assertEquals(true, user.isEnabled());
		assertEquals(2, user.getRevision());
	}

	/**
	 * A REGULAR user calling updateUser on their own record to raise the role to ADMIN must be
	 * refused with UnauthorizedException.
	 */
	@Test(expected = UnauthorizedException.class)
	public final void testCreateUser_updateMe_wrongRole() throws Exception {

		final String username = random40("USER-");
		final String password = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		final UserInfo created = usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(REGULAR).setEnabled(true));

		assertEquals(username, created.getUsername());
		assertSame(REGULAR, created.getRole());

		// The caller is the created user itself, converted by toUser, not defaultUser().
		usersService.updateUser(correlationId, toUser(created), username,
				DataBeans.instantiate(UserUpdate.class).setPassword(null).setRole(ADMIN).setFromRevision(1)
						.setEnabled(true));
	}

	/**
	 * Even with a null role, that is with no role change requested, a REGULAR user may not use
	 * updateUser on their own record.
	 */
	@Test(expected = UnauthorizedException.class)
	public final void testCreateUser_updateFullMe_nullRole() throws Exception {

		final String username = random40("USER-");
		final String password = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		final UserInfo created = usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(REGULAR).setEnabled(true));

		assertEquals(username, created.getUsername());
		assertSame(REGULAR, created.getRole());

		usersService.updateUser(correlationId, toUser(created), username,
				DataBeans.instantiate(UserUpdate.class).setPassword(null).setRole(null).setFromRevision(1)
						.setEnabled(true));
	}

	/**
	 * The same null-role update made as defaultUser() is accepted. The null role leaves the stored
	 * role unchanged, REGULAR.
	 */
	@Test
	public final void testCreateUser_superadmin_update_nullRole() throws Exception {

		final String username = random40("USER-");
		final String password = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		final UserInfo created = usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(REGULAR).setEnabled(true));

		assertEquals(username, created.getUsername());
		assertSame(REGULAR, created.getRole());

		final UserInfo updated = usersService.updateUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserUpdate.class).setPassword(null).setRole(null).setFromRevision(1)
						.setEnabled(true));

		assertEquals(username, updated.getUsername());
		assertSame(REGULAR, updated.getRole());
	}

	/**
	 * The exception is expected only from the final getUser: after create, update and delete, the
	 * name no longer resolves.
	 */
	@Test(expected = UsernameNotFoundException.class)
	public final void testCreateUser_updateUser_deleteUser() throws Exception {

		final String username = random40("USER-");
		final String password = random8();
		final String password2 = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(USERMGR).setEnabled(true));

		usersService.updateUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserUpdate.class).setPassword(password2).setRole(ADMIN).setFromRevision(1)
						.setEnabled(true));

		usersService.deleteUser(correlationId, defaultUser(), username);

		usersService.getUser(correlationId, defaultUser(), username);
	}

	/**
	 * The user is at revision 1, so a stated fromRevision of 4 must be rejected with
	 * IllegalStateUpdateException.
	 */
	@Test(expected = IllegalStateUpdateException.class)
	public final void testCreateUser_updateUser_incorrectRevision_1_4() throws Exception {

		final String username = random40("USER-");
		final String password = random8();
		final String password2 = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(USERMGR).setEnabled(true));

		usersService.updateUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserUpdate.class).setPassword(password2).setRole(ADMIN).setFromRevision(4)
						.setEnabled(true));
	}

	/**
	 * The first update moves the revision from 1 to 2. Reusing fromRevision 1 is then stale and
	 * must be rejected.
	 */
	@Test(expected = IllegalStateUpdateException.class)
	public final void testCreateUser_updateUser_incorrectRevision_2_1() throws Exception {

		final String username = random40("USER-");
		final String password = random8();
		final String password2 = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(USERMGR).setEnabled(true));

		usersService.updateUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserUpdate.class).setPassword(password2).setRole(ADMIN).setFromRevision(1)
						.setEnabled(true));

		// Same content as the previous update; only the stale revision makes it fail.
		usersService.updateUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserUpdate.class).setPassword(password2).setRole(ADMIN).setFromRevision(1)
						.setEnabled(true));
	}

	/**
	 * Chained updates succeed when each one states the current revision: 1, then 2.
	 */
	@Test
	public final void testCreateUser_updateUser_correctRevision() throws Exception {

		final String username = random40("USER-");
		final String password = random8();
		final String password2 = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(USERMGR).setEnabled(true));

		usersService.updateUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserUpdate.class).setPassword(password2).setRole(ADMIN).setFromRevision(1)
						.setEnabled(true));

		usersService.updateUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserUpdate.class).setPassword(password2).setRole(ADMIN).setFromRevision(2)
						.setEnabled(true));
	}

	/**
	 * The name "superadmin" is reserved and cannot be deleted, even by defaultUser().
	 */
	@Test(expected = ReservedUsernameException.class)
	public final void testDelete_superadmin() throws Exception {

		usersService.deleteUser(newCorrelationId(), defaultUser(), "superadmin");
	}

	/**
	 * A USERMGR user may not delete their own account; the call is made as that user through
	 * toUser.
	 */
	@Test(expected = UnauthorizedException.class)
	public final void testCreateUser_deleteMyself() throws Exception {

		final String username = random40("USER-");
		final String password = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		final UserInfo created = usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(USERMGR).setEnabled(true));

		final User user = toUser(created);

		usersService.deleteUser(correlationId, user, username);
	}

	/**
	 * ANONYMOUS is not a role that can be assigned at creation.
	 */
	@Test(expected = InvalidRoleException.class)
	public final void testCreateUser_ANONYMOUS() throws Exception {

		final String username = random40("USER-");
		final String password = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(ANONYMOUS).setEnabled(true));
	}

	/**
	 * SUPERADMIN cannot be assigned at creation either.
	 */
	@Test(expected = InvalidRoleException.class)
	public final void testCreateUser_SUPERADMIN() throws Exception {

		final String username = random40("USER-");
		final String password = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(SUPERADMIN).setEnabled(true));
	}

	/**
	 * Assigning SUPERADMIN through updateUser is refused with InvalidRoleException as well.
	 */
	@Test(expected = InvalidRoleException.class)
	public final void testUpdateUser_SUPERADMIN() throws Exception {

		final String username = random40("USER-");
		final String password = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(USERMGR).setEnabled(true));

		usersService.updateUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserUpdate.class).setPassword(password).setRole(SUPERADMIN).setEnabled(true));
	}

	/**
	 * ANONYMOUS cannot be assigned through updateUser.
	 */
	@Test(expected = InvalidRoleException.class)
	public final void testUpdateUser_ANONYMOUS() throws Exception {

		final String username = random40("USER-");
		final String password = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class).setPassword(password).setRole(ADMIN).setEnabled(true));

		usersService.updateUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserUpdate.class).setPassword(password).setRole(ANONYMOUS).setEnabled(true));
	}

	/**
	 * Only checks that every SortBy value is accepted both ways, with no exception, whether given
	 * directly in a UsersQuery or parsed from its text form.
	 */
	@Test
	public final void testQuery_sortBys_all() throws Exception {

		final String correlationId = setCorrelationId(newCorrelationId());

		ensureUsername(random40("U-1"));
		ensureUsername(random40("U-2"));

		for (final UsersQuery.SortBy sortBy : UsersQuery.SortBy.values()) {

			usersService.getUsers(correlationId, defaultUser(),
					DataBeans.instantiate(UsersQuery.class).setSortBys(new UsersQuery.SortBy[] { sortBy }));

			// The text form strips the "SORT_BY_" prefix from the enum name and lower-cases the
			// rest, so SORT_BY_LAST_ACTIVE_AT_DESC becomes "last_active_at_desc".
			// validateUsersQuery must therefore also accept the _desc suffix spelling.
			usersService.getUsers(correlationId, defaultUser(), usersService.validateUsersQuery(correlationId,
					defaultUser(), null, substringAfter(sortBy.name(), "SORT_BY_").toLowerCase(Locale.ENGLISH), 0, 10,
					null));
		}
	}

	/**
	 * The preferred language and time zone given at creation are returned unchanged.
	 */
	@Test
	public final void testCreateUser_preferredLang_and_TimeZone() throws Exception {

		final String username = random40("USER-");
		final String password = random8();

		final String correlationId = setCorrelationId(newCorrelationId());

		final UserInfo created = usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class) //
						.setPassword(password) //
						.setRole(REGULAR) //
						.setPreferredLang("EN") //
						.setPreferredTimeZone("-04:00") //
						.setEnabled(true));

		assertEquals("EN", created.getPreferredLang());
		assertEquals("-04:00", created.getPreferredTimeZone());
	}

	/**
	 * Checks that updateUserMe applies only the fields that are set. A field left null keeps its
	 * stored value across two successive updates.
	 */
	@Test
	public final void testCreateUser_updateUserMe_preferredLang_and_TimeZone() throws Exception {

		final String username = random40("USER-");

		final String correlationId = setCorrelationId(newCorrelationId());

		final UserInfo created = usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class) //
						.setRole(REGULAR) //
						.setEnabled(false));

		assertSame(REGULAR, created.getRole());
		assertEquals(null, created.getPreferredLang());
		assertEquals(null, created.getPreferredTimeZone());
		assertEquals(false, created.isEnabled());

		// Only the time zone is set; language stays null and enabled stays false. fromRevision 1
		// matches the new record.
		final UserInfo updated1 = usersService.updateUserMe(correlationId, toUser(created),
				DataBeans.instantiate(UserUpdate.class) //
						.setPreferredTimeZone("-04:00") //
						.setFromRevision(1));

		assertEquals(null, updated1.getPreferredLang());
		assertEquals("-04:00", updated1.getPreferredTimeZone());
		assertEquals(false, updated1.isEnabled());

		// The same toUser identity is reused after the revision moved to 2; only fromRevision has
		// to follow the revision. Setting enabled through updateUserMe is accepted here.
		final UserInfo updated2 = usersService.updateUserMe(correlationId, toUser(created),
				DataBeans.instantiate(UserUpdate.class) //
						.setPreferredLang("EN") //
						.setEnabled(true) //
						.setFromRevision(2));

		// The time zone set by the first update survives this one because the field was left null.
		assertEquals("EN", updated2.getPreferredLang());
		assertEquals("-04:00", updated2.getPreferredTimeZone());
		assertEquals(true, updated2.isEnabled());
	}

	/**
	 * The same partial-update rule as above, but applied through updateUser as defaultUser().
	 */
	@Test
	public final void testCreateUser_updateUser_preferredLang_and_TimeZone() throws Exception {

		final String username = random40("USER-");

		final String correlationId = setCorrelationId(newCorrelationId());

		final UserInfo created = usersService.createUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserCreate.class) //
						.setRole(REGULAR) //
						.setEnabled(true));

		assertEquals(true, created.isEnabled());

		// Only the language is set, so the time zone stays null and enabled stays true.
		final UserInfo updated1 = usersService.updateUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserUpdate.class) //
						.setPreferredLang("EN") //
						.setFromRevision(1));

		assertEquals("EN", updated1.getPreferredLang());
		assertEquals(null, updated1.getPreferredTimeZone());
		assertEquals(true, updated1.isEnabled());

		// The time zone is set and the user is disabled, while the language set in the previous
		// step is kept.
		final UserInfo updated2 = usersService.updateUser(correlationId, defaultUser(), username,
				DataBeans.instantiate(UserUpdate.class) //
						.setPreferredTimeZone("-04:00") //
						.setEnabled(false) //
						.setFromRevision(2));

		assertEquals("EN", updated2.getPreferredLang());
		assertEquals("-04:00", updated2.getPreferredTimeZone());
		assertEquals(false, updated2.isEnabled());
	}
}
