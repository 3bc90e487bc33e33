/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.api.exception;

public class InvalidRoleException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public InvalidRoleException(final String message) {
		super(message);
	}
}
