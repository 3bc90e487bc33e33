package net.telvito.examples.users3.api;

import javax.annotation.Nullable;

import net.telvito.examples.shared3.Role;

/**
 * Every field may be null: a field left unset keeps the stored value. fromRevision is the
 * revision that the update was made from.
 */
public interface UserUpdate {

	@Nullable
	Role getRole();

	@Nullable
	String getPassword();

	@Nullable
	String getPreferredLang();

	@Nullable
	String getPreferredTimeZone();

	@Nullable
	Boolean getEnabled();

	@Nullable
	Integer getFromRevision();

	UserUpdate setRole(@Nullable Role role);

	UserUpdate setPassword(@Nullable String password);

	UserUpdate setPreferredLang(@Nullable String preferredLang);

	UserUpdate setPreferredTimeZone(@Nullable String preferredTimeZone);

	UserUpdate setEnabled(@Nullable Boolean enabled);

	UserUpdate setFromRevision(@Nullable Integer fromRevision);
}
