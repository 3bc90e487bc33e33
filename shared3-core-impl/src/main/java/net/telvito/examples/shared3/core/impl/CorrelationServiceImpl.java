/*
 * Supplies a correlation ID for a request and purges stored IDs by age, with the correlation DAO
 * doing the storage. getCorrelationId keeps a parameter the DAO accepts as valid, then such a
 * header, and otherwise generates a fresh ID and stores it. purgeOlderThanSec sets the logging
 * correlation ID and checks authorization before running the DAO purge inside wrap.
 */
package net.telvito.examples.shared3.core.impl;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

import net.telvito.commons3.api.User;
import net.telvito.commons3.api.exception.ServiceException;
import net.telvito.commons3.core.Permissions;
import net.telvito.commons3.core.impl.AbstractServiceImpl;
import net.telvito.commons3.dao.CorrelationDao;
import net.telvito.commons3.dao.exception.DuplicateEntityException;
import net.telvito.commons3.utils.Clock;
import net.telvito.commons3.utils.LogFactory;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public final class CorrelationServiceImpl extends AbstractServiceImpl
implements MyCorrelationService {

	private final CorrelationDao correlationDao;

	@Autowired
	public CorrelationServiceImpl(final Permissions permissions, final Clock clock, final CorrelationDao correlationDao) {

		super(permissions, clock);

		this.correlationDao = Preconditions.checkNotNull(correlationDao, "correlationDao");
	}

	@Override
	public String getCorrelationId(
			final @Nullable String correlationIdParam,
			final @Nullable String correlationIdHeader) throws ServiceException {

		return wrap(() -> {

			final String correlationId;

			// The parameter is tested first, so a valid parameter wins over a valid header; the
			// header is consulted only when the parameter is null or rejected.
			if (correlationIdParam != null //
					&& correlationDao.isCorrelationIdValid(correlationIdParam)) {

				correlationId = correlationIdParam;

			} else if (correlationIdHeader != null //
					&& correlationDao.isCorrelationIdValid(correlationIdHeader)) {

				correlationId = correlationIdHeader;

			} else {
				// Generate new IDs until one is stored without collision
				correlationId = retryDaoUntil(4000L, 80L, () -> {
					// With the clock at 1000 ms this gives "C-1000-" followed by 20 random letters
					// or digits, 27 characters in all.
					final String c = "C-" + clock.nowMs() + "-" //
							+ RandomStringUtils.randomAlphanumeric(20);
					try {
						correlationDao.addCorrelationId(c);
					} catch (final DuplicateEntityException e) {
						// Null marks a collision, so an ID is only returned once the DAO has
						// stored it.
						return null;
					}
					return c;
				});
			}

			return correlationId;
		});
	}

	@Override
	public void purgeOlderThanSec(final String correlationId, final User user, final int seconds) throws ServiceException {

		Preconditions.checkNotNull(correlationId, "correlationId");
		Preconditions.checkNotNull(user, "user");

		LogFactory.setCorrelationId(correlationId);

		// The authorization check runs outside wrap, so the DAO purge is reached only after it
		// passes.
		permissions.assertAuthorized(correlationId, user, "seconds", seconds);

		wrap(() -> correlationDao.purgeOlderThanSec(seconds));
	}
}
