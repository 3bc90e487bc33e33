/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.core;

import net.telvito.commons3.api.User;
import net.telvito.commons3.api.exception.ServiceException;

public interface Permissions {

	/**
	 * Throws UnauthorizedException unless the user may run the service method that calls this.
	 *
	 * @param keyValues
	 *            the names and values of the arguments that the check may look at
	 */
	void assertAuthorized(String correlationId, User user, Object... keyValues) throws ServiceException;
}
