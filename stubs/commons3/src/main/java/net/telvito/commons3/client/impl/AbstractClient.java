/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.client.impl;

import static com.google.common.base.Preconditions.checkNotNull;

import javax.annotation.Nullable;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.telvito.commons3.api.exception.ServiceException;
import net.telvito.commons3.api.exception.UnauthenticatedException;
import net.telvito.commons3.api.exception.UnauthorizedException;
import net.telvito.commons3.api.exception.UnexpectedException;
import net.telvito.commons3.api.exception.UsernameAlreadyExistsException;
import net.telvito.commons3.api.exception.UsernameNotFoundException;
import net.telvito.commons3.client.SessionPropagator;
import net.telvito.commons3.databeans.DataBeans;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public abstract class AbstractClient {

	protected final String baseURL;
	protected final SessionPropagator sessionPropagator;

	protected AbstractClient(final String baseURL, final SessionPropagator sessionPropagator) {

		this.baseURL = checkNotNull(baseURL, "baseURL");
		this.sessionPropagator = checkNotNull(sessionPropagator, "sessionPropagator");
	}

	/**
	 * A RestTemplate that reads and writes the bean interfaces, the given types among them, as
	 * JSON.
	 */
	protected static RestTemplate createRestTemplate(final Class<?>... types) {

		final ObjectMapper objectMapper = new ObjectMapper().registerModule(DataBeans.module())
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

		final RestTemplate restTemplate = new RestTemplate();

		restTemplate.getMessageConverters().removeIf(c -> c instanceof MappingJackson2HttpMessageConverter);
		restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter(objectMapper));

		return restTemplate;
	}

	protected static <T> ResponseEntity<T> exchange(final RestTemplate restTemplate, final String url,
			final HttpMethod method, @Nullable final HttpEntity<?> request, final Class<T> responseType) {

		return restTemplate.exchange(url, method, request, responseType);
	}

	/**
	 * The correlation id, and the Authorization and session id of the caller being served.
	 */
	protected static HttpHeaders headers(final String correlationId, final SessionPropagator sessionPropagator) {

		final HttpHeaders headers = new HttpHeaders();

		headers.set("correlationId", correlationId);

		if (sessionPropagator.getAuthorization() != null) {
			headers.set(HttpHeaders.AUTHORIZATION, sessionPropagator.getAuthorization());
		}
		if (sessionPropagator.getUserSessionId() != null) {
			headers.add(HttpHeaders.COOKIE, "userSessionId=" + sessionPropagator.getUserSessionId());
		}

		return headers;
	}

	protected interface Call<T> {

		T call() throws RestClientException;
	}

	/**
	 * Makes the call; an HTTP error status becomes the matching ServiceException.
	 */
	protected static <T> T wrap(final Call<T> call) throws ServiceException {

		try {
			return call.call();

		} catch (final HttpStatusCodeException e) {

			final String message = e.getStatusCode() + " " + e.getResponseBodyAsString();

			switch (e.getRawStatusCode()) {
			case 401:
				throw new UnauthenticatedException();
			case 403:
				throw new UnauthorizedException(message);
			case 404:
				throw new UsernameNotFoundException(message);
			case 409:
				throw new UsernameAlreadyExistsException(message);
			default:
				throw new ServiceException(message);
			}
		} catch (final RestClientException e) {

			throw new UnexpectedException(e.toString(), e);
		}
	}
}
