/*
 * Lists the typed factory methods that build a single-field user filter, with one overload set per
 * value type used in the field specs. The value's static type picks the overload at compile time.
 */
package net.telvito.examples.users3.query;

import net.telvito.commons.query.Filterings;
import net.telvito.examples.shared3.Role;

import org.joda.time.DateTime;

public interface UserFilterings extends Filterings<UserFiltering, UserFiltering.Field> {

	/**
	 * Nothing in these signatures ties the field to a spec of the matching type, so the caller
	 * must pair, for example, USERNAME with a String value.
	 */
	UserFiltering eq(final UserFiltering.Field field, final String v);

	UserFiltering neq(final UserFiltering.Field field, final String v);

	UserFiltering contains(final UserFiltering.Field field, final String v);

	UserFiltering doesntContain(final UserFiltering.Field field, final String v);

	/**
	 * Role and boolean values get only eq and neq, while int gets the full set of ordering
	 * operators.
	 */
	UserFiltering eq(final UserFiltering.Field field, final Role v);

	UserFiltering neq(final UserFiltering.Field field, final Role v);

	UserFiltering eq(final UserFiltering.Field field, final int v);

	UserFiltering neq(final UserFiltering.Field field, final int v);

	UserFiltering gt(final UserFiltering.Field field, final int v);

	UserFiltering gte(final UserFiltering.Field field, final int v);

	UserFiltering lt(final UserFiltering.Field field, final int v);

	UserFiltering lte(final UserFiltering.Field field, final int v);

	UserFiltering eq(final UserFiltering.Field field, final boolean v);

	UserFiltering neq(final UserFiltering.Field field, final boolean v);

	/**
	 * DateTime has eq and the four ordering operators but no neq overload.
	 */
	UserFiltering eq(final UserFiltering.Field field, final DateTime v);

	UserFiltering gt(final UserFiltering.Field field, final DateTime v);

	UserFiltering gte(final UserFiltering.Field field, final DateTime v);

	UserFiltering lt(final UserFiltering.Field field, final DateTime v);

	UserFiltering lte(final UserFiltering.Field field, final DateTime v);
}
