/*
 * Runs user administration over two stores: UsersDao keeps the user rows, and AuthDao keeps
 * passwords. Each public method checks its arguments for null, sets the thread's log correlation
 * id, has Permissions check the caller, and only then calls the DAOs through wrap. Create, update
 * and delete write to both DAOs inside a single wrap lambda. They then read the row again through
 * getUserDto, and dto2UserInfo turns it into a UserInfo bean. validateUsersQuery turns raw request
 * parameters into a UsersQuery, and getUsers maps that query onto the DAO's own query bean.
 */
package net.telvito.examples.users3.core.impl;

import static com.google.common.base.Preconditions.checkNotNull;
import static net.telvito.commons3.core.DateTimeHolderImpl.toDateTimeHolder;
import static net.telvito.commons3.core.DateTimeHolderImpl.toDateTimeHolderOrNull;
import static net.telvito.commons3.databeans.DataBeans.instantiate;
import static org.apache.commons.lang3.StringUtils.isBlank;

import javax.annotation.Nullable;

import net.telvito.commons.query.FilterSyntaxException;
import net.telvito.commons3.api.User;
import net.telvito.commons3.api.exception.IllegalStateUpdateException;
import net.telvito.commons3.api.exception.InvalidQueryFilteringException;
import net.telvito.commons3.api.exception.InvalidRoleException;
import net.telvito.commons3.api.exception.ReservedUsernameException;
import net.telvito.commons3.api.exception.ServiceException;
import net.telvito.commons3.api.exception.UnauthorizedException;
import net.telvito.commons3.api.exception.UsernameAlreadyExistsException;
import net.telvito.commons3.api.exception.UsernameNotFoundException;
import net.telvito.commons3.core.Permissions;
import net.telvito.commons3.core.impl.AbstractServiceImpl;
import net.telvito.commons3.core.impl.SortBysParser;
import net.telvito.commons3.dao.exception.DuplicateEntityException;
import net.telvito.commons3.utils.Clock;
import net.telvito.commons3.utils.LogFactory;
import net.telvito.examples.shared3.Constants.ReservedUsername;
import net.telvito.examples.shared3.Role;
import net.telvito.examples.users3.api.UserCreate;
import net.telvito.examples.users3.api.UserInfo;
import net.telvito.examples.users3.api.UserUpdate;
import net.telvito.examples.users3.api.UsersInfo;
import net.telvito.examples.users3.api.UsersQuery;
import net.telvito.examples.users3.core.api.MutableUserInfo;
import net.telvito.examples.users3.core.api.MutableUsersInfo;
import net.telvito.examples.users3.core.api.UsersService;
import net.telvito.examples.users3.dao.AuthDao;
import net.telvito.examples.users3.dao.UserDto;
import net.telvito.examples.users3.dao.UsersDao;
import net.telvito.examples.users3.dao.UsersDto;
import net.telvito.examples.users3.dao.UsersDtoQuery;
import net.telvito.examples.users3.query.UserFilteringsUtils;

