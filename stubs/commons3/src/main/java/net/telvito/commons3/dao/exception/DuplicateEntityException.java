/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.dao.exception;

public class DuplicateEntityException extends Exception {

	private static final long serialVersionUID = 1L;

	public DuplicateEntityException(final String message) {
		super(message);
	}
}
