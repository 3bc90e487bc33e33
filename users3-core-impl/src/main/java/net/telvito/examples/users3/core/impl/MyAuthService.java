/*
 * Declares the authentication and session operations that AuthServiceImpl implements, adding query
 * validation and session listing, lookup and termination to AuthService. Each method carries the
 * Permission that its annotation assigns to callers. Operations on the caller's own session and on
 * any session carry separate permissions.
 */
package net.telvito.examples.users3.core.impl;

import javax.annotation.Nullable;

import net.telvito.commons3.api.User;
import net.telvito.commons3.api.UserSession;
import net.telvito.commons3.api.UserSessions;
import net.telvito.commons3.api.UserSessionsQuery;
import net.telvito.commons3.api.exception.ServiceException;
import net.telvito.commons3.core.AuthService;
import net.telvito.examples.shared3.Permission;
import net.telvito.examples.shared3.core.api.Permissions;

public interface MyAuthService extends AuthService {

    /**
     * Marked ANY, so any caller may turn raw parameters into a query; the listing itself requires
     * GET_ANY_USER_SESSION.
     */
    @Permissions(Permission.ANY)
    public @Nullable UserSessionsQuery validateUserSessionsQuery( //
            String correlationId, User user, //
            @Nullable String q, //
            @Nullable String sort, //
            @Nullable Integer start, //
            @Nullable Integer limit, //
            @Nullable String expand //
    ) throws ServiceException;

    @Permissions(Permission.GET_ANY_USER_SESSION)
    public UserSessions getUserSessions( //
            String correlationId, //
            User user, //
            @Nullable UserSessionsQuery query //
    ) throws ServiceException;

    /**
     * Takes no User, since it is the step that finds one.
     */
    @Permissions(Permission.ANY)
    public @Nullable User getAuthenticatedUser( //
            @Nullable String authorization, //
            @Nullable String userSessionId //
    ) throws ServiceException;

    /**
     * Declared Nullable, but the shown implementation either returns a session or throws.
     */
    @Permissions(Permission.ANY)
    public @Nullable UserSession authenticate( //
            final String correlationId, //
            final String username, //
            final String password //
    ) throws ServiceException;

    @Permissions(Permission.SET_LAST_ACTIVE_AT)
    public void setLastActiveAt( //
            String correlationId, //
            User user //
    ) throws ServiceException;

    /**
     * Shares its implementation with getMySession and differs only in the permission declared
     * here.
     */
    @Permissions(Permission.GET_ANY_USER_SESSION)
    public UserSession getUserSession( //
            String correlationId, //
            User user, //
            String userSessionId //
    ) throws ServiceException;

    @Permissions(Permission.TERMINATE_ANY_USER_SESSION)
    public UserSession terminateUserSession( //
            String correlationId, //
            User user, //
            String userSessionId //
    ) throws ServiceException;

    @Permissions(Permission.GET_MY_SESSION)
    public UserSession getMySession( //
            String correlationId, //
            User user, //
            String userSessionId //
    ) throws ServiceException;

    @Permissions(Permission.TERMINATE_MY_SESSION)
    public UserSession terminateMySession( //
            String correlationId, //
            User user, //
            String userSessionId //
    ) throws ServiceException;
}
