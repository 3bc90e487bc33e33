/*
 * Declares user persistence. It offers a paged query that takes a UsersDtoQuery and returns a
 * UsersDto, along with create, read by username, update, delete, and recording the last activity
 * time. Every operation may fail with SQLException or IOException.
 */
package net.telvito.examples.users3.dao;

import java.io.IOException;
import java.sql.SQLException;

import javax.annotation.Nullable;

import net.telvito.commons3.dao.exception.DuplicateEntityException;

import org.joda.time.DateTime;

public interface UsersDao {

	UsersDto getUsers(UsersDtoQuery query) throws SQLException, IOException;

	/**
	 * Creation can also fail with DuplicateEntityException, and the language and time zone may be
	 * null.
	 */
	void createUser(String username, String rolename, @Nullable String preferredLang,
			@Nullable String preferredTimeZone, boolean enabled) throws SQLException, IOException, DuplicateEntityException;

	/**
	 * Returns null rather than throwing when no user matches.
	 */
	@Nullable()
	UserDto getUser(String username) throws SQLException, IOException;

	/**
	 * The revision that the update was made from is passed together with the new field values.
	 */
	void updateUser(String username, String rolename, @Nullable String preferredLang,
			@Nullable String preferredTimeZone, boolean enabled, int fromRevision) throws SQLException, IOException;

	void deleteUser(String username) throws SQLException, IOException;

	void setLastActiveAt(final String username, final DateTime lastActiveAt) throws SQLException, IOException;
}
