/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons.query.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.primitives.Primitives;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.telvito.commons.query.FilterSyntaxException;
import net.telvito.commons.query.Filtering;
import net.telvito.commons.query.Filterings;
import net.telvito.commons.query.impl.Node.Op;

import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;

/**
 * Builds filter trees as proxies of the caller's Filtering interfaces, parses the text language
 * and evaluates trees against beans.
 */
public abstract class FilteringsFactory {

	public static <T extends Filterings<?, ?>> T instantiate(final Class<T> buildersInterface) {

		checkNotNull(buildersInterface, "buildersInterface");

		final Type[] args = typeArguments(buildersInterface);
		checkArgument(args != null && args[0] instanceof Class && args[1] instanceof Class,
				"Expected a sub-interface of Filterings<T, F> with concrete T and F: %s", buildersInterface);
		final Class<?> filteringClass = (Class<?>) args[0];
		@SuppressWarnings("unchecked")
		final Class<? extends Filtering.Field> fieldClass = (Class<? extends Filtering.Field>) args[1];

		final InvocationHandler handler = (proxy, method, a) -> {
			switch (method.getName()) {
			case "toString":
				return "Filterings(" + buildersInterface.getSimpleName() + ")";
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == a[0];
			case "parse":
				return proxy(new Class<?>[] { filteringClass }, new Parser(checkNotNull((String) a[0], "expression"),
						fieldClass).parse());
			default:
				final Op op = Op.of(method.getName());
				checkArgument(op != null && op != Op.AND && op != Op.OR && a != null && a.length == 2,
						"Unsupported method: %s", method);
				final Filtering.Field field = checkNotNull((Filtering.Field) a[0], "field");
				checkNotNull(a[1], "value");
				checkArgument(Primitives.wrap(Node.spec(field).type()).isInstance(a[1]),
						"Field %s takes %s values, not: %s", field, Node.spec(field).type(), a[1]);
				return proxy(new Class<?>[] { method.getReturnType() }, new Node(op, field, a[1], List.of()));
			}
		};
		return buildersInterface.cast(Proxy.newProxyInstance(buildersInterface.getClassLoader(),
				new Class<?>[] { buildersInterface }, handler));
	}

	@SafeVarargs
	public static <T extends Filtering<?>> T and(final T... filterings) {

		return combine(Op.AND, filterings);
	}

	@SafeVarargs
	public static <T extends Filtering<?>> T or(final T... filterings) {

		return combine(Op.OR, filterings);
	}

	public static boolean match(final Object bean, final Filtering<?> filtering) {

		checkNotNull(bean, "bean");

		return match(bean, node(checkNotNull(filtering, "filtering")));
	}

	static Node node(final Filtering<?> filtering) {

		checkArgument(Proxy.isProxyClass(filtering.getClass())
				&& Proxy.getInvocationHandler(filtering) instanceof Handler,
				"Not a filtering built by FilteringsFactory: %s", filtering);
		return ((Handler) Proxy.getInvocationHandler(filtering)).node;
	}

