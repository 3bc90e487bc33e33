/*
 * Holds user records in a concurrent map keyed by username, as an in-memory UsersDao. createUser
 * inserts a record with revision 1 and rejects duplicates. updateUser changes a record only when
 * the caller passes the revision it last read, and then raises the revision by one. getUsers
 * filters, sorts and pages a snapshot of the values. The other methods read or remove single
 * entries and treat unknown usernames as no-ops.
 */
package net.telvito.examples.users3.dao.impl;

import static com.google.common.base.Preconditions.checkNotNull;
import static net.telvito.commons.query.impl.FilteringsFactory.match;
import static net.telvito.commons3.databeans.DataBeans.instantiate;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.telvito.commons3.dao.exception.DuplicateEntityException;
import net.telvito.commons3.dao.impl.AbstractDao;
import net.telvito.commons3.utils.Clock;
import net.telvito.examples.users3.dao.UserDto;
import net.telvito.examples.users3.dao.UsersDao;
import net.telvito.examples.users3.dao.UsersDto;
import net.telvito.examples.users3.dao.UsersDtoQuery;
import net.telvito.examples.users3.dao.UsersDtoQuery.SortBy;
import net.telvito.examples.users3.query.UserFiltering;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class UsersDaoInMemory extends AbstractDao implements UsersDao {

	/**
	 * The stored objects are handed out directly by getUser and getUsers, so later updates show up
	 * in references that callers already hold.
	 */
	private final Map<String, MutableUserDto> users = new ConcurrentHashMap<>();

	@Autowired
	public UsersDaoInMemory(final Clock clock) {

		super(clock);
	}

	@Override
	public UsersDto getUsers(final UsersDtoQuery query) throws SQLException, IOException {

		checkNotNull(query, "query");

		final UserFiltering filtering = query.getFiltering();
		final SortBy[] sortBys = query.getSortBys();
		final int start = query.getStart();
		final int limit = query.getLimit();

		final List<UserDto> extract = new ArrayList<>();

		for (final MutableUserDto user : users.values()) {

			if (filtering != null) {

				if (!match(user, filtering)) {
					continue;
				}
			}
			extract.add(user);
		}

		// total is the match count before paging; the loop below keeps sorted positions start to
		// start + limit - 1.
		final MutableUsersDto users = instantiate(MutableUsersDto.class)
				.setTotal(extract.size());

		final Comparator<? super UserDto> comparator = Comparators.get(sortBys);

		extract.sort(comparator);

		int offset = 0;

		for (final UserDto user : extract) {

			if (offset >= (start + limit)) {
				break;
			}

			if (offset++ >= start) {

				users.addToResults(user);
			}
		}

		return users;
	}

	@Override
	public void createUser(final String username, final String rolename, @Nullable final String preferredLang,
			@Nullable final String preferredTimeZone, final boolean enabled)
			throws SQLException, IOException, DuplicateEntityException {

		checkNotNull(username, "username");
		checkNotNull(rolename, "rolename");

		final DateTime now = clock.now();

		final MutableUserDto user = instantiate(MutableUserDto.class)

				.setUsername(username)
				.setRolename(rolename)
				.setPreferredLang(preferredLang)
				.setPreferredTimeZone(preferredTimeZone)
				.setEnabled(enabled)
				.setCreatedAt(now)
				.setUpdatedAt(now)
				.setRevision(1)
				;

		// putIfAbsent makes the check and the insert one step, so of two concurrent creates for
		// the same name exactly one fails and the existing record is left unchanged.
		final UserDto old = users.putIfAbsent(username, user);

		if (old != null) {

			throw new DuplicateEntityException("username: " + username);
		}
	}

	@Override
	@Nullable
	public UserDto getUser(final String username) throws SQLException, IOException {

		checkNotNull(username, "username");

		final MutableUserDto userDto = users.get(username);

		if (userDto == null) {
			return null;
		}

		// The stored mutable instance is returned, not a copy.
		return userDto;
	}

	@Override
	public void setLastActiveAt(final String username, final DateTime lastActiveAt) throws SQLException, IOException {

		checkNotNull(username, "username");
		checkNotNull(lastActiveAt, "lastActiveAt");

		final MutableUserDto userDto = users.get(username);

		if (userDto == null) {
			return;
		}

		// Only lastActiveAt changes; updatedAt and revision stay as they are, so this does not
		// disturb callers that use the revision check in updateUser.
		userDto.setLastActiveAt(lastActiveAt);
	}

	/**
	 * synchronized makes the revision check and the increment atomic between concurrent updateUser
	 * calls.
	 */
	@Override
	public synchronized void updateUser(final String username, final String rolename, @Nullable final String preferredLang,
			@Nullable final String preferredTimeZone, final boolean enabled, final int fromRevision)
					throws SQLException, IOException {

		checkNotNull(username, "username");
		checkNotNull(rolename, "rolename");

		final MutableUserDto dto = users.get(username);

		if (dto == null) {
			return;
		}

		final int actualRevision = dto.getRevision();

		// Optimistic locking: with a stored revision of 3, fromRevision 3 succeeds and sets it to
		// 4, while a stale fromRevision of 2 throws and changes nothing.
		if (actualRevision != fromRevision) {
			throw new ConcurrentModificationException("revision should be: " + fromRevision + ", but was: " + actualRevision);
		}

		final DateTime now = clock.now();

		dto
		.setUpdatedAt(now)
		.setRolename(rolename)
		.setEnabled(enabled)
		.setRevision(fromRevision + 1)
		;

		// A null language or time zone keeps the stored value, whereas createUser stores nulls as
		// given.
		if (preferredLang != null) {

			dto.setPreferredLang(preferredLang);
		}
		if (preferredTimeZone != null) {

			dto.setPreferredTimeZone(preferredTimeZone);
		}
	}

	@Override
	public void deleteUser(final String username) throws SQLException, IOException {

		checkNotNull(username, "username");

		// Removing a name that is not stored is a silent no-op.
		users.remove(username);
	}
}
