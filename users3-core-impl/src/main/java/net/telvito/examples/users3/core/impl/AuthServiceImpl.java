/*
 * Authenticates callers and manages their user sessions through the auth and users DAOs. A caller
 * is resolved to a User in one of three ways: a superadmin secret kept in a file, a stored
 * authorization, or a session id. Sessions are created at login and can then be looked up,
 * terminated and listed. Most public methods follow the same order: null-check the arguments, set
 * the logging correlation id, ask Permissions to authorize the acting user, run the DAO calls
 * inside wrap, and map the returned DTOs to API objects. Listing takes two calls:
 * validateUserSessionsQuery turns raw request parameters into a query or null, and getUserSessions
 * converts that query into a DAO query with default sort and expand values.
 */
package net.telvito.examples.users3.core.impl;

import static com.google.common.base.Preconditions.checkNotNull;
import static net.telvito.commons3.core.DateTimeHolderImpl.toDateTimeHolder;
import static net.telvito.commons3.core.DateTimeHolderImpl.toDateTimeHolderOrNull;
import static net.telvito.commons3.databeans.DataBeans.instantiate;
import static org.apache.commons.lang3.StringUtils.isBlank;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import net.telvito.commons.query.FilterSyntaxException;
import net.telvito.commons.query.impl.FilteringsFactory;
import net.telvito.commons3.api.User;
import net.telvito.commons3.api.UserSession;
import net.telvito.commons3.api.UserSessionFiltering;
import net.telvito.commons3.api.UserSessionFilterings;
import net.telvito.commons3.api.UserSessions;
import net.telvito.commons3.api.UserSessionsQuery;
import net.telvito.commons3.api.exception.InvalidQueryFilteringException;
import net.telvito.commons3.api.exception.ServiceException;
import net.telvito.commons3.api.exception.UnauthenticatedException;
import net.telvito.commons3.api.exception.UnexpectedException;
import net.telvito.commons3.core.Permissions;
import net.telvito.commons3.core.impl.AbstractServiceImpl;
import net.telvito.commons3.core.impl.SortBysParser;
import net.telvito.commons3.utils.Clock;
import net.telvito.commons3.utils.LogFactory;
import net.telvito.examples.shared3.Constants.ReservedUsername;
import net.telvito.examples.shared3.Role;
import net.telvito.examples.users3.core.api.MutableUserSession;
import net.telvito.examples.users3.core.api.MutableUserSessions;
import net.telvito.examples.users3.dao.AuthDao;
import net.telvito.examples.users3.dao.UserDto;
import net.telvito.examples.users3.dao.UserSessionDto;
import net.telvito.examples.users3.dao.UserSessionsDto;
import net.telvito.examples.users3.dao.UserSessionsDtoQuery;
import net.telvito.examples.users3.dao.UsersDao;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public final class AuthServiceImpl extends AbstractServiceImpl //
        implements MyAuthService {

    /**
     * Used for password checks, authorization and session-id lookups, session creation,
     * termination and listing.
     */
    private final AuthDao authDao;
    /**
     * Used to load user records and to record each user's last-active time.
     */
    private final UsersDao usersDao;

    /**
     * Fixed at construction and null when the property is unset or blank, in which case no
     * authorization can match the superadmin. The file's contents are read again on every
     * getAuthenticatedUser call that has an authorization, so the secret can change without
     * rebuilding this object.
     */
    @Nullable
    private final File superadminAuthorizationFile;

    /**
     * The path comes from the JVM system property superadmin.authorizationFile. IOException is
     * declared because getCanonicalPath, used only for the startup message, can fail while it
     * resolves the path.
     */
    @Autowired
    public AuthServiceImpl(final Permissions permissions, final Clock clock, //
            final UsersDao usersDao, //
            final AuthDao authDao //
    ) throws IOException {

        super(permissions, clock);

        this.authDao = checkNotNull(authDao, "authDao");
        this.usersDao = checkNotNull(usersDao, "usersDao");

        // IN SHORT: The SUPERADMIN authorization is taken
        // from a file in the filesystem.
        //
        final String superadminAuthorizationFileProperty = System //
                .getProperty("superadmin.authorizationFile");

        // isBlank treats null, empty and whitespace-only values alike, so a property set to "  "
        // leaves the superadmin check off.
        if (isBlank(superadminAuthorizationFileProperty)) {
            System.out //
                    .println("=== INFO === " //
                            + "No \"superadmin.authorizationFile\" env property has been set.");
            superadminAuthorizationFile = null;
        } else {
            System.out //
                    .println("=== INFO === \"superadmin.authorizationFile\" has been set in the System environment: " //
                            + superadminAuthorizationFileProperty);
            superadminAuthorizationFile = new File(superadminAuthorizationFileProperty);
            System.out.println("superadmin.authorizationFile: " //
                    + superadminAuthorizationFile.getCanonicalPath());
        }
    }

    /**
     * Tries the sources in a fixed order and returns the first user found: the superadmin file,
     * then the authorization, then the session id. An authorization that matches no user falls
     * through to the session id instead of failing. The result is null when nothing matches,
     * including when both arguments are null.
     */
    @SuppressWarnings("null")
    @Override
    public @Nullable User getAuthenticatedUser( //
            final @Nullable String authorization, //
            final @Nullable String userSessionId //
    ) throws ServiceException {

        final boolean isSuperadminAuthorization;

        if (authorization == null) {
            isSuperadminAuthorization = false;
        } else if (superadminAuthorizationFile == null) {
            isSuperadminAuthorization = false;
        } else {
            final String superadminAuthorizationFromFile;
            try {
                // Trimming keeps surrounding whitespace and a trailing newline in the file out of
                // the comparison. The incoming authorization is not trimmed. A read failure
                // becomes an UnexpectedException rather than a non-match, so an unreadable file
                // makes every call that has an authorization fail.
                superadminAuthorizationFromFile = FileUtils //
                        .readFileToString(superadminAuthorizationFile, "UTF-8") //
                        .trim();
            } catch (final IOException e) {
                throw new UnexpectedException( //
                        "Cannot read superadminAuthorization from: " //
                                + superadminAuthorizationFile, //
                        e);
            }
            // Exact, case-sensitive comparison. For example, a file holding " abc\n" trims to
            // "abc", which matches "abc" but not "abc ".
            isSuperadminAuthorization = superadminAuthorizationFromFile.contentEquals(authorization);
        }

        if (isSuperadminAuthorization) {
            // The superadmin user has no stored record, and no DAO call is made on this path.
            return new User() {

                @Override
                public String getUsername() {
                    return ReservedUsername.SUPERADMIN.label();
                }

                @Override
                public Role getRole() {
                    return Role.SUPERADMIN;
                }
            };
        }

        if (authorization != null) {
            // The current time is sent with the authorization. A null username makes getUserDto
            // return null, so the session id gets its turn.
            final String username = wrap(() -> authDao.getUsernameByAuthorization(authorization, clock.now()));

            // A username whose user record cannot be loaded also falls through, not just an
            // unknown authorization.
            final UserDto dto = getUserDto(username);

            if (dto != null) {
                return dto2User(dto);
            }
        }

        if (userSessionId != null) {

            final String username = wrap(() -> authDao.getUsernameBySessionId(userSessionId, clock.now()));

            final UserDto dto = getUserDto(username);

            if (dto != null) {
                return dto2User(dto);
            }
        }

        return null;
    }

    /**
     * Skips the DAO call when there is no username, so both lookups in getAuthenticatedUser can
     * pass their raw result straight in.
     */
    private @Nullable UserDto getUserDto(final @Nullable String username) throws ServiceException {

        if (username == null) {
            return null;
        }

        return wrap(() -> usersDao.getUser(username));
    }

    /**
     * Role.valueOf needs the stored role name to match a Role constant exactly; any other name
     * throws IllegalArgumentException, not a ServiceException. The username and role are copied
     * into locals, so the returned User keeps them even if dto is reused.
     */
    private static User dto2User(final UserDto dto) {

        checkNotNull(dto, "dto");

        final String username = dto.getUsername();
        final Role role = Role.valueOf(dto.getRolename());

        return new User() {

            @Override
            public String getUsername() {
                return username;
            }

            @Override
            public Role getRole() {
                return role;
            }
        };
    }

    /**
     * It takes no User, so no permission check runs. Wrong credentials raise
     * UnauthenticatedException before any session is written.
     */
    @Override
    public UserSession authenticate(final String correlationId, final String username, final String password)
            throws ServiceException {

        checkNotNull(correlationId, "correlationId");
        checkNotNull(username, "username");
        checkNotNull(password, "password");

        LogFactory.setCorrelationId(correlationId);

        final boolean isValid = wrap(() -> authDao.isValidUserPassword(username, password));

        if (!isValid) {
            throw new UnauthenticatedException();
        }

        // One instant is shared, so the new session's timestamp and the user's last-active time
        // are equal.
        final DateTime now = clock.now();

        final UserSessionDto dto = wrap(() -> {
            final UserSessionDto s = authDao.newUserSession(username, now);
            usersDao.setLastActiveAt(username, now);
            return s;
        });

        return dto2UserSession(dto);
    }

    /**
     * expiredAt is the only timestamp allowed to be null, hence the OrNull converter; the other
     * three go through toDateTimeHolder.
     */
    private static UserSession dto2UserSession(final UserSessionDto dto) {

        checkNotNull(dto, "dto");

        return instantiate(MutableUserSession.class) //
                .setUsername(dto.getUsername()) //
                .setUserSessionId(dto.getUserSessionId()) //
                .setCreatedAt(toDateTimeHolder(dto.getCreatedAt())) //
                .setUpdatedAt(toDateTimeHolder(dto.getUpdatedAt())) //
                .setExpiresAt(toDateTimeHolder(dto.getExpiresAt())) //
                .setExpiredAt(toDateTimeHolderOrNull(dto.getExpiredAt())) //
        ;
    }

    /**
     * Same steps as getUserSession; the interface gives the two methods different permissions.
     */
    @Override
    public UserSession getMySession(final String correlationId, final User user, final String userSessionId)
            throws ServiceException {
        checkNotNull(correlationId, "correlationId");
        checkNotNull(user, "user");
        checkNotNull(userSessionId, "userSessionId");

        LogFactory.setCorrelationId(correlationId);

        permissions.assertAuthorized(correlationId, user);

        return getUserSession(userSessionId);
    }

    @Override
    public UserSession getUserSession(final String correlationId, final User user, final String userSessionId)
            throws ServiceException {
        checkNotNull(correlationId, "correlationId");
        checkNotNull(user, "user");
        checkNotNull(userSessionId, "userSessionId");

        LogFactory.setCorrelationId(correlationId);

        permissions.assertAuthorized(correlationId, user);

        return getUserSession(userSessionId);
    }

    /**
     * Returns null when the DAO finds no session for the id at the current time, so the public
     * lookups and both terminations can return null.
     */
    private UserSession getUserSession(final String userSessionId) throws ServiceException {

        checkNotNull(userSessionId, "userSessionId");

        final UserSessionDto dto = wrap(() -> authDao.getUserSession(userSessionId, clock.now()));

        return dto != null ? dto2UserSession(dto) : null;
    }

    /**
     * Passes now for both timestamps and also updates the acting user's last-active time. The
     * session is read back after termination so the result shows the stored state.
     */
    @Override
    public UserSession terminateMySession(final String correlationId, final User user, final String userSessionId)
            throws ServiceException {
        checkNotNull(correlationId, "correlationId");
        checkNotNull(user, "user");
        checkNotNull(userSessionId, "userSessionId");

        LogFactory.setCorrelationId(correlationId);

        permissions.assertAuthorized(correlationId, user);

        final DateTime now = clock.now();

        wrap(() -> {
            authDao.terminateSession(userSessionId, now, now);
            usersDao.setLastActiveAt(user.getUsername(), now);
        });

        return getUserSession(userSessionId);
    }

    @Override
    public UserSession terminateUserSession(final String correlationId, final User user, final String userSessionId)
            throws ServiceException {
        checkNotNull(correlationId, "correlationId");
        checkNotNull(user, "user");
        checkNotNull(userSessionId, "userSessionId");

        LogFactory.setCorrelationId(correlationId);

        permissions.assertAuthorized(correlationId, user);

        final DateTime now = clock.now();

        // Unlike terminateMySession, the second argument is null and the acting user's last-active
        // time is left unchanged.
        wrap(() -> authDao.terminateSession(userSessionId, null, now));

        return getUserSession(userSessionId);
    }

    /**
     * Stamps the acting user's own username with the current time; no other user can be targeted.
     */
    @Override
    public void setLastActiveAt(final String correlationId, final User user) throws ServiceException {
        checkNotNull(correlationId, "correlationId");
        checkNotNull(user, "user");

        LogFactory.setCorrelationId(correlationId);

        permissions.assertAuthorized(correlationId, user);

        wrap(() -> usersDao.setLastActiveAt(user.getUsername(), clock.now()));
    }

    /**
     * The query is handed to the permission check as a named argument next to the user. A null
     * query lists sessions with the defaults below.
     */
    @Override
    public UserSessions getUserSessions(final String correlationId, final User user,
            @Nullable final UserSessionsQuery query) throws ServiceException {

        checkNotNull(correlationId, "correlationId");
        checkNotNull(user, "user");

        LogFactory.setCorrelationId(correlationId);

        permissions.assertAuthorized(correlationId, user, "query", query);

        return privateGetUserSessions(query);
    }

    /**
     * Used both when there is no query and when a query has no sort order; the same array instance
     * goes into every such DAO query.
     */
    private static final UserSessionsDtoQuery.SortBy[] DEFAULT_SORT_BYS = new UserSessionsDtoQuery.SortBy[] { //
            UserSessionsDtoQuery.SortBy.SORT_BY_USERNAME, //
    };

    /**
     * Used when there is no query or the query lists no expands.
     */
    private static final UserSessionsDtoQuery.Expand[] DEFAULT_EXPANDS = new UserSessionsDtoQuery.Expand[] { //
            UserSessionsDtoQuery.Expand.EXPAND_ALL, //
    };

    /**
     * Builds the DAO query, runs it, and copies the page into a MutableUserSessions together with
     * the paging values, the total, the SQL where clause and the elapsed time. The 0 and 10 go to
     * getQueryStart and getQueryLimit as the start and limit defaults.
     */
    private UserSessions privateGetUserSessions(@Nullable final UserSessionsQuery query) throws ServiceException {

        final long startMs = System.currentTimeMillis();

        final int start = getQueryStart(query, 0);
        final int limit = getQueryLimit(query, 10);

        final UserSessionsDtoQuery.Expand[] expandDtos;

        if (query == null) {
            expandDtos = DEFAULT_EXPANDS;
        } else {
            expandDtos = expands2Dto(query.getExpands());
        }

        final UserSessionsDtoQuery dtoQuery = instantiate(UserSessionsDtoQuery.class) //
                .setFiltering(query != null ? query.getFiltering() : null) //
                .setSortBys(query != null ? sortBys2Dto(query.getSortBys()) : DEFAULT_SORT_BYS) //
                .setExpands(expandDtos) //
                .setStart(start) //
                .setLimit(limit) //
        ;

        final UserSessionsDto userSessionsDto = wrap(() -> authDao.getUserSessions(dtoQuery));

        // size counts the rows actually returned in this page and can be less than limit; total is
        // taken as the DAO reports it.
        final MutableUserSessions result = instantiate(MutableUserSessions.class) //
                .setStart(start) //
                .setLimit(limit) //
                .setSize(userSessionsDto.getResults().length) //
                .setTotal(userSessionsDto.getTotal()) //
                .setSqlWhereClause(userSessionsDto.getSqlWhereClause()) //
        ;

        for (final UserSessionDto userSessionDto : userSessionsDto.getResults()) {
            result.addToResults(dto2UserSession(userSessionDto));
        }

        // Measured from method entry, so it covers query building, the DAO call and mapping.
        final int tookMs = (int) (System.currentTimeMillis() - startMs);

        return result.setTookMs(tookMs);
    }

    /**
     * Built once and shared; it accepts any constant of UserSessionsQuery.SortBy.
     */
    private static final SortBysParser<UserSessionsQuery.SortBy> SORT_BYS_PARSER = new SortBysParser<UserSessionsQuery.SortBy>( //
            UserSessionsQuery.SortBy.class, //
            UserSessionsQuery.SortBy.values());

    /**
     * Returns null when every parameter is absent or blank, so getUserSessions falls back to its
     * defaults. Otherwise each given part is checked and set, and bad input throws
     * InvalidQueryFilteringException. For example, start=5 alone gives a query with start 5 and no
     * filtering or sort. Zero is accepted for start and limit; only negative values are rejected.
     */
    @Override
    public @Nullable UserSessionsQuery validateUserSessionsQuery( //
            final String correlationId, final User user, //
            final @Nullable String q, //
            final @Nullable String sort, //
            final @Nullable Integer start, //
            final @Nullable Integer limit, //
            final @Nullable String expand //
    ) throws ServiceException {

        checkNotNull(correlationId, "correlationId");
        checkNotNull(user, "user");

        LogFactory.setCorrelationId(correlationId);

        permissions.assertAuthorized(correlationId, user);

        if (isBlank(q) && isBlank(sort) && start == null && limit == null && isBlank(expand)) {
            return null;
        }

        final UserSessionsQuery query = instantiate(UserSessionsQuery.class);

        if (start != null) {

            if (start < 0) {
                throw new InvalidQueryFilteringException("Query.start should be >= 0, but was: " + start);
            }

            query.setStart(start);
        }

        if (limit != null) {

            if (limit < 0) {
                throw new InvalidQueryFilteringException("Query.limit should be >= 0, but was: " + limit);
            }

            query.setLimit(limit);
        }

        if (!isBlank(q)) {

            // Checked before parsing, so the filter parser never sees more than 1,000 characters.
            if (q.length() > 1000) {
                throw new InvalidQueryFilteringException( //
                        "Query should be at most 1,000 characters, but was: " + q.length());
            }

            final UserSessionFilterings filterings = FilteringsFactory.instantiate(UserSessionFilterings.class);

            final UserSessionFiltering filtering;
            try {
                // Syntax errors are rewrapped so every kind of bad query input reaches the caller
                // as InvalidQueryFilteringException.
                filtering = filterings.parse(q);
            } catch (final FilterSyntaxException e) {
                throw new InvalidQueryFilteringException(e);
            }

            query.setFiltering(filtering);
        }

        if (!isBlank(sort)) {

            query.setSortBys(SORT_BYS_PARSER.parse(sort));
        }

        if (!isBlank(expand)) {

            throw new NotImplementedException("expand: " + expand);
        }

        return query;
    }

    /**
     * Null or empty input gives DEFAULT_EXPANDS.
     */
    private static UserSessionsDtoQuery.Expand[] expands2Dto(final UserSessionsQuery.Expand... expands) {

        if (expands == null || expands.length == 0) {
            return DEFAULT_EXPANDS;
        }

        throw new NotImplementedException("");

    }

    /**
     * Null or empty input gives DEFAULT_SORT_BYS. Otherwise each entry is mapped in place, keeping
     * order and length.
     */
    private static UserSessionsDtoQuery.SortBy[] sortBys2Dto(final UserSessionsQuery.SortBy... sortBys) {

        if (sortBys == null || sortBys.length == 0) {
            return DEFAULT_SORT_BYS;
        }

        final UserSessionsDtoQuery.SortBy[] dto = new UserSessionsDtoQuery.SortBy[sortBys.length];

        for (int i = 0; i < sortBys.length; ++i) {

            dto[i] = sortBy2Dto(sortBys[i]);
        }

        return dto;
    }

    /**
     * Maps each API sort constant to the DAO constant of the same name. A null entry fails
     * checkNotNull, and any constant without a case reaches the exception at the end, so a new
     * SortBy constant needs a case here.
     */
    @SuppressWarnings("incomplete-switch")
    private static UserSessionsDtoQuery.SortBy sortBy2Dto(final UserSessionsQuery.SortBy sortBy) {

        checkNotNull(sortBy, "sortBy");

        switch (sortBy) {
        case SORT_BY_USERNAME:
            return UserSessionsDtoQuery.SortBy.SORT_BY_USERNAME;
        case SORT_BY_USERNAME_DESC:
            return UserSessionsDtoQuery.SortBy.SORT_BY_USERNAME_DESC;

        case SORT_BY_USER_SESSION_ID:
            return UserSessionsDtoQuery.SortBy.SORT_BY_USER_SESSION_ID;
        case SORT_BY_USER_SESSION_ID_DESC:
            return UserSessionsDtoQuery.SortBy.SORT_BY_USER_SESSION_ID_DESC;

        case SORT_BY_CREATED_AT:
            return UserSessionsDtoQuery.SortBy.SORT_BY_CREATED_AT;
        case SORT_BY_CREATED_AT_DESC:
            return UserSessionsDtoQuery.SortBy.SORT_BY_CREATED_AT_DESC;

        case SORT_BY_UPDATED_AT:
            return UserSessionsDtoQuery.SortBy.SORT_BY_UPDATED_AT;
        case SORT_BY_UPDATED_AT_DESC:
            return UserSessionsDtoQuery.SortBy.SORT_BY_UPDATED_AT_DESC;

        case SORT_BY_EXPIRES_AT:
            return UserSessionsDtoQuery.SortBy.SORT_BY_EXPIRES_AT;
        case SORT_BY_EXPIRES_AT_DESC:
            return UserSessionsDtoQuery.SortBy.SORT_BY_EXPIRES_AT_DESC;

        case SORT_BY_EXPIRED_AT:
            return UserSessionsDtoQuery.SortBy.SORT_BY_EXPIRED_AT;
        case SORT_BY_EXPIRED_AT_DESC:
            return UserSessionsDtoQuery.SortBy.SORT_BY_EXPIRED_AT_DESC;
        }

        throw new NotImplementedException("sortBy: " + sortBy);
    }
}
