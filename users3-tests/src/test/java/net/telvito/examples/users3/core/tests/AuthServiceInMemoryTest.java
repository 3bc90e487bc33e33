/*
 * Runs the shared AbstractAuthServiceTest cases on in-memory users and auth DAOs, both built on
 * the clock the base class passes to getBeans.
 */
package net.telvito.examples.users3.core.tests;

import net.telvito.commons3.utils.Clock;
import net.telvito.examples.users3.dao.AuthDao;
import net.telvito.examples.users3.dao.UsersDao;

import org.apache.commons.lang3.tuple.Pair;

public class AuthServiceInMemoryTest extends AbstractAuthServiceTest {

	@Override
	protected Pair<UsersDao, AuthDao> getBeans(final Clock clock) throws Exception {

		return TestBeans.inMemory(clock);
	}
}
