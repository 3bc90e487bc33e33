/*
 * Describes a paged, filtered and sorted lookup of users, which UsersDao.getUsers accepts. The
 * caller sets the filtering, the sort orders, the expanded fields, and the start and limit on one
 * object. Each setter returns the query, so calls chain.
 */
package net.telvito.examples.users3.dao;

import javax.annotation.Nullable;

import net.telvito.commons3.dao.EntitiesDtoQuery;
import net.telvito.examples.users3.query.UserFiltering;

public interface UsersDtoQuery extends EntitiesDtoQuery<UserFiltering, UserFiltering.Field> {

	@Override
	@Nullable
	UserFiltering getFiltering();

	@Override
	UsersDtoQuery setFiltering(@Nullable UserFiltering filtering);

	/**
	 * Sortable user columns, each with a _DESC counterpart that reverses the order.
	 */
	static enum SortBy implements EntitiesDtoQuery.SortBy {

		SORT_BY_USERNAME, SORT_BY_USERNAME_DESC,

		SORT_BY_ROLENAME,

		SORT_BY_ROLENAME_DESC,

		SORT_BY_ENABLED,

		SORT_BY_ENABLED_DESC,

		SORT_BY_CREATED_AT,

		SORT_BY_CREATED_AT_DESC,

		SORT_BY_UPDATED_AT,

		SORT_BY_UPDATED_AT_DESC,

		SORT_BY_LAST_ACTIVE_AT,

		SORT_BY_LAST_ACTIVE_AT_DESC,

		SORT_BY_REVISION, SORT_BY_REVISION_DESC;

		private final String sqlField;

		public String toSqlField() {
			return sqlField;
		}

		private final boolean isDesc;

		public boolean isDesc() {
			return isDesc;
		}

		/**
		 * The SQL field and the direction both come from the constant's name through the
		 * EntitiesDtoQuery.SortBy helpers, so renaming a constant changes its sort.
		 */
		private SortBy() {
			sqlField = EntitiesDtoQuery.SortBy.toSqlField(name());

			isDesc = EntitiesDtoQuery.SortBy.isDesc(name());
		}
	}

	@Override
	SortBy[] getSortBys();

	UsersDtoQuery setSortBys(SortBy... sortBys);

	/**
	 * Picks which user fields results fill in, and EXPAND_ALL sits beside the individual fields.
	 */
	static enum Expand implements EntitiesDtoQuery.Expand {

		EXPAND_ALL,

		EXPAND_USERNAME,

		EXPAND_ROLENAME,

		EXPAND_ENABLED,

		EXPAND_CREATED_AT,

		EXPAND_UPDATED_AT,

		EXPAND_LAST_ACTIVE_AT;
	}

	@Override
	Expand[] getExpands();
	
	UsersDtoQuery setExpands(Expand... expands);

	@Override
	UsersDtoQuery setStart(int start);

	@Override
	UsersDtoQuery setLimit(int limit);
}
