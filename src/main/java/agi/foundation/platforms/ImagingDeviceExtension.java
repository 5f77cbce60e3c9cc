package agi.foundation.platforms;

import agi.foundation.ComponentLibrary;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentOutOfRangeException;
import agi.foundation.coordinates.AzimuthElevationRange;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ObjectExtension;

import javax.annotation.Nonnull;

/**
 * Attached to platforms to indicate that the platform is an imaging device.
 */
public class ImagingDeviceExtension extends ObjectExtension
    implements IFocalLengthService, IDetectorPitchService
{
    private double m_focalLength;
    private double m_detectorPitch;

    /**
     * Initializes a new instance of the {@link ImagingDeviceExtension} class.
     */
    public ImagingDeviceExtension()
    {
        // Every constructor except the copy constructor passes through this license check.
        ComponentLibrary.getPlatforms().validateLicense();
    }

    /**
     * Initializes a new instance of the {@link ImagingDeviceExtension} class with the
     * provided focal length and detector pitch.
     *
     * @param focalLength The focal length of the imaging device.
     * @param detectorPitch The detector pitch of the imaging device.
     */
    public ImagingDeviceExtension(double focalLength, double detectorPitch)
    {
        this();
        // The setters are used so that constructor arguments get the same non-negative checks as
        // property assignment. A negative value throws after the license check.
        setFocalLength(focalLength);
        setDetectorPitch(detectorPitch);
    }

    /**
     * @param existing The instance that will be copied.
     * @param context Contains information about the copy being made.
     */
    protected ImagingDeviceExtension(@Nonnull ImagingDeviceExtension existing, @Nonnull CopyContext context)
    {
        super(existing, context);
        // Primitive fields are copied directly, so no reference remapping is needed.
        m_focalLength = existing.m_focalLength;
        m_detectorPitch = existing.m_detectorPitch;
    }

    /**
     * Create a deep copy of this instance.
     *
     * @param context Contains information about the copy being made.
     * @return A deep copy of this instance.
     * This should be a deep copy except for inter-component references that
     * can lead to circular reference chains.  These references should still
     * be copied, but made to point to the corresponding instance in the new
     * object tree.  This translation can be accomplished by calling
     * {@link CopyContext#updateReference(Object)}.  One other
     * wrinkle is that {@link Evaluator} properties should
     * not be copied, but should instead construct new instances referencing
     * the copied properties they depend upon.
     *
     */
    @Override
    @SuppressWarnings("CloneDoesntCallSuperClone")
    public Object clone(CopyContext context)
    {
        return new ImagingDeviceExtension(this, context);
    }

    /**
     * Determines if this object has the same definition as another object.
     * Two objects have the same definition if they are of the same type
     * and all all properties have the same definition.
     *
     * @param obj The object to compare for definition equality.
     */
    @Override
    protected final boolean checkForSameDefinition(ObjectExtension obj)
    {
        ImagingDeviceExtension other = obj instanceof ImagingDeviceExtension ? ((ImagingDeviceExtension)obj) : null;
        // Both values take part in definition equality, followed by the type-specific overload for
        // subclasses.
        return other != null &&
            areSameDefinition(m_focalLength, other.m_focalLength) && 
            areSameDefinition(m_detectorPitch, other.m_detectorPitch) &&
            checkForSameDefinition(other);
    }

    /**
     * This method allows subclasses to determine if this object
     * has the same definition as another object.
     * Two objects have the same definition if they are of the same type
     * and all all properties have the same definition.
     *
     * @param obj The object to compare for definition equality.
     */
    protected boolean checkForSameDefinition(ImagingDeviceExtension obj)
    {
        // This is an exact class match, so a subclass that does not override this method never
        // matches the base type.
        return obj != null && (obj.getClass() == ImagingDeviceExtension.class);
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // Keep the fields here in step with checkForSameDefinition, so that equal definitions hash
        // alike.
        return HashCode.combine(
            299623676,
            super.computeCurrentDefinitionHashCode(),
            getDefinitionHashCode(m_focalLength),
            getDefinitionHashCode(m_detectorPitch));
    }

    /**
     * Calculates the ground sample distance for a certain pair of azimuth/elevation/range coordinates and detector pitch.
     *
     * @param coordinates The azimuth elevation range coordinates of which to compute the ground sample distance.
     * @param detectorPitch The detector pitch of the imaging device. In units of radians per pixel.
     * @return The ground sample distance, or {@code NaN} if the elevation is negative.
     */
    public static double computeGroundSampleDistance(@Nonnull AzimuthElevationRange coordinates, double detectorPitch)
    {
        double elevation = coordinates.getElevation();
        // Below the horizon, no ground sample distance exists, so NaN is returned.
        if (elevation < 0.0)
            return Double.NaN;

        // Example: a pitch of 1e-5 rad/pixel at a range of 500000 gives 5 per pixel at elevation
        // 90° (sin = 1). At 30°, sin = 0.5 and the root is about 0.707, so the result is about
        // 7.07. At elevation 0, the divisor is 0 and a positive numerator gives infinity.
        return detectorPitch * coordinates.getRange() / Math.sqrt(Math.sin(elevation));
    }

    /**
     * Gets the focal length of the optical system.  This value will be in units of meters.
     */
    @Override
    public final double getFocalLength()
    {
        return m_focalLength;
    }

    public final void setFocalLength(double value)
    {        
        throwIfFrozen();

        // Negative values are rejected and zero is allowed. NaN compares false here, so it is not
        // rejected.
        if (value < 0.0)
            throw new ArgumentOutOfRangeException("value", PropertyInvalidException.PropertyCannotBeNegative); //$NON-NLS-1$

        m_focalLength = value;
    }

    /**
     * Gets the detector pitch.  This value will be in units of radians per pixel.
     */
    @Override
    public final double getDetectorPitch()
    {
        return m_detectorPitch;
    }

    public final void setDetectorPitch(double value)
    {
        throwIfFrozen();

        // The same rule as for focal length applies: zero is allowed, negatives throw, and the
        // frozen check runs first.
        if (value < 0.0)
            throw new ArgumentOutOfRangeException("value", PropertyInvalidException.PropertyCannotBeNegative); //$NON-NLS-1$

        m_detectorPitch = value;
    }
}
