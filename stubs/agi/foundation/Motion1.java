// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation;

/**
 * A value and its time derivatives: element 0 is the value, element n the n-th derivative.
 */
public class Motion1<T> {
	private final Object[] m_values;

	@SafeVarargs
	public Motion1(T... values) {
		m_values = values.clone();
	}

	public T getValue() {
		return get(0);
	}

	public T getFirstDerivative() {
		return get(1);
	}

	public T getSecondDerivative() {
		return get(2);
	}

	@SuppressWarnings("unchecked")
	public T get(int order) {
		return (T) m_values[order];
	}

	/** The number of derivatives present. */
	public int getOrder() {
		return m_values.length - 1;
	}
}
