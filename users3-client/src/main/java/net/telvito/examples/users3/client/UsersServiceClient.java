/*
 * Acts as an HTTP client for the users service, turning service calls into REST requests against a
 * base URL. Each call that sends a request follows the same steps: check its arguments, create a
 * RestTemplate for the expected response classes, build a URL under the base URL, attach headers
 * made from the correlation ID and the session propagator, and run the exchange inside wrap. The
 * base URL and session propagator come from the AbstractClient constructor and are shared by every
 * call.
 */
package net.telvito.examples.users3.client;

import static com.google.common.base.Preconditions.checkNotNull;
import static net.telvito.commons3.utils.EnvUtils.getEnvProperty;
import static org.springframework.web.util.UriComponentsBuilder.fromHttpUrl;

import javax.annotation.Nullable;

import net.telvito.commons3.api.EntitiesQueryRaw;
import net.telvito.commons3.api.User;
import net.telvito.commons3.api.exception.ServiceException;
import net.telvito.commons3.client.SessionPropagator;
import net.telvito.commons3.client.impl.AbstractClient;
import net.telvito.examples.users3.api.UserCreate;
import net.telvito.examples.users3.api.UserInfo;
import net.telvito.examples.users3.api.UserUpdate;
import net.telvito.examples.users3.api.UsersInfo;
import net.telvito.examples.users3.api.UsersQuery;
import net.telvito.examples.users3.core.api.MutableUserInfo;
import net.telvito.examples.users3.core.api.MutableUsersInfo;
import net.telvito.examples.users3.core.api.UsersService;
import net.telvito.examples.users3.query.UserFiltering;

import org.apache.commons.lang3.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Marked as a Spring component, so Spring can create it and supply the session propagator to the
 * autowired constructor.
 */
@Component
public class UsersServiceClient
extends AbstractClient
implements UsersService {

	/**
	 * The base URL comes from getEnvProperty under the key users.baseURL, with a localhost address
	 * given as the fallback. The baseURL and sessionPropagator fields that the methods below read
	 * are not declared in this class, so they come from AbstractClient.
	 */
	@Autowired
	public UsersServiceClient(final SessionPropagator sessionPropagator) {

		super(getEnvProperty("users.baseURL", "http://localhost:8080/api/v1/"),
				sessionPropagator);
	}

	@Override
	public UsersQuery validateUsersQuery(
			final String correlationId, final User user, @Nullable final String q, @Nullable final String sort,
			@Nullable final Integer start, @Nullable final Integer limit,
			@Nullable final String expand) throws ServiceException {

		checkNotNull(correlationId, "correlationId");
		checkNotNull(user, "user");

		throw new NotImplementedException("");
	}

	/**
	 * Lists users by a GET on the users collection. The call fails on a null correlation ID or
	 * user before any request is built.
	 */
	@Override
	public UsersInfo getUsers(final String correlationId, final User user, @Nullable final UsersQuery query)
			throws ServiceException {

		checkNotNull(correlationId, "correlationId");
		checkNotNull(user, "user");

		// Unlike the single-user calls, which pass only MutableUserInfo, this template is created
		// with the list class as well as both user info classes.
		final RestTemplate restTemplate = createRestTemplate(
				MutableUsersInfo.class, UserInfo.class, MutableUserInfo.class);

		final UriComponentsBuilder urlBuilder = fromHttpUrl(baseURL)

				.pathSegment("users");

		// With no query, the list is fetched by a plain GET on the users path, with the headers
		// built from the correlation ID and the session propagator.
		if (query == null) {

			// The request carries only headers and no body, so the generic type is just the
			// declared entity type.
			final HttpEntity<EntitiesQueryRaw<
				UserFiltering, UserFiltering.Field>
			> request = new HttpEntity<>(null, headers(correlationId, sessionPropagator));

			// The response body, read as MutableUsersInfo, is returned as the UsersInfo result;
			// both exchange and wrap come from AbstractClient.
			return wrap(() -> exchange(restTemplate, urlBuilder.toUriString(),
					HttpMethod.GET, request
			, MutableUsersInfo.class)
			.getBody());
		}

		throw new NotImplementedException("query: " + query);
	}

	@Override
	public boolean hasUser(final String correlationId, final User user, final String username) throws ServiceException {

		checkNotNull(correlationId, "correlationId");
		checkNotNull(user, "user");
		checkNotNull(username, "username");

		throw new NotImplementedException("");
	}

	/**
	 * Creates a user by a POST to users/{username}, with the UserCreate object as the JSON body.
	 * All four arguments are checked for null first.
	 */
	@Override
	public UserInfo createUser(final String correlationId, final User user, final String username,
			final UserCreate create) throws ServiceException {

		checkNotNull(correlationId, "correlationId");
		checkNotNull(user, "user");
		checkNotNull(username, "username");
		checkNotNull(create, "create");

		final RestTemplate restTemplate = createRestTemplate(MutableUserInfo.class);

		final UriComponentsBuilder urlBuilder = fromHttpUrl(baseURL)

				.pathSegment("users")

				.pathSegment(username);

		final HttpEntity<UserCreate> request = new HttpEntity<>(create, headers(correlationId, sessionPropagator));

		// The body of the POST response is read as MutableUserInfo and returned, so the caller
		// gets back the user as the service reports it.
		return wrap(() -> exchange(restTemplate, urlBuilder.toUriString(),
				HttpMethod.POST, request
		, MutableUserInfo.class)
		.getBody());
	}

	/**
	 * Reads one user by a GET on the same users/{username} URL that createUser posts to.
	 */
	@Override
	public UserInfo getUser(final String correlationId, final User user, final String username)
			throws ServiceException {

		checkNotNull(correlationId, "correlationId");
		checkNotNull(user, "user");
		checkNotNull(username, "username");

		final RestTemplate restTemplate = createRestTemplate(MutableUserInfo.class);

		final UriComponentsBuilder urlBuilder = fromHttpUrl(baseURL)

				.pathSegment("users")

				.pathSegment(username);

		// The request has a null body, so only the correlation and session headers are sent.
		final HttpEntity<String> request = new HttpEntity<>(null, headers(correlationId, sessionPropagator));

		return wrap(() -> exchange(restTemplate, urlBuilder.toUriString(),
				HttpMethod.GET, request
		, MutableUserInfo.class)
		.getBody());
	}

	@Override
	public UserInfo updateUser(final String correlationId, final User user, final String username,
			final UserUpdate update) throws ServiceException {

		checkNotNull(correlationId, "correlationId");
		checkNotNull(user, "user");
		checkNotNull(username, "username");
		checkNotNull(update, "update");

		throw new NotImplementedException("");
	}

	@Override
	public void deleteUser(final String correlationId, final User user, final String username) throws ServiceException {

		checkNotNull(correlationId, "correlationId");
		checkNotNull(user, "user");
		checkNotNull(username, "username");

		throw new NotImplementedException("");
	}

	@Override
	public UserInfo getUserMe(final String correlationId, final User user) throws ServiceException {

		checkNotNull(correlationId, "correlationId");
		checkNotNull(user, "user");

		throw new NotImplementedException("");
	}

	@Override
	public UserInfo updateUserMe(final String correlationId, final User user, final UserUpdate update)
			throws ServiceException {

		checkNotNull(correlationId, "correlationId");
		checkNotNull(user, "user");
		checkNotNull(update, "update");

		throw new NotImplementedException("");
	}
}
