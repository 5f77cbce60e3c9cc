package agi.foundation.platforms;

import agi.foundation.ComponentLibrary;
import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IEvaluator;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.TypeLiteral;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.KinematicTransformation;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.IKinematicStateService;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.ReferenceFrameEvaluator;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.IFieldOfViewService;
import agi.foundation.geometry.shapes.SensorFieldOfView;
import agi.foundation.geometry.shapes.SensorProjection;
import agi.foundation.geometry.shapes.SensorProjectionOptions;
import agi.foundation.infrastructure.CachingEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ObjectExtension;
import agi.foundation.infrastructure.ServiceHelper;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension that adds field of view capabilities to a {@link Platform}.
 */
public class FieldOfViewExtension extends ObjectExtension
    implements IFieldOfViewService, IFieldOfViewProjectionService,
    IFieldOfViewEnclosureService
{
    private SensorFieldOfView m_fovVolume;

    /**
     * Initializes a new instance of the {@link FieldOfViewExtension} class.
     */
    public FieldOfViewExtension()
    {
        // Each public constructor runs this license check, because the other one chains through
        // this(). The copy constructor does not chain here, so clones skip the check.
        ComponentLibrary.getPlatforms().validateLicense();
    }

    /**
     * Initializes a new instance of the {@link FieldOfViewExtension} class with the
     * provided sensor volume.
     *
     * @param fovVolume The sensor field of view volume.
     */
    public FieldOfViewExtension(SensorFieldOfView fovVolume)
    {
        this();
        // The volume is stored as given and may be null. Evaluator requests reject a null volume,
        // but construction does not.
        m_fovVolume = fovVolume;
    }

    /**
     * @param existing The instance that will be copied.
     * @param context Contains information about the copy being made.
     */
    protected FieldOfViewExtension(@Nonnull FieldOfViewExtension existing, @Nonnull CopyContext context)
    {
        super(existing, context);
        // The volume is remapped through the context rather than copied. A volume shared by
        // several objects in the tree therefore stays shared in the copy.
        m_fovVolume = context.updateReference(existing.m_fovVolume);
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
        return new FieldOfViewExtension(this, context);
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
        FieldOfViewExtension other = obj instanceof FieldOfViewExtension ? ((FieldOfViewExtension)obj) : null;
        // The volume is compared first. Then the FieldOfViewExtension overload runs; it is chosen
        // because other is statically typed, so this does not recurse into itself.
        return other != null &&
            areSameDefinition(m_fovVolume, other.m_fovVolume) &&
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
    protected boolean checkForSameDefinition(FieldOfViewExtension obj)
    {
        // This is an exact class match, so a subclass that does not override this method never
        // matches a plain FieldOfViewExtension.
        return obj != null && (obj.getClass() == FieldOfViewExtension.class);
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The seed constant separates this type's hash from other extensions. Any field added to
        // checkForSameDefinition must be added here too, or equal definitions could hash
        // differently.
        return HashCode.combine(
            249631315,
            super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(m_fovVolume));
    }

    /**
     * Called when enumerating the dependencies of this object.  Any object that can
     * be reached directly or transitively by calling this method on the objects
     * contained in a {@link DependencyGroup} is considered a dependency (or a child)
     * of that group.  Implementers should call {@link ObjectExtension#enumerateDependencies(DependencyEnumerator)}
     * to enumerate dependencies of the base-class, and implementers are
     * responsible for enumerating all dependencies not enumerated by the base-class.
     *
     * This method should not be called directly by end users of this class.  Instead,
     * users of this type should always call {@link DependencyEnumerator#enumerate} to determine
     * the dependencies of the object tree.
     *
     * @param enumerator The object responsible for enumerating a dependency tree,
     * this can be thought of as a callback that can be called for each node in
     * the dependency tree.
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        // The volume is reported as a dependency so that tree-wide enumeration reaches it through
        // this extension.
        enumerator.enumerateAnyObject(m_fovVolume);
    }

    /**
     * An evaluator that produces whether a point falls within this Platform's field of view.
     *
     * @param point The point to return an expression for.
     * @return The evaluator.
     */
    @Override
    public final Evaluator<Boolean> getPointIsInFieldOfViewEvaluator(final Point point)
    {
        // This form builds its own optimized group. Use the overload that takes a group to control
        // caching and disposal.
        return EvaluatorGroup.getOptimized(new EvaluatorGroup.Callback0<Evaluator<Boolean>>()
        {
            @Override
            public Evaluator<Boolean> invoke(EvaluatorGroup evaluatorGroup)
            {
                return getPointIsInFieldOfViewEvaluator(point, evaluatorGroup);
            }
        });
    }

    /**
     * Gets an evaluator that produces whether a point falls within this Platform's field of view.
     *
     * @param point The point to return an expression for.
     * @param group The {@link EvaluatorGroup} containing the returned evaluator. This controls disposal and the caching scope of the returned evaluator.
     * @return An evaluator that returns {@code true} if the point falls within the
     * platform's field of view; {@code false}, otherwise.
     */
    @Override
    public final Evaluator<Boolean> getPointIsInFieldOfViewEvaluator(final Point point, EvaluatorGroup group)
    {
        if (point == null)
            throw new ArgumentNullException("point"); //$NON-NLS-1$

        if (group == null)
            throw new ArgumentNullException("group"); //$NON-NLS-1$

        // The checks run when the evaluator is requested, not when it is evaluated. The extension
        // must be attached to a platform and have a volume before this call.
        if (getOwner() == null)
            throw new IllegalStateException(Localization.getMustBeAddedToPlatformBeforeEvaluated());

        PropertyInvalidException.validateNonNull(getFieldOfViewVolume(), "FieldOfViewVolume"); //$NON-NLS-1$

        // The method name and parameter types describe createPointIsInFieldOfViewEvaluator, so
        // keep them in step with that method's signature.
        return group.createEvaluator(
                new EvaluatorGroup.Callback1<Evaluator<Boolean>, Point>(
                        this,
                        "createPointIsInFieldOfViewEvaluator",  //$NON-NLS-1$
                        new Class[] {
                            EvaluatorGroup.class,
                            Point.class }) {
                        @Override
                        public Evaluator<Boolean> invoke(EvaluatorGroup evaluatorGroup, Point point) {
                            return createPointIsInFieldOfViewEvaluator(evaluatorGroup, point);
                        }
                },
                point);
    }

    @Nonnull
    private Evaluator<Boolean> createPointIsInFieldOfViewEvaluator(@Nonnull EvaluatorGroup group, @Nonnull Point point)
    {
        // Get a PointEvaluator for the point that is expressed in the reference frame of the owning platform.
        PointEvaluator pointInSensorFrameEvaluator = GeometryTransformer.observePoint(point,
            ServiceHelper.getService(new TypeLiteral<IKinematicStateService>(){}, getOwner()).getReferenceFrame(), group);

        // The volume reference is captured now. A later setFieldOfViewVolume does not change
        // evaluators that already exist.
        return new PointIsInFieldOfViewEvaluator(group, pointInSensorFrameEvaluator, getFieldOfViewVolume());
    }

    /**
     * Tests one point against the volume. The point is observed in the owning platform's frame, so
     * encloses receives coordinates in that frame.
     */
    private static final class PointIsInFieldOfViewEvaluator extends Evaluator<Boolean>
    {
        private boolean m_isDisposed;

        @Nonnull
        private PointEvaluator m_pointEvaluator;

        @Nonnull
        private SensorFieldOfView m_volume;

        public PointIsInFieldOfViewEvaluator(@Nonnull EvaluatorGroup group,
                                             @Nonnull PointEvaluator pointEvaluator,
                                             @Nonnull SensorFieldOfView volume)
        {
            super(group);

            if (pointEvaluator == null) 
                throw new ArgumentNullException("pointEvaluator"); //$NON-NLS-1$

            m_pointEvaluator = pointEvaluator;
            m_volume = volume;
        }

        private PointIsInFieldOfViewEvaluator(@Nonnull PointIsInFieldOfViewEvaluator existing, @Nonnull CopyContext context)
        {
            super(existing, context);
            // The reference is taken as is here and then remapped by updateEvaluatorReferences
            // below. Evaluators are redirected within the copy, not duplicated.
            m_pointEvaluator = existing.m_pointEvaluator;
            m_volume = context.updateReference(existing.m_volume);

            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context)
        {
            m_pointEvaluator = context.updateReference(m_pointEvaluator);
        }
        
        @Override
        @SuppressWarnings("CloneDoesntCallSuperClone")
        public Object clone(CopyContext context)
        {
            return new PointIsInFieldOfViewEvaluator(this, context);
        }

        @Override
        protected void dispose(boolean disposing)
        {
            // The flag makes dispose idempotent: only the first disposing call closes the point
            // evaluator.
            if (m_isDisposed)
                return;

            // When disposing is false, nothing is released.
            if (disposing)
            {
                m_isDisposed = true;

                m_pointEvaluator.close();

                return;
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals)
        {
            // Availability, time variance and thread safety all come from the point evaluator
            // alone. The volume adds no time dependence here.
            return m_pointEvaluator.getAvailabilityIntervals(consideredIntervals);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate time)
        {
            return m_pointEvaluator.isAvailable(time);
        }

        @Override
        public boolean getIsTimeVarying()
        {
            return m_pointEvaluator.getIsTimeVarying();
        }

        @Override
        public boolean getIsThreadSafe()
        {
            return m_pointEvaluator.getIsThreadSafe();
        }

        @Override
        public IEvaluator getCachingWrapper()
        {
            return new CachingEvaluator(this);
        }

        @Override
        public Boolean evaluate(@Nonnull JulianDate time)
        {
            // The point evaluator already yields coordinates in the platform frame, so no
            // transformation is needed before the test.
            Cartesian pointInSensorCoordinates = m_pointEvaluator.evaluate(time);
            return m_volume.encloses(pointInSensorCoordinates);
        }
    }

    /**
     * Field of view volume for the sensor attached to the platform.
     */
    @Override
    public final SensorFieldOfView getFieldOfViewVolume()
    {
        return m_fovVolume;
    }

    public final void setFieldOfViewVolume(SensorFieldOfView value)
    {
        // Null is accepted here. It is rejected only when an evaluator is requested.
        throwIfFrozen();

        m_fovVolume = value;
    }

    /**
     * Gets an evaluator that produces the sensor's field of view projection onto a {@link CentralBody}.
     *
     * @param centralBody The {@link CentralBody} on which to compute the evaluation.
     * @return An evaluator that returns a {@link SensorProjection} computed on the specified
     * {@link CentralBody}.
     */
    @Nonnull
    public final SensorProjectionEvaluator getSensorProjectionEvaluator(@Nonnull CentralBody centralBody)
    {
        // The cast selects the options overload. A bare null would be ambiguous between the
        // SensorProjectionOptions and EvaluatorGroup parameters.
        return getSensorProjectionEvaluator(centralBody, (SensorProjectionOptions)null);
    }

    /**
     * Gets an evaluator that produces the sensor's field of view projection onto a {@link CentralBody}.
     *
     * @param centralBody The {@link CentralBody} on which to compute the evaluation.
     * @param options Optional instance of {@link SensorProjectionOptions} to specify any
     * special options to the computation.
     * @return An evaluator that returns a {@link SensorProjection} computed on the specified
     * {@link CentralBody}.
     */
    @Nonnull
    @Override
    public final SensorProjectionEvaluator getSensorProjectionEvaluator(@Nonnull final CentralBody centralBody, final SensorProjectionOptions options)
    {
        return EvaluatorGroup.getOptimized(new EvaluatorGroup.Callback0<SensorProjectionEvaluator>()
        {
            @Override
            public SensorProjectionEvaluator invoke(EvaluatorGroup evaluatorGroup)
            {
                return getSensorProjectionEvaluator(centralBody, options, evaluatorGroup);
            }
        });
    }

    /**
     * Gets an evaluator that produces the sensor's field of view projection onto a {@link CentralBody}.
     *
     * @param centralBody The {@link CentralBody} on which to compute the evaluation.
     * @param group The {@link EvaluatorGroup} containing the returned evaluator. This controls disposal and the caching scope of the returned evaluator.
     * @return An evaluator that returns a {@link SensorProjection} computed on the specified
     * {@link CentralBody}.
     */
    @Nonnull
    public final SensorProjectionEvaluator getSensorProjectionEvaluator(@Nonnull CentralBody centralBody, @Nonnull EvaluatorGroup group)
    {
        // No cast is needed because only one three-argument overload exists.
        return getSensorProjectionEvaluator(centralBody, null, group);
    }

    /**
     * Gets an evaluator that produces the sensor's field of view projection onto a {@link CentralBody}.
     *
     * @param centralBody The {@link CentralBody} on which to compute the evaluation.
     * @param options Optional instance of {@link SensorProjectionOptions} to specify any
     * special options to the computation.
     * @param group The {@link EvaluatorGroup} containing the returned evaluator. This controls disposal and the caching scope of the returned evaluator.
     * @return An evaluator that returns a {@link SensorProjection} computed on the specified
     * {@link CentralBody}.
     */
    @Nonnull
    @Override
    public final SensorProjectionEvaluator getSensorProjectionEvaluator(
        @Nonnull final CentralBody centralBody,
        @Nullable final SensorProjectionOptions options,
        @Nonnull EvaluatorGroup group)
    {
        // The group is checked before centralBody, so when both are null the group error is the
        // one reported.
        if (group == null)
            throw new ArgumentNullException("group"); //$NON-NLS-1$

        if (centralBody == null)
            throw new ArgumentNullException("centralBody"); //$NON-NLS-1$

        if (getOwner() == null)
            throw new IllegalStateException(Localization.getMustBeAddedToPlatformBeforeEvaluated());

        // The owner and volume must be set at request time, as for the point evaluator.
        PropertyInvalidException.validateNonNull(getFieldOfViewVolume(), "FieldOfViewVolume");  //$NON-NLS-1$

        //noinspection unchecked
        return group.createEvaluator(
                new EvaluatorGroup.Callback2<SensorProjectionEvaluator, CentralBody, SensorProjectionOptions>(
                        this,
                        "createSensorProjectionEvaluator",  //$NON-NLS-1$
                        new Class[] {
                            EvaluatorGroup.class,
                            CentralBody.class,
                            SensorProjectionOptions.class }) {
                        @Override
                        public SensorProjectionEvaluator invoke(EvaluatorGroup evaluatorGroup, CentralBody centralBody, SensorProjectionOptions options) {
                            return createSensorProjectionEvaluator(evaluatorGroup, centralBody, options);
                        }
                },
                centralBody,
                options);
    }
    @Nonnull
    private SensorProjectionEvaluator createSensorProjectionEvaluator(@Nonnull EvaluatorGroup group, @Nonnull CentralBody centralBody, @Nullable SensorProjectionOptions options)
    {
        // Get the object serving as the Sensor, we need it to get the body->sensor frame transformation.
        ReferenceFrame frame = ServiceHelper.getService(new TypeLiteral<IKinematicStateService>(){}, getOwner()).getReferenceFrame();

        // The transformation maps the central body's fixed frame into the platform frame, which is
        // the input getProjection expects with the body shape.
        ReferenceFrameEvaluator bodyToSensorTransformationEvaluator = GeometryTransformer.getReferenceFrameTransformation(centralBody.getFixedFrame(), frame, group);
        
        // The shape and volume are captured at creation. Later changes to the extension's volume
        // do not reach this evaluator.
        return new SensorProjectionEvaluatorImplementation(group, bodyToSensorTransformationEvaluator, centralBody.getShape(), getFieldOfViewVolume(), options);
    }

    private static final class SensorProjectionEvaluatorImplementation extends SensorProjectionEvaluator
    {
        private boolean m_isDisposed;

        @Nonnull
        private ReferenceFrameEvaluator m_referenceFrameEvaluator;

        @Nonnull
        private Ellipsoid m_shape;

        @Nonnull
        private SensorFieldOfView m_fieldOfViewVolume;

        @Nullable
        private SensorProjectionOptions m_projectionOptions;

        public SensorProjectionEvaluatorImplementation(@Nonnull EvaluatorGroup group,
                                                       @Nonnull ReferenceFrameEvaluator referenceFrameEvaluator,
                                                       @Nonnull Ellipsoid shape,
                                                       @Nonnull SensorFieldOfView fieldOfViewVolume,
                                                       @Nullable SensorProjectionOptions projectionOptions)
        {
            super(group);

            if (referenceFrameEvaluator == null)
                throw new ArgumentNullException("referenceFrameEvaluator"); //$NON-NLS-1$

            m_referenceFrameEvaluator = referenceFrameEvaluator;
            m_shape = shape;
            m_fieldOfViewVolume = fieldOfViewVolume;

            if (projectionOptions != null)
            {
                // The options are cloned with a fresh context, so later edits to the caller's
                // instance do not alter results. If no options are given, the field stays null.
                m_projectionOptions = (SensorProjectionOptions)projectionOptions.clone(new CopyContext());
            }
        }

        private SensorProjectionEvaluatorImplementation(
            @Nonnull SensorProjectionEvaluatorImplementation existing,
            @Nonnull CopyContext context)
        {
            super(existing, context);
            // The reference is taken as is, then remapped by updateEvaluatorReferences, matching
            // how evaluators are handled in copies.
            m_referenceFrameEvaluator = existing.m_referenceFrameEvaluator;
            m_shape = context.updateReference(existing.m_shape);
            m_fieldOfViewVolume = context.updateReference(existing.m_fieldOfViewVolume);
            m_projectionOptions = context.updateReference(existing.m_projectionOptions);

            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context)
        {
            m_referenceFrameEvaluator = context.updateReference(m_referenceFrameEvaluator);
        }

        @Override
        @SuppressWarnings("CloneDoesntCallSuperClone")
        public Object clone(CopyContext context)
        {
            return new SensorProjectionEvaluatorImplementation(this, context);
        }

        @Override
        protected void dispose(boolean disposing)
        {
            // The flag makes dispose idempotent: the frame evaluator is closed only once, and only
            // when disposing is true.
            if (m_isDisposed)
                return;

            if (disposing)
            {
                m_isDisposed = true;

                m_referenceFrameEvaluator.close();

                return;
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals)
        {
            // Availability, time variance and thread safety follow the frame transformation. The
            // volume and shape are fixed.
            return m_referenceFrameEvaluator.getAvailabilityIntervals(consideredIntervals);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate time)
        {
            return m_referenceFrameEvaluator.isAvailable(time);
        }

        @Override
        public boolean getIsTimeVarying()
        {
            return m_referenceFrameEvaluator.getIsTimeVarying();
        }

        @Override
        public boolean getIsThreadSafe()
        {
            return m_referenceFrameEvaluator.getIsThreadSafe();
        }

        @Override
        public IEvaluator getCachingWrapper()
        {
            return new CachingSensorProjectionEvaluator(this);
        }

        @Override
        public SensorProjection evaluate(@Nonnull JulianDate time)
        {
            // Outside the transformation's availability, a default SensorProjection is returned
            // instead of evaluating.
            if (!m_referenceFrameEvaluator.isAvailable(time))
                return new SensorProjection();

            // The transformation is evaluated with order 0. The projection uses only the
            // transformation at this instant.
            KinematicTransformation bodyToSensorTransformation = m_referenceFrameEvaluator.evaluate(time, 0);
            return m_fieldOfViewVolume.getProjection(m_shape, bodyToSensorTransformation, m_projectionOptions);
        }
    }
}
