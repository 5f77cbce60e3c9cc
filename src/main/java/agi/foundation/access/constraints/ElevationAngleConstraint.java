/*
 * Limits the elevation angle of a link end's displacement vector, as measured by a central body's
 * azimuth-elevation-range evaluator, to a minimum and/or maximum. buildQueryEvaluator checks the
 * properties and then adds one evaluator per enabled bound to a ConstraintQueryBuilder. Each
 * evaluator is produced through the EvaluatorGroup callback into createEvaluator. Each evaluator
 * wraps an azimuth-elevation-range evaluator and hands the elevation to the base class's threshold
 * logic. Definition equality and hashing cover the central body, constrained link and link end on
 * top of the base bounds.
 */
package agi.foundation.access.constraints;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IServiceProvider;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.access.AccessConstraintEvaluator;
import agi.foundation.access.AccessConstraintHelper;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.ILinkConstraint;
import agi.foundation.access.LinkRole;
import agi.foundation.access.MinimumMaximumAccessConstraint;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.coordinates.AzimuthElevationRange;
import agi.foundation.geometry.VectorDisplacement;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElevationAngleConstraint extends MinimumMaximumAccessConstraint implements ILinkConstraint {

    /**
     * Threshold evaluator for one bound, selected by the minimum flag. Availability, time variance
     * and thread safety all come from the wrapped azimuth-elevation-range evaluator.
     */
    private static final class Evaluator extends MinMaxThresholdEvaluator {

        public Evaluator(@Nonnull EvaluatorGroup evaluatorGroup, @Nonnull ElevationAngleConstraint owner, boolean minimum, @Nonnull MotionEvaluator1<AzimuthElevationRange> azimuthElevationRangeEvaluator) {
            super(evaluatorGroup, owner, minimum);

            if (azimuthElevationRangeEvaluator == null) {
                throw new ArgumentNullException("azimuthElevationRangeEvaluator");
            }

            m_azimuthElevationRangeEvaluator = azimuthElevationRangeEvaluator;
        }


        /**
         * Copy constructor used by clone: it first takes the source's inner evaluator, then remaps
         * it through the copy context so the copy points at the copied inner evaluator when the
         * context provides one.
         */
        private Evaluator(@Nonnull Evaluator evaluator, @Nonnull CopyContext copyContext) {
            super(evaluator, copyContext);
            m_azimuthElevationRangeEvaluator = evaluator.m_azimuthElevationRangeEvaluator;
            updateEvaluatorReferences(copyContext);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext copyContext) {
            m_azimuthElevationRangeEvaluator = copyContext.updateReference(m_azimuthElevationRangeEvaluator);
        }

        @Override
        public Object clone(CopyContext copyContext) {
            return new Evaluator(this, copyContext);
        }

        /**
         * Guards dispose so the inner evaluator is closed at most once.
         */
        private boolean m_isDisposed;
        @Override
        protected void dispose(boolean disposing) {

            // A finalizer-style call with disposing false releases nothing, and a repeated call
            // returns early.
            if (m_isDisposed || !disposing) {
                return;
            }

            m_isDisposed = true;

            m_azimuthElevationRangeEvaluator.close();
        }

        @Nonnull
        private MotionEvaluator1<AzimuthElevationRange> m_azimuthElevationRangeEvaluator;

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return m_azimuthElevationRangeEvaluator.getAvailabilityIntervals(consideredIntervals);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate t) {
            return m_azimuthElevationRangeEvaluator.isAvailable(t);
        }

        public boolean getIsTimeVarying() {
            return m_azimuthElevationRangeEvaluator.getIsTimeVarying();
        }

        public boolean getIsThreadSafe() {
            return m_azimuthElevationRangeEvaluator.getIsThreadSafe();
        }

        @Override
        public Double evaluate(@Nonnull JulianDate t) {
            // Only the elevation component of the azimuth-elevation-range value is used; it goes
            // through the base class conversion for the configured bound.
            return getConstraintValueFromFunctionValue(m_azimuthElevationRangeEvaluator.evaluate(t).getElevation());
        }

        @Override
        @Nonnull
        public Motion1<Double> evaluate(@Nonnull JulianDate t, int order) {
            // The requested order is ignored: the result carries only the value, with no
            // derivatives.
            return new Motion1<Double>(evaluate(t));
        }

        @Override
        @Nonnull
        public JulianDate getNextSampleSuggestion(@Nonnull JulianDate time) {

            // Use the elevation rate as a velocity guess (a poor guess for nearly head-on
            // links) and find out how long it would take to move 0.34 for the next sample.

            Motion1<AzimuthElevationRange> azimuthElevationRange = m_azimuthElevationRangeEvaluator.evaluate(time, 1);

            // The inner evaluator may return fewer derivatives than requested; with no rate there
            // is no basis for a step, so the same time is returned.
            if (azimuthElevationRange.getOrder() < 1) {
                return time;
            }

            double elevationDot = azimuthElevationRange.get(1).getElevation();
            // For example, an elevation rate of 0.01 per second gives 34 seconds. A rate of zero
            // divides to positive infinity and falls through to the else branch.
            final double sampleTime = 0.34 / Math.abs(elevationDot);

            // Steps that cannot be represented as a Duration, including the infinite case, map to
            // the latest representable date instead.
            if (sampleTime < Duration.getMaxValue().getTotalSeconds()) {
                return time.addClamped(Duration.fromSeconds(sampleTime));
            }
            else {
                return JulianDate.getMaxValue();
            }
        }

    }

    /**
     * Fixed evaluation order given to every instance built through the private constructor; the
     * copy constructor leaves it to the base copy.
     */
    private static final int ConstraintEvaluationOrder = 20;

    /**
     * Defaults to the Earth from the current CentralBodiesFacet context, a minimum of 0.0, no
     * maximum and no constrained link.
     */
    public ElevationAngleConstraint() {
        this(null, LinkRole.getDefault(), CentralBodiesFacet.getFromContext().getEarth(), 0.0, null);
    }

    public ElevationAngleConstraint(CentralBody centralBody, double minimum) {
        this(null, LinkRole.getDefault(), centralBody, minimum, null);
    }

    public ElevationAngleConstraint(double minimum) {
        this(null, LinkRole.getDefault(), CentralBodiesFacet.getFromContext().getEarth(), minimum, null);
    }

    public ElevationAngleConstraint(CentralBody centralBody, double minimum, double maximum) {
        this(null, LinkRole.getDefault(), centralBody, minimum, maximum);
    }

    public ElevationAngleConstraint(double minimum, double maximum) {
        this(null, LinkRole.getDefault(), CentralBodiesFacet.getFromContext().getEarth(), minimum, maximum);
    }

    public ElevationAngleConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, double minimum) {
        this(constrainedLink, constrainedLinkEnd, CentralBodiesFacet.getFromContext().getEarth(), minimum);
    }

    public ElevationAngleConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, CentralBody centralBody, double minimum) {
        this(constrainedLink, constrainedLinkEnd, centralBody, minimum, null);
    }

    public ElevationAngleConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, CentralBody centralBody, double minimum, double maximum) {
        // The casts to Double pick the private nullable overload instead of this constructor
        // itself.
        this(constrainedLink, constrainedLinkEnd, centralBody, (Double) minimum, (Double) maximum);
    }

    /**
     * Central body and link are remapped through the copy context so a deep copy can substitute
     * copied instances. LinkRole is carried over as is.
     */
    protected ElevationAngleConstraint(@Nonnull ElevationAngleConstraint other, @Nonnull CopyContext copyContext) {
        super(other, copyContext);

        m_centralBody = copyContext.updateReference(other.m_centralBody);
        m_constrainedLink = copyContext.updateReference(other.m_constrainedLink);
        m_constrainedLinkEnd = other.m_constrainedLinkEnd;
    }

    /**
     * All public constructors end here. Validates the license, then sets the evaluation order
     * before storing the fields. A null minimum or maximum leaves that base bound unchanged, so it
     * stays at whatever the base class sets by default.
     */
    private ElevationAngleConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, CentralBody centralBody, @Nullable Double minimum, @Nullable Double maximum) {
        ComponentLibrary.getPlatforms().validateLicense();
        setEvaluationOrder(ElevationAngleConstraint.ConstraintEvaluationOrder);

        m_constrainedLink = constrainedLink;
        m_constrainedLinkEnd = constrainedLinkEnd;
        m_centralBody = centralBody;

        if (minimum != null) {
            setMinimumValue(minimum);
        }
        if (maximum != null) {
            setMaximumValue(maximum);
        }

    }

    @Override
    public Object clone(CopyContext copyContext) {
        return new ElevationAngleConstraint(this, copyContext);
    }

    @Override
    protected final boolean checkForSameDefinition(MinimumMaximumAccessConstraint value) {
        ElevationAngleConstraint other = value instanceof ElevationAngleConstraint ? (ElevationAngleConstraint) value : null;
        return other != null &&
               areSameDefinition(m_centralBody, other.m_centralBody) &&
               areSameDefinition(m_constrainedLink, other.m_constrainedLink) &&
               areSameDefinition(m_constrainedLinkEnd, other.m_constrainedLinkEnd) &&
               checkForSameDefinition(other);
    }

    protected boolean checkForSameDefinition(ElevationAngleConstraint other) {
        // Requires the exact class, so an instance of a subclass that does not override this never
        // matches a plain ElevationAngleConstraint.
        return other != null && other.getClass() == ElevationAngleConstraint.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        // Mixes the base hash with the same three fields that checkForSameDefinition compares, so
        // definitions that compare equal also hash equally.
        return HashCode.combine(-1169692241,
                                super.computeCurrentDefinitionHashCode(),
                                DefinitionalObject.getDefinitionHashCode(m_constrainedLink),
                                DefinitionalObject.getDefinitionHashCode(m_constrainedLinkEnd),
                                DefinitionalObject.getDefinitionHashCode(m_centralBody));
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        // The link is enumerated as an arbitrary object because it is typed only as
        // IServiceProvider. The link end is a LinkRole value and is not enumerated.
        enumerator.enumerateAnyObject(m_constrainedLink);
        enumerator.enumerate(m_centralBody);
    }


    /**
     * Gets the Body used to compute the correct orientation
     * for the constraint.
     */
    private CentralBody m_centralBody;
    public final CentralBody getCentralBody() {
        return m_centralBody;
    }
    public final void setCentralBody(CentralBody value) {
        throwIfFrozen();
        m_centralBody = value;
    }

    /**
     * Must be set before buildQueryEvaluator, which rejects a null link.
     */
    private IServiceProvider m_constrainedLink;
    public final IServiceProvider getConstrainedLink() {
        return m_constrainedLink;
    }
    public final void setConstrainedLink(IServiceProvider value) {
        throwIfFrozen();
        m_constrainedLink = value;
    }

    @Nonnull
    private LinkRole m_constrainedLinkEnd = LinkRole.getDefault();
    @Nonnull
    public final LinkRole getConstrainedLinkEnd() {
        return m_constrainedLinkEnd;
    }
    public final void setConstrainedLinkEnd(@Nonnull LinkRole value) {
        throwIfFrozen();
        m_constrainedLinkEnd = value;
    }

    @Override
    public String toString() {
        // Each value is printed in scientific notation with three decimals; the central body and
        // link are not included.
        return StringHelper.format("ElevationAngleConstraint: MinimumValue: {0:E3}, MinimumTolerance: {1:E3}, MaximumValue: {2:E3}, MaximumTolerance: {3:E3}",
                                   getMinimumValue(),
                                   getMinimumTolerance(),
                                   getMaximumValue(),
                                   getMaximumTolerance());
    }

    /**
     * Validation precedes any call on the builder, so a bad property adds nothing. The minimum
     * evaluator, if enabled, is added before the maximum one.
     */
    public void buildQueryEvaluator(ConstraintQueryBuilder builder, EvaluatorGroup group) {
        if (builder == null) {
            throw new ArgumentNullException("builder");
        }

        if (group == null) {
            throw new ArgumentNullException("group");
        }

        final CentralBody centralBody = getCentralBody();
        PropertyInvalidException.validateNonNull(centralBody, "CentralBody");
        // The displacement vector on the next line is derived from this constraint's link and link
        // end, so both must be usable before it is computed.
        PropertyInvalidException.validateNonNull(getConstrainedLink(), "ConstrainedLink");

        VectorDisplacement objectDisplacementVector = AccessConstraintHelper.getDisplacementVectorForLinkConstraint(this);

        // Inverted bounds are rejected only when both are enabled; for example, minimum 0.5 with
        // maximum 0.2 throws.
        if (getIsMaximumEnabled() && getIsMinimumEnabled() && getMaximumValue() < getMinimumValue()) {
            throw new PropertyInvalidException("MaximumValue", Localization.getMaximumCannotBeLessThanMinimum());
        }

        if (getIsMinimumEnabled()) {
            // The bounds are checked against ±π/2, so they are in radians; a minimum of -2.0
            // throws here.
            if (getMinimumValue() < -Math.PI / 2.0)
                throw new PropertyInvalidException("MinimumValue", Localization.getElevationCannotBeLessThanNinety());
            // The group calls back into createEvaluator with the true flag and the shared
            // displacement vector to build the minimum evaluator.
            builder.addConstraintFunction(group.createEvaluator(
                    new EvaluatorGroup.Callback2<AccessConstraintEvaluator, Boolean, VectorDisplacement>(this, "createEvaluator", new Class[]{EvaluatorGroup.class, boolean.class, VectorDisplacement.class}) {
                        @Override
                        public AccessConstraintEvaluator invoke(EvaluatorGroup evaluatorGroup, Boolean minimum, VectorDisplacement objectDisplacementVector) {
                            return ElevationAngleConstraint.this.createEvaluator(evaluatorGroup, minimum, objectDisplacementVector);
                        }
                    },
                    true,
                    objectDisplacementVector));
        }

        if (getIsMaximumEnabled()) {
            // A maximum above π/2 (about 1.5708) is rejected, just as a minimum below -π/2 is
            // rejected above.
            if (getMaximumValue() > Math.PI / 2.0) {
                throw new PropertyInvalidException("MaximumValue", Localization.getElevationCannotBeGreaterThanNinety());
            }
            // Same callback as for the minimum, but with false so the evaluator tests the maximum
            // bound.
            builder.addConstraintFunction(group.createEvaluator(
                    new EvaluatorGroup.Callback2<AccessConstraintEvaluator, Boolean, VectorDisplacement>(this, "createEvaluator", new Class[]{EvaluatorGroup.class, boolean.class, VectorDisplacement.class}) {
                        @Override
                        public AccessConstraintEvaluator invoke(EvaluatorGroup evaluatorGroup, Boolean minimum, VectorDisplacement objectDisplacementVector) {
                            return ElevationAngleConstraint.this.createEvaluator(evaluatorGroup, minimum, objectDisplacementVector);
                        }
                    },
                    false,
                    objectDisplacementVector));
        }
    }

    @Nonnull
    private AccessConstraintEvaluator createEvaluator(@Nonnull EvaluatorGroup evaluatorGroup, boolean minimum, @Nonnull VectorDisplacement objectDisplacementVector) {
        // Uses the current central body, not a captured copy, and creates the inner evaluator in
        // the same group as the wrapper.
        MotionEvaluator1<AzimuthElevationRange> azimuthElevationRangeEvaluator = getCentralBody().getAzimuthElevationRangeEvaluator(objectDisplacementVector, evaluatorGroup);

        return new Evaluator(evaluatorGroup, this, minimum, azimuthElevationRangeEvaluator);
    }
}
