package agi.foundation.platforms;

import agi.foundation.celestial.CentralBody;
import agi.foundation.geometry.shapes.EllipsoidSurfaceRegion;

/**
 * Specifies a region on a central body's surface.
 */
public interface ICentralBodySurfaceRegionService
{
    /**
     * Gets the central body that the region is on.
     *
     * @return The central body that the region is on.
     */
    CentralBody getCentralBody();

    /**
     * Gets the region on the central body's surface. 
     *
     * @return The region on the central body's surface. 
     */
    EllipsoidSurfaceRegion getSurfaceRegion();
}
