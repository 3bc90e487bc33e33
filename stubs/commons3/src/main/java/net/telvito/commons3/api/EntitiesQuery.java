/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.api;

import javax.annotation.Nullable;

import net.telvito.commons.query.Filtering;

public interface EntitiesQuery<F extends Filtering<FF>, FF extends Filtering.Field> {

	@Nullable
	F getFiltering();

	Enum<?>[] getSortBys();

	Object[] getExpands();

	@Nullable
	Integer getStart();

	@Nullable
	Integer getLimit();
}
