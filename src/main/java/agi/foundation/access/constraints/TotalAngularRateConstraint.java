/*
 * Constrains access by the angular rate of a link's displacement vector, |r × v| / |r|², taken in
 * the reference-frame axes of the constrained link end. Constructors set optional minimum and
 * maximum bounds. buildQueryEvaluator validates them and, for each enabled bound, has the
 * evaluator group build a threshold evaluator through createEvaluator and adds it to the query
 * builder. Each nested Evaluator observes the displacement in those axes, computes the rate and
 * passes it through the base class's threshold conversion. When the sampling settings ask for
 * function suggestions, it also holds a second evaluator that proposes the next sample date. The
 * link and link end, together with the base-class state, drive equality, hashing and dependency
 * enumeration.
 */
package agi.foundation.access.constraints;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IServiceProvider;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.TypeLiteral;
import agi.foundation.access.AccessConstraintEvaluator;
import agi.foundation.access.AccessConstraintHelper;
import agi.foundation.access.AccessConstraintSampling;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.ILinkConstraint;
import agi.foundation.access.LinkRole;
import agi.foundation.access.MinimumMaximumAccessConstraint;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.IKinematicStateService;
import agi.foundation.geometry.VectorDisplacement;
import agi.foundation.geometry.VectorEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ServiceHelper;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The constraint acts on one end of a link, chosen by the link and link-end properties.
 */
public class TotalAngularRateConstraint extends MinimumMaximumAccessConstraint implements ILinkConstraint {

    public TotalAngularRateConstraint() {
        // With no bounds given, both limits keep whatever the base class sets.
        this(null, LinkRole.getDefault(), null, null);
    }

    public TotalAngularRateConstraint(double minimumValue) {
        this(null, LinkRole.getDefault(), minimumValue, null);
    }

