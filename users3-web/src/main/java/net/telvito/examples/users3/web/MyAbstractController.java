/*
 * Base class for the service's controllers. wrapAuthenticated resolves the correlation id,
 * authenticates the caller from the Authorization header or the session cookie, stores those
 * credentials in the shared SessionPropagator and only then calls the route's handler.
 * handleException, a Spring ExceptionHandler, turns what a subclass's routes throw into a
 * plain-text body whose status toHttpStatus picks from the exception type. The correlation
 * service, propagator and clock are required at construction and shared with subclasses.
 */
package net.telvito.examples.users3.web;

import static com.google.common.base.Preconditions.checkNotNull;

import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telvito.commons3.api.User;
import net.telvito.commons3.api.exception.IllegalStateUpdateException;
import net.telvito.commons3.api.exception.InvalidQueryFilteringException;
import net.telvito.commons3.api.exception.InvalidRoleException;
import net.telvito.commons3.api.exception.ReservedUsernameException;
import net.telvito.commons3.api.exception.ServiceException;
import net.telvito.commons3.api.exception.UnauthenticatedException;
import net.telvito.commons3.api.exception.UnauthorizedException;
import net.telvito.commons3.api.exception.UsernameAlreadyExistsException;
import net.telvito.commons3.api.exception.UsernameNotFoundException;
import net.telvito.commons3.client.SessionPropagator;
import net.telvito.commons3.core.AuthService;
import net.telvito.commons3.core.CorrelationService;
import net.telvito.commons3.utils.Clock;
import net.telvito.commons3.utils.LogFactory;

import org.apache.commons.logging.Log;
import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.util.WebUtils;

/**
 * Runs each request of a controller for an authenticated caller, and answers the errors of every
 * route with their HTTP statuses.
 */
public abstract class MyAbstractController {

	private static final Log logger = LogFactory.getLog(MyAbstractController.class);

	/**
	 * The name of the request parameter, and of the request and response header, that carry the
	 * correlation id.
	 */
	public static final String CORRELATION_ID = "correlationId";

	/**
	 * The name of the cookie that carries the session id.
	 */
	public static final String USER_SESSION_ID = "userSessionId";

	protected final CorrelationService correlationService;
	protected final SessionPropagator sessionPropagator;
	protected final Clock clock;

	/**
	 * Each argument is checked, so a missing one fails with a NullPointerException that names it.
	 */
	protected MyAbstractController(final CorrelationService correlationService,
			final SessionPropagator sessionPropagator, final Clock clock) {

		this.correlationService = checkNotNull(correlationService, "correlationService");
		this.sessionPropagator = checkNotNull(sessionPropagator, "sessionPropagator");
		this.clock = checkNotNull(clock, "clock");
	}

	/**
	 * The route's work once the caller is known; it builds its own response and may throw
	 * ServiceException for handleException to map.
	 */
	protected interface AuthenticatedHandler<T> {

		ResponseEntity<T> handle(String correlationId, User user) throws ServiceException;
	}

	/**
	 * Gives the handler the request's correlation id, also returned in the response header, and
	 * the caller authenticated by the Authorization header or the session cookie; with neither,
	 * UnauthenticatedException.
	 */
	protected final <T> ResponseEntity<T> wrapAuthenticated(final HttpServletRequest request,
			final HttpServletResponse response, final AuthService authService, final AuthenticatedHandler<T> handler)
			throws ServiceException {

		// The parameter is passed before the header; which one wins, and what id comes back when
		// both are null, is up to correlationService.
		final String correlationId = correlationService.getCorrelationId( //
				request.getParameter(CORRELATION_ID), //
				request.getHeader(CORRELATION_ID));

		// Set before authentication, so it is already on the response when a later step throws.
		response.setHeader(CORRELATION_ID, correlationId);

		final String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);

		// getCookie returns null when the cookie is absent, so userSessionId may be null, as may
		// authorization.
		final Cookie cookie = WebUtils.getCookie(request, USER_SESSION_ID);
		final String userSessionId = cookie != null ? cookie.getValue() : null;

		// authService decides which credential counts; a null result means neither authenticated
		// the caller.
		final User user = authService.getAuthenticatedUser(authorization, userSessionId);

		if (user == null) {
			throw new UnauthenticatedException();
		}

		// Runs only after authentication succeeded, so the propagator never holds credentials that
		// were rejected.
		sessionPropagator.propagate(authorization, userSessionId);

		return handler.handle(correlationId, user);
	}

	/**
	 * Spring's own request errors, such as a body that cannot be read, keep Spring's statuses.
	 */
	@ExceptionHandler(Exception.class)
	public ResponseEntity<String> handleException(final Exception e) throws Exception {

		// Rethrown rather than mapped, since toHttpStatus would otherwise turn them into 500.
		if (e instanceof ServletException || e instanceof NestedRuntimeException) {
			throw e;
		}

		final HttpStatus status = toHttpStatus(e);

		// Only unmapped exceptions are logged, with their stack trace; the mapped client errors
		// are not.
		if (status == HttpStatus.INTERNAL_SERVER_ERROR) {
			logger.error(e, e);
		}

		// For example, a UsernameNotFoundException with a null message answers 404 with the body
		// "UsernameNotFoundException: null".
		return ResponseEntity.status(status).contentType(MediaType.TEXT_PLAIN) //
				.body(e.getClass().getSimpleName() + ": " + e.getMessage());
	}

	/**
	 * The first matching branch wins, so an exception that is an instance of two listed types gets
	 * the earlier status; null matches no instanceof and gives 500.
	 */
	private static HttpStatus toHttpStatus(@Nullable final Exception e) {

		if (e instanceof UnauthenticatedException) {
			return HttpStatus.UNAUTHORIZED;
		} else if (e instanceof UnauthorizedException) {
			return HttpStatus.FORBIDDEN;
		} else if (e instanceof UsernameNotFoundException) {
			return HttpStatus.NOT_FOUND;
		} else if (e instanceof UsernameAlreadyExistsException || e instanceof IllegalStateUpdateException) {
			return HttpStatus.CONFLICT;
		} else if (e instanceof InvalidQueryFilteringException || e instanceof InvalidRoleException
				|| e instanceof ReservedUsernameException || e instanceof IllegalArgumentException) {
			return HttpStatus.BAD_REQUEST;
		}
		// Everything unlisted is 500, which handleException also logs.
		return HttpStatus.INTERNAL_SERVER_ERROR;
	}
}
