/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.core;

import javax.annotation.Nullable;

import net.telvito.commons3.api.User;
import net.telvito.commons3.api.UserSession;
import net.telvito.commons3.api.UserSessions;
import net.telvito.commons3.api.UserSessionsQuery;
import net.telvito.commons3.api.exception.ServiceException;

public interface AuthService {

	@Nullable
	User getAuthenticatedUser(@Nullable String authorization, @Nullable String userSessionId) throws ServiceException;

	@Nullable
	UserSession authenticate(String correlationId, String username, String password) throws ServiceException;

	UserSessions getUserSessions(String correlationId, User user, @Nullable UserSessionsQuery query)
			throws ServiceException;

	UserSession getUserSession(String correlationId, User user, String userSessionId) throws ServiceException;

	UserSession terminateMySession(String correlationId, User user, String userSessionId) throws ServiceException;

	UserSession terminateUserSession(String correlationId, User user, String userSessionId) throws ServiceException;
}
