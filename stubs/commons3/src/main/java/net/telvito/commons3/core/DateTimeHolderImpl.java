/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.core;

import static com.google.common.base.Preconditions.checkNotNull;

import javax.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import net.telvito.commons3.types.DateTimeHolder;

import org.joda.time.DateTime;

public final class DateTimeHolderImpl implements DateTimeHolder {

	private final DateTime dateTime;

	private DateTimeHolderImpl(final DateTime dateTime) {

		this.dateTime = checkNotNull(dateTime, "dateTime");
	}

	public static DateTimeHolder toDateTimeHolder(final DateTime dateTime) {

		return new DateTimeHolderImpl(dateTime);
	}

	@Nullable
	public static DateTimeHolder toDateTimeHolderOrNull(@Nullable final DateTime dateTime) {

		return dateTime == null ? null : new DateTimeHolderImpl(dateTime);
	}

	@JsonCreator
	public static DateTimeHolderImpl parse(final String iso) {

		return new DateTimeHolderImpl(new DateTime(iso));
	}

	@Override
	public DateTime toDateTime() {
		return dateTime;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof DateTimeHolder && ((DateTimeHolder) o).toDateTime().getMillis() == dateTime.getMillis();
	}

	@Override
	public int hashCode() {
		return Long.hashCode(dateTime.getMillis());
	}

	@JsonValue
	@Override
	public String toString() {
		return dateTime.toString();
	}
}
