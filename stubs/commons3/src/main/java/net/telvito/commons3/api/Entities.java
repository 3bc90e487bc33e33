/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.api;

import javax.annotation.Nullable;

public interface Entities<T> {

	T[] getResults();

	int getStart();

	int getLimit();

	int getSize();

	int getTotal();

	int getTookMs();

	@Nullable
	String getSqlWhereClause();
}
