/*
 * Starts the whole Spring Boot users application on a free port and drives it over HTTP through
 * UsersServiceClient, authenticating with a random token written to the file the application reads
 * as the superadmin authorization. start writes the system properties that point the application
 * at that file and record the bound port as users.baseURL, so each test calls start before
 * client(). The second test adds rds.url so auth is kept in PostgreSQL, then checks the chosen DAO
 * and a login through the service bean.
 */
package net.telvito.examples.users3.client;

import static net.telvito.commons3.databeans.DataBeans.instantiate;
import static net.telvito.examples.shared3.core.tests.MyCoreTestUtils.defaultUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.telvito.commons3.api.UserSession;
import net.telvito.commons3.client.SessionPropagator;
import net.telvito.commons3.core.AuthService;
import net.telvito.commons3.core.tests.CoreTestUtils;
import net.telvito.examples.shared3.Role;
import net.telvito.examples.users3.api.UserCreate;
import net.telvito.examples.users3.api.UsersInfo;
import net.telvito.examples.users3.dao.AuthDao;
import net.telvito.examples.users3.dao.impl.AuthDaoInRDS;
import net.telvito.examples.users3.web.UsersApplication;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The service as its start builds it, on a free port, called through the Java client.
 */
public class UsersServiceClientTest {

	/**
	 * Random token shared by both sides: start writes it to the authorization file and client()
	 * hands it to the SessionPropagator.
	 */
	private final String authorization = CoreTestUtils.random20();

	private final String correlationId = CoreTestUtils.newCorrelationId();

	private ConfigurableApplicationContext start(final String... properties) throws Exception {

		// The path is relative to the working directory; it is written before run so the
		// application can read it while starting.
		FileUtils.write(new File("target", "client.authorization"), authorization, "UTF-8");
		// A system property, not an application property, so it must be set before run builds the
		// context.
		System.setProperty("superadmin.authorizationFile", "target/client.authorization");

		// server.port=0 lets the server pick a free port; the test's own properties are added
		// after it.
		final ConfigurableApplicationContext context = new SpringApplicationBuilder(UsersApplication.class) //
				.properties("server.port=0").properties(properties).run();

		// The port actually bound, known only once run has returned.
		final int port = ((WebServerApplicationContext) context).getWebServer().getPort();

		// System properties are JVM-wide: this stays set after the context closes and each start
		// overwrites it.
		System.setProperty("users.baseURL", "http://localhost:" + port + "/api/v1/");

		return context;
	}

	private UsersServiceClient client() {

		final SessionPropagator sessionPropagator = new SessionPropagator();

		// Only the authorization is propagated and no session id, so every call authenticates by
		// the token alone.
		sessionPropagator.propagate(authorization, null);

		return new UsersServiceClient(sessionPropagator);
	}

	@Test
	public void testCreateUser_getUser_getUsers() throws Exception {

		// try-with-resources closes the context, stopping the server, even when an assertion
		// fails.
		try (ConfigurableApplicationContext context = start()) {

			final UsersServiceClient client = client();

			client.createUser(correlationId, defaultUser(), "carol", //
					instantiate(UserCreate.class).setRole(Role.USERMGR).setEnabled(true).setPreferredLang("FR"));

			assertEquals("FR", client.getUser(correlationId, defaultUser(), "carol").getPreferredLang());

			final UsersInfo users = client.getUsers(correlationId, defaultUser(), null);

			// One user, carol: the caller from defaultUser has no stored user behind it, so it is
			// not counted.
			assertEquals(1, users.getTotal());
			assertEquals("carol", users.getResults()[0].getUsername());
			assertEquals(Role.USERMGR, users.getResults()[0].getRole());
		}
	}

	@Test
	public void testStartWithAuthInRDS() throws Exception {

		// Giving rds.url switches UsersApplication to its AuthInRDS configuration; rds.password is
		// not passed here, so it takes its empty default unless set elsewhere.
		try (ConfigurableApplicationContext context = start( //
				"rds.url=" + System.getProperty("tests.rds.url"), //
				"rds.user=" + System.getProperty("tests.rds.user"))) {

			client().createUser(correlationId, defaultUser(), "dave", //
					instantiate(UserCreate.class).setRole(Role.REGULAR).setEnabled(true).setPassword("pw"));

			// Proves the conditional configuration chose the PostgreSQL DAO.
			assertTrue(context.getBean(AuthDao.class) instanceof AuthDaoInRDS);

			final AuthService authService = context.getBean(AuthService.class);

			final UserSession session = authService.authenticate(correlationId, "dave", "pw");

			// A null authorization makes the lookup go by the session id alone.
			assertEquals("dave", authService.getAuthenticatedUser(null, session.getUserSessionId()).getUsername());
		}
	}
}
