package net.telvito.examples.users3.dao.impl;

import java.lang.reflect.Method;
import java.util.Comparator;

import net.telvito.commons3.dao.EntitiesDtoQuery;
import net.telvito.examples.users3.dao.UserDto;
import net.telvito.examples.users3.dao.UserSessionDto;
import net.telvito.examples.users3.dao.UserSessionsDtoQuery;
import net.telvito.examples.users3.dao.UsersDtoQuery;

import com.google.common.base.CaseFormat;

/**
 * Orders DTOs by the given sorts, the first one first: each sort reads the getter of its column
 * (SORT_BY_LAST_ACTIVE_AT: getLastActiveAt), a null value before any other, and _DESC reverses it.
 * The role is held as its name, so it sorts as text.
 */
abstract class Comparators {

	static Comparator<UserDto> get(final UsersDtoQuery.SortBy[] sortBys) {

		return get(UserDto.class, sortBys);
	}

	static Comparator<UserSessionDto> get(final UserSessionsDtoQuery.SortBy[] sortBys) {

		return get(UserSessionDto.class, sortBys);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static <T> Comparator<T> get(final Class<T> type, final EntitiesDtoQuery.SortBy[] sortBys) {

		Comparator<T> comparator = (a, b) -> 0;

		for (final EntitiesDtoQuery.SortBy sortBy : sortBys) {

			final Method getter = getter(type, CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, sortBy.toSqlField()));

			final Comparator<T> key = Comparator.comparing(dto -> (Comparable) invoke(getter, dto), //
					Comparator.nullsFirst(Comparator.naturalOrder()));

			comparator = comparator.thenComparing(sortBy.isDesc() ? key.reversed() : key);
		}

		return comparator;
	}

	private static Method getter(final Class<?> type, final String property) {

		try {
			return type.getMethod("get" + property);
		} catch (final NoSuchMethodException e) {
			try {
				return type.getMethod("is" + property);
			} catch (final NoSuchMethodException e2) {
				throw new IllegalArgumentException("No getter for: " + property, e2);
			}
		}
	}

	private static Object invoke(final Method getter, final Object dto) {

		try {
			return getter.invoke(dto);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(getter.toString(), e);
		}
	}
}
