/*
 * Serves the REST endpoints under /api/v1/users: listing and querying users, creating, reading,
 * updating and deleting a user, and reading or setting a preferred language and time zone for the
 * caller ("me") or for a named user. Every handler passes its work as a lambda to
 * wrapAuthenticated from the superclass, together with authService; the lambda receives a
 * correlation id and the authenticated user, calls UsersService, and turns the result into a
 * ResponseEntity with the status chosen here. The preference setters run a fixed sequence: read
 * the current revision, send a UserUpdate holding only the changed field plus that revision, then
 * read the user again and return the stored value. When the path username equals the caller's
 * username, the "me" service methods are used instead of the by-name ones.
 */
package net.telvito.examples.users3.web;

import static com.google.common.base.Preconditions.checkNotNull;
import static net.telvito.commons3.databeans.DataBeans.instantiate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telvito.commons3.api.EntitiesQueryRaw;
import net.telvito.commons3.api.exception.ServiceException;
import net.telvito.commons3.client.SessionPropagator;
import net.telvito.commons3.core.AuthService;
import net.telvito.commons3.core.CorrelationService;
import net.telvito.commons3.utils.Clock;
import net.telvito.commons3.utils.LogFactory;
import net.telvito.examples.users3.api.PreferredLang;
import net.telvito.examples.users3.api.PreferredTimeZone;
import net.telvito.examples.users3.api.UserCreate;
import net.telvito.examples.users3.api.UserInfo;
import net.telvito.examples.users3.api.UserUpdate;
import net.telvito.examples.users3.api.UsersInfo;
import net.telvito.examples.users3.api.UsersQuery;
import net.telvito.examples.users3.core.api.UsersService;
import net.telvito.examples.users3.query.UserFiltering;

