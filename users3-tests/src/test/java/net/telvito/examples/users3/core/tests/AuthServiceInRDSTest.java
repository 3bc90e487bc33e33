/*
 * Runs the shared auth tests with users in memory and auth in PostgreSQL, whose tables
 * TestBeans.inRDS creates and empties on each getBeans call, and adds one check on how passwords
 * are stored.
 */
package net.telvito.examples.users3.core.tests;

import static net.telvito.commons3.core.tests.CoreTestUtils.newCorrelationId;
import static net.telvito.commons3.databeans.DataBeans.instantiate;
import static net.telvito.examples.shared3.core.tests.MyCoreTestUtils.defaultUser;
import static net.telvito.examples.users3.core.tests.UsersCoreTestUtils.setCorrelationId;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import net.telvito.commons3.utils.Clock;
import net.telvito.examples.shared3.Role;
import net.telvito.examples.users3.api.UserCreate;
import net.telvito.examples.users3.dao.AuthDao;
import net.telvito.examples.users3.dao.UsersDao;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

public class AuthServiceInRDSTest extends AbstractAuthServiceTest {

	@Override
	protected Pair<UsersDao, AuthDao> getBeans(final Clock clock) throws Exception {

		return TestBeans.inRDS(clock);
	}

	/**
	 * A stored password hash is no single SHA-256 round over the salt and the password.
	 */
	@Test
	public void testCreateUser_passwordHash() throws Exception {

		final String correlationId = setCorrelationId(newCorrelationId());

		usersService.createUser(correlationId, defaultUser(), "bob",
				instantiate(UserCreate.class).setRole(Role.REGULAR).setPassword("pw").setEnabled(true));

		// Reads the auth table over JDBC, past the DAO. Taking the first row as bob's holds only
		// because TestBeans.inRDS emptied the table before bob was created.
		try (Connection cxn = TestBeans.dataSource().getConnection();
				Statement stmt = cxn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT password_salt, password_hash FROM auth")) {

			assertTrue(rs.next());
			// Recomputes one SHA-256 round over the salt followed by the password, as hex, and
			// requires the stored hash to differ; nothing else about the hashing is checked.
			assertNotEquals(DigestUtils.sha256Hex(rs.getString(1) + "pw"), rs.getString(2));
		}
	}
}
