/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.databeans;

import static com.google.common.base.Preconditions.checkNotNull;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

/**
 * Backs a {@link DataBeans} proxy with a property map.
 */
final class DataBeanHandler implements InvocationHandler {

	/** Per interface: getter property name to the most specific (resolved, raw) getter type. */
	private static final ConcurrentMap<Class<?>, Map<String, Class<?>>> GETTER_TYPES = new ConcurrentHashMap<>();

	private final Class<?> type;

	private final Map<String, Class<?>> getterTypes;

	private final Map<String, Object> values = new HashMap<>();

	DataBeanHandler(final Class<?> type) {

		this.type = checkNotNull(type, "type");
		this.getterTypes = GETTER_TYPES.computeIfAbsent(type, t -> {
			final TypeFactory typeFactory = TypeFactory.defaultInstance();
			final Map<String, Class<?>> types = new TreeMap<>();
			propertyTypes(typeFactory.constructType(t), typeFactory).forEach((k, v) -> types.put(k, v.getRawClass()));
			return types;
		});
	}

	/**
	 * The getter properties of the bean type, each with the most specific return type among all the
	 * getters of that name in the interface hierarchy, resolved against the type's bindings.
	 */
	static Map<String, JavaType> propertyTypes(final JavaType beanType, final TypeFactory typeFactory) {

		final Map<String, JavaType> types = new TreeMap<>();

		for (final Method method : beanType.getRawClass().getMethods()) {

			final String name = propertyName(method);

			if (name == null || method.isDefault() || Modifier.isStatic(method.getModifiers())
					|| method.getParameterCount() != 0) {
				continue;
			}

			final JavaType declaring = beanType.findSuperType(method.getDeclaringClass());
			final JavaType returnType = typeFactory.resolveMemberType(method.getGenericReturnType(),
					(declaring == null ? beanType : declaring).getBindings());
			final JavaType existing = types.get(name);

			if (existing == null || existing.getRawClass() != returnType.getRawClass()
					&& existing.getRawClass().isAssignableFrom(returnType.getRawClass())) {
				types.put(name, returnType);
			}
		}

		return types;
	}

	/** The property of a getter (getX, or isX returning a boolean) or null. */
	@Nullable
	private static String propertyName(final Method method) {

		final String name = method.getName();

		if (name.startsWith("get") && name.length() > 3) {
			return decapitalize(name.substring(3));
		}
		final Class<?> returnType = method.getReturnType();
		if (name.startsWith("is") && name.length() > 2 && (returnType == boolean.class || returnType == Boolean.class)) {
			return decapitalize(name.substring(2));
		}
		return null;
	}

	private static String decapitalize(final String s) {

		if (s.length() > 1 && Character.isUpperCase(s.charAt(0)) && Character.isUpperCase(s.charAt(1))) {
			return s;
		}
		return Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

	synchronized void put(final String name, @Nullable final Object value) {

		values.put(name, value);
	}

	/** The value of a property as its getter returns it: lists as typed arrays, defaults for unset values. */
	@Nullable
	private synchronized Object get(final String name, final Class<?> fallbackType) {

		final Class<?> returnType = getterTypes.getOrDefault(name, fallbackType);
		final Object value = values.get(name);

		if (value instanceof List && returnType.isArray()) {
			final List<?> list = (List<?>) value;
			final Object array = Array.newInstance(returnType.getComponentType(), list.size());
			for (int i = 0; i < list.size(); ++i) {
				Array.set(array, i, list.get(i));
			}
			return array;
		}
		if (value != null) {
			return value;
		}
		if (returnType.isArray()) {
			return Array.newInstance(returnType.getComponentType(), 0);
		}
		return returnType.isPrimitive() && returnType != void.class
				? Array.get(Array.newInstance(returnType, 1), 0)
				: null;
	}

	private synchronized void addTo(final String name, @Nullable final Object item) {

		final Object value = values.get(name);
		final List<Object> list;

		if (value instanceof List) {
			@SuppressWarnings("unchecked")
			final List<Object> existing = (List<Object>) value;
			list = existing;
		} else {
			list = new ArrayList<>();
			if (value != null && value.getClass().isArray()) {
				for (int i = 0; i < Array.getLength(value); ++i) {
					list.add(Array.get(value, i));
				}
			}
			values.put(name, list);
		}
		list.add(item);
	}

	/** Getter properties by name, with the values the getters return; plus, unless gettersOnly, other stored values. */
	Map<String, Object> properties(final boolean gettersOnly) {

		final Map<String, Object> properties = new TreeMap<>();

		getterTypes.forEach((name, t) -> properties.put(name, get(name, t)));

		if (!gettersOnly) {
			synchronized (this) {
				for (final String name : values.keySet()) {
					if (!properties.containsKey(name)) {
						properties.put(name, get(name, Object.class));
					}
				}
			}
		}
		return properties;
	}

	@Override
	@Nullable
	public Object invoke(final Object proxy, final Method method, @Nullable final Object[] args) throws Throwable {

		final String name = method.getName();
		final int count = method.getParameterCount();

		if (name.equals("equals") && count == 1 && method.getParameterTypes()[0] == Object.class) {
			return isEqual(args[0]);
		}
		if (name.equals("hashCode") && count == 0) {
			int hash = type.hashCode();
			for (final Map.Entry<String, Object> e : properties(false).entrySet()) {
				hash += e.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] { e.getValue() });
			}
			return hash;
		}
		if (name.equals("toString") && count == 0) {
			final StringBuilder sb = new StringBuilder(type.getSimpleName()).append('{');
			String separator = "";
			for (final Map.Entry<String, Object> e : properties(false).entrySet()) {
				final String value = Arrays.deepToString(new Object[] { e.getValue() });
				sb.append(separator).append(e.getKey()).append('=').append(value, 1, value.length() - 1);
				separator = ", ";
			}
			return sb.append('}').toString();
		}

		final String property = count == 0 ? propertyName(method) : null;

		if (property != null) {
			return get(property, method.getReturnType());
		}
		if (count == 1 && name.startsWith("set") && name.length() > 3) {
			put(decapitalize(name.substring(3)), args[0]);
			return method.getReturnType() == void.class ? null : proxy;
		}
		if (count == 1 && name.startsWith("addTo") && name.length() > 5) {
			addTo(decapitalize(name.substring(5)), args[0]);
			return method.getReturnType() == void.class ? null : proxy;
		}
		throw new UnsupportedOperationException(type.getName() + "." + name);
	}

	private boolean isEqual(@Nullable final Object other) {

		if (other == null || !Proxy.isProxyClass(other.getClass())
				|| !(Proxy.getInvocationHandler(other) instanceof DataBeanHandler)) {
			return false;
		}
		final DataBeanHandler handler = (DataBeanHandler) Proxy.getInvocationHandler(other);
		if (handler == this) {
			return true;
		}
		if (handler.type != type) {
			return false;
		}
		final Map<String, Object> mine = properties(false);
		final Map<String, Object> theirs = handler.properties(false);

		return mine.keySet().equals(theirs.keySet())
				&& mine.keySet().stream().allMatch(k -> Objects.deepEquals(mine.get(k), theirs.get(k)));
	}
}
