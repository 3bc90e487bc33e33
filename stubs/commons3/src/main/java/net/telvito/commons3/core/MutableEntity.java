/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.core;

import net.telvito.commons3.types.DateTimeHolder;

public interface MutableEntity {

	MutableEntity setCreatedAt(DateTimeHolder createdAt);

	MutableEntity setUpdatedAt(DateTimeHolder updatedAt);

	MutableEntity setRevision(int revision);
}
