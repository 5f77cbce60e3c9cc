package agi.foundation;

/** Lets the project's tests past the licence check of STK Components for Platforms. */
public final class TestLicense {
	private TestLicense() {
	}

	/**
	 * Each test's setUp calls this first, before any library object is built.
	 */
	public static void allow() {
		ComponentLibrary.allowPlatformsForTests();
	}
}
