package net.telvito.examples.users3.dao;

import java.io.IOException;
import java.sql.SQLException;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Every lookup that depends on time takes the current timestamp from the caller instead of reading
 * a clock itself.
 */
public interface AuthDao {

	UserSessionsDto getUserSessions(UserSessionsDtoQuery query) throws SQLException, IOException;

	void setUserPassword(String username, String password) throws SQLException, IOException;

	void removeUserPassword(String username) throws SQLException, IOException;

	/**
	 * @param token
	 *            the token that the user sent in the HTTP Authorization Header
	 * @param now
	 *            the current timestamp
	 * @return if the user was successfully authenticated, his username.
	 *         Otherwise null.
	 */
	@Nullable()
	String getUsernameByAuthorization(final String token, final DateTime now) throws SQLException, IOException;

	/**
	 * @param userSessionId
	 *            the id that the user sent in the HTTP Cookie
	 * @param now
	 *            the current timestamp
	 * @return if the user was successfully authenticated, his username.
	 *         Otherwise null.
	 */
	@Nullable()
	String getUsernameBySessionId(String userSessionId, DateTime now) throws SQLException, IOException;

	/**
	 * @param password
	 *            the password sent by the user
	 */
	boolean isValidUserPassword(String username, String password) throws SQLException, IOException;

	/**
	 * Create a new session for the user.
	 */
	UserSessionDto newUserSession(String username, DateTime now) throws SQLException, IOException;

	/**
	 * May return null. As with the other session lookups, the caller supplies now.
	 */
	@Nullable()
	UserSessionDto getUserSession(String userSessionId, DateTime now) throws SQLException, IOException;

	/**
	 * updatedAt may be null, while expiredAt is always required. The two are passed separately.
	 */
	void terminateSession(final String userSessionId, final @Nullable DateTime updatedAt, DateTime expiredAt) throws SQLException,
			IOException;

	/**
	 * Null is a valid result, which matches the nullable lastActiveAt on MutableUserDto.
	 */
	@Nullable()
	DateTime getLastActiveAt(String username) throws SQLException, IOException;
}
