/*
 * Narrows the generic entity page so its results are typed as UserDto.
 */
package net.telvito.examples.users3.dao;

import net.telvito.commons3.dao.EntitiesDto;

public interface UsersDto extends EntitiesDto<UserDto> {

	@Override
	UserDto[] getResults();
}
