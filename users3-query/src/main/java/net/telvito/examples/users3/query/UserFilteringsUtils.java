/*
 * Gives static entry points for building user filters without holding a UserFilterings instance.
 * Each method asks FilteringsFactory.instantiate for an implementation of that interface on every
 * call, delegates to the matching method and returns its result unchanged. There are two routes:
 * parse turns a text expression into a UserFiltering, and buildSqlWhereClause parses the
 * expression and then converts the result into a SqlWhereClause. The remaining methods mirror the
 * interface overloads one to one.
 */
package net.telvito.examples.users3.query;

import static net.telvito.commons.query.impl.FilteringsFactory.instantiate;

import net.telvito.commons.query.FilterSyntaxException;
import net.telvito.commons.query.impl.SqlWhereClause;
import net.telvito.examples.shared3.Role;

import org.joda.time.DateTime;

/**
 * The class is declared abstract and has only static members, so callers use it through the class
 * name.
 */
public abstract class UserFilteringsUtils {

	public static UserFiltering parse(final String filterExpression) throws FilterSyntaxException {

		return instantiate(UserFilterings.class).parse(filterExpression);
	}

	/**
	 * Parsing happens first, so a FilterSyntaxException from a malformed expression escapes before
	 * any clause is built. The enum class is passed to SqlWhereClause.build alongside the parsed
	 * filter.
	 */
	public static SqlWhereClause buildSqlWhereClause(final String filterExpression) throws FilterSyntaxException {

		return SqlWhereClause.build(instantiate(UserFilterings.class).parse(filterExpression),
				UserFiltering.Field.class);
	}

	/**
	 * Because there are overloads for String, Role and DateTime, a bare null value is ambiguous
	 * and does not compile. Cast it, for example as (String) null, to choose one overload.
	 */
	public static UserFiltering eq(final UserFiltering.Field field, final String v) {

		return instantiate(UserFilterings.class).eq(field, v);
	}

	public static UserFiltering neq(final UserFiltering.Field field, final String v) {

		return instantiate(UserFilterings.class).neq(field, v);
	}

	public static UserFiltering contains(final UserFiltering.Field field, final String v) {

		return instantiate(UserFilterings.class).contains(field, v);
	}

	public static UserFiltering doesntContain(final UserFiltering.Field field, final String v) {

		return instantiate(UserFilterings.class).doesntContain(field, v);
	}

	public static UserFiltering eq(final UserFiltering.Field field, final Role v) {

		return instantiate(UserFilterings.class).eq(field, v);
	}

	public static UserFiltering neq(final UserFiltering.Field field, final Role v) {

		return instantiate(UserFilterings.class).neq(field, v);
	}

	/**
	 * A byte, short or char argument widens to this int overload. A long argument matches no
	 * overload and is rejected at compile time.
	 */
	public static UserFiltering eq(final UserFiltering.Field field, final int v) {

		return instantiate(UserFilterings.class).eq(field, v);
	}

	public static UserFiltering neq(final UserFiltering.Field field, final int v) {

		return instantiate(UserFilterings.class).neq(field, v);
	}

	public static UserFiltering gt(final UserFiltering.Field field, final int v) {

		return instantiate(UserFilterings.class).gt(field, v);
	}

	public static UserFiltering gte(final UserFiltering.Field field, final int v) {

		return instantiate(UserFilterings.class).gte(field, v);
	}

	public static UserFiltering lt(final UserFiltering.Field field, final int v) {

		return instantiate(UserFilterings.class).lt(field, v);
	}

	public static UserFiltering lte(final UserFiltering.Field field, final int v) {

		return instantiate(UserFilterings.class).lte(field, v);
	}

	public static UserFiltering eq(final UserFiltering.Field field, final boolean v) {

		return instantiate(UserFilterings.class).eq(field, v);
	}

	public static UserFiltering neq(final UserFiltering.Field field, final boolean v) {

		return instantiate(UserFilterings.class).neq(field, v);
	}

	public static UserFiltering eq(final UserFiltering.Field field, final DateTime v) {

		return instantiate(UserFilterings.class).eq(field, v);
	}

	public static UserFiltering gt(final UserFiltering.Field field, final DateTime v) {

		return instantiate(UserFilterings.class).gt(field, v);
	}

	public static UserFiltering gte(final UserFiltering.Field field, final DateTime v) {

		return instantiate(UserFilterings.class).gte(field, v);
	}

	public static UserFiltering lt(final UserFiltering.Field field, final DateTime v) {

		return instantiate(UserFilterings.class).lt(field, v);
	}

	public static UserFiltering lte(final UserFiltering.Field field, final DateTime v) {

		return instantiate(UserFilterings.class).lte(field, v);
	}
}
