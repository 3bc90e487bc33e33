package net.telvito.examples.users3.client;

import static net.telvito.commons3.databeans.DataBeans.instantiate;
import static net.telvito.examples.shared3.core.tests.MyCoreTestUtils.defaultUser;
import static org.junit.Assert.assertEquals;

import java.io.File;

import net.telvito.commons3.client.SessionPropagator;
import net.telvito.commons3.core.tests.CoreTestUtils;
import net.telvito.examples.shared3.Role;
import net.telvito.examples.users3.api.UserCreate;
import net.telvito.examples.users3.api.UsersInfo;
import net.telvito.examples.users3.web.UsersApplication;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The Java client against the real service, started on a free port.
 */
public class UsersServiceClientTest {

	@Test
	public void testCreateUser_getUser_getUsers() throws Exception {

		final String authorization = CoreTestUtils.random20();

		FileUtils.write(new File("target", "client.authorization"), authorization, "UTF-8");
		System.setProperty("superadmin.authorizationFile", "target/client.authorization");

		try (ConfigurableApplicationContext context = new SpringApplicationBuilder(UsersApplication.class) //
				.properties("server.port=0").run()) {

			final int port = ((WebServerApplicationContext) context).getWebServer().getPort();

			System.setProperty("users.baseURL", "http://localhost:" + port + "/api/v1/");

			final SessionPropagator sessionPropagator = new SessionPropagator();

			sessionPropagator.propagate(authorization, null);

			final UsersServiceClient client = new UsersServiceClient(sessionPropagator);

			final String correlationId = CoreTestUtils.newCorrelationId();

			client.createUser(correlationId, defaultUser(), "carol", //
					instantiate(UserCreate.class).setRole(Role.USERMGR).setEnabled(true).setPreferredLang("FR"));

			assertEquals("FR", client.getUser(correlationId, defaultUser(), "carol").getPreferredLang());

			final UsersInfo users = client.getUsers(correlationId, defaultUser(), null);

			assertEquals(1, users.getTotal());
			assertEquals("carol", users.getResults()[0].getUsername());
			assertEquals(Role.USERMGR, users.getResults()[0].getRole());
		}
	}
}
