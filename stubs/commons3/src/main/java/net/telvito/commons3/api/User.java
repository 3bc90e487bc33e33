/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.api;

public interface User {

	String getUsername();

	UserRole getRole();
}
