package net.telvito.examples.users3.core.tests;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import net.telvito.commons3.utils.Clock;
import net.telvito.examples.users3.dao.AuthDao;
import net.telvito.examples.users3.dao.UsersDao;
import net.telvito.examples.users3.dao.impl.AuthDaoInMemory;
import net.telvito.examples.users3.dao.impl.AuthDaoInRDS;
import net.telvito.examples.users3.dao.impl.UsersDaoInMemory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The DAO pairs that the suites run on. PostgreSQL is the one named by the system properties
 * tests.rds.url, tests.rds.user and tests.rds.password, which the build's test command sets.
 */
abstract class TestBeans {

	static Pair<UsersDao, AuthDao> inMemory(final Clock clock) {

		return Pair.of(new UsersDaoInMemory(clock), new AuthDaoInMemory(clock));
	}

	static PGSimpleDataSource dataSource() {

		final PGSimpleDataSource dataSource = new PGSimpleDataSource();

		dataSource.setURL(System.getProperty("tests.rds.url", "tests.rds.url is not set"));
		dataSource.setUser(System.getProperty("tests.rds.user"));
		dataSource.setPassword(System.getProperty("tests.rds.password"));

		return dataSource;
	}

	/**
	 * Auth in PostgreSQL, its tables created when missing and emptied.
	 */
	static Pair<UsersDao, AuthDao> inRDS(final Clock clock) throws Exception {

		final PGSimpleDataSource dataSource = dataSource();

		try (InputStream in = AuthDaoInRDS.class.getResourceAsStream("/auth-schema.sql");
				Connection cxn = dataSource.getConnection();
				Statement stmt = cxn.createStatement()) {

			stmt.execute(IOUtils.toString(in, StandardCharsets.UTF_8));
			stmt.execute("TRUNCATE auth, auth_sessions");
		}

		return Pair.of(new UsersDaoInMemory(clock), new AuthDaoInRDS(dataSource, "auth", clock));
	}
}
