/*
 * Stores user password hashes and user sessions in two relational tables: the configured auth
 * table keeps a salt and a PBKDF2 hash for each username, and a companion table named with a
 * "_sessions" suffix keeps session rows with created, updated, expires and expired timestamps.
 * Session reads slide the expiry forward by a fixed 60 minutes from the time the caller passes in.
 * A session whose time has reached its expiry is stamped as expired instead of being extended.
 * Each database method gets a connection from the inherited getConnection and closes it with
 * try-with-resources, and the timestamps written to session rows come from the callers' DateTime
 * arguments.
 */
package net.telvito.examples.users3.dao.impl;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.System.currentTimeMillis;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.apache.commons.lang3.RandomStringUtils.randomAlphanumeric;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Set;

import javax.annotation.Nullable;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.sql.DataSource;

import net.telvito.commons.query.impl.SqlWhereClause;
import net.telvito.commons3.api.UserSessionFiltering.Field;
import net.telvito.commons3.dao.impl.AbstractDaoInRDS;
import net.telvito.commons3.databeans.DataBeans;
import net.telvito.commons3.utils.Clock;
import net.telvito.examples.users3.dao.AuthDao;
import net.telvito.examples.users3.dao.UserSessionDto;
import net.telvito.examples.users3.dao.UserSessionsDto;
import net.telvito.examples.users3.dao.UserSessionsDtoQuery;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.RandomStringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public final class AuthDaoInRDS extends AbstractDaoInRDS implements AuthDao {

	/**
	 * Sliding timeout: expires_at is set to the supplied time plus this many minutes when a
	 * session is created and on each successful read, so a read at 10:15 pushes the expiry to
	 * 11:15.
	 */
	private static final int SESSION_TIMEOUT_MINUTES = 60;

	/**
	 * Shared by all instances and calls; it supplies the random part of new session ids.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();

	/**
	 * The row does not store the iteration count, so changing this makes every existing stored
	 * hash stop matching.
	 */
	private static final int PASSWORD_HASH_ITERATIONS = 600_000;

	/**
	 * Derived from the auth table name, so "auth" gives "auth_sessions"; it is concatenated
	 * directly into the session SQL.
	 */
	private final String sessionsTableName;
	private final boolean debug;

	@Autowired
	public AuthDaoInRDS(
			@Value("#{rds.dataSource}") final DataSource dataSource,
			@Value("#{rds.tableNames.auth}") final String tableName,
			final Clock clock) {

		super(dataSource, tableName, clock);

		this.sessionsTableName = tableName + "_sessions";

		// Only the presence of the property is checked, so -Ddebug=false still turns on the
		// console output in getUsernameBySessionId.
		debug = System.getProperty("debug") != null;
	}

	/**
	 * PBKDF2 with HMAC-SHA256 over the password and the salt; the result is 64 lowercase hex
	 * characters.
	 */
	private static String hashPassword(final String passwordSalt, final String password) {

		try {
			// A 256-bit key is 32 bytes, which hex-encode to 64 characters; the salt's UTF-8 bytes
			// are used as the PBKDF2 salt.
			return Hex.encodeHexString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256") //
					.generateSecret(new PBEKeySpec(password.toCharArray(), passwordSalt.getBytes(UTF_8), //
							PASSWORD_HASH_ITERATIONS, 256)) //
					.getEncoded());

		} catch (final GeneralSecurityException e) {
			// Raised only if the algorithm is unavailable or the key spec is rejected; wrapping it
			// lets callers declare just SQLException and IOException.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void setUserPassword(final String username, final String password) throws SQLException, IOException {

		checkNotNull(username, "username");
		checkNotNull(password, "password");

		// A new salt on every call means that setting the same password twice stores different
		// hashes.
		final String passwordSalt = randomAlphanumeric(20);

		final String passwordHash = hashPassword(passwordSalt, password);

		try (final Connection cxn = getConnection()) {

			int updated;

			try (final PreparedStatement stmt = cxn
					.prepareStatement("UPDATE " + tableName
							+ " SET password_salt = ?, password_hash = ? WHERE username = ?")) {

				setString(stmt, 1, passwordSalt);
				setString(stmt, 2, passwordHash);
				setString(stmt, 3, username);

				updated = stmt.executeUpdate();
			}

			// Zero rows updated means the username has no row yet, so a row is inserted with the
			// same salt and hash computed above.
			if (updated == 0) {

				try (final PreparedStatement stmt = cxn
						.prepareStatement("INSERT INTO " + tableName
								+ " (username, password_salt, password_hash) VALUES (?, ?, ?)")) {

					setString(stmt, 1, username);
					setString(stmt, 2, passwordSalt);
					setString(stmt, 3, passwordHash);

					stmt.executeUpdate();
				}
			}
		}
	}

	@Override
	public void removeUserPassword(final String username) throws SQLException, IOException {

		checkNotNull(username, "username");

		try (final Connection cxn = getConnection()) {

			try (final PreparedStatement stmt = cxn.prepareStatement("DELETE FROM " + tableName + " WHERE username = ?")) {

				setString(stmt, 1, username);

				// Deletes every row for the username and does nothing if there is none.
				stmt.executeUpdate();
			}
		}
	}

	@Nullable
	@Override
	public String getUsernameByAuthorization(final String authorization, final DateTime updatedAt)
			throws SQLException, IOException {

		checkNotNull(authorization, "authorization");
		checkNotNull(updatedAt, "updatedAt");

		return null;
	}

	@Nullable
	@Override
	public String getUsernameBySessionId(final String userSessionId, final DateTime updatedAt)
			throws SQLException, IOException {

		checkNotNull(userSessionId, "userSessionId");
		checkNotNull(updatedAt, "updatedAt");

		// Used only for the elapsed-time line printed in debug mode.
		final long startMs = System.currentTimeMillis();

		if (debug) {
			System.out.println(AuthDaoInRDS.class.getSimpleName() + ".getUsernameBySessionId(), userSessionId: "
					+ userSessionId + "...");
		}

		final String username;

		try (final Connection cxn = getConnection()) {

			// 1. Update the `updated_at`:

			try (final PreparedStatement stmt = cxn.prepareStatement(
					"UPDATE " + sessionsTableName + " SET updated_at = ? WHERE user_session_id = ? AND expired_at IS NULL")) {

				// Step 1 touches only unexpired rows, so zero rows means the id is unknown or the
				// session was already expired.
				setDateTime(stmt, 1, updatedAt);
				setString(stmt, 2, userSessionId);

				final int updated = stmt.executeUpdate();

				if (updated == 0) {

					return null; // No session found.
				}
			}

			// 2. Expires the session:

			try (final PreparedStatement stmt = cxn.prepareStatement("UPDATE " + sessionsTableName
					+ " SET expired_at = ? WHERE user_session_id = ? AND updated_at >= expires_at")) {

				// Compares the updated_at just written against expires_at: with an expiry of
				// 11:00, a read at 11:00 or later stamps expired_at with the read time and returns
				// null.
				setDateTime(stmt, 1, updatedAt);
				setString(stmt, 2, userSessionId);

				final int updated = stmt.executeUpdate();

				if (updated != 0) {

					return null; // Session was expired.
				}
			}

			// 3. Extend the timeout:

			try (final PreparedStatement stmt = cxn.prepareStatement(
					"UPDATE " + sessionsTableName + " SET expires_at = ? WHERE user_session_id = ? AND expired_at IS NULL")) {

				// Slides the expiry to the read time plus 60 minutes, so a read at 10:30 sets
				// 11:30.
				setDateTime(stmt, 1, updatedAt.plusMinutes(SESSION_TIMEOUT_MINUTES));
				setString(stmt, 2, userSessionId);

				final int updated = stmt.executeUpdate();

				if (updated == 0) {

					return null; // No session found. Probably already expired.
				}
			}

			// 4. retrieve the user name:

			try (final PreparedStatement stmt = cxn.prepareStatement(
					"SELECT username " +
					"FROM " + sessionsTableName + " " +
					"WHERE user_session_id = ? AND expired_at IS NULL")) {

				// A row expired by another call between the steps makes this query find nothing
				// and return null.
				setString(stmt, 1, userSessionId);

				try (final ResultSet rs = stmt.executeQuery()) {

					if (!rs.next()) {

						return null;
					}

					username = getString(rs, 1);
				}
			}
		}

		final long elapsedMs = System.currentTimeMillis() - startMs;

		if (debug) {
			System.out.println(
					AuthDaoInRDS.class.getSimpleName() + ".getUsernameBySessionId(), elapsedMs: " + elapsedMs);
		}

		// The early null returns above skip the debug timing line.
		return username;
	}

	@Override
	public boolean isValidUserPassword(final String username, final String password) throws SQLException, IOException {

		checkNotNull(username, "username");
		checkNotNull(password, "password");

		try (final Connection cxn = getConnection()) {

			// A set, so that a salt stored on several rows for the username is hashed only once.
			final Set<String> passwordSalts = Sets.newHashSet();

			try (final PreparedStatement stmt = cxn
					.prepareStatement("SELECT password_salt FROM " + tableName + " WHERE username = ?")) {

				setString(stmt, 1, username);

				try (final ResultSet rs = stmt.executeQuery()) {

					while (rs.next()) {

						final String passwordSalt = rs.getString(1);

						passwordSalts.add(passwordSalt);
					}
				}
			}

			try (final PreparedStatement stmt = cxn.prepareStatement("SELECT 1 FROM " + tableName
					+ " WHERE username = ? AND password_salt = ? AND password_hash = ?")) {

				// JDBC keeps parameter values across executions, so the username is bound once and
				// only the salt and hash change per attempt.
				setString(stmt, 1, username);

				// Each salt rehashes the candidate password and looks for a row with that salt and
				// hash, and the first match returns true; with no rows for the username the loop
				// never runs and the result is false.
				for (final String passwordSalt : passwordSalts) {

					setString(stmt, 2, passwordSalt);

					final String passwordHash = hashPassword(passwordSalt, password);

					setString(stmt, 3, passwordHash);

					try (final ResultSet rs = stmt.executeQuery()) {

						if (rs.next()) {

							return true;
						}
					}
				}
			}
		}

		return false;
	}

	@Override
	public UserSessionDto newUserSession(final String username, final DateTime createdAt)
			throws SQLException, IOException {

		checkNotNull(username, "username");
		checkNotNull(createdAt, "createdAt");

		// The new session expires 60 minutes after createdAt, and updated_at starts equal to
		// createdAt.
		final DateTime expiresAt = createdAt.plusMinutes(SESSION_TIMEOUT_MINUTES);

		MutableUserSessionDto dto;

		try (final Connection cxn = getConnection()) {

			try (final PreparedStatement stmt = cxn
					.prepareStatement("INSERT INTO " + sessionsTableName + " (" //
							+ "user_session_id, username, " //
							+ "created_at, updated_at, expires_at" //
							+ ") VALUES (?, ?, ?, ?, ?)")) {

				// Parameters 2 to 5 are bound once before the retry loop; each attempt changes
				// only the id in parameter 1.
				setString(stmt, 2, username);
				setDateTime(stmt, 3, createdAt);
				setDateTime(stmt, 4, createdAt);
				setDateTime(stmt, 5, expiresAt);

				final String userSessionId = retryUntil(4000L, 0L, () -> {

					// Ids have the form "S-", then the current epoch milliseconds, then "-", then
					// 20 letters and digits drawn from SECURE_RANDOM.
					final String newSessionId = "S-" + currentTimeMillis() + "-"
							+ RandomStringUtils.random(20, 0, 0, true, true, null, SECURE_RANDOM);

					try {
						setString(stmt, 1, newSessionId);

						stmt.executeUpdate();

						return newSessionId;

					} catch (final SQLIntegrityConstraintViolationException e) {

						// --- UNIQUE CONSTRAINT VIOLATION ---

						return null; // null: retry with another id.

					} catch (final SQLException e) {
						// PostgreSQL reports a duplicate key as a plain SQLException, so the
						// inherited check recognises it; any other SQL error propagates and ends
						// the retry.
						if (isPSQLUniqueViolation(e)) {

							// --- UNIQUE CONSTRAINT VIOLATION --- (PostgreSQL)

							return null; // null: retry with another id.
						}

						throw e;
					}
				});

				// The DTO is built from the inputs instead of being re-read, and expiredAt stays
				// unset.
				dto = DataBeans.instantiate(MutableUserSessionDto.class)

						.setUserSessionId(userSessionId).setUsername(username).setCreatedAt(createdAt)
						.setUpdatedAt(createdAt).setExpiresAt(expiresAt);
			}
		}

		return dto;
	}

	@Nullable
	@Override
	public UserSessionDto getUserSession(final String userSessionId, final DateTime updatedAt)
			throws SQLException, IOException {

		checkNotNull(userSessionId, "userSessionId");
		checkNotNull(updatedAt, "updatedAt");

		try (final Connection cxn = getConnection()) {

			// Turning off auto-commit makes the expire, extend and read steps commit together at
			// the end.
			cxn.setAutoCommit(false);

			try (final PreparedStatement stmt = cxn.prepareStatement("UPDATE " + sessionsTableName
					+ " SET updated_at = ?, expired_at = ? "
					+ "WHERE user_session_id = ? AND ? >= expires_at AND expired_at IS NULL")) {

				// The fourth parameter is the supplied time rather than the stored updated_at, so
				// a call at or after expires_at sets both updated_at and expired_at to that time.
				setDateTime(stmt, 1, updatedAt);
				setDateTime(stmt, 2, updatedAt);
				setString(stmt, 3, userSessionId);
				setDateTime(stmt, 4, updatedAt);

				stmt.executeUpdate();
			}

			// Runs only on rows still unexpired, so a session expired by the previous statement is
			// not extended: with an expiry of 11:00, a call at 11:05 leaves expiredAt at 11:05,
			// while a call at 10:30 moves the expiry to 11:30.
			try (final PreparedStatement stmt = cxn.prepareStatement("UPDATE " + sessionsTableName
					+ " SET updated_at = ?, expires_at = ? " + "WHERE user_session_id = ? AND expired_at IS NULL")) {

				setDateTime(stmt, 1, updatedAt);
				setDateTime(stmt, 2, updatedAt.plusMinutes(SESSION_TIMEOUT_MINUTES));
				setString(stmt, 3, userSessionId);

				stmt.executeUpdate();
			}

			final UserSessionDto dto;

			try (final PreparedStatement stmt = cxn.prepareStatement(
					"SELECT user_session_id, username, created_at, updated_at, expires_at, expired_at " + //
							"FROM " + sessionsTableName + " WHERE user_session_id = ?")) {

				// The select ignores expired_at, so expired sessions are returned too; the result
				// is null only when the id is unknown.
				setString(stmt, 1, userSessionId);

				try (final ResultSet rs = stmt.executeQuery()) {

					if (!rs.next()) {
						return null;
					}

					dto = resultSet2UserSessionDto(rs);
				}
			}

			cxn.commit();

			return dto;
		}
	}

	@Override
	public void terminateSession(final String userSessionId, @Nullable final DateTime updatedAt,
			final DateTime expiredAt) throws SQLException, IOException {

		checkNotNull(userSessionId, "userSessionId");
		checkNotNull(expiredAt, "expiredAt");

		try (final Connection cxn = getConnection()) {

			// When updatedAt is null, updated_at is left as it was.
			if (updatedAt != null) {

				try (final PreparedStatement stmt = cxn
						.prepareStatement("UPDATE " + sessionsTableName + " SET updated_at = ?, expired_at = ? "
								+ "WHERE user_session_id = ? AND expired_at IS NULL")) {

					// The expired_at IS NULL condition keeps the first termination time, so
					// repeated calls change nothing.
					setDateTime(stmt, 1, updatedAt);
					setDateTime(stmt, 2, expiredAt);
					setString(stmt, 3, userSessionId);

					stmt.executeUpdate();
				}
			} else {

				try (final PreparedStatement stmt = cxn.prepareStatement("UPDATE " + sessionsTableName
						+ " SET expired_at = ? " + "WHERE user_session_id = ? AND expired_at IS NULL")) {

					setDateTime(stmt, 1, expiredAt);
					setString(stmt, 2, userSessionId);

					stmt.executeUpdate();
				}
			}
		}
	}

	@Nullable
	@Override
	public DateTime getLastActiveAt(final String username) throws SQLException, IOException {

		checkNotNull(username, "username");

		try (final Connection cxn = getConnection()) {

			// MAX returns one row even when no username matches, with a SQL NULL value, so the
			// rs.next() check is only a guard.
			try (final PreparedStatement stmt = cxn
					.prepareStatement("SELECT MAX(last_active_at) FROM " + tableName + " WHERE username = ?")) {

				setString(stmt, 1, username);

				try (final ResultSet rs = stmt.executeQuery()) {

					if (!rs.next()) {
						return null;
					}

					return getDateTime(rs, 1);
				}
			}
		}
	}

	/**
	 * Columns are read by name, so the select may list them in any order, but it must include all
	 * six.
	 */
	private static UserSessionDto resultSet2UserSessionDto(final ResultSet rs) throws SQLException {

		return DataBeans.instantiate(MutableUserSessionDto.class)

				.setUserSessionId(getString(rs, "user_session_id")).setUsername(getString(rs, "username"))
				.setCreatedAt(getDateTime(rs, "created_at")).setUpdatedAt(getDateTime(rs, "updated_at"))
				.setExpiresAt(getDateTime(rs, "expires_at")).setExpiredAt(getDateTime(rs, "expired_at"));
	}

	@Override
	public UserSessionsDto getUserSessions(final UserSessionsDtoQuery query) throws SQLException, IOException {

		checkNotNull(query, "query");

		// The query's filtering becomes a WHERE fragment that is reused unchanged by both
		// statements below and stored on the result.
		final String sqlWhereClause = SqlWhereClause.build(query.getFiltering(), Field.class) //
				.getSQL(" WHERE");

		final MutableUserSessionsDto sessions = DataBeans.instantiate(MutableUserSessionsDto.class)

				.setSqlWhereClause(sqlWhereClause);

		// Sorting and paging apply only to the row query, not to the count.
		final String orderDirective = toSQLOrderByDirective(query.getSortBys());
		final String limitClause = toSQLLimitClause(query.getStart(), query.getLimit());

		int total;

		try (final Connection cxn = getConnection()) {
			// The count uses only the WHERE fragment, so total counts every matching session while
			// the results hold one page of them.
			try (final PreparedStatement stmt = cxn.prepareStatement("SELECT COUNT(1) FROM " + sessionsTableName //
					+ sqlWhereClause)) {

				try (final ResultSet rs = stmt.executeQuery()) {
					if (!rs.next()) {
						// COUNT always returns a single row, so this exception marks a result that
						// cannot occur in normal use.
						throw new IllegalStateException();
					}

					total = getInt(rs, 1);
				}
			}

			try (final PreparedStatement stmt = cxn
					.prepareStatement("SELECT user_session_id, username, created_at, updated_at, expires_at, expired_at FROM "
							+ sessionsTableName //
							+ sqlWhereClause //
							+ orderDirective //
							+ limitClause)) {

				try (final ResultSet rs = stmt.executeQuery()) {
					while (rs.next()) {

						final UserSessionDto session = resultSet2UserSessionDto(rs);

						// Rows are added in the order given by the ORDER BY directive, limited by
						// the start and limit clause.
						sessions.addToResults(session);
					}
				}
			}
		}

		return sessions.setTotal(total);
	}
}
