package agi.foundation.access.constraints;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IServiceProvider;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.access.AccessConstraintEvaluator;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.ISingleObjectConstraint;
import agi.foundation.access.MinimumMaximumAccessConstraint;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Access constraint that holds a Scalar's value between optional minimum and maximum bounds for a
 * single constrained object.
 */
public class ScalarConstraint extends MinimumMaximumAccessConstraint implements ISingleObjectConstraint
{
    /**
     * Initializes a new instance of the <see cref="ScalarConstraint" /> class.
     */
    public ScalarConstraint()
    {
        // No bound is given, so both bounds keep the base class's state until the setters are
        // called.
        this(null/*constrainedObject*/, null/*scalar*/, null/*minimumValue*/, null/*maximumValue*/);
    }

    /**
     * Initializes a new instance of the <see cref="ScalarConstraint" /> class with the specified minimum constraint value.
     *
     * @param scalar The {@link Scalar} to evaluate.
     * @param minimumValue The minimum constraint value.
     */
    public ScalarConstraint(Scalar scalar, double minimumValue)
    {
        this(null/*constrainedObject*/, scalar, minimumValue);
    }

    /**
     * Initializes a new instance of the <see cref="ScalarConstraint" /> class with the specified minimum constraint value.
     *
     * @param constrainedObject The object for which to obtain the {@link ScalarConstraint} value.
     * @param scalar The {@link Scalar} to evaluate.
     * @param minimumValue The minimum constraint value.
     */
    public ScalarConstraint(IServiceProvider constrainedObject, Scalar scalar, double minimumValue)
    {
        // A null maximum leaves the maximum at the base class's state; only the minimum is set.
        this(constrainedObject, scalar, minimumValue, null);
    }

    /**
     * Initializes a new instance of the <see cref="ScalarConstraint" /> class with the specified minimum and maximum constraint values.
     *
     * @param scalar The {@link Scalar} to evaluate.
     * @param minimumValue The minimum constraint value.
     * @param maximumValue The maximum constraint value.
     */
    public ScalarConstraint(Scalar scalar, double minimumValue, double maximumValue)
    {
        this(null/*constrainedObject*/, scalar, minimumValue, maximumValue);
    }

    /**
     * Initializes a new instance of the <see cref="ScalarConstraint" /> class with the specified minimum and maximum constraint values.
     *
     * @param constrainedObject The object for which to obtain the {@link ScalarConstraint} value.
     * @param scalar The {@link Scalar} to evaluate.
     * @param minimumValue The minimum constraint value.
     * @param maximumValue The maximum constraint value.
     */
    public ScalarConstraint(IServiceProvider constrainedObject, Scalar scalar, double minimumValue, double maximumValue)
    {
        // Boxing lets the private constructor tell "not given" (null) apart from a real value.
        // Both bounds are always set on this path.
        this(constrainedObject, scalar, new Double(minimumValue), new Double(maximumValue));
    }

    /**
     * The base copy handles the bounds. The Scalar and constrained object are mapped through the
     * context, so copies made in the same operation share the same copied instances.
     */
    protected ScalarConstraint(@Nonnull ScalarConstraint source, @Nonnull CopyContext context)
    {
        super(source, context);
        m_scalar = context.updateReference(source.m_scalar);
        m_constrainedObject = context.updateReference(source.m_constrainedObject);
    }

    /**
     * Every public constructor ends here. A null bound skips its setter, so that bound keeps
     * whatever state the base class gives it.
     */
    private ScalarConstraint(IServiceProvider constrainedObject, Scalar scalar, @Nullable Double minimumValue, @Nullable Double maximumValue)
    {
        // The license check runs before any field is assigned, so an unlicensed call fails without
        // building a partial instance.
        ComponentLibrary.getPlatforms().validateLicense();
        setEvaluationOrder(20);

        m_constrainedObject = constrainedObject;
        m_scalar = scalar;
        if (minimumValue != null)
        {

            setMinimumValue(minimumValue);
        }

        if (maximumValue != null)
        {
            setMaximumValue(maximumValue);
        }
    }

