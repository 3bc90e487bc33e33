package net.telvito.examples.shared3;

/**
 * What a service method needs; each Role grants a set of these.
 */
public enum Permission {

	ANY,

	GET_USER_ME,

	UPDATE_USER_ME,

	GET_MY_SESSION,

	TERMINATE_MY_SESSION,

	SET_LAST_ACTIVE_AT,

	QUERY_ALL_USERS,

	GET_ANY_USER,

	CREATE_ANY_USER,

	UPDATE_ANY_USER,

	DELETE_ANY_USER,

	GET_ANY_USER_SESSION,

	TERMINATE_ANY_USER_SESSION,

	PURGE_CORRELATION_IDS;
}
