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
import agi.foundation.access.CircularAccessConstraint;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.ILinkConstraint;
import agi.foundation.access.LinkRole;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.IOrientationAxesService;
import agi.foundation.geometry.VectorDisplacement;
import agi.foundation.geometry.VectorEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ServiceHelper;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

/**
 * Restricts the angle, in a specified plane, of the displacement vector of a
 * link, observed in the orientation axes of the constrained end of the link.
 */
public class AngleInPlaneConstraint extends CircularAccessConstraint implements ILinkConstraint {
    /**
     * Initializes a new instance of the
     * {@link agi.foundation.access.constraints.AngleInPlaneConstraint} class.
     */
    public AngleInPlaneConstraint() {
        // The license is validated before any state is set.
        ComponentLibrary.getPlatforms().validateLicense();

        // This places the constraint after AltitudeConstraint, which uses 18, in the base class
        // evaluation order.
        setEvaluationOrder(20);
    }

    /**
     * Duplicates a specified
     * {@link agi.foundation.access.constraints.AngleInPlaneConstraint} instance.
     */
    protected AngleInPlaneConstraint(
            @Nonnull AngleInPlaneConstraint angleInPlaneConstraint,
            @Nonnull CopyContext context) {
        super(angleInPlaneConstraint, context);

        // The plane, invert flag and link end are plain values and are copied as is. Only the link
        // object is remapped through the context.
        m_plane = angleInPlaneConstraint.m_plane;
        m_invert = angleInPlaneConstraint.m_invert;
        m_constrainedLink = context.updateReference(angleInPlaneConstraint.m_constrainedLink);
        m_constrainedLinkEnd = angleInPlaneConstraint.m_constrainedLinkEnd;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone(CopyContext context) {
        return new AngleInPlaneConstraint(this, context);
    }

    /**
	 * Returns a value indicating whether the other object has the same definition as this one.
	 *
	 * @param other The object to compare for equality.
	 *
	 * @return true if the objects have the same definition; otherwise, false.
	 */
    @Override
    protected final boolean checkForSameDefinition(CircularAccessConstraint other) {
        // Each field used here also feeds computeCurrentDefinitionHashCode. The typed overload
        // then requires the exact class.
        AngleInPlaneConstraint otherArg = (other instanceof AngleInPlaneConstraint) ? (AngleInPlaneConstraint)other : null;
        return otherArg != null &&
            areSameDefinition(m_constrainedLink, otherArg.m_constrainedLink) &&
            areSameDefinition(m_constrainedLinkEnd, otherArg.m_constrainedLinkEnd) &&
            areSameDefinition(m_invert, otherArg.m_invert) &&
            areSameDefinition(m_plane, otherArg.m_plane) &&
            checkForSameDefinition(otherArg);
    }

    /**
     * Returns a value indicating whether the other object has the same definition as this one.
     * <p/>
     * Derived classes calling this overload should compare their additional properties
     * to determine equality, and call the base class overload for the rest of the properties.
     *
     * @param other
     *      The object to compare for equality.
     * @return true if the objects have the same definition; otherwise, false.
     */
    protected boolean checkForSameDefinition(AngleInPlaneConstraint other) {
        // A subclass with extra properties must override this, or it will never equal anything.
        return other != null && (other.getClass() == AngleInPlaneConstraint.class);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    protected int computeCurrentDefinitionHashCode() {
        // The fixed seed separates this type's hash. The field list mirrors the equality check, so
        // adding a field means updating both.
        return HashCode.combine(new int[] { -1391227053, super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getDefinitionHashCode(m_constrainedLink),
                DefinitionalObject.getDefinitionHashCode(m_constrainedLinkEnd), getDefinitionHashCode(m_invert),
                DefinitionalObject.getDefinitionHashCode(m_plane) });
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        // Only the link is an object dependency. The plane, invert flag and link end are values.
        enumerator.enumerateAnyObject(m_constrainedLink);
    }

    /**
     * Gets a value indicating in which plane the angle constraint is taken.
     * @defaultValue {@link PlaneIndicator#getDefault()}
     *
     * @see PlaneIndicator
     */
    @Nonnull
    public final PlaneIndicator getPlane() {
        return m_plane;
    }

    public final void setPlane(@Nonnull PlaneIndicator value) {
        throwIfFrozen();
        m_plane = value;
    }

    @Nonnull
    private PlaneIndicator m_plane = PlaneIndicator.getDefault();

    /**
     * Gets a value indicating whether to invert the angle. If <code>true</code>,
     * the sign of the computed angle is negated.
     * @defaultValue <code>false</code>.
     */
    public final boolean getInvert() {
        return m_invert;
    }

    public final void setInvert(boolean value) {
        throwIfFrozen();
        m_invert = value;
    }

    private boolean m_invert;

    /**
     * Gets or sets the link to constrain.
     * 
     */
    public final IServiceProvider getConstrainedLink() {
        return m_constrainedLink;
    }

    public final void setConstrainedLink(IServiceProvider value) {
        throwIfFrozen();
        m_constrainedLink = value;
    }

    private IServiceProvider m_constrainedLink;

    /**
     * Specifies which end of the constrained link is used for this constraint if
     * multiple ends are available.
     * 
     */
    @Nonnull
    public final LinkRole getConstrainedLinkEnd() {
        return m_constrainedLinkEnd;
    }

    public final void setConstrainedLinkEnd(@Nonnull LinkRole value) {
        throwIfFrozen();
        m_constrainedLinkEnd = value;
    }

    @Nonnull
    private LinkRole m_constrainedLinkEnd = LinkRole.getDefault();

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Only the normalized start and stop angles are printed. The plane and invert flag are
        // left out.
        return StringHelper.format("AngleInPlaneConstraint: " + //$NON-NLS-1$
                "NormalizedStartAngle: {0:E3}, NormalizedStopAngle: {1:E3}", //$NON-NLS-1$
                getNormalizedStartAngle(), getNormalizedStopAngle());
    }

    /**
     * Builds the query evaluation.
     * 
     * @param builder The builder to use for the query evaluation.
     * @param group The evaluator group to add to.
     */
    @Override
    public void buildQueryEvaluator(ConstraintQueryBuilder builder,
            EvaluatorGroup group) {
        // The builder is validated before the group here, which is the reverse of
        // AltitudeConstraint.
        if (builder == null) {
            throw new ArgumentNullException("builder"); //$NON-NLS-1$
        }
        if (group == null) {
            throw new ArgumentNullException("group"); //$NON-NLS-1$
        }

        // The link must be set before building. The helpers in createEvaluator read it to find the
        // displacement and the constrained end.
        PropertyInvalidException.validateNonNull(getConstrainedLink(),
                "ConstrainedLink"); //$NON-NLS-1$

        builder.addConstraintFunction(group
                .createEvaluator(
                        new EvaluatorGroup.Callback0<AccessConstraintEvaluator>(
                                this, "createEvaluator", //$NON-NLS-1$
                                new Class[] { EvaluatorGroup.class }) {
                            @Override
                            public AccessConstraintEvaluator invoke(
                                    EvaluatorGroup group) {
                                return createEvaluator(group);
                            }
                        }));
    }

    @Nonnull
    private AccessConstraintEvaluator createEvaluator(
            @Nonnull EvaluatorGroup group) {
        // The displacement vector of the link is observed in the orientation axes of the
        // constrained end. That end must supply IOrientationAxesService.
        VectorDisplacement derivedDisplacementVector = AccessConstraintHelper
                .getDisplacementVectorForLinkConstraint(this);
        IServiceProvider endPoint = AccessConstraintHelper
                .getConstrainedLinkEnd(this);

        IOrientationAxesService constrainedEndOrientation = ServiceHelper
                .getService(new TypeLiteral<IOrientationAxesService>() {
                }, endPoint);
        VectorEvaluator evaluator = GeometryTransformer.observeVector(
                derivedDisplacementVector,
                constrainedEndOrientation.getOrientationAxes(), group);

        return new AngleInPlaneConstraint.Evaluator(group, this, evaluator);
    }

    private static final class Evaluator extends
            CircularAccessConstraint.CircularAccessConstraintEvaluator {
        /**
         * The plane and invert flag are captured at construction. Later changes to the constraint
         * do not reach an existing evaluator.
         */
        @Nonnull private PlaneIndicator m_plane = PlaneIndicator.getDefault();;
        private boolean m_invert;
        private boolean m_isDisposed;
        @Nonnull private VectorEvaluator m_evaluator;
        @Nonnull private agi.foundation.Evaluator<JulianDate> m_sampling;

        public Evaluator(@Nonnull EvaluatorGroup group,
                @Nonnull AngleInPlaneConstraint constraint,
                @Nonnull VectorEvaluator evaluator) {
            super(group, constraint);

            if (evaluator == null) {
                throw new ArgumentNullException("evaluator");
            }

            m_evaluator = evaluator;

            m_plane = constraint.getPlane();
            m_invert = constraint.getInvert();
            // The sampling evaluator suggests the next step from the relative motion of the link.
            m_sampling = AccessConstraintSampling
                    .getNextStepFromRelativeMotionEvaluator(constraint,
                            0.34,
                            group);
        }

        private Evaluator(@Nonnull Evaluator other,
                @Nonnull CopyContext context) {
            super(other, context);
            m_evaluator = other.m_evaluator;
            m_plane = other.m_plane;
            m_invert = other.m_invert;
            m_sampling = other.m_sampling;
            // Both wrapped evaluators are remapped, so a copy within a context does not share them
            // when the context provides copies.
            updateEvaluatorReferences(context);
        }

        public void updateEvaluatorReferences(CopyContext context) {
            m_evaluator = context.updateReference(m_evaluator);
            m_sampling = context.updateReference(m_sampling);
        }

        public Object clone(CopyContext context) {
            return new Evaluator(this, context);
        }

        @Override
        protected void dispose(boolean disposing) {
            // Dispose runs once. Both wrapped evaluators are closed, because this evaluator owns
            // both.
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                m_evaluator.close();
                m_sampling.close();
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(
                TimeIntervalCollection consideredIntervals) {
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
            // The evaluator is thread-safe only when both the vector evaluator and the sampling
            // evaluator are.
            return m_evaluator.getIsThreadSafe() && m_sampling.getIsThreadSafe();
        }

        @Override
        public Double evaluate(@Nonnull JulianDate date) {
            Cartesian vecInPlane = m_evaluator.evaluate(date);
            // The vector is normalized to match the UnitCartesian parameter. atan2 alone ignores
            // the vector's length.
            double angleValue = getAngleInPlane(vecInPlane.normalize(), m_plane);
            if(m_invert) {
                // Inversion is applied before the value is mapped into the constraint's domain, so
                // a raw angle of pi/2 becomes -pi/2.
                angleValue = -angleValue;
            }
            return getFunctionValueInDomain(angleValue);
        }

        @Nonnull
        @Override
        public Motion1<Double> evaluate(@Nonnull JulianDate date, int order) {
            // This Motion type is only generated fresh every call, so the user
            // won't accidentally trample the values.
            // So it's OK to avoid cloning.
            return new Motion1<Double>(new Double[] { evaluate(date) });
        }

        @Nonnull
        @Override
        public JulianDate getNextSampleSuggestion(@Nonnull JulianDate startDate) {
            // When the sampling evaluator is unavailable, startDate is returned unchanged, so no
            // step is suggested.
            if(m_sampling.isAvailable(startDate)) {
                return m_sampling.evaluate(startDate);
            }

            return startDate;
        }
    }

    /**
     * Returns the angle (in radians) in the specified plane.
     * 
     * @param cart
     *            The normalized vector along which to determine the angle.
     * @param plane
     *            The plane in which to get the angle.
     * @return The angle in the specified <paramref name="plane"/>.
     */
    public static double getAngleInPlane(@Nonnull UnitCartesian cart,
            @Nonnull PlaneIndicator plane) {
        // atan2 gives an angle in (-pi, pi] from the first named axis toward the second. In XY,
        // (0, 1, 0) gives pi/2 and (-1, 0, 0) gives pi.
        double angleValue;
        switch (plane) {
        case YZ:
            angleValue = Math.atan2(cart.getZ(), cart.getY());
            break;

        case XZ:
            angleValue = Math.atan2(cart.getZ(), cart.getX());
            break;

        case XY:
            angleValue = Math.atan2(cart.getY(), cart.getX());
            break;

        // Only YZ, XZ and XY are handled, and any other PlaneIndicator value throws.
        default:
            throw new UnsupportedCaseException();
        }

        return angleValue;
    }
}
