// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation;

/**
 * The licences of the libraries. STK Components for Platforms is not licensed here: nothing in the
 * product licenses it, and only the project's tests get past the check, through
 * {@link #allowPlatformsForTests()}.
 */
public final class ComponentLibrary {
	private ComponentLibrary() {
	}

	private static final Platforms s_platforms = new Platforms();
	private static volatile boolean s_platformsAllowedForTests;

	public static Platforms getPlatforms() {
		return s_platforms;
	}

	/** Lets the project's own tests past the licence check; called by a test helper only. */
	static void allowPlatformsForTests() {
		s_platformsAllowedForTests = true;
	}

	/** The licence of STK Components for Platforms. */
	public static final class Platforms {
		private Platforms() {
		}

		public void validateLicense() {
			if (!s_platformsAllowedForTests)
				throw new IllegalStateException("STK Components for Platforms is not licensed.");
		}
	}
}
