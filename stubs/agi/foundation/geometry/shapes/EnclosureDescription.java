// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.numericalmethods.RealValuedScalarFunction1;

/**
 * One function of a field of view's enclosure test: f(v) of a position v relative to the sensor origin in sensor
 * axes, &gt; 0 inside and &lt; 0 outside.
 */
public class EnclosureDescription {
	private final RealValuedScalarFunction1<Cartesian> m_function;
	private final EnclosureFunctionType m_functionType;

	public EnclosureDescription(RealValuedScalarFunction1<Cartesian> function, EnclosureFunctionType functionType) {
		if (function == null)
			throw new ArgumentNullException("function");
		if (functionType == null)
			throw new ArgumentNullException("functionType");
		m_function = function;
		m_functionType = functionType;
	}

	public final RealValuedScalarFunction1<Cartesian> getFunction() {
		return m_function;
	}

	public final EnclosureFunctionType getFunctionType() {
		return m_functionType;
	}
}
