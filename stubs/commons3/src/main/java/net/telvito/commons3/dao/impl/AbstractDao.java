/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.dao.impl;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.IOException;
import java.sql.SQLException;

import net.telvito.commons3.utils.Clock;

public abstract class AbstractDao {

	protected final Clock clock;

	protected AbstractDao(final Clock clock) {

		this.clock = checkNotNull(clock, "clock");
	}

	public interface Attempt<T> {

		T run() throws SQLException, IOException;
	}

	/**
	 * Runs the attempt again, delayMs apart, until it gives a non-null result; past timeoutMs,
	 * throws IOException.
	 */
	public static <T> T retryUntil(final long timeoutMs, final long delayMs, final Attempt<T> attempt)
			throws SQLException, IOException {

		final long endMs = System.currentTimeMillis() + timeoutMs;

		do {
			final T result = attempt.run();

			if (result != null) {
				return result;
			}

			try {
				Thread.sleep(delayMs);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException(e);
			}
		} while (System.currentTimeMillis() < endMs);

		throw new IOException("No result after " + timeoutMs + " ms");
	}
}
