/*
 * Narrows the generic mutable page to users, and its overrides return MutableUsersDto so chained
 * building keeps its type.
 */
package net.telvito.examples.users3.dao.impl;

import net.telvito.commons3.dao.impl.MutableEntitiesDto;
import net.telvito.examples.users3.dao.UserDto;
import net.telvito.examples.users3.dao.UsersDto;

public interface MutableUsersDto extends MutableEntitiesDto<UserDto>, UsersDto {

	@Override
	MutableUsersDto setTotal(int total);

	@Override
	MutableUsersDto addToResults(UserDto result);

	@Override
	MutableUsersDto setSqlWhereClause(String sqlWhereClause);
}
