/*
 * Declares the user fields a filter may reference, each tagged with the value type its comparisons
 * take. ROLE also names its property and SQL column explicitly, and USERNAME carries an alias.
 */
package net.telvito.examples.users3.query;

import net.telvito.commons.query.Filtering;
import net.telvito.examples.shared3.Role;

import org.joda.time.DateTime;

public interface UserFiltering extends Filtering<UserFiltering.Field> {

	enum Field implements Filtering.Field {

		@Spec(type = String.class, alias = "user")
		USERNAME,

		@Spec(type = Role.class, propertyName = "rolename", sqlName = "rolename")
		ROLE,

		@Spec(type = boolean.class)
		ENABLED,

		@Spec(type = DateTime.class)
		CREATED_AT,

		@Spec(type = DateTime.class)
		UPDATED_AT,

		@Spec(type = int.class)
		REVISION,

		@Spec(type = DateTime.class)
		LAST_ACTIVE_AT,
	}
}
