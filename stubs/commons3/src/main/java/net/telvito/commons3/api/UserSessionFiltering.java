/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.api;

import net.telvito.commons.query.Filtering;

import org.joda.time.DateTime;

public interface UserSessionFiltering extends Filtering<UserSessionFiltering.Field> {

	enum Field implements Filtering.Field {

		@Spec(type = String.class)
		USERNAME,

		@Spec(type = String.class)
		USER_SESSION_ID,

		@Spec(type = DateTime.class)
		CREATED_AT,

		@Spec(type = DateTime.class)
		UPDATED_AT,

		@Spec(type = DateTime.class)
		EXPIRES_AT,

		@Spec(type = DateTime.class)
		EXPIRED_AT,
	}
}
