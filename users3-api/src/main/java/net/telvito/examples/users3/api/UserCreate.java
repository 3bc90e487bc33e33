package net.telvito.examples.users3.api;

import javax.annotation.Nullable;

import net.telvito.examples.shared3.Role;

/**
 * Setters return UserCreate, so calls can be chained.
 */
public interface UserCreate {

	Role getRole();

	/**
	 * May be null: the user then has no password.
	 */
	@Nullable
	String getPassword();

	@Nullable
	String getPreferredLang();

	@Nullable
	String getPreferredTimeZone();

	boolean isEnabled();

	UserCreate setRole(Role role);

	UserCreate setPassword(@Nullable String password);

	UserCreate setPreferredLang(@Nullable String preferredLang);

	UserCreate setPreferredTimeZone(@Nullable String preferredTimeZone);

	UserCreate setEnabled(boolean enabled);
}
