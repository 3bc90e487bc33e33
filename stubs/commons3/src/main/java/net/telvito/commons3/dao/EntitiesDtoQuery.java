/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.dao;

import java.util.Locale;

import javax.annotation.Nullable;

import net.telvito.commons.query.Filtering;

import org.apache.commons.lang3.StringUtils;

public interface EntitiesDtoQuery<F extends Filtering<FF>, FF extends Filtering.Field> {

	@Nullable
	F getFiltering();

	EntitiesDtoQuery<F, FF> setFiltering(@Nullable F filtering);

	/**
	 * Implemented by enums named SORT_BY_COLUMN or SORT_BY_COLUMN_DESC.
	 */
	interface SortBy {

		String toSqlField();

		boolean isDesc();

		/**
		 * "SORT_BY_CREATED_AT_DESC" → "created_at"
		 */
		static String toSqlField(final String name) {

			return StringUtils.removeEnd(StringUtils.removeStart(name, "SORT_BY_"), "_DESC").toLowerCase(Locale.ENGLISH);
		}

		/**
		 * "SORT_BY_CREATED_AT_DESC" → true
		 */
		static boolean isDesc(final String name) {

			return name.endsWith("_DESC");
		}
	}

	interface Expand {
	}

	SortBy[] getSortBys();

	Expand[] getExpands();

	int getStart();

	int getLimit();

	EntitiesDtoQuery<F, FF> setStart(int start);

	EntitiesDtoQuery<F, FF> setLimit(int limit);
}
