/*
 * Keeps user passwords and login sessions in two concurrent maps, so authentication works without
 * a database. newUserSession stores a session under a random id with a sliding 60-minute expiry.
 * getUsernameBySessionId and getUserSession look sessions up, either pushing the expiry forward or
 * marking the session expired. terminateSession ends a session early. getLastActiveAt and
 * getUserSessions read across all stored sessions.
 */
package net.telvito.examples.users3.dao.impl;

import static com.google.common.base.Preconditions.checkNotNull;
import static net.telvito.commons.query.impl.FilteringsFactory.match;
import static net.telvito.commons3.databeans.DataBeans.instantiate;

import java.io.IOException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.telvito.commons3.api.UserSessionFiltering;
import net.telvito.commons3.dao.impl.AbstractDao;
import net.telvito.commons3.utils.Clock;
import net.telvito.examples.users3.dao.AuthDao;
import net.telvito.examples.users3.dao.UserSessionDto;
import net.telvito.examples.users3.dao.UserSessionsDto;
import net.telvito.examples.users3.dao.UserSessionsDtoQuery;
import net.telvito.examples.users3.dao.UserSessionsDtoQuery.SortBy;

import org.apache.commons.lang3.RandomStringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class AuthDaoInMemory extends AbstractDao implements AuthDao {

	/**
	 * Length of the sliding window: each successful lookup moves expiresAt to the lookup time plus
	 * this many minutes.
	 */
	private static final int SESSION_TIMEOUT_MINUTES = 60;

	private static final SecureRandom SECURE_RANDOM = new SecureRandom();

	/**
	 * Username to password, stored and compared as given.
	 */
	private final Map<String, String> passwords = new ConcurrentHashMap<>();

	/**
	 * Session id to the live session object; lookups change these objects in place, so callers
	 * that hold one see later updates.
	 */
	private final Map<String, MutableUserSessionDto> sessions = new ConcurrentHashMap<>();

	@Autowired
	public AuthDaoInMemory(final Clock clock) {

		super(clock);
	}

	public void setUserPassword(final String username, final String password) throws SQLException, IOException {

		checkNotNull(username, "username");
		checkNotNull(password, "password");

		passwords.put(username, password);
	}

	public void removeUserPassword(final String username) throws SQLException, IOException {

		checkNotNull(username, "username");

		passwords.remove(username);
	}

	@Nullable
	public String getUsernameByAuthorization(final String authorization, final DateTime updatedAt) throws SQLException, IOException {
		checkNotNull(authorization, "authorization");
		checkNotNull(updatedAt, "updatedAt");

		return null;
	}

	@Nullable
	@Override
	public String getUsernameBySessionId(final String userSessionId, final DateTime updatedAt) throws SQLException, IOException {
		checkNotNull(userSessionId, "userSessionId");
		checkNotNull(updatedAt, "updatedAt");

		// A session reaches this map only through newUserSession, so unknown ids yield null.
		final MutableUserSessionDto session = sessions.get(userSessionId);

		if (session == null) {
			return null;
		}

		// A session that has been expired or terminated stays stored, but it no longer resolves to
		// a username.
		if (session.getExpiredAt() != null) {
			return null;
		}

		// updatedAt is recorded before the expiry check, so a lookup that finds the session timed
		// out still counts as activity for getLastActiveAt.
		session.setUpdatedAt(updatedAt);

		final DateTime expiresAt = session.getExpiresAt();

		// isAfter is strict, so a lookup exactly at expiresAt still succeeds. For example, a
		// session created at 10:00 expires at 11:00; a lookup at 10:30 moves the expiry to 11:30,
		// and a lookup at 11:31 marks it expired and returns null.
		if (updatedAt.isAfter(expiresAt)) {

			session.setExpiredAt(updatedAt);

			return null;
		}

		session.setExpiresAt(updatedAt.plusMinutes(SESSION_TIMEOUT_MINUTES));

		return session.getUsername();
	}

	public boolean isValidUserPassword(final String username, final String password) throws SQLException, IOException {

		checkNotNull(username, "username");
		checkNotNull(password, "password");

		// An unknown username is rejected here, before the plain equals comparison.
		if (!passwords.containsKey(username)) {
			return false;
		}

		return password.equals(passwords.get(username));
	}

	public UserSessionDto newUserSession(final String username, final DateTime createdAt) throws SQLException, IOException {

		checkNotNull(username, "username");
		checkNotNull(createdAt, "createdAt");

		// The session starts with updatedAt equal to createdAt and expiresAt 60 minutes later; its
		// id is assigned inside the retry loop below.
		final MutableUserSessionDto dto = instantiate(MutableUserSessionDto.class)
				.setUsername(username)
				.setCreatedAt(createdAt)
				.setUpdatedAt(createdAt)
				.setExpiresAt(createdAt.plusMinutes(SESSION_TIMEOUT_MINUTES))
				;

		return retryUntil(4000, 0, () -> {
			// The id is "S-", the current milliseconds, "-" and 20 letters or digits drawn from
			// SECURE_RANDOM.
			final String userSessionId = "S-" + System.currentTimeMillis() + "-" + RandomStringUtils.random(20, 0, 0, true, true, null, SECURE_RANDOM);

			dto.setUserSessionId(userSessionId);

			// putIfAbsent never overwrites an existing session; on a collision the lambda returns
			// null, and retryUntil is left to call it again with a fresh id.
			final UserSessionDto old = sessions.putIfAbsent(userSessionId, dto);

			if (old == null) { // was absent, so I won the race

				return dto;
			}

			return null;
		});
	}

	@Nullable
	@Override
	public UserSessionDto getUserSession(final String userSessionId, final DateTime updatedAt) throws SQLException, IOException {

		checkNotNull(userSessionId, "userSessionId");
		checkNotNull(updatedAt, "updatedAt");

		final MutableUserSessionDto session = sessions.get(userSessionId);

		if (session == null) {
			return null;
		}

		// Unlike getUsernameBySessionId, this returns the session even when it is already expired,
		// and it touches no timestamps of an expired session; callers must check expiredAt
		// themselves.
		if (session.getExpiredAt() == null) {

			session.setUpdatedAt(updatedAt);

			final DateTime expiresAt = session.getExpiresAt();

			if (updatedAt.isAfter(expiresAt)) {

				session.setExpiredAt(updatedAt);

			} else { // not expired

				session.setExpiresAt(updatedAt.plusMinutes(SESSION_TIMEOUT_MINUTES));
			}
		}

		return session;
	}

	@Override
	public void terminateSession(final String userSessionId, @Nullable final DateTime updatedAt, final DateTime expiredAt) throws SQLException, IOException {

		checkNotNull(userSessionId, "userSessionId");
		checkNotNull(expiredAt, "expiredAt");

		final MutableUserSessionDto session = sessions.get(userSessionId);

		if (session == null) {
			return;
		}

		// The first termination wins: a later call cannot move expiredAt or updatedAt of a session
		// that has already ended.
		if (session.getExpiredAt() != null) {
			return;
		}

		if (updatedAt != null) {

			session.setUpdatedAt(updatedAt);
		}

		session.setExpiredAt(expiredAt);
	}

	@Nullable
	@Override
	public DateTime getLastActiveAt(final String username) throws SQLException, IOException {
		checkNotNull(username, "username");

		DateTime maxLastActiveAt = null;

		// Returns the latest updatedAt over all of the user's sessions, expired ones included, or
		// null when the user has none.
		for (final UserSessionDto session : sessions.values()) {
			if (!username.contentEquals(session.getUsername())) {
				continue;
			}
			final DateTime lastActiveAt = session.getUpdatedAt();
			if (maxLastActiveAt != null && !lastActiveAt.isAfter(maxLastActiveAt)) {
				continue;
			}
			maxLastActiveAt = lastActiveAt;
		}

		return maxLastActiveAt;
	}

	@Override
	public UserSessionsDto getUserSessions(final UserSessionsDtoQuery query) throws SQLException, IOException {

		checkNotNull(query, "query");

		final UserSessionFiltering filtering = query.getFiltering();
		final SortBy[] sortBys = query.getSortBys();
		final int start = query.getStart();
		final int limit = query.getLimit();

		final List<UserSessionDto> extract = new ArrayList<>();

		for (final MutableUserSessionDto session : sessions.values()) {

			if (filtering != null) {

				if (!match(session, filtering)) {
					continue;
				}
			}
			extract.add(session);
		}

		// total counts every session that matches the filter, before paging, so clients can
		// compute the page count.
		final MutableUserSessionsDto sessions = instantiate(MutableUserSessionsDto.class)
				.setTotal(extract.size());

		final Comparator<? super UserSessionDto> comparator = Comparators.get(sortBys);

		extract.sort(comparator);

		int offset = 0;

		for (final UserSessionDto session : extract) {

			// Keeps sorted positions start to start + limit - 1: with start 10 and limit 5,
			// positions 10 to 14 are added and the loop stops at position 15.
			if (offset >= (start + limit)) {
				break;
			}

			if (offset++ >= start) {

				sessions.addToResults(session);
			}
		}

		return sessions;
	}
}
