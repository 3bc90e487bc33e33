/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.types;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import net.telvito.commons3.core.DateTimeHolderImpl;

import org.joda.time.DateTime;

/**
 * An instant. Two holders are equal when their instants are; in JSON it is the ISO-8601 string.
 */
@JsonDeserialize(as = DateTimeHolderImpl.class)
public interface DateTimeHolder {

	DateTime toDateTime();
}