import org.apache.commons.lang3.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public final class UsersServiceImpl extends AbstractServiceImpl //
        implements UsersService {

    /**
     * Holds the user rows: role name, language, time zone, enabled flag, timestamps and revision.
     */
    private final UsersDao usersDao;
    /**
     * Holds passwords apart from the rows: written only when a request gives a password, and
     * removed when the user is deleted.
     */
    private final AuthDao authDao;

    @Autowired
    public UsersServiceImpl(final Permissions permissions, final Clock clock, //
            final UsersDao usersDao, //
            final AuthDao authDao //
    ) {

        // The permissions field used by every method below is kept by the superclass.
        super(permissions, clock);

        this.usersDao = checkNotNull(usersDao, "usersDao");
        this.authDao = checkNotNull(authDao, "authDao");
    }

    private static final SortBysParser<UsersQuery.SortBy> SORT_BYS_PARSER = new SortBysParser<UsersQuery.SortBy>( //
            UsersQuery.SortBy.class, //
            UsersQuery.SortBy.values());

    /**
     * Returns null when no parameter is given at all, so getUsers falls back to its own defaults.
     */
    @Override
    public @Nullable UsersQuery validateUsersQuery( //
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

        // Blank strings count as absent, like null start and limit: q of a single space with
        // nothing else gives null.
        if (isBlank(q) && isBlank(sort) && start == null && limit == null && isBlank(expand)) {
            return null;
        }

        // Zero is accepted for start and for limit; only negative values are rejected, and before
        // any bean is built.
        if (start != null && start < 0) {
            throw new InvalidQueryFilteringException("Query.start should be >= 0, but was: " + start);
        }

        if (limit != null && limit < 0) {
            throw new InvalidQueryFilteringException("Query.limit should be >= 0, but was: " + limit);
        }

        // Start and limit may still be null here; the setters return the query, so the calls
        // chain.
        final UsersQuery query = instantiate(UsersQuery.class) //
                .setStart(start) //
                .setLimit(limit);

        if (!isBlank(q)) {
            try {
                // The parser's syntax error is rethrown wrapped in InvalidQueryFilteringException.
                query.setFiltering(UserFilteringsUtils.parse(q));
            } catch (final FilterSyntaxException e) {
                throw new InvalidQueryFilteringException(e);
            }
        }

        if (!isBlank(sort)) {
            query.setSortBys(SORT_BYS_PARSER.parse(sort));
        }

        // A non-blank expand is always refused, but only after q and sort have been parsed, so
        // their errors are reported first.
        if (!isBlank(expand)) {
            throw new NotImplementedException("expand: " + expand);
        }

        return query;
    }

    @Override
    public UsersInfo getUsers(final String correlationId, final User user, @Nullable final UsersQuery query)
            throws ServiceException {

        checkNotNull(correlationId, "correlationId");
        checkNotNull(user, "user");

        LogFactory.setCorrelationId(correlationId);

        permissions.assertAuthorized(correlationId, user, "query", query);

        // Wall-clock start for tookMs, which then covers both the DAO call and the mapping to
        // beans.
        final long startMs = System.currentTimeMillis();

        // The defaults passed are start 0 and limit 10.
        final int start = getQueryStart(query, 0);
        final int limit = getQueryLimit(query, 10);

        // The DAO query always asks for every expansion and always carries at least one sort key,
        // because sortBys2Dto never returns an empty array.
        final UsersDtoQuery dtoQuery = instantiate(UsersDtoQuery.class) //
                .setFiltering(query != null ? query.getFiltering() : null) //
                .setSortBys(sortBys2Dto(query != null ? query.getSortBys() : null)) //
                .setExpands(UsersDtoQuery.Expand.EXPAND_ALL) //
                .setStart(start) //
                .setLimit(limit) //
        ;

        final UsersDto usersDto = wrap(() -> usersDao.getUsers(dtoQuery));

        // size counts the rows this page returned, while total and the where clause are copied
        // from the DAO as they are.
        final MutableUsersInfo result = instantiate(MutableUsersInfo.class) //
                .setStart(start) //
                .setLimit(limit) //
                .setSize(usersDto.getResults().length) //
                .setTotal(usersDto.getTotal()) //
                .setSqlWhereClause(usersDto.getSqlWhereClause()) //
        ;

        for (final UserDto userDto : usersDto.getResults()) {
            result.addToResults(dto2UserInfo(userDto));
        }

        // The long difference is cast to int, as the tookMs setter needs.
        return result.setTookMs((int) (System.currentTimeMillis() - startMs));
    }

    /**
     * Sorts by username when none is given. UsersQuery's ROLE is the DTO's ROLENAME.
     */
    private static UsersDtoQuery.SortBy[] sortBys2Dto(@Nullable final UsersQuery.SortBy... sortBys) {

        // Null and an empty array both give the single key SORT_BY_USERNAME.
        if (sortBys == null || sortBys.length == 0) {
            return new UsersDtoQuery.SortBy[] { UsersDtoQuery.SortBy.SORT_BY_USERNAME };
        }

        final UsersDtoQuery.SortBy[] dto = new UsersDtoQuery.SortBy[sortBys.length];

        for (int i = 0; i < sortBys.length; ++i) {
            // Names are mapped by text, in the same order: SORT_BY_ROLE becomes SORT_BY_ROLENAME.
            // Every other name must exist unchanged in the DTO enum, or valueOf throws
            // IllegalArgumentException.
            dto[i] = UsersDtoQuery.SortBy.valueOf(sortBys[i].name().replace("SORT_BY_ROLE", "SORT_BY_ROLENAME"));
        }

        return dto;
    }

    @Override
    public boolean hasUser(final String correlationId, final User user, final String username)
            throws ServiceException {

        checkNotNull(correlationId, "correlationId");
        checkNotNull(user, "user");
        checkNotNull(username, "username");

        LogFactory.setCorrelationId(correlationId);

        permissions.assertAuthorized(correlationId, user, "username", username);

        // Reports presence only: a missing user gives false here, where getUser would throw
        // UsernameNotFoundException.
        return wrap(() -> usersDao.getUser(username)) != null;
    }

    @Override
    public UserInfo createUser(final String correlationId, final User user, final String username,
            final UserCreate create) throws ServiceException {

        checkNotNull(correlationId, "correlationId");
        checkNotNull(user, "user");
        checkNotNull(username, "username");
        checkNotNull(create, "create");

        LogFactory.setCorrelationId(correlationId);

        permissions.assertAuthorized(correlationId, user, "username", username);

        // Checks run in order: reserved name, then role, then the DAO. A refused request therefore
        // writes nothing.
        assertNotReserved(username);

        // A null role in the request is rejected here with InvalidRoleException, before name() is
        // called on it below.
        assertGrantable(user, create.getRole());

        wrap(() -> {
            try {
                usersDao.createUser(username, create.getRole().name(), create.getPreferredLang(),
                        create.getPreferredTimeZone(), create.isEnabled());
            } catch (final DuplicateEntityException e) {
                // Throwing here leaves the lambda, so no password is stored for an existing
                // username.
                throw new UsernameAlreadyExistsException("username: " + username);
            }

            // The password is written only after the user row exists.
            if (create.getPassword() != null) {
                authDao.setUserPassword(username, create.getPassword());
            }
        });

        // Reads the row again, so the result carries the stored timestamps and revision rather
        // than the request's values.
        return dto2UserInfo(getUserDto(username));
    }

    @Override
    public UserInfo getUser(final String correlationId, final User user, final String username)
            throws ServiceException {

        checkNotNull(correlationId, "correlationId");
        checkNotNull(user, "user");
        checkNotNull(username, "username");

        LogFactory.setCorrelationId(correlationId);

        permissions.assertAuthorized(correlationId, user, "username", username);

        return dto2UserInfo(getUserDto(username));
    }

    @Override
    public UserInfo getUserMe(final String correlationId, final User user) throws ServiceException {

        checkNotNull(correlationId, "correlationId");
        checkNotNull(user, "user");

        LogFactory.setCorrelationId(correlationId);

        permissions.assertAuthorized(correlationId, user);

        // The caller's own username is used, and authorization is checked without a username
        // argument.
        return dto2UserInfo(getUserDto(user.getUsername()));
    }

    @Override
    public UserInfo updateUser(final String correlationId, final User user, final String username,
            final UserUpdate update) throws ServiceException {

        checkNotNull(correlationId, "correlationId");
        checkNotNull(user, "user");
        checkNotNull(username, "username");
        checkNotNull(update, "update");

        LogFactory.setCorrelationId(correlationId);

        permissions.assertAuthorized(correlationId, user, "username", username);

        // updateUser and updateUserMe share this path; they differ only in which username is
        // passed and in the arguments given to assertAuthorized.
        return privateUpdateUser(user, username, update);
    }

    @Override
    public UserInfo updateUserMe(final String correlationId, final User user, final UserUpdate update)
            throws ServiceException {

        checkNotNull(correlationId, "correlationId");
        checkNotNull(user, "user");
        checkNotNull(update, "update");

        LogFactory.setCorrelationId(correlationId);

        permissions.assertAuthorized(correlationId, user);

        return privateUpdateUser(user, user.getUsername(), update);
    }

    /**
     * The role checks are made on the role that the user will have, before the revision check.
     * Fields left null keep their stored values; lastActiveAt is left as it is.
     */
    private UserInfo privateUpdateUser(final User user, final String username, final UserUpdate update)
            throws ServiceException {

        // Fetches first: a missing user gives UsernameNotFoundException before any role or
        // revision check.
        final UserDto dto = getUserDto(username);

        // With no role in the update, the stored role is checked instead. For example, a stored
        // ADMIN edited by a REGULAR caller is refused, and a stored SUPERADMIN can never be
        // updated, since it gives InvalidRoleException.
        final Role role = update.getRole() != null ? update.getRole() : Role.valueOf(dto.getRolename());

        assertGrantable(user, role);

        final int revision = dto.getRevision();

        // fromRevision is required: null, or a value other than the stored one (4 against a stored
        // 5), throws IllegalStateUpdateException.
        if (update.getFromRevision() == null || update.getFromRevision() != revision) {
            throw new IllegalStateUpdateException("revision should be: " + revision //
                    + ", but was: " + update.getFromRevision());
        }

        // Only role and enabled are merged with the stored values here. preferredLang and
        // preferredTimeZone go to the DAO as given, null included.
        final boolean enabled = update.getEnabled() != null ? update.getEnabled() : dto.isEnabled();

        wrap(() -> {
            // Passes the revision that was just checked.
            usersDao.updateUser(username, role.name(), update.getPreferredLang(), update.getPreferredTimeZone(),
                    enabled, revision);

            if (update.getPassword() != null) {
                authDao.setUserPassword(username, update.getPassword());
            }
        });

        // Reads the row again, so the result shows what the DAO stored.
        return dto2UserInfo(getUserDto(username));
    }

    @Override
    public void deleteUser(final String correlationId, final User user, final String username)
            throws ServiceException {

        checkNotNull(correlationId, "correlationId");
        checkNotNull(user, "user");
        checkNotNull(username, "username");

        LogFactory.setCorrelationId(correlationId);

        permissions.assertAuthorized(correlationId, user, "username", username);

        // The reserved-name check comes before the self-deletion check, so a caller deleting a
        // reserved name gets ReservedUsernameException.
        assertNotReserved(username);

        // Exact, case-sensitive comparison with the caller's username.
        if (username.equals(user.getUsername())) {
            throw new UnauthorizedException("A user cannot delete himself: " + username);
        }

        wrap(() -> {
            // The row is removed first, then the password.
            usersDao.deleteUser(username);
            authDao.removeUserPassword(username);
        });
    }

    private static void assertNotReserved(final String username) throws ReservedUsernameException {

        // The match is exact and case-sensitive against each label().
        for (final ReservedUsername reserved : ReservedUsername.values()) {
            if (reserved.label().equals(username)) {
                throw new ReservedUsernameException("username: " + username);
            }
        }
    }

    /**
     * A user may be given any role from REGULAR to ADMIN, but none above the caller's own.
     */
    private static void assertGrantable(final User user, @Nullable final Role role) throws ServiceException {

        // Null, ANONYMOUS and SUPERADMIN are refused whatever the caller's role.
        if (role == null || role == Role.ANONYMOUS || role == Role.SUPERADMIN) {
            throw new InvalidRoleException("role: " + role);
        }

        // Enum declaration order decides rank: a role declared after the caller's is refused,
        // while the caller's own role is allowed.
        if (role.compareTo((Role) user.getRole()) > 0) {
            throw new UnauthorizedException(user.getUsername() + " cannot grant role: " + role);
        }
    }

    private UserDto getUserDto(final String username) throws ServiceException {

        // The DAO signals a missing user by returning null; this turns that into
        // UsernameNotFoundException for every caller of this method.
        final UserDto dto = wrap(() -> usersDao.getUser(username));

        if (dto == null) {
            throw new UsernameNotFoundException("username: " + username);
        }

        return dto;
    }

    private static UserInfo dto2UserInfo(final UserDto dto) {

        checkNotNull(dto, "dto");

        // Role.valueOf throws IllegalArgumentException if the stored role name is not a Role. Only
        // lastActiveAt uses the OrNull conversion, since it may be null.
        return instantiate(MutableUserInfo.class) //
                .setUsername(dto.getUsername()) //
                .setRole(Role.valueOf(dto.getRolename())) //
                .setPreferredLang(dto.getPreferredLang()) //
                .setPreferredTimeZone(dto.getPreferredTimeZone()) //
                .setEnabled(dto.isEnabled()) //
                .setCreatedAt(toDateTimeHolder(dto.getCreatedAt())) //
                .setUpdatedAt(toDateTimeHolder(dto.getUpdatedAt())) //
                .setLastActiveAt(toDateTimeHolderOrNull(dto.getLastActiveAt())) //
                .setRevision(dto.getRevision()) //
        ;
    }
}
