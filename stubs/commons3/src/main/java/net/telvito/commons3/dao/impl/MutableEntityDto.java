/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.dao.impl;

import org.joda.time.DateTime;

public interface MutableEntityDto {

	MutableEntityDto setCreatedAt(DateTime createdAt);

	MutableEntityDto setUpdatedAt(DateTime updatedAt);

	MutableEntityDto setRevision(int revision);
}
