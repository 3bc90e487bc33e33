/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons.query;

/**
 * Builders of T; sub-interfaces declare the typed eq, neq, gt... methods.
 */
public interface Filterings<T extends Filtering<F>, F extends Filtering.Field> {

	T parse(String expression) throws FilterSyntaxException;
}
