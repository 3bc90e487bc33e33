/*
 * Narrows the results inherited from Entities to an array of UserInfo.
 */
package net.telvito.examples.users3.api;

import net.telvito.commons3.api.Entities;

public interface UsersInfo extends Entities<UserInfo> {

	@Override
	UserInfo[] getResults();

}
