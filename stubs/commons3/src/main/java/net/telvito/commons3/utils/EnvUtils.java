/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.utils;

public abstract class EnvUtils {

	/**
	 * The system property of that name, else the environment variable, else the default.
	 */
	public static String getEnvProperty(final String name, final String defaultValue) {

		final String property = System.getProperty(name);

		if (property != null) {
			return property;
		}

		final String env = System.getenv(name);

		return env != null ? env : defaultValue;
	}
}
