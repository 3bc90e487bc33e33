/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.core;

import javax.annotation.Nullable;

import net.telvito.commons3.api.User;
import net.telvito.commons3.api.exception.ServiceException;

public interface CorrelationService {

	String getCorrelationId(@Nullable String correlationIdParam, @Nullable String correlationIdHeader)
			throws ServiceException;

	void purgeOlderThanSec(String correlationId, User user, int seconds) throws ServiceException;
}
