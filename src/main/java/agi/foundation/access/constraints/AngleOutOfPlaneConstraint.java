package agi.foundation.access.constraints;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IServiceProvider;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.TypeLiteral;
import agi.foundation.UnsupportedCaseException;
import agi.foundation.access.AccessConstraintEvaluator;
import agi.foundation.access.AccessConstraintHelper;
import agi.foundation.access.AccessConstraintSampling;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.ILinkConstraint;
import agi.foundation.access.LinkRole;
import agi.foundation.access.MinimumMaximumAccessConstraint;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.coordinates.AzimuthElevationRange;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.IOrientationAxesService;
import agi.foundation.geometry.VectorDisplacement;
import agi.foundation.geometry.VectorEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ServiceHelper;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

/** Defines a minimum, maximum, or minimum and maximum constraint on the angle measured out of a plane.
 */
public class AngleOutOfPlaneConstraint extends MinimumMaximumAccessConstraint implements ILinkConstraint {
    /**
     * The license is checked before the instance is configured.
     */
    public AngleOutOfPlaneConstraint() {
        ComponentLibrary.getPlatforms().validateLicense();
        setEvaluationOrder(20);
    }

    /**
    A protected constructor that is used by the Clone method mechanism.
    @param original The instance to copy.
    @param context The context used to copy the instance.
    */
   protected AngleOutOfPlaneConstraint(@Nonnull AngleOutOfPlaneConstraint original, @Nonnull CopyContext context) {
        super(original, context);
        m_plane = original.m_plane;
        m_invert = original.m_invert;
        // The link is a referenced object and goes through the context. Plane, inversion, link end
        // and derivative are copied directly.
        m_constrainedLink = context.updateReference(original.m_constrainedLink);
        m_constrainedLinkEnd = original.m_constrainedLinkEnd;
        m_derivative = original.m_derivative;

    }

    @Override
    public Object clone(CopyContext context) {
        return new AngleOutOfPlaneConstraint(this, context);
    }

    /**
    Determines whether the other specified instance has the same definition as the current instance.
    @param other The other instance to compare the current instance to.
    @return true if the other instance has the same definition as the current instance; false otherwise.
    */
    @Override
    protected final boolean checkForSameDefinition(MinimumMaximumAccessConstraint other) {
        AngleOutOfPlaneConstraint target = (other instanceof AngleOutOfPlaneConstraint) ? (AngleOutOfPlaneConstraint)other : null;
        // Every field that affects evaluation is compared before delegating to the overridable
        // overload, which lets derived classes add their own checks.
        return target != null && areSameDefinition(m_constrainedLink, target.m_constrainedLink) && areSameDefinition(m_constrainedLinkEnd, target.m_constrainedLinkEnd) &&
            areSameDefinition(m_invert, target.m_invert) && areSameDefinition(m_plane, target.m_plane) && areSameDefinition(m_derivative, target.m_derivative) &&
            checkForSameDefinition(target);
    }

    /**
    Determines whether the other specified instance has the same definition as the current instance.
    @param other The other instance to compare the current instance to.
    @return true if the other instance has the same definition as the current instance; false otherwise.
    */
    protected boolean checkForSameDefinition(AngleOutOfPlaneConstraint other) {
        // This requires the exact class, so a subclass that does not override this overload never
        // compares equal.
        return other != null && other.getClass() == AngleOutOfPlaneConstraint.class;
    }

