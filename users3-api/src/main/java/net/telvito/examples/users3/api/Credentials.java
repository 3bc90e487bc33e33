/*
 * Exposes a username and password pair; the setters return Credentials, so calls can be chained.
 */
package net.telvito.examples.users3.api;

public interface Credentials {

	String getUsername();

	String getPassword();

	Credentials setUsername(String username);

	Credentials setPassword(String password);
}
