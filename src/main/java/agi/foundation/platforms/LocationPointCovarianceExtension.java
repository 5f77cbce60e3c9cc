package agi.foundation.platforms;

import agi.foundation.ComponentLibrary;
import agi.foundation.geometry.DynamicCovariance3By3;
import agi.foundation.geometry.ILocationPointCovarianceService;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ObjectExtension;

import javax.annotation.Nonnull;

/**
 * Covariance for the state vector of the {@link LocationPoint} that serves as the location point of a platform.
 */
public class LocationPointCovarianceExtension extends ObjectExtension
    implements ILocationPointCovarianceService
{
    private DynamicCovariance3By3 m_locationPointCovariance;

    /**
     * Initializes a new instance of the {@link LocationPointCovarianceExtension} class.
     */
    public LocationPointCovarianceExtension()
    {
        // Every constructor except the copy constructor passes through this license check.
        ComponentLibrary.getPlatforms().validateLicense();
    }

    /**
     * Initializes a new instance of the {@link LocationPointCovarianceExtension} class with the provided
     * covariance.
     *
     * @param locationPointCovariance The covariance of the location point.
     */
    public LocationPointCovarianceExtension(DynamicCovariance3By3 locationPointCovariance)
    {
        this();
        // The covariance is stored as given and may be null.
        m_locationPointCovariance = locationPointCovariance;
    }

    /**
     * @param existing The instance that will be copied.
     * @param context Contains information about the copy being made.
     */
    protected LocationPointCovarianceExtension(@Nonnull LocationPointCovarianceExtension existing, @Nonnull CopyContext context)
    {
        super(existing, context);
        // The covariance is remapped through the context, so a covariance shared within the tree
        // remains shared in the copy.
        m_locationPointCovariance = context.updateReference(existing.m_locationPointCovariance);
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
        return new LocationPointCovarianceExtension(this, context);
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
        // A null or differently typed argument becomes null here, so the comparison yields false.
        LocationPointCovarianceExtension other = obj instanceof LocationPointCovarianceExtension ? ((LocationPointCovarianceExtension)obj) : null;
        // The covariance is compared first, then the LocationPointCovarianceExtension overload,
        // which is chosen by the static type of other.
        return other != null &&
            areSameDefinition(m_locationPointCovariance, other.m_locationPointCovariance) &&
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
    protected boolean checkForSameDefinition(LocationPointCovarianceExtension obj)
    {
        // This is an exact class match, so subclasses must override this method to compare equal
        // to anything.
        return obj != null && (obj.getClass() == LocationPointCovarianceExtension.class);
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The seed constant separates this type's hash from other extensions. Add any new
        // definitional field here and in checkForSameDefinition together.
        return HashCode.combine(
            1695981982,
            super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(m_locationPointCovariance));
    }

    /**
     * Called when enumerating the dependencies of this object.  Any object that can
     * be reached directly or transitively by calling this method on the objects
     * contained in a {@link DependencyGroup} is considered a dependency (or a child)
     * of that group.  Implementers should call {@link ObjectExtension#enumerateDependencies(DependencyEnumerator)}
     * to enumerate dependencies of the base-class, and implementers are
     * responsible for enumerating all dependencies not enumerated by the base-class.
     *
     * @param enumerator The object responsible for enumerating a dependency tree.
     * This can be thought of as a callback that can be called for each node in
     * the dependency tree.
     * This method should not be called directly by end users of this class.  Instead,
     * users of this type should always call {@link DependencyEnumerator#enumerate} to determine
     * the dependencies of the object tree.
     *
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        // The covariance is reported as a dependency so that enumeration of the tree reaches it
        // through this extension.
        enumerator.enumerate(m_locationPointCovariance);
    }

    /**
     * The estimated location error covariance.
     */
    @Override
    public final DynamicCovariance3By3 getLocationPointCovariance()
    {
        return m_locationPointCovariance;
    }

    public final void setLocationPointCovariance(DynamicCovariance3By3 value)
    {        
        // Assignment fails once the object is frozen. Null is accepted.
        throwIfFrozen();

        m_locationPointCovariance = value;
    }
}