	/**
	 * {T, F} of Filterings<T, F> as found among the generic superinterfaces of type, or null.
	 */
	@Nullable
	private static Type[] typeArguments(final Class<?> type) {

		for (final Type t : type.getGenericInterfaces()) {
			if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == Filterings.class) {
				return ((ParameterizedType) t).getActualTypeArguments();
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(final Class<?>[] interfaces, final Node node) {

		return (T) Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces, new Handler(node));
	}

	private static <T extends Filtering<?>> T combine(final Op op, final T[] filterings) {

		checkArgument(filterings != null && filterings.length > 0, "At least one filtering is required");
		final List<Node> children = new ArrayList<>();
		for (final T filtering : filterings) {
			children.add(node(checkNotNull(filtering, "filtering")));
		}
		return proxy(filterings[0].getClass().getInterfaces(), new Node(op, null, null, List.copyOf(children)));
	}

	private static final class Handler implements InvocationHandler {

		private final Node node;

		Handler(final Node node) {

			this.node = node;
		}

		@Override
		public Object invoke(final Object proxy, final Method method, final Object[] args) {

			switch (method.getName()) {
			case "toString":
				return node.toString();
			case "hashCode":
				return node.hashCode();
			case "equals":
				return args[0] != null && Proxy.isProxyClass(args[0].getClass())
						&& Proxy.getInvocationHandler(args[0]) instanceof Handler
						&& node.equals(((Handler) Proxy.getInvocationHandler(args[0])).node);
			default:
				throw new UnsupportedOperationException(method.toString());
			}
		}
	}

	private static boolean match(final Object bean, final Node node) {

		if (node.op() == Op.AND || node.op() == Op.OR) {
			for (final Node child : node.children()) {
				if (match(bean, child) == (node.op() == Op.OR)) {
					return node.op() == Op.OR;
				}
			}
			return node.op() == Op.AND;
		}
		final Object beanValue = get(bean, Node.property(node.field()));
		if (beanValue == null) {
			return node.op() == Op.NEQ || node.op() == Op.DOESNT_CONTAIN;
		}
		Object b = normalize(beanValue);
		Object f = normalize(node.value());
		if (b.getClass() != f.getClass()) {
			b = b.toString();
			f = f.toString();
		}
		switch (node.op()) {
		case EQ:
			return b.equals(f);
		case NEQ:
			return !b.equals(f);
		case CONTAINS:
			return b.toString().contains(f.toString());
		case DOESNT_CONTAIN:
			return !b.toString().contains(f.toString());
		default:
			@SuppressWarnings("unchecked")
			final int c = ((Comparable<Object>) b).compareTo(f);
			return node.op() == Op.GT ? c > 0 : node.op() == Op.GTE ? c >= 0 : node.op() == Op.LT ? c < 0 : c <= 0;
		}
	}

	private static Object normalize(final Object value) {

		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		} else if (value instanceof ReadableInstant) {
			return ((ReadableInstant) value).getMillis();
		} else if (value instanceof Number) {
			return ((Number) value).longValue();
		} else if (value instanceof Boolean) {
			return value;
		}
		return value.toString();
	}

	/**
	 * Calls the public getter getX or isX, looked up through the bean's public class or interfaces
	 * (beans are often JDK proxies of interfaces).
	 */
	@Nullable
	private static Object get(final Object bean, final String property) {

		final String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
		final Set<Class<?>> seen = new LinkedHashSet<>();
		final Deque<Class<?>> queue = new ArrayDeque<>(List.of(bean.getClass()));
		while (!queue.isEmpty()) {
			final Class<?> type = queue.poll();
			queue.addAll(Arrays.asList(type.getInterfaces()));
			if (type.getSuperclass() != null) {
				queue.add(type.getSuperclass());
			}
			if (!seen.add(type) || !Modifier.isPublic(type.getModifiers())) {
				continue;
			}
			for (final String name : new String[] { "get" + suffix, "is" + suffix }) {
				try {
					final Method method = type.getMethod(name);
					method.trySetAccessible();
					return method.invoke(bean);
				} catch (final NoSuchMethodException | IllegalAccessException e) {
					// try the next candidate
				} catch (final InvocationTargetException e) {
					throw new IllegalStateException("Getter failed: " + name, e.getCause());
				}
			}
		}
		throw new IllegalArgumentException("No public getter for property " + property + " on: " + bean.getClass());
	}

	private record Token(String text, boolean quoted) {
	}

	/**
	 * or := and ("or" and)*; and := term ("and" term)*; term := "(" or ")" | field op value.
	 */
	private static final class Parser {

		private static final String SYMBOLS = "=!<>";

		private final List<Token> tokens = new ArrayList<>();

		private final Class<? extends Filtering.Field> fieldClass;

		private int pos;

		Parser(final String text, final Class<? extends Filtering.Field> fieldClass) throws FilterSyntaxException {

			this.fieldClass = fieldClass;

			for (int i = 0; i < text.length();) {
				final char c = text.charAt(i);
				if (Character.isWhitespace(c)) {
					++i;
				} else if (c == '(' || c == ')') {
					tokens.add(new Token(String.valueOf(c), false));
					++i;
				} else if (c == '\'' || c == '"') {
					final int end = text.indexOf(c, i + 1);
					if (end < 0) {
						throw new FilterSyntaxException("Unterminated quote at position " + i + ": " + text);
					}
					tokens.add(new Token(text.substring(i + 1, end), true));
					i = end + 1;
				} else {
					final boolean symbol = SYMBOLS.indexOf(c) >= 0;
					int end = i + 1;
					while (end < text.length() && !Character.isWhitespace(text.charAt(end))
							&& "()".indexOf(text.charAt(end)) < 0 && SYMBOLS.indexOf(text.charAt(end)) >= 0 == symbol) {
						++end;
					}
					tokens.add(new Token(text.substring(i, end), false));
					i = end;
				}
			}
		}

