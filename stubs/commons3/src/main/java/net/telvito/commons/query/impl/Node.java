/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons.query.impl;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.telvito.commons.query.Filtering;
import net.telvito.commons.query.Filtering.Field.Spec;

/**
 * One node of a filter tree: a leaf (field op value) or an AND / OR of children.
 */
record Node(Op op, @Nullable Filtering.Field field, @Nullable Object value, List<Node> children) {

	enum Op {

		EQ("=", "eq", "=", "=="), NEQ("<>", "neq", "!=", "<>"), GT(">", "gt", ">"), GTE(">=", "gte", ">="),
		LT("<", "lt", "<"), LTE("<=", "lte", "<="), CONTAINS("LIKE", "contains"),
		DOESNT_CONTAIN("NOT LIKE", "doesntContain"), AND("AND", "and"), OR("OR", "or");

		final String sql;

		final String[] words;

		Op(final String sql, final String... words) {

			this.sql = sql;
			this.words = words;
		}

		@Nullable
		static Op of(final String word) {

			for (final Op op : values()) {
				for (final String w : op.words) {
					if (w.equalsIgnoreCase(word)) {
						return op;
					}
				}
			}
			return null;
		}
	}

	static Spec spec(final Filtering.Field field) {

		try {
			final Spec spec = ((Enum<?>) field).getDeclaringClass().getField(name(field)).getAnnotation(Spec.class);
			if (spec == null) {
				throw new IllegalStateException("No @Spec on field: " + field);
			}
			return spec;
		} catch (final NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}

	static String name(final Filtering.Field field) {

		return ((Enum<?>) field).name();
	}

	/**
	 * Spec.propertyName if set, else the camelCase of the constant name: CREATED_AT → createdAt.
	 */
	static String property(final Filtering.Field field) {

		final String propertyName = spec(field).propertyName();
		if (!propertyName.isEmpty()) {
			return propertyName;
		}
		final StringBuilder sb = new StringBuilder();
		for (final String part : name(field).toLowerCase(Locale.ROOT).split("_")) {
			sb.append(sb.length() == 0 || part.isEmpty() ? part
					: Character.toUpperCase(part.charAt(0)) + part.substring(1));
		}
		return sb.toString();
	}

	static String column(final Filtering.Field field) {

		final String sqlName = spec(field).sqlName();
		return sqlName.isEmpty() ? name(field).toLowerCase(Locale.ROOT) : sqlName;
	}

	@Override
	public String toString() {

		if (field == null) {
			return children.stream().map(Node::toString)
					.collect(Collectors.joining(" " + op.words[0] + " ", "(", ")"));
		}
		final String v = value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
		final boolean bare = !(value instanceof String) || v.matches("[^\\s()'\"=!<>]+");
		return name(field).toLowerCase(Locale.ROOT) + " " + op.words[0] + " "
				+ (bare ? v : v.contains("'") ? '"' + v + '"' : "'" + v + "'");
	}
}
