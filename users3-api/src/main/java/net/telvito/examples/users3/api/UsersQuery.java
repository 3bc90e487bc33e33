/*
 * Describes a query over users: an optional filtering, sort orders, expansions, and a nullable
 * start and limit, each set through a setter that returns UsersQuery for chaining.
 */
package net.telvito.examples.users3.api;

import javax.annotation.Nullable;

import net.telvito.commons3.api.EntitiesQuery;
import net.telvito.examples.users3.query.UserFiltering;

public interface UsersQuery extends EntitiesQuery<UserFiltering, UserFiltering.Field> {

	/**
	 * Pairs each sortable user field with a matching _DESC constant.
	 */
	enum SortBy {
		SORT_BY_USERNAME,
		SORT_BY_USERNAME_DESC,
		SORT_BY_ROLE,
		SORT_BY_ROLE_DESC,
		SORT_BY_ENABLED,
		SORT_BY_ENABLED_DESC,
		SORT_BY_CREATED_AT,
		SORT_BY_CREATED_AT_DESC,
		SORT_BY_UPDATED_AT,
		SORT_BY_UPDATED_AT_DESC,
		SORT_BY_LAST_ACTIVE_AT,
		SORT_BY_LAST_ACTIVE_AT_DESC,
		SORT_BY_REVISION,
		SORT_BY_REVISION_DESC,
	}

	/**
	 * Declares no members, so getExpands returns arrays of this empty type.
	 */
	interface Expand {
	}

	@Override
	SortBy[] getSortBys();

	@Override
	Expand[] getExpands();

	UsersQuery setFiltering(@Nullable final UserFiltering filtering);

	UsersQuery setSortBys(final SortBy... sortBys);

	UsersQuery setExpands(final Expand... expands);

	UsersQuery setStart(@Nullable final Integer start);

	UsersQuery setLimit(@Nullable final Integer limit);
}
