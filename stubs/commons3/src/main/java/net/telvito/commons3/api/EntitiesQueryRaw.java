/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.api;

import javax.annotation.Nullable;

import net.telvito.commons.query.Filtering;

/**
 * A query as the caller sends it, in text: the JSON body of a POST search.
 */
public interface EntitiesQueryRaw<F extends Filtering<FF>, FF extends Filtering.Field> {

	@Nullable
	String getQ();

	@Nullable
	String getSort();

	@Nullable
	Integer getStart();

	@Nullable
	Integer getLimit();

	@Nullable
	String getExpand();
}
