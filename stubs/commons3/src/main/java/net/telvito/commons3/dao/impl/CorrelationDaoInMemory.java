/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.dao.impl;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.telvito.commons3.dao.CorrelationDao;
import net.telvito.commons3.dao.exception.DuplicateEntityException;
import net.telvito.commons3.utils.Clock;

/**
 * Keeps each correlation id with the time its clock gave when it was added.
 */
public final class CorrelationDaoInMemory extends AbstractDao implements CorrelationDao {

	private final Map<String, Long> addedAtMs = new ConcurrentHashMap<>();

	public CorrelationDaoInMemory(final Clock clock) {

		super(clock);
	}

	@Override
	public boolean isCorrelationIdValid(final String correlationId) {

		return addedAtMs.containsKey(checkNotNull(correlationId, "correlationId"));
	}

	@Override
	public void addCorrelationId(final String correlationId) throws DuplicateEntityException {

		checkNotNull(correlationId, "correlationId");

		if (addedAtMs.putIfAbsent(correlationId, clock.nowMs()) != null) {
			throw new DuplicateEntityException("correlationId: " + correlationId);
		}
	}

	@Override
	public void purgeOlderThanSec(final int seconds) {

		final long limitMs = clock.nowMs() - seconds * 1000L;

		addedAtMs.values().removeIf(ms -> ms < limitMs);
	}
}
