/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.core.impl;

import static com.google.common.base.Preconditions.checkNotNull;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import net.telvito.commons3.api.User;
import net.telvito.commons3.api.exception.ServiceException;
import net.telvito.commons3.api.exception.UnauthorizedException;
import net.telvito.commons3.api.exception.UnexpectedException;
import net.telvito.commons3.core.Permissions;

import org.apache.commons.lang3.ClassUtils;

/**
 * Finds the interface method that the caller is serving, reads the permissions that its
 * annotation named "Permissions" lists in value(), and lets the user pass when his role grants
 * one of them.
 */
public final class PermissionsImpl implements Permissions {

	@Override
	public void assertAuthorized(final String correlationId, final User user, final Object... keyValues)
			throws ServiceException {

		checkNotNull(correlationId, "correlationId");
		checkNotNull(user, "user");

		final StackTraceElement caller = new Throwable().getStackTrace()[1];

		final Class<?> callerClass;
		try {
			callerClass = Class.forName(caller.getClassName());
		} catch (final ClassNotFoundException e) {
			throw new UnexpectedException(caller.getClassName(), e);
		}

		for (final Class<?> type : ClassUtils.getAllInterfaces(callerClass)) {
			for (final Method method : type.getMethods()) {
				if (!method.getName().equals(caller.getMethodName())) {
					continue;
				}
				for (final Annotation annotation : method.getAnnotations()) {
					if (annotation.annotationType().getSimpleName().equals("Permissions")) {
						for (final Enum<?> permission : permissionsOf(annotation)) {
							if (user.getRole().grants(permission)) {
								return;
							}
						}
					}
				}
			}
		}

		throw new UnauthorizedException(user.getUsername() + " may not " + caller.getMethodName());
	}

	private static Enum<?>[] permissionsOf(final Annotation annotation) throws ServiceException {

		try {
			return (Enum<?>[]) annotation.annotationType().getMethod("value").invoke(annotation);
		} catch (final ReflectiveOperationException e) {
			throw new UnexpectedException(annotation.toString(), e);
		}
	}
}
