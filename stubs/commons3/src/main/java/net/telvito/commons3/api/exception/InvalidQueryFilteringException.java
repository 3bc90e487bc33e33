/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.api.exception;

public class InvalidQueryFilteringException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public InvalidQueryFilteringException(final String message) {
		super(message);
	}

	public InvalidQueryFilteringException(final Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
