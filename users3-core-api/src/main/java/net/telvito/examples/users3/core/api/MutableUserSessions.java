/*
 * Writable form of the UserSessions result page: the session results, the paging numbers (start,
 * limit, size, total), the timing and the SQL where clause. Each setter is declared to return
 * MutableUserSessions for chaining.
 */
package net.telvito.examples.users3.core.api;

import javax.annotation.Nullable;

import net.telvito.commons3.api.UserSession;
import net.telvito.commons3.api.UserSessions;

public interface MutableUserSessions extends UserSessions {

	MutableUserSessions setResults(UserSession... results);

	MutableUserSessions addToResults(UserSession result);

	MutableUserSessions setStart(int start);

	MutableUserSessions setLimit(int limit);

	MutableUserSessions setSize(int size);

	MutableUserSessions setTotal(int total);

	MutableUserSessions setTookMs(int tookMs);

	MutableUserSessions setSqlWhereClause(@Nullable String sqlWhereClause);
}
