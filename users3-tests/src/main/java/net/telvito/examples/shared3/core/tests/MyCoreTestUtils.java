package net.telvito.examples.shared3.core.tests;

import net.telvito.commons3.api.User;
import net.telvito.examples.shared3.Constants.ReservedUsername;
import net.telvito.examples.shared3.Role;

public abstract class MyCoreTestUtils {

	/**
	 * The superadmin, as AuthServiceImpl gives it for the superadmin authorization: no stored user
	 * stands behind it.
	 */
	public static User defaultUser() {

		return new User() {

			@Override
			public String getUsername() {
				return ReservedUsername.SUPERADMIN.label();
			}

			@Override
			public Role getRole() {
				return Role.SUPERADMIN;
			}
		};
	}
}
