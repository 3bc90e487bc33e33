/*
 * Builds each role's permission set once, while the enum initializes: the constructor copies the
 * set of the role passed as below, then adds the role's own permissions, and grants only looks the
 * set up. A role can only name as below a constant declared above it, because that constant's set
 * must already be filled.
 */
package net.telvito.examples.shared3;

import static net.telvito.examples.shared3.Permission.ANY;
import static net.telvito.examples.shared3.Permission.CREATE_ANY_USER;
import static net.telvito.examples.shared3.Permission.DELETE_ANY_USER;
import static net.telvito.examples.shared3.Permission.GET_ANY_USER;
import static net.telvito.examples.shared3.Permission.GET_ANY_USER_SESSION;
import static net.telvito.examples.shared3.Permission.GET_MY_SESSION;
import static net.telvito.examples.shared3.Permission.GET_USER_ME;
import static net.telvito.examples.shared3.Permission.PURGE_CORRELATION_IDS;
import static net.telvito.examples.shared3.Permission.QUERY_ALL_USERS;
import static net.telvito.examples.shared3.Permission.SET_LAST_ACTIVE_AT;
import static net.telvito.examples.shared3.Permission.TERMINATE_ANY_USER_SESSION;
import static net.telvito.examples.shared3.Permission.TERMINATE_MY_SESSION;
import static net.telvito.examples.shared3.Permission.UPDATE_ANY_USER;
import static net.telvito.examples.shared3.Permission.UPDATE_USER_ME;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.telvito.commons3.api.UserRole;

/**
 * The roles in rank order, lowest first: each grants what the one before it grants, and more.
 */
public enum Role implements UserRole {

	ANONYMOUS(null, ANY),

	REGULAR(ANONYMOUS, GET_USER_ME, UPDATE_USER_ME, GET_MY_SESSION, TERMINATE_MY_SESSION, SET_LAST_ACTIVE_AT),

	USERMGR(REGULAR, QUERY_ALL_USERS, GET_ANY_USER, CREATE_ANY_USER, UPDATE_ANY_USER, DELETE_ANY_USER),

	ADMIN(USERMGR, GET_ANY_USER_SESSION, TERMINATE_ANY_USER_SESSION, PURGE_CORRELATION_IDS),

	/**
	 * Permission.values() yields every constant, so SUPERADMIN grants each permission, including
	 * any added to Permission. With Permission's fourteen constants, ADMIN already holds all of
	 * them (1+5+5+3), so the two sets are equal.
	 */
	SUPERADMIN(ADMIN, Permission.values());

	private final Set<Permission> permissions = EnumSet.noneOf(Permission.class);

	private Role(@Nullable final Role below, final Permission... permissions) {

		if (below != null) {
			this.permissions.addAll(below.permissions);
		}

		this.permissions.addAll(Arrays.asList(permissions));
	}

	@Override
	public boolean grants(final Enum<?> permission) {

		// EnumSet.contains gives false for null or for a constant of another enum, so such a
		// permission is never granted.
		return permissions.contains(permission);
	}
}