    public TotalAngularRateConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, double minimumValue) {
        this(constrainedLink, constrainedLinkEnd, minimumValue, null);
    }

    public TotalAngularRateConstraint(double minimumValue, double maximumValue) {
        this(null, LinkRole.getDefault(), minimumValue, maximumValue);
    }

    public TotalAngularRateConstraint(IServiceProvider constrainedLink, @Nonnull LinkRole constrainedLinkEnd, double minimumValue, double maximumValue) {
        // Boxing the bounds selects the private constructor; passing the primitives would resolve
        // to this constructor itself.
        this(constrainedLink, constrainedLinkEnd, new Double(minimumValue), new Double(maximumValue));
    }

    private TotalAngularRateConstraint(IServiceProvider link, @Nonnull LinkRole linkEnd, @Nullable Double minValue, @Nullable Double maxValue) {
        // The license is checked on every construction path except the copy constructor, which
        // chains to the base copy instead.
        ComponentLibrary.getPlatforms().validateLicense();
        setEvaluationOrder(18);

        m_constrainedLink = link;
        m_constrainedLinkEnd = linkEnd;

        // A null bound is skipped, which is how the one-bound constructors leave the maximum
        // untouched.
        if (minValue != null)
            setMinimumValue(minValue);

        if (maxValue != null)
            setMaximumValue(maxValue);
    }

    public TotalAngularRateConstraint(@Nonnull TotalAngularRateConstraint original, @Nonnull CopyContext context) {
        super(original, context);
        // The link is remapped through the context so that a copy refers to the copied provider;
        // the link role is copied as is.
        m_constrainedLink = context.updateReference(original.m_constrainedLink);
        m_constrainedLinkEnd = original.m_constrainedLinkEnd;
    }

    @Override
    public Object clone(CopyContext copyContext) {
        return new TotalAngularRateConstraint(this, copyContext);
    }

    @Override
    protected final boolean checkForSameDefinition(MinimumMaximumAccessConstraint other) {
        // Two constraints match only when the link and the link end share a definition and the
        // typed overload agrees.
        TotalAngularRateConstraint otherTotalAngularRateConstraint = other instanceof TotalAngularRateConstraint ? (TotalAngularRateConstraint)other : null;
        return otherTotalAngularRateConstraint != null &&
                areSameDefinition(m_constrainedLink, otherTotalAngularRateConstraint.m_constrainedLink) &&
                areSameDefinition(m_constrainedLinkEnd, otherTotalAngularRateConstraint.m_constrainedLinkEnd) &&
                checkForSameDefinition(otherTotalAngularRateConstraint);
    }

    protected boolean checkForSameDefinition(TotalAngularRateConstraint other) {
        // The exact-class check makes an instance of a subclass compare unequal unless that
        // subclass overrides this overload.
        return other != null && (other.getClass() == TotalAngularRateConstraint.class);
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        // Combines a fixed seed with the base hash and the same fields compared in
        // checkForSameDefinition, so matching definitions hash equally.
        return HashCode.combine(-256522963,
                                super.computeCurrentDefinitionHashCode(),
                                DefinitionalObject.getDefinitionHashCode(m_constrainedLink),
                                DefinitionalObject.getDefinitionHashCode(m_constrainedLinkEnd));
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator dependencyEnumerator) {
        super.enumerateDependencies(dependencyEnumerator);
        // The link is the only dependency added beyond those of the base class.
        dependencyEnumerator.enumerateAnyObject(m_constrainedLink);
    }

    @Override
    public final IServiceProvider getConstrainedLink() {
        return m_constrainedLink;
    }

    @Override
    public final void setConstrainedLink(IServiceProvider value) {
        // A frozen constraint rejects changes; the link-end setter does the same.
        throwIfFrozen();
        m_constrainedLink = value;
    }
    private IServiceProvider m_constrainedLink;

    @Override
    @Nonnull
    public final LinkRole getConstrainedLinkEnd() {
        return m_constrainedLinkEnd;
    }

    @Override
    public final void setConstrainedLinkEnd(@Nonnull LinkRole value) {
        throwIfFrozen();
        m_constrainedLinkEnd = value;
    }
    @Nonnull
    private LinkRole m_constrainedLinkEnd = LinkRole.getDefault();

    @Override
    public String toString() {
        // Each {n:E3} prints a bound or tolerance in scientific notation with three decimals.
        return StringHelper.format(
                "TotalAngularRateConstraint: MinimumValue: {0:E3}, MinimumTolerance: {1:E3}, MaximumValue: {2:E3}, MaximumTolerance: {3:E3}",
                getMinimumValue(),
                getMinimumTolerance(),
                getMaximumValue(),
                getMaximumTolerance());
    }

    @Override
    public void buildQueryEvaluator(ConstraintQueryBuilder builder, EvaluatorGroup group) {
        if (builder == null)
            throw new ArgumentNullException("builder");

        if (group == null)
            throw new ArgumentNullException("group");

        // The constrained end supplies the reference frame whose axes the rate is measured in; the
        // displacement vector comes from the link itself.
        IServiceProvider constrainedEnd = AccessConstraintHelper.getConstrainedLinkEnd(this);
        IKinematicStateService kinematicStateService = ServiceHelper.getService(new TypeLiteral<IKinematicStateService>() {
        }, constrainedEnd);
        VectorDisplacement constraintVector = AccessConstraintHelper.getDisplacementVectorForLinkConstraint(this);

        // The order of the bounds is checked only when both are enabled, and a negative minimum is
        // rejected only when the minimum is enabled.
        if (getIsMaximumEnabled() && getIsMinimumEnabled() && getMaximumValue() < getMinimumValue())
            throw new PropertyInvalidException("MaximumValue", Localization.getMaximumCannotBeLessThanMinimum());

        if (getIsMinimumEnabled()) {
            if (getMinimumValue() < 0)
                throw new PropertyInvalidException("MinimumValue", Localization.getMinimumCannotBeLessThanZero());

            // true marks this evaluator as bounding the minimum; the group hands the flag, vector
            // and axes back to the callback, which forwards them to createEvaluator.
            builder.addConstraintFunction(group.createEvaluator(
                    new EvaluatorGroup.Callback3<AccessConstraintEvaluator, Boolean, VectorDisplacement, Axes>(this,
                                                                                                               "createEvaluator",
                                                                                                               new Class<?>[] { EvaluatorGroup.class, boolean.class, VectorDisplacement.class, Axes.class }) {
                        @Override
                        public AccessConstraintEvaluator invoke(EvaluatorGroup evaluatorGroup,
                                                                Boolean minimum,
                                                                VectorDisplacement vectorDisplacement,
                                                                Axes axes) {
                            return createEvaluator(evaluatorGroup, minimum, vectorDisplacement, axes);
                        }

                    }, true, constraintVector, kinematicStateService.getReferenceFrame().getAxes()));
        }

        if (getIsMaximumEnabled()) {
            // The maximum gets its own evaluator, flagged false, so two constraint functions are
            // added when both bounds are enabled.
            builder.addConstraintFunction(group.createEvaluator(
                    new EvaluatorGroup.Callback3<AccessConstraintEvaluator, Boolean, VectorDisplacement, Axes>(this,
                                                                                                               "createEvaluator",
                                                                                                               new Class<?>[] { EvaluatorGroup.class, boolean.class, VectorDisplacement.class, Axes.class }) {
                        @Override
                        public AccessConstraintEvaluator invoke(EvaluatorGroup evaluatorGroup,
                                                                Boolean minimum,
                                                                VectorDisplacement vectorDisplacement,
                                                                Axes axes) {
                            return createEvaluator(evaluatorGroup, minimum, vectorDisplacement, axes);
                        }

                    }, false, constraintVector, kinematicStateService.getReferenceFrame().getAxes()));
        }
    }

    @Nonnull
    private AccessConstraintEvaluator createEvaluator(@Nonnull EvaluatorGroup group,
                                                      boolean boundingMinimum,
                                                      @Nonnull VectorDisplacement vectorDisplacement,
                                                      Axes axes) {
        // The vector and its derivative are expressed in the constrained end's axes before the
        // rate is computed.
        VectorEvaluator vectorEvaluator = GeometryTransformer.observeVector(vectorDisplacement, axes, group);
        return new Evaluator(group, this, boundingMinimum, vectorEvaluator);
    }

    /**
     * Computes the angular rate at a date and maps it through the base threshold logic for one
     * bound.
     */
    private static final class Evaluator extends MinimumMaximumAccessConstraint.MinMaxThresholdEvaluator {

        public Evaluator(@Nonnull EvaluatorGroup group, @Nonnull TotalAngularRateConstraint constraint, boolean minimum, @Nonnull VectorEvaluator vectorEvaluator) {
            super(group, constraint, minimum);

            if (vectorEvaluator == null)
                throw new ArgumentNullException("vectorEvaluator");

            m_vectorEvaluator = vectorEvaluator;
            // The sampling evaluator exists only when the constraint's sampling settings ask for
            // function suggestions; otherwise it stays null.
            if (constraint.getSampling().getUseFunctionSamplingSuggestion())
                m_sampling = AccessConstraintSampling.getNextStepFromRelativeMotionEvaluator(constraint, 0.34, group);
        }

        private Evaluator(@Nonnull Evaluator original, @Nonnull CopyContext copyContext) {
            super(original, copyContext);
            m_vectorEvaluator = original.m_vectorEvaluator;
            m_sampling = original.m_sampling;
            // Both evaluators, including the optional sampling one, are remapped to their
            // counterparts in the copy context.
            updateEvaluatorReferences(copyContext);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext copyContext) {
            m_vectorEvaluator = copyContext.updateReference(m_vectorEvaluator);
            m_sampling = copyContext.updateReference(m_sampling);
        }

        @Override
        public Object clone(CopyContext copyContext) {
            return new Evaluator(this, copyContext);
        }

        @Override
        protected void dispose(boolean disposing) {
            // The flag makes a repeated dispose a no-op; the sampling evaluator is closed only
            // when one was built.
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                m_vectorEvaluator.close();
                if (m_sampling != null)
                    m_sampling.close();
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            // Availability depends only on the vector evaluator, not on the sampling one.
            return m_vectorEvaluator.getAvailabilityIntervals(consideredIntervals);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return m_vectorEvaluator.isAvailable(date);
        }

        @Override
        public boolean getIsTimeVarying() {
            // Time variance and thread safety take the sampling evaluator into account as well as
            // the vector.
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_vectorEvaluator, m_sampling);
        }

        @Override
        public boolean getIsThreadSafe() {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_vectorEvaluator, m_sampling);
        }

        @Override
        public Double evaluate(@Nonnull JulianDate date) {
            // Order 1 is enough, since the rate needs only position and velocity.
            Motion1<Cartesian> vector = m_vectorEvaluator.evaluate(date, 1);

            Cartesian position = vector.getValue();
            Cartesian velocity = vector.getFirstDerivative();

            // For example, r = (10, 0, 0) and v = (0, 5, 0) give |r × v| = 50 and |r|² = 100, so
            // the rate is 0.5; velocity along r adds nothing to the cross product.
            double rotationalVelocity = position.cross(velocity).getMagnitude();
            // A zero position also makes the cross product zero, so the zero check below keeps the
            // division from becoming 0/0.
            double positionMagnitudeSquared = position.getMagnitudeSquared();

            //If we're at zero, rate is defined and zero.
            //Returning no data would force the boundary search to do many more seconds
            //than necessary, and can even cause failures to find boundaries.
            if (rotationalVelocity == 0)
                return getConstraintValueFromFunctionValue(0);
            //If both the cross product and the position are infinite, we treat rate as 0.
            else if (Double.isInfinite(rotationalVelocity) && Double.isInfinite(positionMagnitudeSquared))
                return getConstraintValueFromFunctionValue(0);

            // Every return passes the raw rate through getConstraintValueFromFunctionValue, the
            // base class's mapping for this evaluator's bound.
            return getConstraintValueFromFunctionValue(rotationalVelocity / positionMagnitudeSquared);
        }

        @Override
        @Nonnull
        public Motion1<Double> evaluate(@Nonnull JulianDate date, int order) {
            // The order is ignored; the result carries only the value, with no derivatives.
            return new Motion1<Double>(evaluate(date));
        }

        @Override
        @Nonnull
        public JulianDate getNextSampleSuggestion(@Nonnull JulianDate date) {
            // A suggestion is taken only when the sampling evaluator exists and is available at
            // the date; otherwise the same date is returned.
            if (m_sampling != null && m_sampling.isAvailable(date))
                return m_sampling.evaluate(date);
            return date;
        }

        @Nonnull
        private VectorEvaluator m_vectorEvaluator;
        @Nullable
        private agi.foundation.Evaluator<JulianDate> m_sampling;
        private boolean m_isDisposed;
    }
}
