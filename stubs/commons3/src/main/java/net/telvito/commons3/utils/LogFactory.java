/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.utils;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;

/**
 * Logs through commons-logging; each line logged by the current thread is prefixed with its
 * correlation id, once one is set.
 */
public abstract class LogFactory {

	private static final ThreadLocal<String> CORRELATION_ID = new ThreadLocal<>();

	public static Log getLog(final Class<?> clazz) {

		final Log log = org.apache.commons.logging.LogFactory.getLog(clazz);

		return (Log) java.lang.reflect.Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] { Log.class },
				(proxy, method, args) -> {
					if (args != null && args.length > 0 && CORRELATION_ID.get() != null) {
						args[0] = "[" + CORRELATION_ID.get() + "] " + args[0];
					}
					return method.invoke(log, args);
				});
	}

	public static void setCorrelationId(@Nullable final String correlationId) {

		CORRELATION_ID.set(correlationId);
	}

	public static void resetCorrelationId() {

		CORRELATION_ID.remove();
	}
}
