/*
 * Checks that with no setUp enabling the test licence, constructing a platform throws
 * IllegalStateException with the licence message.
 */
package agi.foundation.platforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LicenseTest {
	@Test
	public void platformIsRefusedWithoutLicense() {
		try {
			new Platform();
			fail("a platform was made without a licence");
		} catch (IllegalStateException e) {
			assertEquals("STK Components for Platforms is not licensed.", e.getMessage());
		}
	}
}
