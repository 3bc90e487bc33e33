/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.dao.impl;

import net.telvito.commons3.dao.EntitiesDto;

public interface MutableEntitiesDto<T> extends EntitiesDto<T> {

	MutableEntitiesDto<T> setTotal(int total);

	MutableEntitiesDto<T> addToResults(T result);

	MutableEntitiesDto<T> setSqlWhereClause(String sqlWhereClause);
}
