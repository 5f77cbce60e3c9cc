// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation;

/** Angle helpers, in radians. */
public final class Trig {
	private Trig() {
	}

	public static double zeroToTwoPi(double angle) {
		double result = angle % (2.0 * Math.PI);
		return result < 0.0 ? result + 2.0 * Math.PI : result;
	}

	public static double negativePiToPi(double angle) {
		double result = zeroToTwoPi(angle);
		return result > Math.PI ? result - 2.0 * Math.PI : result;
	}

	/** The signed shortest angle from {@code first} to {@code second}, in (-pi, pi]. */
	public static double getSmallSpan(double first, double second) {
		double span = Math.IEEEremainder(second - first, 2.0 * Math.PI); // exact for a small span
		return span == -Math.PI ? Math.PI : span;
	}
}
