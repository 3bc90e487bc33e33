/*
 * Holds a preferred time zone as a plain string; the setter returns PreferredTimeZone.
 */
package net.telvito.examples.users3.api;

public interface PreferredTimeZone {

	String getTimeZone();

	PreferredTimeZone setTimeZone(String timeZone);

}
