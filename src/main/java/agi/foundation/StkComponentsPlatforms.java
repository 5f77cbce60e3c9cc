package agi.foundation;

/**
 * Basic information about this version of STK Components for Platforms,
 * including version.
 *
 */
public final class StkComponentsPlatforms {
    private StkComponentsPlatforms() {
    }

    /**
     * The version of STK Components that is in use, specified as a string of
     * integers separated by periods. Frequently, the leading digits specify the
     * year of STK this version is associated with. For example, "10.0.1.0."
     */
    public static final String Version = "21.1.408.0";

    /**
     * A version suitable for display.
     */
    public static final String DisplayVersion = "2021 r1";
}
