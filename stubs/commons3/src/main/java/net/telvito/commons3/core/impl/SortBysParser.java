/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.core.impl;

import static com.google.common.base.Preconditions.checkNotNull;

import java.lang.reflect.Array;
import java.util.Locale;

import net.telvito.commons3.api.exception.InvalidQueryFilteringException;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses sort text such as "+created_at", "-created_at,username" or "created_at_desc" into the
 * SORT_BY_ constants, in the order given. An unknown name is an InvalidQueryFilteringException.
 */
public final class SortBysParser<T extends Enum<T>> {

	private final Class<T> type;
	private final T[] values;

	public SortBysParser(final Class<T> type, final T[] values) {

		this.type = checkNotNull(type, "type");
		this.values = checkNotNull(values, "values");
	}

	public T[] parse(final String sort) throws InvalidQueryFilteringException {

		final String[] items = StringUtils.split(checkNotNull(sort, "sort"), ',');

		@SuppressWarnings("unchecked")
		final T[] sortBys = (T[]) Array.newInstance(type, items.length);

		for (int i = 0; i < items.length; ++i) {

			String name = items[i].trim().toUpperCase(Locale.ENGLISH);

			if (name.startsWith("-")) {
				name = name.substring(1) + "_DESC";
			} else if (name.startsWith("+")) {
				name = name.substring(1);
			}

			sortBys[i] = find("SORT_BY_" + name.trim());
		}

		return sortBys;
	}

	private T find(final String name) throws InvalidQueryFilteringException {

		for (final T value : values) {
			if (value.name().equals(name)) {
				return value;
			}
		}

		throw new InvalidQueryFilteringException("Unknown sort: " + name);
	}
}