import org.apache.commons.logging.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public final class UsersController extends MyAbstractController {

	/**
	 * Used only for the debug trace in setUserMePreferredLang.
	 */
	private static final Log logger = LogFactory.getLog(UsersController.class);

	/**
	 * Handed to wrapAuthenticated on every request; the controller never calls it directly.
	 */
	private final AuthService authService;
	private final UsersService usersService;

	@Autowired
	public UsersController(final CorrelationService correlationService, //
			final AuthService authService, final UsersService usersService, final SessionPropagator sessionPropagator,
			final Clock clock) {

		super(correlationService, sessionPropagator, clock);

		// Guava's checkNotNull throws a NullPointerException carrying the given name, so a missing
		// bean fails at construction rather than on the first request.
		this.authService = checkNotNull(authService, "authService");
		this.usersService = checkNotNull(usersService, "usersService");
	}

	/**
	 * All parameters are optional and arrive as null when absent, so any defaulting or range
	 * checking of start and limit happens inside validateUsersQuery, not here.
	 */
	@GetMapping(value = "/api/v1/users")
	public ResponseEntity<UsersInfo> getUsers( //
			final HttpServletRequest request, //
			final HttpServletResponse response, //

			@RequestParam(name = "q", required = false) //
			final String q, //

			@RequestParam(name = "sort", required = false) //
			final String sort, //

			@RequestParam(name = "start", required = false) //
			final Integer start, //

			@RequestParam(name = "limit", required = false) //
			final Integer limit, //

			@RequestParam(name = "expand", required = false) //
			final String expand) throws ServiceException {

		return wrapAuthenticated(request, response, authService, (correlationId, user) -> {

			// Validation comes first because getUsers takes only the UsersQuery this call builds,
			// never the raw strings.
			final UsersQuery query = usersService.validateUsersQuery(correlationId, user, //
					q, sort, start, limit, expand);

			final UsersInfo users = usersService.getUsers(correlationId, user, query);

			return ResponseEntity.status(HttpStatus.OK).body(users);
		});
	}

	/**
	 * Same path as the GET listing but takes the query fields from a JSON body; both overloads
	 * feed the same validateUsersQuery and getUsers calls, so results for equal inputs match.
	 */
	@PostMapping(value = "/api/v1/users")
	public ResponseEntity<UsersInfo> getUsers( //
			final HttpServletRequest request, //
			final HttpServletResponse response, //

			@RequestBody(required = true) //
			final EntitiesQueryRaw<UserFiltering, UserFiltering.Field> query) //
			throws ServiceException {

		return wrapAuthenticated(request, response, authService, (correlationId, user) -> {

			final UsersQuery usersQuery = usersService.validateUsersQuery(correlationId, user, //
					query.getQ(), query.getSort(), query.getStart(), query.getLimit(), query.getExpand());

			final UsersInfo users = usersService.getUsers(correlationId, user, usersQuery);

			return ResponseEntity.status(HttpStatus.OK).body(users);
		});
	}

	/**
	 * Creation is a POST on the user's own path, with the username taken from the URL rather than
	 * from the body, and answers 201 Created with the service's UserInfo.
	 */
	@PostMapping(value = "/api/v1/users/{username}")
	public ResponseEntity<UserInfo> createUser( //
			final HttpServletRequest request, //
			final HttpServletResponse response, //

			@PathVariable(name = "username", required = true) //
			final String username, //

			@RequestBody(required = true) //
			final UserCreate create //
	)
			throws ServiceException {

		return wrapAuthenticated(request, response, authService, (correlationId, user) -> {

			final UserInfo userInfo = usersService.createUser(correlationId, user, username, create);

			return ResponseEntity.status(HttpStatus.CREATED).body(userInfo);
		});
	}

	/**
	 * Spring prefers the literal /users/me pattern over the /users/{username} template, so a
	 * request for "me" always lands here.
	 */
	@GetMapping(value = "/api/v1/users/me")
	public ResponseEntity<UserInfo> getUserMe( //
			final HttpServletRequest request, //
			final HttpServletResponse response) throws ServiceException {

		return wrapAuthenticated(request, response, authService, (correlationId, user) -> {

			final UserInfo userInfo = usersService.getUserMe(correlationId, user);

			return ResponseEntity.status(HttpStatus.OK).body(userInfo);
		});
	}

	@GetMapping(value = "/api/v1/users/{username}")
	public ResponseEntity<UserInfo> getUser( //
			final HttpServletRequest request, //
			final HttpServletResponse response, //

			@PathVariable(name = "username", required = true) //
			final String username) throws ServiceException {

		return wrapAuthenticated(request, response, authService, (correlationId, user) -> {

			final UserInfo userInfo;

			// An exact, case-sensitive comparison with the caller's name; a match goes through
			// getUserMe, so asking for yourself by name gives the same data as /users/me.
			if (username.contentEquals(user.getUsername())) {
				userInfo = usersService.getUserMe(correlationId, user);
			} else {
				userInfo = usersService.getUser(correlationId, user, username);
			}

			return ResponseEntity.status(HttpStatus.OK).body(userInfo);
		});
	}

	@GetMapping(value = "/api/v1/users/me/preferredLang")
	public ResponseEntity<String> getUserMePreferredLang( //
			final HttpServletRequest request, //
			final HttpServletResponse response) throws ServiceException {

		return wrapAuthenticated(request, response, authService, (correlationId, user) -> {

			final UserInfo userInfo = usersService.getUserMe(correlationId, user);

			final String lang = userInfo.getPreferredLang();

			// A user with no language set yields 204 No Content and an empty body instead of 200
			// with null, e.g. lang == null gives 204, lang "fr" gives 200 with body fr.
			return ResponseEntity.status(lang != null ? HttpStatus.OK : HttpStatus.NO_CONTENT).body(lang);
		});
	}

	/**
	 * Accepts both PUT and POST, and the value can come either from a JSON body or from the
	 * preferredLang query parameter.
	 */
	@RequestMapping(value = "/api/v1/users/me/preferredLang", method = { RequestMethod.PUT, RequestMethod.POST })
	public ResponseEntity<String> setUserMePreferredLang( //
			final HttpServletRequest request, //
			final HttpServletResponse response, //

			@RequestBody(required = false) //
			final PreferredLang preferredLang, //

			@RequestParam(name = "preferredLang", required = false) //
			final String preferredLangParam) throws ServiceException {

		return wrapAuthenticated(request, response, authService, (correlationId, user) -> {

			// The guard skips building the concatenated message when debug logging is off.
			if (logger.isDebugEnabled()) {
				logger.debug("setUserMePreferredLang(), user: " + user.getUsername()//
						+ ", preferredLang: " + preferredLang //
						+ ", preferredLangParam: " + preferredLangParam);
			}

			final String lang;
			// The query parameter wins over the body: with ?preferredLang=fr and a body holding
			// de, the stored value is fr. With neither, the IllegalArgumentException is thrown
			// inside the lambda, before any service call.
			if (preferredLangParam != null) {
				lang = preferredLangParam;
			} else {
				if (preferredLang == null) {
					throw new IllegalArgumentException("lang should be set");
				}
				lang = preferredLang.getLang();
			}

			// The revision is read right before the update so the UserUpdate can carry it as
			// fromRevision; this costs one extra service read per request.
			final int fromRevision = usersService.getUserMe(correlationId, user).getRevision();

			// The freshly instantiated UserUpdate has only the language and the revision set; no
			// other field is set here.
			usersService.updateUserMe(correlationId, user, instantiate(UserUpdate.class) //
					.setPreferredLang(lang) //
					.setFromRevision(fromRevision));

			// Reading the user again makes the response report what the service holds after the
			// update, not simply echo the submitted value.
			final UserInfo userInfo = usersService.getUserMe(correlationId, user);

			return ResponseEntity.status(HttpStatus.OK).body(userInfo.getPreferredLang());
		});
	}

	@GetMapping(value = "/api/v1/users/{username}/preferredLang")
	public ResponseEntity<String> getUserPreferredLang( //
			final HttpServletRequest request, //
			final HttpServletResponse response, //

			@PathVariable(name = "username", required = true) //
			final String username) throws ServiceException {

		return wrapAuthenticated(request, response, authService, (correlationId, user) -> {

			final UserInfo userInfo;

			// Same own-name shortcut as getUser: a match is served by getUserMe.
			if (username.contentEquals(user.getUsername())) {
				userInfo = usersService.getUserMe(correlationId, user);
			} else {
				userInfo = usersService.getUser(correlationId, user, username);
			}

			final String lang = userInfo.getPreferredLang();

			// Same 200/204 rule as the "me" variant.
			return ResponseEntity.status(lang != null ? HttpStatus.OK : HttpStatus.NO_CONTENT).body(lang);
		});
	}

	@RequestMapping(value = "/api/v1/users/{username}/preferredLang", method = { RequestMethod.POST, RequestMethod.PUT })
	public ResponseEntity<String> setUserPreferredLang( //
			final HttpServletRequest request, //
			final HttpServletResponse response, //

			@PathVariable(name = "username", required = true) //
			final String username, //

			@RequestBody(required = false) //
			final PreferredLang preferredLang, //

			@RequestParam(name = "preferredLang", required = false) //
			final String preferredLangParam) throws ServiceException {

		// Resolves the value the same way as setUserMePreferredLang (query parameter first, then
		// body, else IllegalArgumentException), but without the debug log.
		return wrapAuthenticated(request, response, authService, (correlationId, user) -> {

			final String lang;
			if (preferredLangParam != null) {
				lang = preferredLangParam;
			} else {
				if (preferredLang == null) {
					throw new IllegalArgumentException("lang should be set");
				}
				lang = preferredLang.getLang();
			}

			final UserInfo userInfo;

			// Targeting yourself by name takes the updateUserMe path; each branch reads its
			// revision, updates and rereads through the same family of service methods, so "me"
			// and by-name calls are never mixed.
			if (username.contentEquals(user.getUsername())) {

				final int fromRevision = usersService.getUserMe(correlationId, user).getRevision();

				usersService.updateUserMe(correlationId, user, instantiate(UserUpdate.class) //
						.setPreferredLang(lang) //
						.setFromRevision(fromRevision));

				userInfo = usersService.getUserMe(correlationId, user);

			} else {
				// Here the revision comes from getUser for the named user, the same record that
				// updateUser then changes.
				final int fromRevision = usersService.getUser(correlationId, user, username).getRevision();

				usersService.updateUser(correlationId, user, username, instantiate(UserUpdate.class) //
						.setPreferredLang(lang) //
						.setFromRevision(fromRevision));

				userInfo = usersService.getUser(correlationId, user, username);
			}

			return ResponseEntity.status(HttpStatus.OK).body(userInfo.getPreferredLang());
		});
	}

	@GetMapping(value = "/api/v1/users/me/preferredTimeZone")
	public ResponseEntity<String> getUserMePreferredTimeZone( //
			final HttpServletRequest request, //
			final HttpServletResponse response) throws ServiceException {

		return wrapAuthenticated(request, response, authService, (correlationId, user) -> {

			final UserInfo userInfo = usersService.getUserMe(correlationId, user);

			final String timeZone = userInfo.getPreferredTimeZone();

			// Absent time zone gives 204 with no body, otherwise 200 with the stored string.
			return ResponseEntity.status(timeZone != null ? HttpStatus.OK : HttpStatus.NO_CONTENT).body(timeZone);
		});
	}

	/**
	 * Like the other setters, this query parameter is named explicitly: preferredTimeZone.
	 */
	@RequestMapping(value = "/api/v1/users/me/preferredTimeZone", method = { RequestMethod.PUT, RequestMethod.POST })
	public ResponseEntity<String> setUserMePreferredTimeZone( //
			final HttpServletRequest request, //
			final HttpServletResponse response, //

			@RequestBody(required = false) //
			final PreferredTimeZone preferredTimeZone, //

			@RequestParam(name = "preferredTimeZone", required = false) //
			final String preferredTimeZoneParam) throws ServiceException {

		// Mirrors setUserMePreferredLang for the time zone: parameter over body, exception when
		// both are missing, then read the revision, update and reread.
		return wrapAuthenticated(request, response, authService, (correlationId, user) -> {

			final String timeZone;
			if (preferredTimeZoneParam != null) {
				timeZone = preferredTimeZoneParam;
			} else {
				if (preferredTimeZone == null) {
					throw new IllegalArgumentException("timeZone should be set");
				}
				timeZone = preferredTimeZone.getTimeZone();
			}

			// The revision read here is the one passed as fromRevision in the update below.
			final int fromRevision = usersService.getUserMe(correlationId, user).getRevision();

			usersService.updateUserMe(correlationId, user, instantiate(UserUpdate.class) //
					.setPreferredTimeZone(timeZone) //
					.setFromRevision(fromRevision));

			final UserInfo userInfo = usersService.getUserMe(correlationId, user);

			return ResponseEntity.status(HttpStatus.OK).body(userInfo.getPreferredTimeZone());
		});
	}

	/**
	 * Unlike the preference setters, the client's UserUpdate goes to the service unchanged, so any
	 * fromRevision must be supplied by the client. The by-name updateUser is called even when
	 * username is the caller's own.
	 */
	@PutMapping(value = "/api/v1/users/{username}")
	public ResponseEntity<UserInfo> updateUser( //
			final HttpServletRequest request, //
			final HttpServletResponse response, //

			@PathVariable(name = "username", required = true) //
			final String username, //

			@RequestBody(required = true) //
			final UserUpdate update //
	)
			throws ServiceException {

		return wrapAuthenticated(request, response, authService, (correlationId, user) -> {

			// The service's returned UserInfo is sent back directly, with no second read.
			final UserInfo userInfo = usersService.updateUser(correlationId, user, username, update);

			return ResponseEntity.status(HttpStatus.OK).body(userInfo);
		});
	}

	@DeleteMapping(value = "/api/v1/users/{username}")
	public ResponseEntity<String> deleteUser( //
			final HttpServletRequest request, //
			final HttpServletResponse response, //

			@PathVariable(name = "username", required = true) //
			final String username) throws ServiceException {

		return wrapAuthenticated(request, response, authService, (correlationId, user) -> {

			usersService.deleteUser(correlationId, user, username);

			// Deletion answers 204 No Content with a null body; failures from deleteUser leave the
			// lambda before this line.
			return ResponseEntity.status(HttpStatus.NO_CONTENT).body(null);
		});
	}

	@GetMapping(value = "/api/v1/users/{username}/preferredTimeZone")
	public ResponseEntity<String> getUserPreferredTimeZone( //
			final HttpServletRequest request, //
			final HttpServletResponse response, //

			@PathVariable(name = "username", required = true) //
			final String username) throws ServiceException {

		return wrapAuthenticated(request, response, authService, (correlationId, user) -> {

			final UserInfo userInfo;

			// Same own-name shortcut as the other by-name readers.
			if (username.contentEquals(user.getUsername())) {
				userInfo = usersService.getUserMe(correlationId, user);
			} else {
				userInfo = usersService.getUser(correlationId, user, username);
			}

			final String timeZone = userInfo.getPreferredTimeZone();

			return ResponseEntity.status(timeZone != null ? HttpStatus.OK : HttpStatus.NO_CONTENT).body(timeZone);
		});
	}

	/**
	 * Mirrors setUserPreferredLang for the time zone, with POST and PUT both accepted.
	 */
	@RequestMapping(value = "/api/v1/users/{username}/preferredTimeZone", //
			method = { RequestMethod.POST, RequestMethod.PUT })
	public ResponseEntity<String> setUserPreferredTimeZone( //
			final HttpServletRequest request, //
			final HttpServletResponse response, //

			@PathVariable(name = "username", required = true) //
			final String username, //

			@RequestBody(required = false) //
			final PreferredTimeZone preferredTimeZone, //

			@RequestParam(name = "preferredTimeZone", required = false) //
			final String preferredTimeZoneParam) //
			throws ServiceException {

		return wrapAuthenticated(request, response, authService, (correlationId, user) -> {

			// The query parameter takes precedence over the body; with neither present the
			// exception is thrown before any service call.
			final String timeZone;
			if (preferredTimeZoneParam != null) {
				timeZone = preferredTimeZoneParam;
			} else {
				if (preferredTimeZone == null) {
					throw new IllegalArgumentException("timeZone should be set");
				}
				timeZone = preferredTimeZone.getTimeZone();
			}

			final UserInfo userInfo;

			// Targeting yourself by name uses the "me" read, update and reread trio.
			if (username.contentEquals(user.getUsername())) {

				final int fromRevision = usersService.getUserMe(correlationId, user).getRevision();

				usersService.updateUserMe(correlationId, user, instantiate(UserUpdate.class) //
						.setPreferredTimeZone(timeZone) //
						.setFromRevision(fromRevision));

				userInfo = usersService.getUserMe(correlationId, user);

			} else {

				// The revision is read from the named user just before updateUser and passed on as
				// fromRevision.
				final int fromRevision = usersService.getUser(correlationId, user, username).getRevision();

				usersService.updateUser(correlationId, user, username, instantiate(UserUpdate.class) //
						.setPreferredTimeZone(timeZone) //
						.setFromRevision(fromRevision));

				userInfo = usersService.getUser(correlationId, user, username);
			}

			// The stored time zone after the update, not the submitted value, becomes the body,
			// always with 200.
			return ResponseEntity.status(HttpStatus.OK).body(userInfo.getPreferredTimeZone());
		});
	}
}
