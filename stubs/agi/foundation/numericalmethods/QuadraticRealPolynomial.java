// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.numericalmethods;

/**
 * The polynomial c2·t² + c1·t + c0 with real coefficients.
 */
public class QuadraticRealPolynomial {
	private final double m_c2;
	private final double m_c1;
	private final double m_c0;

	public QuadraticRealPolynomial(double c2, double c1, double c0) {
		m_c2 = c2;
		m_c1 = c1;
		m_c0 = c0;
	}

	/**
	 * The real roots in ascending order: two (equal for a double root) when c2 != 0 and the discriminant is not
	 * negative, none when it is negative, the single root when c2 = 0 and c1 != 0, and none when c2 = c1 = 0.
	 */
	public double[] realRoots() {
		if (m_c2 == 0.0) {
			if (m_c1 == 0.0) {
				return new double[0];
			}
			return new double[] { -m_c0 / m_c1 };
		}
		double discriminant = m_c1 * m_c1 - 4.0 * m_c2 * m_c0;
		if (discriminant < 0.0) {
			return new double[0];
		}
		double first;
		double second;
		if (discriminant == 0.0) {
			first = -m_c1 / (2.0 * m_c2);
			second = first;
		} else {
			// avoids cancellation between c1 and the square root
			double q = -0.5 * (m_c1 + Math.copySign(Math.sqrt(discriminant), m_c1));
			first = q / m_c2;
			second = m_c0 / q;
		}
		return first <= second ? new double[] { first, second } : new double[] { second, first };
	}
}
