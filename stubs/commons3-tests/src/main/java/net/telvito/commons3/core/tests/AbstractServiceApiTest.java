/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.core.tests;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.servlet.http.Cookie;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.telvito.commons3.api.tests.TestsSpec;
import net.telvito.commons3.client.SessionPropagator;
import net.telvito.commons3.core.AuthService;
import net.telvito.commons3.databeans.DataBeans;
import net.telvito.commons3.utils.Clock;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * Runs one API spec against the controllers, built by constructor autowiring from the beans that
 * the subclass's @Before methods inject, plus a Clock and a SessionPropagator if none was.
 */
public abstract class AbstractServiceApiTest<B> extends AbstractServiceTest<B> {

	private final TestsSpec.TestSpec spec;
	private final String superadminAuthorization;
	private final Class<?>[] controllers;
	private final Map<Class<?>, Object> beans = new LinkedHashMap<>();

	protected AbstractServiceApiTest(final TestsSpec.TestSpec spec, final String superadminAuthorization,
			final Class<?>... controllers) {

		this.spec = checkNotNull(spec, "spec");
		this.superadminAuthorization = checkNotNull(superadminAuthorization, "superadminAuthorization");
		this.controllers = checkNotNull(controllers, "controllers");
	}

	protected final <T> void inject(final Class<T> type, final T bean) {

		beans.put(checkNotNull(type, "type"), checkNotNull(bean, "bean"));
	}

	@Test
	public final void test() throws Exception {

		beans.putIfAbsent(Clock.class, CoreTestUtils.defaultClock());
		beans.putIfAbsent(SessionPropagator.class, new SessionPropagator());

		try (GenericApplicationContext context = new GenericApplicationContext()) {

			beans.forEach((type, bean) -> register(context, type, bean));

			for (final Class<?> controller : controllers) {
				context.registerBean(controller);
			}

			context.refresh();

			final ObjectMapper objectMapper = new ObjectMapper() //
					.registerModule(DataBeans.module()) //
					.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

			// Spring Boot's order: a String body goes out as plain text, anything else as JSON.
			final MockMvc mvc = MockMvcBuilders //
					.standaloneSetup(Arrays.stream(controllers).map(c -> context.getBean(c)).toArray()) //
					.setMessageConverters(new StringHttpMessageConverter(StandardCharsets.UTF_8), //
							new MappingJackson2HttpMessageConverter(objectMapper)) //
					.build();

			run(mvc);
		}
	}

	private void run(final MockMvc mvc) throws Exception {

		for (final String[] given : spec.getGivens()) {

			final MockHttpServletResponse response = mvc.perform(request(given[0], given[1], //
					given.length > 2 ? given[2] : null) //
					.contentType(MediaType.APPLICATION_JSON) //
					.header(HttpHeaders.AUTHORIZATION, superadminAuthorization)).andReturn().getResponse();

			assertTrue(spec + ": given " + String.join(" ", given) + " => " + response.getStatus() + "\n" //
					+ body(response), response.getStatus() / 100 == 2);
		}

		final MockHttpServletRequestBuilder request = request(spec.getMethod(), spec.getPath(), spec.getBody());

		if (spec.getLogin() != null) {

			final String userSessionId = ((AuthService) checkNotNull(beans.get(AuthService.class), "AuthService")) //
					.authenticate(CoreTestUtils.newCorrelationId(), spec.getLogin()[0], spec.getLogin()[1]) //
					.getUserSessionId();

			request.cookie(new Cookie("userSessionId", userSessionId));
		}

		for (final String[] header : spec.getHeaders()) {
			request.header(header[0], header[1]);
		}

		final MockHttpServletResponse response = mvc.perform(request).andReturn().getResponse();
		final String body = body(response);

		assertEquals(spec + ": status, body:\n" + body + "\n", spec.getStatus(), response.getStatus());

		for (final String expected : spec.getExpected()) {
			assertTrue(spec + ": should contain: " + expected + "\nbody:\n" + body, body.contains(expected));
		}
	}

	/**
	 * A body without a Content-Type header in the spec is sent as JSON.
	 */
	private MockHttpServletRequestBuilder request(final String method, final String path,
			@Nullable final String body) {

		final MockHttpServletRequestBuilder request = MockMvcRequestBuilders.request(HttpMethod.valueOf(method), //
				path);

		if (body != null) {
			request.content(body);
			if (spec.getHeaders().stream().noneMatch(h -> h[0].equalsIgnoreCase(HttpHeaders.CONTENT_TYPE))) {
				request.contentType(MediaType.APPLICATION_JSON);
			}
		}

		return request;
	}

	private static String body(final MockHttpServletResponse response) throws Exception {

		return response.getContentAsString(StandardCharsets.UTF_8);
	}

	private static <T> void register(final GenericApplicationContext context, final Class<T> type,
			final Object bean) {

		context.registerBean(type, () -> type.cast(bean));
	}
}
