/*
 * Defines three user action constants that serve as Notification action types.
 */
package net.telvito.examples.shared3.notifier.api;

import net.telvito.commons3.notifier.api.Notification;

public enum ActionTypes implements Notification.ActionType {

	USER_CREATED,
	
	USER_UPDATED,
	
	USER_DELETED;
}
