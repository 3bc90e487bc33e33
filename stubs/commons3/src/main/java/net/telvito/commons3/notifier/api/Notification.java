/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.notifier.api;

public interface Notification {

	/**
	 * What happened to the entity a notification tells of.
	 */
	interface ActionType {
	}
}
