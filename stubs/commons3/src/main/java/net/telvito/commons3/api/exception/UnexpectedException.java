/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.api.exception;

public class UnexpectedException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public UnexpectedException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
