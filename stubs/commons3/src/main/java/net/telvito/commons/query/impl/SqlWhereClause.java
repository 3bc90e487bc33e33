/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons.query.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.telvito.commons.query.Filtering;
import net.telvito.commons.query.impl.Node.Op;

import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;

/**
 * The SQL condition for a filter tree, with values inlined as quoted literals (PostgreSQL dialect,
 * standard_conforming_strings on).
 */
public final class SqlWhereClause {

	@Nullable
	private final String sql;

	private SqlWhereClause(@Nullable final String sql) {

		this.sql = sql;
	}

	public static SqlWhereClause build(@Nullable final Filtering<?> filtering,
			final Class<? extends Filtering.Field> fieldClass) {

		checkNotNull(fieldClass, "fieldClass");

		return new SqlWhereClause(filtering == null ? null : sql(FilteringsFactory.node(filtering), fieldClass));
	}

	/**
	 * "" when there is no filtering, else prefix + " " + the condition, e.g. getSQL(" WHERE").
	 */
	public String getSQL(final String prefix) {

		return sql == null ? "" : prefix + " " + sql;
	}

	private static String sql(final Node node, final Class<? extends Filtering.Field> fieldClass) {

		if (node.op() == Op.AND || node.op() == Op.OR) {
			return node.children().stream().map(child -> sql(child, fieldClass))
					.collect(Collectors.joining(" " + node.op().sql + " ", "(", ")"));
		}
		checkArgument(fieldClass.isInstance(node.field()), "Field %s is not a %s", node.field(), fieldClass);
		final Object value = node.value();
		final String literal;
		if (node.op() == Op.CONTAINS || node.op() == Op.DOESNT_CONTAIN) {
			literal = quote("%" + value.toString().replaceAll("([\\\\%_])", "\\\\$1") + "%");
		} else if (value instanceof Number) {
			literal = value.toString();
		} else if (value instanceof Boolean) {
			literal = (Boolean) value ? "TRUE" : "FALSE";
		} else if (value instanceof Enum) {
			literal = quote(((Enum<?>) value).name());
		} else if (value instanceof ReadableInstant) {
			// ISO-8601 with millis and offset, e.g. 2019-03-04T00:00:00.000Z, read as a timestamptz
			final ReadableInstant instant = (ReadableInstant) value;
			literal = quote(new DateTime(instant.getMillis(), instant.getZone()).toString());
		} else {
			literal = quote(value.toString());
		}
		return Node.column(node.field()) + " " + node.op().sql + " " + literal;
	}

	private static String quote(final String s) {

		return "'" + s.replace("'", "''") + "'";
	}
}
