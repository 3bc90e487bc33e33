/*
 * Spring Boot setup for the users service: it imports the correlation, auth and users services
 * with an in-memory users DAO, supplies the shared beans they take, and lets the rds.url setting
 * choose between the in-memory and PostgreSQL auth DAO through two nested configurations with
 * opposite conditions. In the PostgreSQL case the rds bean opens a pool, runs the schema script at
 * startup and exposes the data source and table name that AuthDaoInRDS reads.
 */
package net.telvito.examples.users3.web;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;

import javax.sql.DataSource;

import com.fasterxml.jackson.databind.Module;
import com.zaxxer.hikari.HikariDataSource;

import net.telvito.commons3.client.SessionPropagator;
import net.telvito.commons3.core.Permissions;
import net.telvito.commons3.core.impl.PermissionsImpl;
import net.telvito.commons3.dao.CorrelationDao;
import net.telvito.commons3.dao.impl.CorrelationDaoInMemory;
import net.telvito.commons3.databeans.DataBeans;
import net.telvito.commons3.utils.Clock;
import net.telvito.examples.shared3.core.impl.CorrelationServiceImpl;
import net.telvito.examples.users3.core.impl.AuthServiceImpl;
import net.telvito.examples.users3.core.impl.UsersServiceImpl;
import net.telvito.examples.users3.dao.impl.AuthDaoInMemory;
import net.telvito.examples.users3.dao.impl.AuthDaoInRDS;
import net.telvito.examples.users3.dao.impl.UsersDaoInMemory;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Starts the users service. Auth is kept in memory, or in PostgreSQL when the setting rds.url
 * names a JDBC URL (with rds.user and rds.password).
 */
@SpringBootApplication
@Import({ CorrelationServiceImpl.class, AuthServiceImpl.class, UsersServiceImpl.class, UsersDaoInMemory.class })
public class UsersApplication {

	public static void main(final String[] args) {

		SpringApplication.run(UsersApplication.class, args);
	}

	@Bean
	public Clock clock() {
		// System time for every bean that takes a Clock; the tests build their own clocks instead.
		return Clock.SYSTEM;
	}

	@Bean
	public Permissions permissions() {
		return new PermissionsImpl();
	}

	@Bean
	public SessionPropagator sessionPropagator() {
		return new SessionPropagator();
	}

	// Correlation ids stay in memory even when auth is in PostgreSQL.
	@Bean
	public CorrelationDao correlationDao(final Clock clock) {
		return new CorrelationDaoInMemory(clock);
	}

	@Bean
	public Module dataBeansModule() {
		// Spring Boot registers Module beans with its ObjectMapper, so DataBeans types can be read
		// and written as JSON.
		return DataBeans.module();
	}

	// Active when rds.url is missing or empty; the empty default in the placeholder keeps the
	// expression from failing when the property is missing.
	@Configuration
	@ConditionalOnExpression("'${rds.url:}' == ''")
	@Import(AuthDaoInMemory.class)
	static class AuthInMemory {
	}

	// Active when rds.url is set; Spring Boot's ConditionalOnProperty also treats the value false
	// as unset.
	@Configuration
	@ConditionalOnProperty("rds.url")
	@Import(AuthDaoInRDS.class)
	static class AuthInRDS {

		/**
		 * The bean that AuthDaoInRDS reads as #{rds.dataSource} and #{rds.tableNames.auth}. Its
		 * tables are created when missing.
		 */
		@Bean
		public Rds rds(@Value("${rds.url}") final String url, //
				@Value("${rds.user:}") final String user, //
				@Value("${rds.password:}") final String password) throws SQLException, IOException {

			// A pooled data source that the Rds bean keeps for the life of the context.
			final HikariDataSource dataSource = new HikariDataSource();

			dataSource.setJdbcUrl(url);
			// user and password take empty strings when unset.
			dataSource.setUsername(user);
			dataSource.setPassword(password);

			// Opens a connection during startup, so a wrong URL or credentials makes the context
			// fail to start here.
			try (InputStream in = AuthDaoInRDS.class.getResourceAsStream("/auth-schema.sql");
					Connection cxn = dataSource.getConnection();
					Statement stmt = cxn.createStatement()) {

				// The whole schema file goes to one execute call, so the driver must accept all
				// its statements in a single string.
				stmt.execute(IOUtils.toString(in, StandardCharsets.UTF_8));
			}

			return new Rds(dataSource);
		}
	}

	// Holder whose getters back the expressions on AuthDaoInRDS.
	public static final class Rds {

		private final DataSource dataSource;

		Rds(final DataSource dataSource) {
			this.dataSource = dataSource;
		}

		public DataSource getDataSource() {
			return dataSource;
		}

		/**
		 * An immutable one-entry map from the name auth to the table auth, the same table name
		 * TestBeans gives AuthDaoInRDS.
		 */
		public Map<String, String> getTableNames() {
			return Collections.singletonMap("auth", "auth");
		}
	}
}
