/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons.query;

public class FilterSyntaxException extends Exception {

	private static final long serialVersionUID = 1L;

	public FilterSyntaxException(final String message) {

		super(message);
	}
}
