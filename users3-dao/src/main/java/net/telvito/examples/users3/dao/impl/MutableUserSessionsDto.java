/*
 * Lets a result page of sessions be built incrementally, one result and then the total.
 */
package net.telvito.examples.users3.dao.impl;

import net.telvito.examples.users3.dao.UserSessionDto;
import net.telvito.examples.users3.dao.UserSessionsDto;

public interface MutableUserSessionsDto extends UserSessionsDto {

	MutableUserSessionsDto setTotal(int total);

	MutableUserSessionsDto addToResults(UserSessionDto result);

	MutableUserSessionsDto setSqlWhereClause(String sqlWhereClause);
}