		Node parse() throws FilterSyntaxException {

			final Node node = or();
			if (pos < tokens.size()) {
				throw new FilterSyntaxException("Unexpected text: " + tokens.get(pos).text());
			}
			return node;
		}

		private Node or() throws FilterSyntaxException {

			final List<Node> children = new ArrayList<>(List.of(and()));
			while (accept("or")) {
				children.add(and());
			}
			return children.size() == 1 ? children.get(0) : new Node(Op.OR, null, null, List.copyOf(children));
		}

		private Node and() throws FilterSyntaxException {

			final List<Node> children = new ArrayList<>(List.of(term()));
			while (accept("and")) {
				children.add(term());
			}
			return children.size() == 1 ? children.get(0) : new Node(Op.AND, null, null, List.copyOf(children));
		}

		private Node term() throws FilterSyntaxException {

			if (accept("(")) {
				final Node node = or();
				if (!accept(")")) {
					throw new FilterSyntaxException("Expected ) at: " + (pos < tokens.size() ? tokens.get(pos).text()
							: "end of expression"));
				}
				return node;
			}
			final Filtering.Field field = field(next("field"));
			final String opText = next("operator");
			final Op op = Op.of(opText);
			if (op == null || op == Op.AND || op == Op.OR) {
				throw new FilterSyntaxException("Unknown operator: " + opText);
			}
			final Class<?> type = Primitives.wrap(Node.spec(field).type());
			if ((op == Op.CONTAINS || op == Op.DOESNT_CONTAIN) && type != String.class) {
				throw new FilterSyntaxException("Operator " + opText + " needs a String field, not: " + field);
			}
			return new Node(op, field, value(type, next("value")), List.of());
		}

		private boolean accept(final String word) {

			if (pos < tokens.size() && !tokens.get(pos).quoted() && tokens.get(pos).text().equalsIgnoreCase(word)) {
				++pos;
				return true;
			}
			return false;
		}

		private String next(final String expected) throws FilterSyntaxException {

			if (pos >= tokens.size()) {
				throw new FilterSyntaxException("Expected " + expected + " at end of expression");
			}
			final Token token = tokens.get(pos++);
			if (token.quoted() ? !"value".equals(expected)
					: "()".contains(token.text())
							|| !"operator".equals(expected) && SYMBOLS.indexOf(token.text().charAt(0)) >= 0) {
				throw new FilterSyntaxException("Expected " + expected + " at: " + token.text());
			}
			return token.text();
		}

		private Filtering.Field field(final String text) throws FilterSyntaxException {

			for (final Filtering.Field field : fieldClass.getEnumConstants()) {
				if (text.equalsIgnoreCase(Node.name(field)) || text.equalsIgnoreCase(Node.spec(field).alias())
						|| text.equalsIgnoreCase(Node.property(field))
						|| text.equalsIgnoreCase(Node.name(field).replace("_", ""))) {
					return field;
				}
			}
			throw new FilterSyntaxException("Unknown field: " + text);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private static Object value(final Class<?> type, final String text) throws FilterSyntaxException {

			try {
				if (type == String.class) {
					return text;
				} else if (type.isEnum()) {
					return Enum.valueOf((Class<? extends Enum>) type, text);
				} else if (type == Integer.class) {
					return Integer.valueOf(text);
				} else if (type == Boolean.class && (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))) {
					return Boolean.valueOf(text);
				} else if (type == DateTime.class) {
					return new DateTime(text);
				}
			} catch (final IllegalArgumentException e) {
				// NumberFormatException included; reported below
			}
			throw new FilterSyntaxException("Bad " + type.getSimpleName() + " value: " + text);
		}
	}
}
