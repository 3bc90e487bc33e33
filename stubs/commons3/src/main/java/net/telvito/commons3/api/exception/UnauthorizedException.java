/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.api.exception;

public class UnauthorizedException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public UnauthorizedException(final String message) {
		super(message);
	}
}
