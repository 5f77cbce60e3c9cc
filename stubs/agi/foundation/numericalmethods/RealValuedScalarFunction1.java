// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.numericalmethods;

/** A real-valued function of one argument. */
public abstract class RealValuedScalarFunction1<T> {
	protected RealValuedScalarFunction1() {
	}

	public abstract double invoke(T argument);
}
