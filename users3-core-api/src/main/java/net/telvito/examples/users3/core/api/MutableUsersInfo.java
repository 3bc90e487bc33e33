/*
 * Writable form of the UsersInfo result page, holding UserInfo results and paging data. It extends
 * MutableEntities<UserInfo> and overrides the inherited setters only to narrow their return type
 * to MutableUsersInfo, so chained calls keep this type.
 */
package net.telvito.examples.users3.core.api;

import javax.annotation.Nullable;

import net.telvito.commons3.core.MutableEntities;
import net.telvito.examples.users3.api.UserInfo;
import net.telvito.examples.users3.api.UsersInfo;

public interface MutableUsersInfo extends UsersInfo, MutableEntities<UserInfo> {

	MutableUsersInfo setResults(UserInfo... results);

	@Override
	MutableUsersInfo addToResults(UserInfo result);

	// implemented in MutableEntities

	@Override
	MutableUsersInfo setStart(int start);

	@Override
	MutableUsersInfo setLimit(int limit);

	@Override
	MutableUsersInfo setSize(int size);

	@Override
	MutableUsersInfo setTotal(int total);

	@Override
	MutableUsersInfo setTookMs(int tookMs);

	@Override
	MutableUsersInfo setSqlWhereClause(@Nullable String sqlWhereClause);
}
