/*
 * Declares the user operations: validating a users query, listing users, acting on one user by
 * username, and reading or updating the caller's own record. Every method takes a correlationId
 * and the acting User, may throw ServiceException, and carries a @Permissions annotation naming
 * the permission it is tagged with. A query goes through validateUsersQuery, and its possibly null
 * result is passed on to getUsers.
 */
package net.telvito.examples.users3.core.api;

import javax.annotation.Nullable;

import net.telvito.commons3.api.User;
import net.telvito.commons3.api.exception.ServiceException;
import net.telvito.examples.shared3.Permission;
import net.telvito.examples.shared3.core.api.Permissions;
import net.telvito.examples.users3.api.UserCreate;
import net.telvito.examples.users3.api.UserInfo;
import net.telvito.examples.users3.api.UserUpdate;
import net.telvito.examples.users3.api.UsersInfo;
import net.telvito.examples.users3.api.UsersQuery;

public interface UsersService {

	/**
	 * if the user has trouble with its query, return <code>null</code>
	 * so that getUsers() can be called with correlationId and user,
	 * but usersQuery set to <code>null</code>.
	 */
	@Permissions(Permission.ANY)
	@Nullable
	UsersQuery validateUsersQuery(
			String correlationId,
			User user,
			@Nullable String q,
			@Nullable String sort,
			@Nullable Integer start,
			@Nullable Integer limit,
			@Nullable String expand) throws ServiceException;

	/**
	 * Listing users is tagged with QUERY_ALL_USERS, while validating the query beforehand is
	 * tagged only with Permission.ANY.
	 */
	@Permissions({ Permission.QUERY_ALL_USERS })
	UsersInfo getUsers(
			String correlationId,
			User user,
			@Nullable UsersQuery query) throws ServiceException;

	/**
	 * hasUser is tagged with the same GET_ANY_USER permission as getUser.
	 */
	@Permissions({ Permission.GET_ANY_USER })
	boolean hasUser(
			String correlationId,
			User user,
			String username) throws ServiceException;

	/**
	 * The username is passed apart from the UserCreate body, as it is in updateUser and
	 * deleteUser.
	 */
	@Permissions(Permission.CREATE_ANY_USER)
	UserInfo createUser(
			String correlationId,
			User user,
			String username,
			UserCreate userRequest) throws ServiceException;

	@Permissions(Permission.GET_ANY_USER)
	UserInfo getUser(
			String correlationId,
			User user,
			String username) throws ServiceException;

	@Permissions(Permission.UPDATE_ANY_USER)
	UserInfo updateUser(
			String correlationId,
			User user,
			String username,
			UserUpdate userUpdate) throws ServiceException;

	@Permissions(Permission.DELETE_ANY_USER)
	void deleteUser(
			String correlationId,
			User user,
			String username) throws ServiceException;

	/**
	 * The Me variants take no username, unlike getUser and updateUser, and are tagged with the _ME
	 * permissions rather than the _ANY_USER ones.
	 */
	@Permissions(Permission.GET_USER_ME)
	UserInfo getUserMe(
			String correlationId,
			User user) throws ServiceException;

	@Permissions(Permission.UPDATE_USER_ME)
	UserInfo updateUserMe(
			String correlationId,
			User user,
			UserUpdate userUpdate) throws ServiceException;

}
