package agi.foundation.platforms;

/**
 * The detector pitch is the angle subtended in the field of view by individual
 * detector elements of an imaging sensor.
 */
public interface IDetectorPitchService
{
    /**
     * Gets the detector pitch.  This value will be in units of radians per pixel.
     *
     * @return The detector pitch.
     */
    double getDetectorPitch();
}
