// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Captures a type argument: {@code new TypeLiteral<X>() {}}. */
public abstract class TypeLiteral<T> {
	private final Class<?> m_rawType;

	protected TypeLiteral() {
		Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		m_rawType = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
	}

	public Class<?> getRawType() {
		return m_rawType;
	}
}