    /**
     * Creates a duplicate.
     *
     * @return A clone of the instance.
     */
    @Override
    public Object clone(CopyContext copyContext)
    {
        return new ScalarConstraint(this, copyContext);
    }

    @Override
    protected final boolean checkForSameDefinition(MinimumMaximumAccessConstraint comparisonObject)
    {
        ScalarConstraint other = comparisonObject instanceof ScalarConstraint ? (ScalarConstraint)comparisonObject : null;
        // The trailing call binds to the ScalarConstraint overload, because other is statically
        // typed as ScalarConstraint. It is a subclass hook, not recursion.
        return other != null && areSameDefinition(m_scalar, other.m_scalar) && areSameDefinition(m_constrainedObject, other.m_constrainedObject) && checkForSameDefinition(other);
    }

    protected boolean checkForSameDefinition(ScalarConstraint other)
    {
        // Matches only the exact class. A subclass never compares equal unless it overrides this
        // overload.
        return other != null && other.getClass() == ScalarConstraint.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // Combines the same fields that are compared for equality, so equal definitions hash
        // alike. The leading constant differs from SurfaceDistanceConstraint's.
        return HashCode.combine(1390566361, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(m_constrainedObject), DefinitionalObject.getDefinitionHashCode(m_scalar));
    }

    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        // The constrained object is typed only as IServiceProvider, so it goes through
        // enumerateAnyObject.
        enumerator.enumerateAnyObject(m_constrainedObject);
        enumerator.enumerate(m_scalar);
    }

    private Scalar m_scalar;

    /**
     * Gets the {@link Scalar} to evaluate.
     *
     * @return The {@link Scalar} to evaluate.
     */
    public final Scalar getScalar()
    {
        return m_scalar;
    }
    /**
     * Sets the {@link Scalar} to evaluate.
     *
     * @param value The {@link Scalar} to evaluate.
     */
    public final void setScalar(Scalar value)
    {
        // A frozen instance rejects the change before the field is touched.
        throwIfFrozen();
        m_scalar = value;
    }

    private IServiceProvider m_constrainedObject;

    /**
     * Gets the object contributing to the {@link Scalar}.
     *
     * @return The object contributing to the {@link ScalarConstraint} value.
     */
    public final IServiceProvider getConstrainedObject()
    {
        return m_constrainedObject;
    }
    /**
     * Sets the object contributing to the {@link Scalar}.
     *
     * @param value The object contributing to the {@link ScalarConstraint} value.
     */
    public final void setConstrainedObject(IServiceProvider value)
    {
        throwIfFrozen();
        m_constrainedObject = value;
    }

    /**
     * Returns a formatted {@link String} displaying the instance's state.
     *
     * @return Formatted {@link String} displaying the instance's state.
     */
    @Override
    public String toString()
    {
        // Shows only the bounds and tolerances, each in scientific notation with three decimals.
        // The Scalar and object are not printed.
        return StringHelper.format("ScalarConstraint: MinimumValue: {0:E3}, MinimumTolerance: {1:E3}, MaximumValue: {2:E3}, MaximumTolerance: {3:E3}", new Object[]{getMinimumValue(), getMinimumTolerance(), getMaximumValue(), getMaximumTolerance()});
    }

    /**
     * Validates, then adds one constraint function per enabled bound, minimum first. With neither
     * bound enabled, nothing is added.
     */
    @Override
    public void buildQueryEvaluator(ConstraintQueryBuilder builder, EvaluatorGroup evaluators)
    {
        if (builder == null)
        {
            throw new ArgumentNullException("builder");
        }

        if (evaluators == null)
        {
            throw new ArgumentNullException("group");
        }

        // The Scalar is required. The constrained object may be null here.
        PropertyInvalidException.validateNonNull(getScalar(), "Scalar");

        // Only checked when both bounds are enabled. Equal bounds pass.
        if (getIsMaximumEnabled() && getIsMinimumEnabled() && getMaximumValue() < getMinimumValue())
        {
            throw new PropertyInvalidException("MaximumValue", Localization.getMaximumCannotBeLessThanMinimum());
        }

        if (getIsMinimumEnabled())
        {
            // The method name and Class array name createEvaluator(EvaluatorGroup, boolean). Keep
            // them in step if that signature changes.
            builder.addConstraintFunction(
            evaluators.createEvaluator(new EvaluatorGroup.Callback1<AccessConstraintEvaluator, Boolean>(this, "createEvaluator", new Class[]{EvaluatorGroup.class, boolean.class})
            {
                public AccessConstraintEvaluator invoke(EvaluatorGroup evaluators, Boolean isMinimum)
                {
                    return ScalarConstraint.this.createEvaluator(evaluators, isMinimum);
                }
            }
            , true));
        }

        if (getIsMaximumEnabled())
        {
            builder.addConstraintFunction(
            evaluators.createEvaluator(new EvaluatorGroup.Callback1<AccessConstraintEvaluator, Boolean>(this, "createEvaluator", new Class[]{EvaluatorGroup.class, boolean.class})
            {
                public AccessConstraintEvaluator invoke(EvaluatorGroup evaluators, Boolean isMinimum)
                {
                    return ScalarConstraint.this.createEvaluator(evaluators, isMinimum);
                }
            }
            , false));
        }
    }

    /**
     * Builds one evaluator for one bound. The Scalar's evaluator comes from the same group.
     */
    @Nonnull
    private AccessConstraintEvaluator createEvaluator(@Nonnull EvaluatorGroup evaluators, boolean isMinimum)
    {
        ScalarEvaluator scalarEvaluator = getScalar().getEvaluator(evaluators);

        return new Evaluator(evaluators, this, isMinimum, scalarEvaluator);
    }

    /**
     * Forwards availability, time variance and thread safety unchanged from the wrapped Scalar
     * evaluator.
     */
    private static final class Evaluator extends MinimumMaximumAccessConstraint.MinMaxThresholdEvaluator
    {
        private boolean m_isDisposed;
        @Nonnull
        private MotionEvaluator1<Double> m_evaluator;

        public Evaluator(@Nonnull EvaluatorGroup evaluators, @Nonnull MinimumMaximumAccessConstraint constraint, boolean isMinimum, @Nonnull ScalarEvaluator evaluator)
        {
            super(evaluators, constraint, isMinimum);

            // @Nonnull is not enforced at run time, so null is rejected explicitly.
            if (evaluator == null)
            {
                throw new ArgumentNullException("evaluator");
            }

            m_evaluator = evaluator;
        }

        private Evaluator(@Nonnull Evaluator source, @Nonnull CopyContext context)
        {
            super(source, context);
            m_evaluator = source.m_evaluator;
            // Starts from the source's evaluator, then remaps it to its copy in this context.
            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context)
        {
            m_evaluator = context.updateReference(m_evaluator);
        }

        @Override
        public Object clone(CopyContext copyContext)
        {
            return new Evaluator(this, copyContext);
        }

        @Override
        protected void dispose(boolean disposing)
        {
            // The flag makes repeated disposal a no-op. When disposing is false, nothing is
            // closed.
            if (!m_isDisposed && disposing)
            {
                m_isDisposed = true;
                m_evaluator.close();
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals)
        {
            return m_evaluator.getAvailabilityIntervals(consideredIntervals);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate time)
        {
            return m_evaluator.isAvailable(time);
        }

        @Override
        public boolean getIsTimeVarying()
        {
            return m_evaluator.getIsTimeVarying();
        }

        @Override
        public boolean getIsThreadSafe()
        {
            return m_evaluator.getIsThreadSafe();
        }

        @Override
        public Double evaluate(@Nonnull JulianDate time)
        {
            // The raw Scalar value goes through the base conversion for this bound; callers never
            // get the raw value.
            return getConstraintValueFromFunctionValue(m_evaluator.evaluate(time));
        }

        @Nonnull
        @Override
        public Motion1<Double> evaluate(@Nonnull JulianDate time, int order)
        {
            // The requested order is ignored; only the value is returned, with no derivatives.
            return new Motion1<Double>(new Double[]{evaluate(time)});
        }
    }
}
