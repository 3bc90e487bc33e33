/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.api;

/**
 * A user's role: the project's own enum implements it and tells which permissions it grants.
 */
public interface UserRole {

	boolean grants(Enum<?> permission);
}