    /**
    Gets the integer hash code which combines the definition of the instance with the specified list of definitions.
    @return The current definition hash code.
    */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        // This hashes the same fields compared in checkForSameDefinition, so equal definitions
        // produce equal hash codes. Keep both lists in step when adding a field.
        return HashCode.combine(new int []{
            1671089227,  // class type identifier
            super.computeCurrentDefinitionHashCode(),
            getDefinitionHashCode(m_constrainedLink),
            getDefinitionHashCode(m_constrainedLinkEnd),
            getDefinitionHashCode(m_derivative),
            getDefinitionHashCode(m_invert),
            getDefinitionHashCode(m_plane)
        });
    }

    /**
    Enumerates the dependencies of this object.
    @param dependencies The enumerator to be used.
    */
    @Override
    public void enumerateDependencies(DependencyEnumerator dependencies) {
        super.enumerateDependencies(dependencies);
        // Only the link is an object dependency; the other settings are plain values.
        dependencies.enumerateAnyObject(m_constrainedLink);
    }

    /** Gets the plane in which the angle will be measured.
     */
    @Nonnull
    public final PlaneIndicator getPlane() {
        return m_plane;
    }
    /** Sets the plane in which the angle will be measured.
     */
    public final void setPlane(@Nonnull PlaneIndicator value) {
        throwIfFrozen();
        m_plane = value;
    }
    /** Gets whether to invert the angle.
     */
    public final boolean getInvert() {
        return m_invert;
    }
    /** Sets whether to invert the angle.
     */
    public final void setInvert(boolean value) {
        throwIfFrozen();
        m_invert = value;
    }
    /** Gets the angle's derivative which changes the constraint from an angle constraint to an angular rate constraint.
     */
    public final int getDerivative() {
        return m_derivative;
    }
    /** Sets the angle's derivative which changes the constraint from an angle constraint to an angular rate constraint.
     */
    public final void setDerivative(int value) {
        throwIfFrozen();
        m_derivative = value;
    }
    /**
     * Zero constrains the angle itself, and a higher value constrains that derivative of the
     * angle.
     */
    private int m_derivative;
    /** Gets the link to check for adherence to this constraint.
     */
    public final IServiceProvider getConstrainedLink() {
        return m_constrainedLink;
    }
    /** Sets the link to check for adherence to this constraint.
     */
    public final void setConstrainedLink(IServiceProvider value) {
        throwIfFrozen();
        m_constrainedLink = value;
    }
    private IServiceProvider m_constrainedLink;
    /** Gets the end of the link to check for adherence to this constraint.
     */
    @Nonnull
    public final LinkRole getConstrainedLinkEnd() {
        return m_constrainedLinkEnd;
    }
    /** Sets the end of the link to check for adherence to this constraint.
     */
    public final void setConstrainedLinkEnd(@Nonnull LinkRole value) {
        throwIfFrozen();
        m_constrainedLinkEnd = value;
    }
    @Nonnull
    private PlaneIndicator m_plane = PlaneIndicator.getDefault();

    private boolean m_invert;
    @Nonnull
    private LinkRole m_constrainedLinkEnd = LinkRole.getDefault();

    /**
    Returns a string representation of the current instance.
    @return A string representation of the current instance.
    */
    @Override
    public String toString() {
        return StringHelper.format("AngleOutOfPlaneConstraint: MinimumValue: {0:E3}, MinimumTolerance: {1:E3}, MaximumValue: {2:E3}, MaximumTolerance: {3:E3}", getMinimumValue(), getMinimumTolerance(), getMaximumValue(), getMaximumTolerance());
    }

    @Override
    public void buildQueryEvaluator(ConstraintQueryBuilder builder, EvaluatorGroup evaluatorGroup) {
        if (builder == null) {
            throw new ArgumentNullException("builder");
        }
        if (evaluatorGroup == null) {
            throw new ArgumentNullException("group");
        }
        // The link must be set before any evaluator is built, so a missing link fails here with
        // the property name rather than during evaluation.
        PropertyInvalidException.validateNonNull(getConstrainedLink(), "ConstrainedLink");
        // One evaluator is added per enabled bound, each created through the group with its own
        // isMinimum flag. If neither bound is enabled, no constraint function is added.
        if (getIsMinimumEnabled()) {
            final boolean isMinimum = true;
            builder.addConstraintFunction(evaluatorGroup.createEvaluator(new EvaluatorGroup.Callback1<AccessConstraintEvaluator, Boolean>(this, "createEvaluator", new Class[] {EvaluatorGroup.class, Boolean.TYPE}) {
                @Override
                public AccessConstraintEvaluator invoke(EvaluatorGroup evaluatorGroup, Boolean isMinimum) {
                    return AngleOutOfPlaneConstraint.this.createEvaluator(evaluatorGroup, isMinimum);
                }
            }, isMinimum));
        }
        if (getIsMaximumEnabled()) {
            final boolean isMinimum = false;
            builder.addConstraintFunction(evaluatorGroup.createEvaluator(new EvaluatorGroup.Callback1<AccessConstraintEvaluator, Boolean>(this, "createEvaluator", new Class[] {EvaluatorGroup.class, Boolean.TYPE}) {
                @Override
                public AccessConstraintEvaluator invoke(EvaluatorGroup evaluatorGroup, Boolean isMinimum) {
                    return AngleOutOfPlaneConstraint.this.createEvaluator(evaluatorGroup, isMinimum);
                }
            }, isMinimum));
        }
    }

    @Nonnull
    private AccessConstraintEvaluator createEvaluator(@Nonnull EvaluatorGroup evaluatorGroup, boolean isMinimum) {
        VectorDisplacement displacement = AccessConstraintHelper.getDisplacementVectorForLinkConstraint(this);
        IServiceProvider objectEnd = AccessConstraintHelper.getConstrainedLinkEnd(this);
        IOrientationAxesService orientationService = ServiceHelper.getService(new TypeLiteral<IOrientationAxesService>(){}, objectEnd);
        // The displacement is expressed in the orientation axes of the constrained end, so the
        // plane is one of that object's own coordinate planes.
        VectorEvaluator displacementEvaluator = GeometryTransformer.observeVector(displacement, orientationService.getOrientationAxes(), evaluatorGroup);

        return new Evaluator(evaluatorGroup, this, isMinimum, displacementEvaluator);
    }

    /**
    A derived evaluator used to compute the out-of-plane angle constraint.
    */
    private static final class Evaluator extends MinMaxThresholdEvaluator {
        public Evaluator(@Nonnull EvaluatorGroup evaluatorGroup, @Nonnull AngleOutOfPlaneConstraint constraint, boolean isMinimum, @Nonnull VectorEvaluator evaluator) {
            super(evaluatorGroup, constraint, isMinimum);
            if (evaluator == null) {
                throw new ArgumentNullException("evaluator");
            }
            m_evaluator = evaluator;
            // Plane, inversion and derivative are copied at construction, so later changes to the
            // constraint do not reach an existing evaluator.
            m_plane = constraint.getPlane();
            m_invert = constraint.getInvert();
            m_derivative = constraint.getDerivative();
            // Sample suggestions are derived from the relative motion of the link, using 0.34 as
            // the step parameter.
            m_sampling = AccessConstraintSampling.getNextStepFromRelativeMotionEvaluator(constraint, 0.34, evaluatorGroup);
        }

        private Evaluator(@Nonnull Evaluator original, @Nonnull CopyContext context) {
            super(original, context);
            m_evaluator = original.m_evaluator;
            m_plane = original.m_plane;
            m_invert = original.m_invert;
            m_derivative = original.m_derivative;
            m_sampling = original.m_sampling;

            // Child evaluators are remapped through the context, so the copy refers to whatever
            // the context supplies rather than to the original's children.
            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            m_evaluator = context.updateReference(m_evaluator);
            m_sampling = context.updateReference(m_sampling);
        }

        @Override
        public Object clone(CopyContext context) {
            return new Evaluator(this, context);
        }

        /**
        Called when the evaluator is being disposed.
        @param disposing Whether the underlying evaluators should be released.
        */
        @Override
        protected void dispose(boolean disposing) {
            // The flag turns repeated disposal into a no-op. Children are closed only when
            // disposing is true.
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                m_evaluator.close();
                m_sampling.close();
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return m_evaluator.getAvailabilityIntervals(consideredIntervals);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return m_evaluator.isAvailable(date);
        }

        @Override
        public boolean getIsTimeVarying() {
            return m_evaluator.getIsTimeVarying();
        }

        @Override
        public boolean getIsThreadSafe() {
            // The evaluator is thread-safe only if both the vector and the sampling evaluators
            // are.
            return m_evaluator.getIsThreadSafe() && m_sampling.getIsThreadSafe();
        }

        @Override
        public Double evaluate(@Nonnull JulianDate date) {
            Motion1<Cartesian> displacement = m_evaluator.evaluate(date, m_derivative);

            // The vector evaluator may return fewer orders than requested, so the permutation
            // copies only the orders that actually exist.
            int finalDerivative = Math.min(m_derivative, displacement.getOrder());
            // The elevation of the permuted vector is the angle out of the chosen plane. XY uses
            // the vector as is. XZ swaps Y and Z so that Y becomes the new up axis. YZ rotates the
            // components so that X becomes the new up axis. For example, displacement (0, 1, 0) in
            // the XZ case becomes (0, 0, 1), which is 90 degrees out of the XZ plane.
            switch (m_plane) {
                case XY:
                    break;
                case XZ:
                    Cartesian[] samples = new Cartesian[finalDerivative + 1];
                    for (int i = 0; i <= finalDerivative; i++) {
                        samples[i] = new Cartesian(displacement.get(i).getX(), displacement.get(i).getZ(), displacement.get(i).getY());
                    }
                    displacement = new Motion1<Cartesian>(samples);
                    break;
                case YZ:
                    samples = new Cartesian[finalDerivative + 1];
                    for (int i = 0; i <= finalDerivative; i++) {
                        samples[i] = new Cartesian(displacement.get(i).getY(), displacement.get(i).getZ(), displacement.get(i).getX());
                    }
                    displacement = new Motion1<Cartesian>(samples);
                    break;
                default:
                    throw new UnsupportedCaseException();
            }

            Motion1<AzimuthElevationRange> values = AzimuthElevationRange.convertMotion(displacement, m_derivative);

            double result = values.get(m_derivative).getElevation();
            // Without inversion the elevation is negated. A displacement 0.2 radians above the
            // plane yields -0.2, and with inversion it yields +0.2.
            if (!m_invert) {
                result = -result;
            }

            // This converts the signed angle into the value the minimum or maximum threshold is
            // tested against.
            return getConstraintValueFromFunctionValue(result);
        }

        @Override
        @Nonnull
        public Motion1<Double> evaluate(@Nonnull JulianDate date, int derivative) {
            // Only the zeroth order is returned, and the requested derivative is not used. Angular
            // rates are selected through the constraint's own derivative setting instead.
            return new Motion1<Double>(new Double[] { evaluate(date) });
        }

        @Override
        @Nonnull
        public JulianDate getNextSampleSuggestion(@Nonnull JulianDate date) {
            // When the sampling evaluator has no data at this date, the same date comes back, so
            // no step ahead is suggested.
            if (m_sampling.isAvailable(date)) {
                return m_sampling.evaluate(date);
            }
            return date;
        }

        @Nonnull
        private PlaneIndicator m_plane = PlaneIndicator.getDefault();

        private boolean m_invert;

        private int m_derivative;
        private boolean m_isDisposed;
        @Nonnull
        private VectorEvaluator m_evaluator;
        @Nonnull
        private agi.foundation.Evaluator<JulianDate> m_sampling;
    }
}
