/*
 * Holds a preferred language as a string; the setter returns PreferredLang, so calls can be
 * chained.
 */
package net.telvito.examples.users3.api;

public interface PreferredLang {

	String getLang();

	PreferredLang setLang(String lang);
}
