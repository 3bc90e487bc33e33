/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.api.exception;

public class UsernameNotFoundException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public UsernameNotFoundException(final String message) {
		super(message);
	}
}
