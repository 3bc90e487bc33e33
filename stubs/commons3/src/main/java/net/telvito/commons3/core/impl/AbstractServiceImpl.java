/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.core.impl;

import static com.google.common.base.Preconditions.checkNotNull;

import javax.annotation.Nullable;

import net.telvito.commons3.api.EntitiesQuery;
import net.telvito.commons3.api.exception.ServiceException;
import net.telvito.commons3.api.exception.UnexpectedException;
import net.telvito.commons3.core.Permissions;
import net.telvito.commons3.dao.impl.AbstractDao;
import net.telvito.commons3.utils.Clock;

public abstract class AbstractServiceImpl {

	protected final Permissions permissions;
	protected final Clock clock;

	protected AbstractServiceImpl(final Permissions permissions, final Clock clock) {

		this.permissions = checkNotNull(permissions, "permissions");
		this.clock = checkNotNull(clock, "clock");
	}

	protected interface Action<T> {

		T run() throws Exception;
	}

	protected interface ActionVoid {

		void run() throws Exception;
	}

	/**
	 * Runs a DAO call: a ServiceException or a RuntimeException passes as it is, any other
	 * exception becomes an UnexpectedException.
	 */
	protected final <T> T wrap(final Action<T> action) throws ServiceException {

		try {
			return action.run();
		} catch (final ServiceException | RuntimeException e) {
			throw e;
		} catch (final Exception e) {
			throw new UnexpectedException(e.toString(), e);
		}
	}

	protected final void wrap(final ActionVoid action) throws ServiceException {

		wrap(() -> {
			action.run();
			return null;
		});
	}

	/**
	 * Runs the DAO attempt again, delayMs apart, until it gives a non-null result; past timeoutMs,
	 * throws UnexpectedException.
	 */
	protected final <T> T retryDaoUntil(final long timeoutMs, final long delayMs, //
			final AbstractDao.Attempt<T> attempt) throws ServiceException {

		return wrap(() -> AbstractDao.retryUntil(timeoutMs, delayMs, attempt));
	}

	protected static int getQueryStart(@Nullable final EntitiesQuery<?, ?> query, final int defaultStart) {

		return query != null && query.getStart() != null ? query.getStart() : defaultStart;
	}

	protected static int getQueryLimit(@Nullable final EntitiesQuery<?, ?> query, final int defaultLimit) {

		return query != null && query.getLimit() != null ? query.getLimit() : defaultLimit;
	}
}
