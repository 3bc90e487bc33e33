package net.telvito.examples.shared3.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.telvito.examples.shared3.Permission;

/**
 * On a service interface method: the permissions any one of which lets a user call it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Permissions {

	Permission[] value();
}
