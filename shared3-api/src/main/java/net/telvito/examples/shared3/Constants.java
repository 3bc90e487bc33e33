/*
 * Groups shared constants; ReservedUsername pairs each constant with its label, which label()
 * returns unchanged.
 */
package net.telvito.examples.shared3;

public abstract class Constants {

	/**
	 * Usernames that no user may take.
	 */
	public enum ReservedUsername {

		SUPERADMIN("superadmin"),

		ME("me");

		private final String label;

		private ReservedUsername(final String label) {

			this.label = label;
		}

		public String label() {
			return label;
		}
	}
}
