package agi.foundation.platforms;

/**
 * Optical designers specify a focal length to determine the magnification
 * of an image on the focal plane.
 */
public interface IFocalLengthService
{
    /**
     * Gets the focal length of the optical system.  This value will be in units of meters.
     *
     * @return The focal length of the optical system.
     */
    double getFocalLength();
}
