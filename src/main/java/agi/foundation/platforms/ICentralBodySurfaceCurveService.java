package agi.foundation.platforms;

import agi.foundation.celestial.CentralBody;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;

/**
 * Specifies a curve on a central body's surface.
 */
public interface ICentralBodySurfaceCurveService
{
    /**
     * Gets the central body that the curve is on.
     *
     * @return The central body that the curve is on.
     */
    CentralBody getCentralBody();

    /**
     * Gets the curve on the central body's surface.
     *
     * @return The curve on the central body's surface.
     */
    EllipsoidSurfaceCurve getSurfaceCurve();
}
