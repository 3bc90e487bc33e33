/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.core;

import javax.annotation.Nullable;

import net.telvito.commons3.api.Entities;

public interface MutableEntities<T> extends Entities<T> {

	MutableEntities<T> addToResults(T result);

	MutableEntities<T> setStart(int start);

	MutableEntities<T> setLimit(int limit);

	MutableEntities<T> setSize(int size);

	MutableEntities<T> setTotal(int total);

	MutableEntities<T> setTookMs(int tookMs);

	MutableEntities<T> setSqlWhereClause(@Nullable String sqlWhereClause);
}
