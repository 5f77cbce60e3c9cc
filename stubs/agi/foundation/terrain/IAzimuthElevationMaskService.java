// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.terrain;

/** Offers an azimuth-elevation mask (which may be null). */
public interface IAzimuthElevationMaskService {
	IAzimuthElevationMask getMask();
}
