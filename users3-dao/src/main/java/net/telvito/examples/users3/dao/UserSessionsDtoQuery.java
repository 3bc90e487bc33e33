/*
 * Describes a paged, filtered and sorted lookup of user sessions, which AuthDao.getUserSessions
 * accepts. A caller fills one query object with the filtering, the sort orders, the fields to
 * expand, and the start and limit, then passes it in. Each setter returns the query itself, so
 * calls can be chained.
 */
package net.telvito.examples.users3.dao;

import javax.annotation.Nullable;

import net.telvito.commons3.api.UserSessionFiltering;
import net.telvito.commons3.dao.EntitiesDtoQuery;

public interface UserSessionsDtoQuery
		extends EntitiesDtoQuery<UserSessionFiltering, UserSessionFiltering.Field> {

	@Override
	@Nullable
	UserSessionFiltering getFiltering();

	@Override
	UserSessionsDtoQuery setFiltering(@Nullable UserSessionFiltering filtering);

	/**
	 * Each constant stands for one sortable session column, and the _DESC constants sort that
	 * column in reverse.
	 */
	static enum SortBy implements EntitiesDtoQuery.SortBy {

		SORT_BY_USERNAME, SORT_BY_USERNAME_DESC,

		SORT_BY_USER_SESSION_ID,

		SORT_BY_USER_SESSION_ID_DESC,

		SORT_BY_CREATED_AT, SORT_BY_CREATED_AT_DESC,

		SORT_BY_UPDATED_AT, SORT_BY_UPDATED_AT_DESC,

		SORT_BY_EXPIRES_AT, SORT_BY_EXPIRES_AT_DESC,

		SORT_BY_EXPIRED_AT, SORT_BY_EXPIRED_AT_DESC;

		private final String sqlField;

		public String toSqlField() {
			return sqlField;
		}

		private final boolean isDesc;

		public boolean isDesc() {
			return isDesc;
		}

		/**
		 * Both the SQL field and the direction are derived from the constant's name through the
		 * shared EntitiesDtoQuery.SortBy helpers, so renaming a constant changes what it sorts on.
		 */
		private SortBy() {
			sqlField = EntitiesDtoQuery.SortBy.toSqlField(name());

			isDesc = EntitiesDtoQuery.SortBy.isDesc(name());
		}
	}

	@Override
	SortBy[] getSortBys();

	UserSessionsDtoQuery setSortBys(SortBy... sortBys);

	/**
	 * Selects which session fields a result fills in, and EXPAND_ALL sits beside the per-field
	 * choices.
	 */
	static enum Expand implements EntitiesDtoQuery.Expand {

		EXPAND_ALL,

		EXPAND_USERNAME,

		EXPAND_USER_SESSION_ID,

		EXPAND_CREATED_AT,

		EXPAND_UPDATED_AT,

		EXPAND_EXPIRES_AT,

		EXPAND_EXPIRED_AT;
	}

	@Override
	Expand[] getExpands();
	
	UserSessionsDtoQuery setExpands(Expand... expands);

	@Override
	UserSessionsDtoQuery setStart(int start);

	@Override
	UserSessionsDtoQuery setLimit(int limit);
}
