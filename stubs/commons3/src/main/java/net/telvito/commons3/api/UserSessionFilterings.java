/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.api;

import net.telvito.commons.query.Filterings;

public interface UserSessionFilterings extends Filterings<UserSessionFiltering, UserSessionFiltering.Field> {
}
