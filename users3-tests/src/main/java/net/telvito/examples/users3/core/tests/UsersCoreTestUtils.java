/*
 * Static helpers for core tests that drive a UsersService. The correlation id and service must be
 * set through their setters first, because the getters throw IllegalStateException until then.
 * Every service call passes that correlation id and defaultUser() as the acting user. The helpers
 * find or create users on demand, and toUser adapts a UserInfo to the User interface.
 */
package net.telvito.examples.users3.core.tests;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static net.telvito.examples.shared3.core.tests.MyCoreTestUtils.defaultUser;
import static net.telvito.examples.users3.query.UserFiltering.Field.ROLE;

import javax.annotation.Nullable;

import net.telvito.commons3.api.User;
import net.telvito.commons3.api.exception.ServiceException;
import net.telvito.commons3.api.exception.UsernameNotFoundException;
import net.telvito.commons3.core.tests.CoreTestUtils;
import net.telvito.commons3.databeans.DataBeans;
import net.telvito.examples.shared3.Role;
import net.telvito.examples.users3.api.UserCreate;
import net.telvito.examples.users3.api.UserInfo;
import net.telvito.examples.users3.api.UsersInfo;
import net.telvito.examples.users3.api.UsersQuery;
import net.telvito.examples.users3.core.api.UsersService;
import net.telvito.examples.users3.query.UserFilteringsUtils;

import org.apache.commons.lang3.ArrayUtils;

public abstract class UsersCoreTestUtils {

	/**
	 * Shared by every helper below. Set it once before any service call is made.
	 */
	private static String CORRELATION_ID;

	public static String setCorrelationId(final String correlationId) {

		CORRELATION_ID = checkNotNull(correlationId, "correlationId");

		return correlationId;
	}

	public static String getCorrelationId() {

		checkState(CORRELATION_ID != null, "CORRELATION_ID should have been set");

		return CORRELATION_ID;
	}

	private static UsersService USERS_SERVICE;

	public static void setUsersService(final UsersService usersService) {

		USERS_SERVICE = checkNotNull(usersService, "usersService");
	}

	public static UsersService getUsersService() {

		checkState(USERS_SERVICE != null, "USERS_SERVICE should have been set");

		return USERS_SERVICE;
	}

	/**
	 * Looks up users with the given role and returns the first one whose username is not excluded.
	 * It only creates a new user when none qualifies.
	 */
	public static User ensureAnyUser(final Role role, final String... usernamesToExclude) throws ServiceException {

		checkNotNull(role, "role");

		final UsersInfo users = getUsers(DataBeans.instantiate(UsersQuery.class) //
				.setFiltering(UserFilteringsUtils.eq(ROLE, role)));

		for (final UserInfo userInfo : users.getResults()) {

			// Usernames are matched exactly. With no exclusions, the first result of the role
			// query is taken.
			if (!ArrayUtils.contains(usernamesToExclude, userInfo.getUsername())) {
				return toUser(userInfo);
			}
		}

		// This point is reached only when every matching user was excluded or none exists. The new
		// user is enabled and gets the requested role.
		final String username = CoreTestUtils.random40("U-");

		return toUser(createUser(username,
				DataBeans.instantiate(UserCreate.class) //
						.setEnabled(true) //
						.setRole(role)));
	}

	public static UserInfo createUser(final String username, final UserCreate create) throws ServiceException {

		checkNotNull(username, "username");
		checkNotNull(create, "create");

		return getUsersService().createUser(getCorrelationId(), defaultUser(), username, create);
	}

	public static UsersInfo getUsers() throws ServiceException {

		return getUsers(null);
	}

	public static UsersInfo getUsers(@Nullable final UsersQuery query) throws ServiceException {

		return getUsersService().getUsers(getCorrelationId(), defaultUser(), query);
	}

	/**
	 * Counts every user, because the query is null, and takes the total reported by the service.
	 */
	public static int getUserCount() throws Exception {

		return getUsersService().getUsers(getCorrelationId(), defaultUser(), null).getTotal();
	}

	public static UserInfo getUser(final String username) throws ServiceException {

		return getUsersService().getUser(getCorrelationId(), defaultUser(), username);
	}

	/**
	 * Only UsernameNotFoundException leads to creation, and other service failures propagate. An
	 * existing user is kept as is, even if its role differs. Either way the given username is
	 * returned.
	 */
	public static String ensureUsername(final String username) throws ServiceException {

		try {
			getUsersService().getUser(getCorrelationId(), defaultUser(), username);

			return username;

		} catch (final UsernameNotFoundException e) {

			// The created user is always enabled and REGULAR.
			getUsersService().createUser(getCorrelationId(), defaultUser(), username,

					DataBeans.instantiate(UserCreate.class) //
							.setRole(Role.REGULAR) //
							.setEnabled(true));

			return username;
		}
	}

	/**
	 * Each getter reads from userInfo on every call rather than storing the values.
	 */
	public static User toUser(final UserInfo userInfo) {

		return new User() {

			@Override
			public String getUsername() {
				return userInfo.getUsername();
			}

			@Override
			public Role getRole() {
				return userInfo.getRole();
			}
		};
	}
}
