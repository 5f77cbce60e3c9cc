// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.terrain;

import agi.foundation.celestial.CentralBody;

/** A terrain mask around a site: the highest obscured elevation in each direction. */
public interface IAzimuthElevationMask {
	/** The central body the mask's site is on. */
	CentralBody getCentralBody();

	/**
	 * The highest obscured elevation (rad) at the azimuth (rad, in [0, 2π), from north) within the range (m) of the
	 * site.
	 */
	double getMaximumObscuredElevation(double azimuth, double range);
}
