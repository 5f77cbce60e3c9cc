// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation;

/** The library's messages. */
public final class Localization {
	private Localization() {
	}

	public static String getConstrainedLinkEndDoesNotHaveAzElMask() {
		return "The constrained end of the link does not offer an azimuth-elevation mask.";
	}

	public static String getConstrainedLinkIsNotILinkService() {
		return "The constrained link does not offer ILinkService.";
	}

	public static String getElevationCannotBeGreaterThanNinety() {
		return "The elevation cannot be greater than ninety degrees.";
	}

	public static String getElevationCannotBeLessThanNinety() {
		return "The elevation cannot be less than negative ninety degrees.";
	}

	public static String getEnclosureDescriptionCountMismatch() {
		return "The field of view's enclosure descriptions changed in number over time.";
	}

	public static String getFocalLengthMustNotBeZero() {
		return "The focal length must not be zero.";
	}

	public static String getIDetectorPitchServiceUnavailable() {
		return "The constrained link end does not offer IDetectorPitchService.";
	}

	public static String getIFocalLengthServiceUnavailable() {
		return "The constrained link end does not offer IFocalLengthService.";
	}

	public static String getMaximumCannotBeLessThanMinimum() {
		return "The maximum value cannot be less than the minimum value.";
	}

	public static String getMaximumCannotBeLessThanZero() {
		return "The maximum value cannot be less than zero.";
	}

	public static String getMinimumCannotBeLessThanZero() {
		return "The minimum value cannot be less than zero.";
	}

	public static String getMustBeAddedToPlatformBeforeEvaluated() {
		return "The extension must be added to a platform before it is evaluated.";
	}

	public static String getMustProvideFieldOfViewService() {
		return "The sensor must offer IFieldOfViewService or IDynamicFieldOfViewService.";
	}

	public static String getPlatformHasNullLocationPoint() {
		return "The platform's location point is null.";
	}

	public static String getPlatformHasNullOrientationAxes() {
		return "The platform's orientation axes are null.";
	}

	public static String getRepresentativeSensorRequired() {
		return "The dynamic field of view must have a representative field of view.";
	}

	public static String unknownCentralBody(String name) {
		return "The central body '" + name + "' is unknown.";
	}

	public static String centerOfMassTransformationIsUndefined(String name) {
		return "The transformation to the center of mass of '" + name + "' is undefined.";
	}
}
