/*
 * Exposes one page of sessions, their total count, and a nullable SQL where clause.
 */
package net.telvito.examples.users3.dao;

import javax.annotation.Nullable;

public interface UserSessionsDto {

	UserSessionDto[] getResults();

	int getTotal();

	@Nullable
	String getSqlWhereClause();
}
