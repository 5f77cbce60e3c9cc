package agi.foundation.access.constraints;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IServiceProvider;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.TypeLiteral;
import agi.foundation.access.AccessConstraintEvaluator;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.ISingleObjectConstraint;
import agi.foundation.access.MinimumMaximumAccessConstraint;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.ILocationPointService;
import agi.foundation.geometry.Point;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ServiceHelper;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Restricts the relative altitudes of individual objects with respect to a
 * <code>CentralBody</code>.
 * 
 */
public class AltitudeConstraint extends MinimumMaximumAccessConstraint
        implements ISingleObjectConstraint {
    /**
     * Initializes a new instance of the <see cref="AltitudeConstraint"/> class
     * only a central body. The <see cref="IServiceProvider"/> (e.g. Aircraft,
     * Facility, Satellite, etc) must be set later.
     */
    public AltitudeConstraint() {
        // The constrained object starts as null and must be set before a query is built. No
        // minimum or maximum is passed, so both stay at the base class defaults.
        this(null, CentralBodiesFacet.getFromContext().getEarth(), null, null);
    }

    /**
     * Initializes a new instance of the <see cref="AltitudeConstraint"/> class
     * using the maximum allowable altitude.
     * 
     * @param centralBody
     *            The central body.
     * @param maximumValue
     *            The maximum altitude.
     */
    public AltitudeConstraint(CentralBody centralBody, double maximumValue) {
        this(null, centralBody, null, maximumValue);
    }

    /**
     * Initializes a new instance of the <see cref="AltitudeConstraint"/> class
     * using the minimum and maximum altitudes.
     * 
     * @param centralBody
     *            The central body.
     * @param minimumValue
     *            The minimum altitude.
     * @param maximumValue
     *            The maximum altitude.
     */
    public AltitudeConstraint(CentralBody centralBody, double minimumValue,
            double maximumValue) {
        this(null, centralBody, minimumValue, maximumValue);
    }

    /**
     * Initializes a new instance of the <see cref="AltitudeConstraint"/> class
     * using the maximum allowable altitude.
     * 
     * @param constrainedObject
     *            The object to constrain.
     * @param centralBody
     *            The central body.
     * @param maximumValue
     *            The maximum altitude.
     */
    public AltitudeConstraint(IServiceProvider constrainedObject,
            CentralBody centralBody, double maximumValue) {
        this(constrainedObject, centralBody, null, maximumValue);
    }

    /**
     * Initializes a new instance of the <see cref="AltitudeConstraint"/> class
     * using the maximum allowable altitude with respect to the Earth.
     * 
     * @param maximumValue
     *            The maximum altitude.
     */
    public AltitudeConstraint(double maximumValue) {
        this(null, CentralBodiesFacet.getFromContext().getEarth(), null, maximumValue);
    }

    /**
     * Initializes a new instance of the <see cref="AltitudeConstraint"/> class
     * using the maximum allowable altitude with respect to the Earth.
     * 
     * @param constrainedObject
     *            The object to constrain.
     * @param maximumValue
     *            The maximum altitude.
     */
    public AltitudeConstraint(IServiceProvider constrainedObject,
            double maximumValue) {
        this(constrainedObject, CentralBodiesFacet.getFromContext().getEarth(), null, maximumValue);
    }

    /**
     * Initializes a new instance of the <see cref="AltitudeConstraint"/> class
     * using the minimum and maximum altitudes.
     * 
     * @param constrainedObject
     *            The object to constrain.
     * @param centralBody
     *            The central body.
     * @param minimumValue
     *            The minimum altitude.
     * @param maximumValue
     *            The maximum altitude.
     */
    public AltitudeConstraint(IServiceProvider constrainedObject,
            CentralBody centralBody, double minimumValue, double maximumValue) {
        // Boxing lets the private constructor tell a limit that was given from one that was left
        // out, which arrives as null.
        this(constrainedObject, centralBody, new Double(minimumValue),
                new Double(maximumValue));
    }

    /**
     * Initializes a new instance of the <see cref="AltitudeConstraint"/> class
     * using the minimum and maximum altitudes with respect to the Earth.
     * 
     * @param minimumValue
     *            The minimum altitude.
     * @param maximumValue
     *            The maximum altitude.
     */
    public AltitudeConstraint(double minimumValue, double maximumValue) {
        this(null, CentralBodiesFacet.getFromContext().getEarth(), minimumValue, maximumValue);
    }

    /**
     * Initializes a new instance of the <see cref="AltitudeConstraint"/> class
     * using the minimum and maximum altitudes with respect to the Earth.
     * 
     * @param constrainedObject
     *            The object to constrain.
     * @param minimumValue
     *            The minimum altitude.
     * @param maximumValue
     *            The maximum altitude.
     */
    public AltitudeConstraint(IServiceProvider constrainedObject,
            double minimumValue, double maximumValue) {
        this(constrainedObject, CentralBodiesFacet.getFromContext().getEarth(), minimumValue, maximumValue);
    }

    /**
     * All public constructors end here. A null limit leaves the base class value and its enabled
     * state untouched, so only the given limits are applied.
     */
    private AltitudeConstraint(IServiceProvider constrainedObject,
            CentralBody centralBody, @Nullable Double minimumValue, @Nullable Double maximumValue) {
        // The license is checked before any state is set, so an unlicensed call fails without
        // building a partial object.
        ComponentLibrary.getPlatforms().validateLicense();

        // This is the base class evaluation order for this constraint. AngleInPlaneConstraint uses
        // 20, so this one is placed ahead of it.
        setEvaluationOrder(18);

        m_constrainedObject = constrainedObject;
        m_centralBody = centralBody;

        // Only limits that were actually supplied are pushed into the base class setters.
        if (minimumValue != null) {
            setMinimumValue(minimumValue);
        }
        if (maximumValue != null) {
            setMaximumValue(maximumValue);
        }
    }

    /**
     * Duplicates a specified {@link agi.foundation.access.constraints.AltitudeConstraint} instance.
     */
    protected AltitudeConstraint(
            @Nonnull AltitudeConstraint source,
            @Nonnull CopyContext context) {
        super(source, context);
        // References go through the copy context so that a deep copy can substitute copied central
        // bodies and objects. Otherwise the clone keeps the originals.
        m_centralBody = context.updateReference(source.m_centralBody);
        m_constrainedObject = context.updateReference(source.m_constrainedObject);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone(CopyContext context) {
        return new AltitudeConstraint(this, context);
    }

    /**
     * Returns a value indicating whether the other object has the same definition as this one.
     *
     * @param other The object to compare for equality.
     *
     * @return true if the objects have the same definition; otherwise, false.
     */

    @Override
    protected final boolean checkForSameDefinition(MinimumMaximumAccessConstraint other) {
        // Any other constraint type is never equal. The central body and the constrained object
        // must match, and then the exact class must match through the typed overload.
        AltitudeConstraint otherArg = (other instanceof AltitudeConstraint) ? (AltitudeConstraint) other : null;
        return otherArg != null &&
            areSameDefinition(m_centralBody, otherArg.m_centralBody) &&
            areSameDefinition(m_constrainedObject, otherArg.m_constrainedObject) &&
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
    protected boolean checkForSameDefinition(AltitudeConstraint other) {
        // This requires the exact runtime class, so a subclass equals nothing unless it overrides
        // this overload and compares its own properties.
        return other != null && (other.getClass() == AltitudeConstraint.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        // The fixed seed keeps this type's hash apart from other constraints. Every field compared
        // in checkForSameDefinition must also feed this hash, or equal definitions could hash
        // differently.
        return HashCode.combine(1547401828, super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(m_centralBody),
            DefinitionalObject.getDefinitionHashCode(m_constrainedObject));
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        // Both referenced objects are reported so that dependency walks see what this constraint
        // is built on.
        enumerator.enumerate(m_centralBody);
        enumerator.enumerateAnyObject(m_constrainedObject);
    }

    /**
     * Gets or sets The <see cref="CentralBody"/> to use for altitude
     * calculations.
     * 
     */
    public final CentralBody getCentralBody() {
        return m_centralBody;
    }

    public final void setCentralBody(CentralBody value) {
        // Changes are rejected once the object is frozen, which keeps the definition and its hash
        // stable.
        throwIfFrozen();
        m_centralBody = value;
    }

    private CentralBody m_centralBody;

    /**
     * Gets or sets the {@link IServiceProvider constrained object}.
     */
    public final IServiceProvider getConstrainedObject() {
        return m_constrainedObject;
    }

    public final void setConstrainedObject(IServiceProvider value) {
        // This is frozen in the same way as the central body, because the constrained object is
        // part of the definition.
        throwIfFrozen();
        m_constrainedObject = value;
    }

    private IServiceProvider m_constrainedObject;

    /**
     * Returns a <see cref="String"/> that represents this instance.
     * 
     * @return A <see cref="String"/> that represents this instance.
     */
    @Override
    public String toString() {
        return StringHelper
                .format("AltitudeConstraint: MinimumValue: {0:E3}, MinimumTolerance: {1:E3}, MaximumValue: {2:E3}, MaximumTolerance: {3:E3}",
                        getMinimumValue(), getMinimumTolerance(),
                        getMaximumValue(), getMaximumTolerance());
    }

    /**
     * Builds the query evaluation.
     * 
     * @param builder The builder to add the constraint functions to.
     * @param group The evaluator group to add to.
     */
    @Override
    public void buildQueryEvaluator(ConstraintQueryBuilder builder,
            EvaluatorGroup group) {
        // The group is validated first, so when both arguments are null the error names "group".
        if (group == null) {
            throw new ArgumentNullException("group");
        }
        if (builder == null) {
            throw new ArgumentNullException("builder");
        }

        // The central body is required here because each evaluator observes the location point on
        // it.
        PropertyInvalidException.validateNonNull(getCentralBody(),
                "CentralBody");

        // The constrained object must supply ILocationPointService. The point is resolved once and
        // shared by both limit evaluators.
        ILocationPointService locationPointService = ServiceHelper
                .getService(new TypeLiteral<ILocationPointService>() {
                }, getConstrainedObject());
        Point locationPoint = locationPointService.getLocationPoint();

        // Limits are cross-checked only when both are enabled. Equal limits pass, and a single
        // enabled limit is never compared.
        if (getIsMaximumEnabled()
                && getIsMinimumEnabled()
                && getMaximumValue() < getMinimumValue()) {
            throw new PropertyInvalidException("MaximumValue",
                    Localization.getMaximumCannotBeLessThanMinimum());
        }

        // One constraint function is added per enabled limit, and the boolean true marks the
        // minimum side. With neither limit enabled, nothing is added.
        if (getIsMinimumEnabled()) {
            // The method name and parameter types given to the callback must match the private
            // createEvaluator signature.
            builder.addConstraintFunction(group.createEvaluator(
                    new EvaluatorGroup.Callback2<AccessConstraintEvaluator, Boolean, Point>(
                            this, "createEvaluator", new Class<?>[] {
                                    EvaluatorGroup.class, boolean.class,
                                    Point.class }) {
                        @Override
                        public AccessConstraintEvaluator invoke(
                                EvaluatorGroup group, Boolean isMinimum,
                                Point locationPoint) {
                            return createEvaluator(group, isMinimum,
                                    locationPoint);
                        }
                    }, true, locationPoint));
        }

        // This is the same callback as above, with false selecting the maximum side.
        if (getIsMaximumEnabled()) {
            builder.addConstraintFunction(group.createEvaluator(
                    new EvaluatorGroup.Callback2<AccessConstraintEvaluator, Boolean, Point>(
                            this, "createEvaluator", new Class<?>[] {
                                    EvaluatorGroup.class, boolean.class,
                                    Point.class }) {
                        @Override
                        public AccessConstraintEvaluator invoke(
                                EvaluatorGroup group, Boolean isMinimum,
                                Point locationPoint) {
                            return createEvaluator(group, isMinimum,
                                    locationPoint);
                        }
                    }, false, locationPoint));
        }
    }

    @Nonnull
    private AccessConstraintEvaluator createEvaluator(
            @Nonnull EvaluatorGroup group, boolean isMinimum,
            @Nonnull Point locationPoint) {
        // Altitude is the height of the location point expressed in the central body's
        // cartographic coordinates.
        MotionEvaluator1<Cartographic> result = getCentralBody()
                .observeCartographicPoint(locationPoint, group);

        return new AltitudeConstraint.Evaluator(group, this, isMinimum, result);
    }

    /**
     * Reports the cartographic height of the constrained object, converted by the base threshold
     * evaluator for the minimum or maximum side.
     */
    private static final class Evaluator extends
            MinimumMaximumAccessConstraint.MinMaxThresholdEvaluator {
        private boolean m_isDisposed;
        @Nonnull
        private MotionEvaluator1<Cartographic> m_evaluator;

        public Evaluator(@Nonnull EvaluatorGroup group,
                @Nonnull AltitudeConstraint constraint, boolean isMinimum,
                @Nonnull MotionEvaluator1<Cartographic> evaluator) {
            super(group, constraint, isMinimum);

            // The null check is explicit, because the annotation does not stop a null at run time.
            if (evaluator == null) {
                throw new ArgumentNullException("evaluator");
            }
            m_evaluator = evaluator;
        }

        private Evaluator(@Nonnull Evaluator other,
                @Nonnull CopyContext context) {
            super(other, context);
            // The source evaluator is copied first and then remapped through the context, so the
            // clone can get its own copy when the context provides one.
            m_evaluator = other.m_evaluator;
            updateEvaluatorReferences(context);
        }

        public void updateEvaluatorReferences(CopyContext context) {
            m_evaluator = context.updateReference(m_evaluator);
        }

        public Object clone(CopyContext context) {
            return new Evaluator(this, context);
        }

        @Override
        protected void dispose(boolean disposing) {
            // The guard makes repeated dispose calls close the wrapped evaluator only once, and
            // only when disposing is true.
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                m_evaluator.close();
            }
        }

        /**
         * Availability, time variance and thread safety all come from the wrapped cartographic
         * evaluator.
         */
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
            return m_evaluator.getIsThreadSafe();
        }

        @Override
        public Double evaluate(@Nonnull JulianDate date) {
            // Order 1 is requested, but only the position value is read. Height is its vertical
            // component, in the central body's units.
            Motion1<Cartographic> motion = m_evaluator.evaluate(date, 1);

            return getConstraintValueFromFunctionValue(motion.getValue()
                    .getHeight());
        }

        /**
         * The order argument is ignored. The returned motion always holds the value only, with no
         * derivatives.
         */
        @Override
        @Nonnull
        public Motion1<Double> evaluate(@Nonnull JulianDate date, int order) {
            // This Motion type is only generated fresh every call, so the user
            // won't accidentally trample the values.
            // So it's OK to avoid cloning.
            return new Motion1<Double>(new Double[] { evaluate(date) });
        }
    }
}
