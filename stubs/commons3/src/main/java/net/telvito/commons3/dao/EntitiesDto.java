/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.dao;

import javax.annotation.Nullable;

public interface EntitiesDto<T> {

	T[] getResults();

	int getTotal();

	@Nullable
	String getSqlWhereClause();
}
