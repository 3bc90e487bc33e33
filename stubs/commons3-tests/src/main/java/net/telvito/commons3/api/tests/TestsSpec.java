/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.api.tests;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Loads API specs from a text file. Lines before the first "### name" and lines starting with a
 * single "#" are comments. A spec is: "given: METHOD PATH [JSON]" lines (sent first as the
 * superadmin, each expected to answer 2xx), an optional "login: USER PASSWORD", the request line
 * "METHOD PATH[?QUERY]", "Name: value" header lines, optionally a blank line and body lines, then
 * "=> STATUS" and the lines the response body must contain.
 */
public final class TestsSpec {

	private TestsSpec() {
	}

	public static final class TestSpec {

		private final String name;
		private final List<String[]> givens = new ArrayList<>();
		private final List<String[]> headers = new ArrayList<>();
		private final List<String> expected = new ArrayList<>();
		private String[] login;
		private String method;
		private String path;
		private String body;
		private int status;

		TestSpec(final String name) {
			this.name = checkNotNull(name, "name");
		}

		/** { method, path, body or null } each. */
		public List<String[]> getGivens() {
			return givens;
		}

		/** { username, password }, or null. */
		@Nullable
		public String[] getLogin() {
			return login;
		}

		public String getMethod() {
			return method;
		}

		public String getPath() {
			return path;
		}

		/** { name, value } each. */
		public List<String[]> getHeaders() {
			return headers;
		}

		@Nullable
		public String getBody() {
			return body;
		}

		public int getStatus() {
			return status;
		}

		public List<String> getExpected() {
			return expected;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * The specs of a classpath resource, one TestSpec in each array, for JUnit's Parameterized.
	 */
	public static List<Object[]> load(final String classpathResource) throws IOException {

		final String text;
		try (InputStream in = TestsSpec.class.getClassLoader() //
				.getResourceAsStream(StringUtils.removeStart(classpathResource, "/"))) {
			text = new String(checkNotNull(in, "No such resource: %s", classpathResource).readAllBytes(), //
					StandardCharsets.UTF_8);
		}

		final List<Object[]> specs = new ArrayList<>();
		TestSpec spec = null;
		StringBuilder body = null;

		for (final String line : text.split("\r?\n")) {

			if (line.startsWith("###")) {
				check(spec);
				spec = new TestSpec(line.substring(3).trim());
				specs.add(new Object[] { spec });
				body = null;
			} else if (spec == null || line.startsWith("#")) {
				continue;
			} else if (spec.status != 0) {
				if (!line.isBlank()) {
					spec.expected.add(line.trim());
				}
			} else if (line.startsWith("=>")) {
				spec.status = Integer.parseInt(line.substring(2).trim());
				spec.body = body == null || body.toString().isBlank() ? null : body.toString().trim();
			} else if (body != null) {
				body.append(line).append('\n');
			} else if (spec.method == null) {
				if (line.startsWith("given:")) {
					spec.givens.add(StringUtils.split(line.substring(6).trim(), " ", 3));
				} else if (line.startsWith("login:")) {
					spec.login = StringUtils.split(line.substring(6).trim(), " ", 2);
				} else if (!line.isBlank()) {
					spec.method = StringUtils.substringBefore(line.trim(), " ");
					spec.path = StringUtils.substringAfter(line.trim(), " ").trim();
				}
			} else if (line.isBlank()) {
				body = new StringBuilder();
			} else {
				spec.headers.add(new String[] { StringUtils.substringBefore(line, ":").trim(),
						StringUtils.substringAfter(line, ":").trim() });
			}
		}
		check(spec);

		return specs;
	}

	private static void check(@Nullable final TestSpec spec) {

		checkState(spec == null || spec.method != null && !spec.path.isEmpty() && spec.status != 0,
				"Spec should have a request line and \"=> STATUS\": %s", spec);
	}
}
