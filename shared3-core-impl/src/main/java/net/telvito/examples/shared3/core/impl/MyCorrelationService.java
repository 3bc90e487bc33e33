package net.telvito.examples.shared3.core.impl;

import javax.annotation.Nullable;

import net.telvito.commons3.api.User;
import net.telvito.commons3.api.exception.ServiceException;
import net.telvito.commons3.core.CorrelationService;
import net.telvito.examples.shared3.Permission;
import net.telvito.examples.shared3.core.api.Permissions;

public interface MyCorrelationService extends CorrelationService {

	/**
	 * Obtain a Correlation ID: a given valid one, or else a new one.
	 *
	 * @param correlationIdParam
	 *            the correlationId parameter, may be null
	 * @param correlationIdHeader
	 *            the correlationId header, may be null
	 * @throws ServiceException
	 */
	@Permissions(Permission.ANY)
	String getCorrelationId( //
			@Nullable String correlationIdParam, //
			@Nullable String correlationIdHeader) //
			throws ServiceException;

	/**
	 * Deletes stored correlation IDs older than the given number of seconds. Unlike
	 * getCorrelationId, which any caller may use, this needs the purge permission, and seconds is
	 * part of the authorization check.
	 */
	@Permissions(Permission.PURGE_CORRELATION_IDS)
	void purgeOlderThanSec(String correlationId, User user, int seconds) throws ServiceException;
}
