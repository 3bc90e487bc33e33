/*
 * Replacement for the maker's library, which no registry serves: written from its callers here.
 */
package net.telvito.commons3.databeans;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleDeserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.module.SimpleSerializers;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

/**
 * Data beans: interfaces of getters, setters and addTo methods, implemented by proxies backed by a
 * property map, and their JSON form.
 */
public final class DataBeans {

	/** The proxy classes created by {@link #instantiate(Class)}. */
	private static final Set<Class<?>> PROXY_CLASSES = ConcurrentHashMap.newKeySet();

	private static final String PACKAGE_PREFIX = "net.telvito.";

	private DataBeans() {
	}

	/**
	 * A new, empty bean implementing the given interface.
	 */
	public static <T> T instantiate(final Class<T> type) {

		checkNotNull(type, "type");
		checkArgument(type.isInterface(), "Not an interface: %s", type);

		final Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				new DataBeanHandler(type));

		PROXY_CLASSES.add(proxy.getClass());

		return type.cast(proxy);
	}

	/**
	 * A Jackson module that writes beans as JSON objects of their getter properties, and reads
	 * interfaces under net.telvito. (unless annotated with {@link JsonDeserialize}) into beans.
	 */
	public static Module module() {

		final SimpleModule module = new SimpleModule(DataBeans.class.getSimpleName());

		module.setSerializers(new SimpleSerializers() {

			private static final long serialVersionUID = 1L;

			@Override
			public JsonSerializer<?> findSerializer(final SerializationConfig config, final JavaType type,
					final BeanDescription beanDesc) {
				return PROXY_CLASSES.contains(type.getRawClass()) ? BeanSerializer.INSTANCE
						: super.findSerializer(config, type, beanDesc);
			}
		});

		module.setDeserializers(new SimpleDeserializers() {

			private static final long serialVersionUID = 1L;

			@Override
			public JsonDeserializer<?> findBeanDeserializer(final JavaType type, final DeserializationConfig config,
					final BeanDescription beanDesc) throws JsonMappingException {
				final Class<?> raw = type.getRawClass();
				return raw.isInterface() && raw.getName().startsWith(PACKAGE_PREFIX)
						&& !raw.isAnnotationPresent(JsonDeserialize.class)
								? new BeanDeserializer(type, DataBeanHandler.propertyTypes(type, config.getTypeFactory()))
								: super.findBeanDeserializer(type, config, beanDesc);
			}
		});

		return module;
	}

	private static final class BeanSerializer extends StdSerializer<Object> {

		private static final long serialVersionUID = 1L;

		static final BeanSerializer INSTANCE = new BeanSerializer();

		private BeanSerializer() {
			super(Object.class);
		}

		@Override
		public void serialize(final Object value, final JsonGenerator gen, final SerializerProvider provider)
				throws IOException {

			final DataBeanHandler handler = (DataBeanHandler) Proxy.getInvocationHandler(value);

			gen.writeStartObject(value);
			for (final Map.Entry<String, Object> e : handler.properties(true).entrySet()) {
				gen.writeFieldName(e.getKey());
				provider.defaultSerializeValue(e.getValue(), gen);
			}
			gen.writeEndObject();
		}
	}

	private static final class BeanDeserializer extends StdDeserializer<Object> {

		private static final long serialVersionUID = 1L;

		private final transient Map<String, JavaType> propertyTypes;

		BeanDeserializer(final JavaType type, final Map<String, JavaType> propertyTypes) {
			super(type);
			this.propertyTypes = checkNotNull(propertyTypes, "propertyTypes");
		}

		@Override
		public Object deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {

			JsonToken token = p.currentToken();

			if (token == JsonToken.START_OBJECT) {
				token = p.nextToken();
			}
			if (token != JsonToken.FIELD_NAME && token != JsonToken.END_OBJECT) {
				return ctxt.handleUnexpectedToken(getValueType(), p);
			}

			final Object bean = instantiate(handledType());
			final DataBeanHandler handler = (DataBeanHandler) Proxy.getInvocationHandler(bean);

			for (; token == JsonToken.FIELD_NAME; token = p.nextToken()) {

				final String name = p.currentName();
				final JavaType propertyType = propertyTypes.get(name);

				token = p.nextToken();

				if (propertyType == null) {
					p.skipChildren();
				} else {
					handler.put(name, token == JsonToken.VALUE_NULL ? null : ctxt.readValue(p, propertyType));
				}
			}

			return bean;
		}
	}
}
