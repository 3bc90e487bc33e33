/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons.query;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

/**
 * Marker for a filter tree over the fields of F.
 */
public interface Filtering<F extends Filtering.Field> {

	/**
	 * Implemented by the enums listing the filterable fields; each constant carries a Spec.
	 */
	interface Field {

		@Retention(RUNTIME)
		@Target(FIELD)
		@interface Spec {

			Class<?> type();

			String alias() default "";

			String propertyName() default "";

			String sqlName() default "";
		}
	}
}
