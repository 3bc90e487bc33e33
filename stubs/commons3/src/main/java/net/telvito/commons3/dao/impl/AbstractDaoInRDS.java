/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.dao.impl;

import static com.google.common.base.Preconditions.checkNotNull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import net.telvito.commons3.dao.EntitiesDtoQuery;
import net.telvito.commons3.utils.Clock;

import org.joda.time.DateTime;

public abstract class AbstractDaoInRDS extends AbstractDao {

	private final DataSource dataSource;

	protected final String tableName;

	protected AbstractDaoInRDS(final DataSource dataSource, final String tableName, final Clock clock) {

		super(clock);

		this.dataSource = checkNotNull(dataSource, "dataSource");
		this.tableName = checkNotNull(tableName, "tableName");
	}

	protected final Connection getConnection() throws SQLException {

		return dataSource.getConnection();
	}

	protected static void setString(final PreparedStatement stmt, final int index, @Nullable final String value)
			throws SQLException {

		stmt.setString(index, value);
	}

	protected static void setDateTime(final PreparedStatement stmt, final int index, @Nullable final DateTime value)
			throws SQLException {

		if (value == null) {
			stmt.setNull(index, Types.TIMESTAMP);
		} else {
			stmt.setTimestamp(index, new Timestamp(value.getMillis()));
		}
	}

	protected static String getString(final ResultSet rs, final int index) throws SQLException {

		return rs.getString(index);
	}

	protected static String getString(final ResultSet rs, final String column) throws SQLException {

		return rs.getString(column);
	}

	protected static int getInt(final ResultSet rs, final int index) throws SQLException {

		return rs.getInt(index);
	}

	@Nullable
	protected static DateTime getDateTime(final ResultSet rs, final int index) throws SQLException {

		return toDateTime(rs.getTimestamp(index));
	}

	@Nullable
	protected static DateTime getDateTime(final ResultSet rs, final String column) throws SQLException {

		return toDateTime(rs.getTimestamp(column));
	}

	@Nullable
	private static DateTime toDateTime(@Nullable final Timestamp timestamp) {

		return timestamp == null ? null : new DateTime(timestamp.getTime());
	}

	/**
	 * PostgreSQL's SQLSTATE for unique_violation.
	 */
	protected static boolean isPSQLUniqueViolation(final SQLException e) {

		return "23505".equals(e.getSQLState());
	}

	/**
	 * " ORDER BY created_at DESC, username", or "" when there is no sort.
	 */
	protected static String toSQLOrderByDirective(@Nullable final EntitiesDtoQuery.SortBy[] sortBys) {

		if (sortBys == null || sortBys.length == 0) {
			return "";
		}

		final StringBuilder sb = new StringBuilder(" ORDER BY ");

		for (int i = 0; i < sortBys.length; ++i) {
			sb.append(i == 0 ? "" : ", ").append(sortBys[i].toSqlField()).append(sortBys[i].isDesc() ? " DESC" : "");
		}

		return sb.toString();
	}

	protected static String toSQLLimitClause(final int start, final int limit) {

		return " LIMIT " + limit + " OFFSET " + start;
	}
}
