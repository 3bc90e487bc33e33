/*
 * Runs one session-listing scenario twice, first on in-memory DAOs and then with auth in
 * PostgreSQL, building the auth and users services by hand on each DAO pair and one shared clock.
 */
package net.telvito.examples.users3.core.tests;

import static net.telvito.commons3.databeans.DataBeans.instantiate;
import static net.telvito.examples.shared3.core.tests.MyCoreTestUtils.defaultUser;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import net.telvito.commons3.api.UserSessions;
import net.telvito.commons3.core.impl.PermissionsImpl;
import net.telvito.commons3.core.tests.CoreTestUtils;
import net.telvito.examples.shared3.Role;
import net.telvito.examples.users3.api.UserCreate;
import net.telvito.examples.users3.core.impl.AuthServiceImpl;
import net.telvito.examples.users3.core.impl.UsersServiceImpl;
import net.telvito.examples.users3.dao.AuthDao;
import net.telvito.examples.users3.dao.UsersDao;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

/**
 * Sessions listed by a filter and a sort, in memory and in PostgreSQL, where the filter becomes
 * SQL text: the quote in the username must stay a value.
 */
public class UserSessionsQueryTest {

	@Test
	public void testGetUserSessions_q_sort() throws Exception {

		final DummyClock clock = new DummyClock(60);

		// Both pairs are built before the loop starts, so the PostgreSQL tables are emptied even
		// before the in-memory run, and a reachable database is needed for either run.
		for (final Pair<UsersDao, AuthDao> beans : Arrays.asList(TestBeans.inMemory(clock), TestBeans.inRDS(clock))) {

			// Both services share one DAO pair, so users created through UsersServiceImpl can then
			// log in through AuthServiceImpl.
			final AuthServiceImpl authService = new AuthServiceImpl(new PermissionsImpl(), clock, //
					beans.getLeft(), beans.getRight());

			final UsersServiceImpl usersService = new UsersServiceImpl(new PermissionsImpl(), clock, //
					beans.getLeft(), beans.getRight());

			final String correlationId = CoreTestUtils.newCorrelationId();

			// The apostrophe in o'brien is the case under test; bob gives the filter a session to
			// exclude.
			for (final String username : new String[] { "o'brien", "bob" }) {
				usersService.createUser(correlationId, defaultUser(), username,
						instantiate(UserCreate.class).setRole(Role.REGULAR).setPassword("pw").setEnabled(true));
			}

			authService.authenticate(correlationId, "o'brien", "pw");
			authService.authenticate(correlationId, "bob", "pw");

			// A third login gives o'brien a second session; its id is kept to check the order.
			final String lastSessionId = authService.authenticate(correlationId, "o'brien", "pw").getUserSessionId();

			// The username is a double-quoted value inside the filter, and the leading minus on
			// created_at sorts newest first, as the assertions below expect.
			final UserSessions sessions = authService.getUserSessions(correlationId, defaultUser(), //
					authService.validateUserSessionsQuery(correlationId, defaultUser(), //
							"username = \"o'brien\"", "-created_at", null, null, null));

			// Two: both of o'brien's sessions, with bob's single session filtered out.
			assertEquals(2, sessions.getTotal());
			// Holds only if the clock gave the third login a later creation time than the first.
			assertEquals(lastSessionId, sessions.getResults()[0].getUserSessionId());
			assertEquals("o'brien", sessions.getResults()[1].getUsername());
		}
	}
}
