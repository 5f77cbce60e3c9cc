package agi.foundation.access.constraints;

import agi.foundation.ComponentLibrary;
import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IServiceProvider;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.TypeLiteral;
import agi.foundation.access.AccessConstraintEvaluator;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.ILinkConstraint;
import agi.foundation.access.ILinkService;
import agi.foundation.access.LinkRole;
import agi.foundation.access.MinimumMaximumAccessConstraint;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ICloneable;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.compatibility.ValueType;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Matrix3By3;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.AxesEvaluator;
import agi.foundation.geometry.ConstantCovariance3By3;
import agi.foundation.geometry.DynamicCovariance3By3;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.ILocationPointCovarianceService;
import agi.foundation.geometry.ILocationPointService;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.geometry.Vector;
import agi.foundation.geometry.VectorDisplacement;
import agi.foundation.geometry.VectorEvaluator;
import agi.foundation.geometry.VectorMagnitude;
import agi.foundation.geometry.VectorTrueDisplacement;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.IIsTimeVarying;
import agi.foundation.infrastructure.IThreadAware;
import agi.foundation.infrastructure.ServiceHelper;
import agi.foundation.time.IAvailability;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeConstants;
import agi.foundation.time.TimeIntervalCollection;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Constrains the separation between the uncertainty ellipsoids of the transmitter and the receiver of a link, as defined by
 * the {@link DynamicCovariance3By3} associated with each end.
 * <p>
 * When an end of the link has no covariance, or its sigma factor and standard deviation are zero, the position of that end is
 * treated as certain.
 * </p>
 */
public class CovarianceSeparationConstraint extends MinimumMaximumAccessConstraint implements ILinkConstraint {
    /** The {@link CovarianceSeparationConstraint} class parameterless constructor. */
    public CovarianceSeparationConstraint() {
        // No link and no bounds are set. A link must be assigned before buildQueryEvaluator can
        // find an ILinkService.
        this(null, null, null, LinkRole.getDefault());
    }

    /**
     * The {@link CovarianceSeparationConstraint} class constructor.
     * @param minimumValue The minimum separation allowed.
     */
    public CovarianceSeparationConstraint(final double minimumValue) {
        this(null, minimumValue, null, LinkRole.getDefault());
    }

    /**
     * The {@link CovarianceSeparationConstraint} class constructor.
     * @param constrainedLink @{@link IServiceProvider} implementing {@link ILinkService} that will be constrained.
     * @param minimumValue The minimum separation allowed.
     */
    public CovarianceSeparationConstraint(final agi.foundation.IServiceProvider constrainedLink, final double minimumValue) {
        this(constrainedLink, minimumValue, null, LinkRole.getDefault());
    }

    /**
     * The {@link CovarianceSeparationConstraint} class constructor.
     * @param minimumValue The minimum separation allowed.
     * @param maximumValue The maximum separation allowed.
     */
    public CovarianceSeparationConstraint(final double minimumValue, final double maximumValue) {
        this(null, minimumValue, maximumValue, LinkRole.getDefault());
    }

    /**
     * The {@link CovarianceSeparationConstraint} class constructor.
     * @param constrainedLink @{@link IServiceProvider} implementing {@link ILinkService} that will be constrained.
     * @param minimumValue The minimum separation allowed.
     * @param maximumValue The maximum separation allowed.
     */
    public CovarianceSeparationConstraint(final agi.foundation.IServiceProvider constrainedLink, final double minimumValue,
        final double maximumValue) {
        this(constrainedLink, minimumValue, maximumValue, LinkRole.getDefault());
    }

    /**
     * The {@link CovarianceSeparationConstraint} class constructor.
     * @param constrainedLink @{@link IServiceProvider} implementing {@link ILinkService} that will be constrained.
     * @param minimumValue The minimum separation allowed, or null for none.
     * @param maximumValue The maximum separation allowed, or null for none.
     * @param constrainedLinkEnd The end of the link that will be constrained.
     */
    private CovarianceSeparationConstraint(final agi.foundation.IServiceProvider constrainedLink,
        @Nullable
        final Double minimumValue, @Nullable
        final Double maximumValue, @Nonnull
        final LinkRole constrainedLinkEnd) {
        // The license is validated before any state is set, so construction fails early without a
        // valid license.
        ComponentLibrary.getPlatforms().validateLicense();

        setEvaluationOrder(20);

        m_constrainedLink = constrainedLink;
        m_constrainedLinkEnd = constrainedLinkEnd;
        // A null bound leaves the inherited bound as it is. The public constructors pass null for
        // a bound they do not take.
        if (minimumValue != null) {
            setMinimumValue(minimumValue);
        }

        if (maximumValue != null) {
            setMaximumValue(maximumValue);
        }

        // Both ends start with the same constant sigma factor. A factor of zero makes
        // buildQueryEvaluator ignore that end's covariance.
        m_transmitterSigmas = Scalar.toScalar(2.7954832077026364);
        m_receiverSigmas = Scalar.toScalar(2.7954832077026364);
    }

    /**
     * The CovarianceSeparationConstraint class copy constructor.
     * @param constraint Constraint to copy.
     * @param context Copy context to use to control the clone operation.
     */
    protected CovarianceSeparationConstraint(@Nonnull
    final CovarianceSeparationConstraint constraint, @Nonnull final CopyContext context) {
        // Link and sigma factors go through the copy context so shared definitional objects map to
        // the same copies. The link end is a plain value and is copied as is.
        super(constraint, context);

        m_constrainedLink = context.updateReference(constraint.m_constrainedLink);
        m_transmitterSigmas = context.updateReference(constraint.m_transmitterSigmas);
        m_receiverSigmas = context.updateReference(constraint.m_receiverSigmas);
        m_constrainedLinkEnd = constraint.m_constrainedLinkEnd;
    }

    /**
     * Clones the constraint.
     * @param context Context information to use while copying this object.
     * @return Returns a deep copy of this object.
     */
    public Object clone(final CopyContext context) {
        return new CovarianceSeparationConstraint(this, context);
    }

    /*
     * Check for the same values as this object
     * @param constraint Constraint to compare.
     * @return True if the definition of this object is the same as the definition of the objects provided.
     */
    @Override
    protected final boolean checkForSameDefinition(final MinimumMaximumAccessConstraint constraint) {
        // A constraint of any other type is never equal. The fields are compared first, and then
        // the typed overload requires an exact class match.
        final CovarianceSeparationConstraint other = constraint instanceof CovarianceSeparationConstraint
            ? (CovarianceSeparationConstraint) constraint
            : null;
        return other != null &&
            (areSameDefinition(m_constrainedLink, other.m_constrainedLink) && areSameDefinition(m_transmitterSigmas,
                other.m_transmitterSigmas) && areSameDefinition(m_receiverSigmas, other.m_receiverSigmas)) &&
            checkForSameDefinition(other);
    }

    /**
     * Check for the same values as this object.
     * @param constraint Constraint to compare.
     * @return True if the definition of this object is the same as the definition of the objects provided.
     */
    protected boolean checkForSameDefinition(final CovarianceSeparationConstraint constraint) {
        // The exact class comparison keeps a subclass from comparing equal to this type unless the
        // subclass overrides this check.
        return constraint != null && constraint.getClass() == CovarianceSeparationConstraint.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        // The hash combines the base hash with the link and both sigma factors, the same fields
        // used by checkForSameDefinition.
        return HashCode.combine(-1352764551, super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(m_constrainedLink),
            DefinitionalObject.getDefinitionHashCode(m_transmitterSigmas),
            DefinitionalObject.getDefinitionHashCode(m_receiverSigmas));
    }

    /**
     * Called before enumerating a definitional object to make sure its properties are enumerable.
     * @param enumerator The enumerator.
     */
    @Override
    public void enumerateDependencies(final DependencyEnumerator enumerator) {
        // The link and both sigma factors are the definitional children of this constraint.
        super.enumerateDependencies(enumerator);
        enumerator.enumerateAnyObject(m_constrainedLink);
        enumerator.enumerateAnyObject(m_transmitterSigmas);
        enumerator.enumerateAnyObject(m_receiverSigmas);
    }

    /**
     * Gets the link that will be constrained.
     * @return @{@link IServiceProvider} implementing {@link ILinkService} for the link that will be constrained.
     */
    public final agi.foundation.IServiceProvider getConstrainedLink() {
        return m_constrainedLink;
    }

    /**
     * @param value @{@link IServiceProvider} implementing {@link ILinkService} for the link that will be constrained.
     */
    public final void setConstrainedLink(final agi.foundation.IServiceProvider value) {
        // Changes are refused once the object is frozen.
        throwIfFrozen();
        m_constrainedLink = value;
    }

    /**
     * Gets the end of the link defined by {@link #getConstrainedLink()} to which the constraint applies.
     * @return The end of the constrained link.
     */
    @Nonnull
    public final LinkRole getConstrainedLinkEnd() {
        return m_constrainedLinkEnd;
    }

    /**
     * @param value The end of the constrained link.
     */
    public final void setConstrainedLinkEnd(@Nonnull
    final LinkRole value) {
        throwIfFrozen();
        m_constrainedLinkEnd = value;
    }

    /**
     * Gets the factor for the sigma of the uncertainty of the transmitter.
     * @return Multiplier of the sigma of the associated {@code Covariance3By3} interface describing the size of the uncertainty ellipsoid
     *         defined by the covariance.
     */
    public final Scalar getTransmitterSigmaFactor() {
        return m_transmitterSigmas;
    }

    /**
     * @param value Multiplier of the sigma of the associated {@code Covariance3By3} interface describing the size of the uncertainty
     *            ellipsoid defined by the covariance.
     */
    public final void setTransmitterSigmaFactor(final Scalar value) {
        // A factor that is constant zero makes that end count as having no uncertainty.
        throwIfFrozen();
        m_transmitterSigmas = value;
    }

    /**
     * Gets the factor for the sigma of the uncertainty of the receiver.
     * @return Multiplier of the sigma of the associated {@code Covariance3By3} interface describing the size of the uncertainty ellipsoid
     *         defined by the covariance.
     */
    public final Scalar getReceiverSigmaFactor() {
        return m_receiverSigmas;
    }

    /**
     * @param value Multiplier of the sigma of the associated {@code Covariance3By3} interface describing the size of the uncertainty
     *            ellipsoid defined by the covariance.
     */
    public final void setReceiverSigmaFactor(final Scalar value) {
        // A factor that is constant zero makes that end count as having no uncertainty.
        throwIfFrozen();
        m_receiverSigmas = value;
    }

    /**
     * Finds the minimum component.
     * @param input The Cartesian-value to operate on.
     * @return min of (x, y and z).
     */
    private static double minimumComponent(@Nonnull
    final Cartesian input) {
        // This is used by the minimum best-case bound. For example, (10, 20, 30) gives 10.
        return Math.min(input.getX(), Math.min(input.getY(), input.getZ()));
    }

    /**
     * Finds the maximum component.
     * @param input The Cartesian-value to operate on.
     * @return maximum of (x, y and z).
     */
    private static double maximumComponent(@Nonnull
    final Cartesian input) {
        // This is used by the maximum best-case bound. For example, (10, 20, 30) gives 30.
        return Math.max(input.getX(), Math.max(input.getY(), input.getZ()));
    }

    /**
     * Provides the .ToString() value for this object.
     * @return A string describing this object.
     */
    @Override
    public String toString() {
        return StringHelper.format("CovarianceSeparationConstraint: MinimumValue: {0:E3}, MinimumTolerance: {1:E3}, MaximumValue: {2:E3}, MaximumTolerance: {3:E3}",
            new Object[]{getMinimumValue(), getMinimumTolerance(), getMaximumValue(), getMaximumTolerance()});
    }

    /**
     * Provides a method to build a query.
     * @param builder The builder.
     * @param evaluatorSurrogate The evaluators will be created through the given factory
     */
    public void buildQueryEvaluator(final agi.foundation.access.ConstraintQueryBuilder builder,
        final EvaluatorGroup evaluatorSurrogate) {
        if (builder == null) {
            throw new ArgumentNullException("builder");
        }
        // The constrained link must provide ILinkService. Otherwise ServiceHelper fails with the
        // localized message, before any evaluators are created.
        final ILinkService linkService = ServiceHelper.getService(new TypeLiteral<ILinkService>() {
        }, getConstrainedLink(), Localization.getConstrainedLinkIsNotILinkService());
        // Get evaluator to obtain the Covariance info to be used to define ellipsoid.
        // Certain covariances may not exist.
        ScalarEvaluator sigmaFactorEvaluator = m_transmitterSigmas.getEvaluator(evaluatorSurrogate);
        // Check to see if the link provides position covariance on the transmit end of the link.
        ILocationPointCovarianceService covarianceService = ServiceHelper.getService(
            new TypeLiteral<ILocationPointCovarianceService>() {
            }, linkService.getTransmitter(), false);
        MotionEvaluator1<Cartesian> stdEvaluator = null;
        boolean covarianceProviderExists = false;
        // Without a covariance service stdEvaluator stays null, and the test below leaves
        // covarianceProviderExists false.
        if (covarianceService != null) {
            stdEvaluator = covarianceService.getLocationPointCovariance().getStandardDeviationEvaluator(evaluatorSurrogate);
        }

        if (covarianceService != null) {
            // Check if the scaling factor is time-varying or is non-zero at J2000.
            // If both are the case use it for the covariance.
            if ((sigmaFactorEvaluator.getIsTimeVarying() || sigmaFactorEvaluator.evaluate(TimeConstants.J2000) != 0.0) &&
                (stdEvaluator != null &&
                    (stdEvaluator.getIsTimeVarying() || Cartesian.notEquals(stdEvaluator.evaluate(TimeConstants.J2000),
                        Cartesian.getZero())))) {
                covarianceProviderExists = true;
            }
        }
        // These evaluators were created only to probe the values above. Forgetting them keeps the
        // group from holding them as dependencies of the constraint functions built later.
        evaluatorSurrogate.forgetDependency(sigmaFactorEvaluator);
        if (stdEvaluator != null) {
            evaluatorSurrogate.forgetDependency(stdEvaluator);
        }

        // When no usable covariance exists, a zero-size constant covariance in root axes stands in
        // for it. This produces zero ellipsoid sizes, which the separation evaluators treat as a
        // point position.
        final DynamicCovariance3By3 transmitCovariance = covarianceProviderExists
            ? covarianceService.getLocationPointCovariance()
            : new ConstantCovariance3By3(Cartesian.getZero(), Axes.getRoot());

        // Check to see if the user provided position covariance on the receive end of the link.
        sigmaFactorEvaluator = m_receiverSigmas.getEvaluator(evaluatorSurrogate);
        // The receiver is queried with getService directly. The instanceof test turns both a
        // missing service and an object of another type into null, so that end falls back to the
        // zero covariance.
        final Object receiverService = linkService.getReceiver().getService(ILocationPointCovarianceService.class);
        covarianceService = receiverService instanceof ILocationPointCovarianceService ? (ILocationPointCovarianceService) receiverService : null;
        // These must be reset before the receiver checks. Otherwise a standard deviation evaluator
        // or a true flag left over from the transmitter would decide the receiver's covariance.
        stdEvaluator = null;
        covarianceProviderExists = false;

        if (covarianceService != null) {
            stdEvaluator = covarianceService.getLocationPointCovariance().getStandardDeviationEvaluator(evaluatorSurrogate);
        }

        if (covarianceService != null) {
            // This is the same rule as for the transmitter: a time-varying or non-zero factor at
            // J2000, and a time-varying or non-zero standard deviation at J2000.
            if ((sigmaFactorEvaluator.getIsTimeVarying() || sigmaFactorEvaluator.evaluate(TimeConstants.J2000) != 0.0) &&
                (stdEvaluator != null &&
                    (stdEvaluator.getIsTimeVarying() || Cartesian.notEquals(stdEvaluator.evaluate(TimeConstants.J2000),
                        Cartesian.getZero())))) {
                covarianceProviderExists = true;
            }
        }

        // The receiver's probe evaluators are released for the same reason as the transmitter's.
        evaluatorSurrogate.forgetDependency(sigmaFactorEvaluator);
        if (stdEvaluator != null) {
            evaluatorSurrogate.forgetDependency(stdEvaluator);
        }

        final DynamicCovariance3By3 receiveCovariance = covarianceProviderExists
            ? covarianceService.getLocationPointCovariance()
            : new ConstantCovariance3By3(Cartesian.getZero(), Axes.getRoot());

        // Get the two substitute locations for each uncertainty ellipsoid.
        final EllipsoidSeparationPoints ellipsoidSeparationPoints = new EllipsoidSeparationPoints();
        // Both ends must provide ILocationPointService. The ellipsoids are centered on these
        // location points.
        ellipsoidSeparationPoints.setFirstCenterPoint(ServiceHelper.getService(
            new TypeLiteral<ILocationPointService>() {
            }, linkService.getTransmitter()).getLocationPoint());
        ellipsoidSeparationPoints.setSecondCenterPoint(ServiceHelper.getService(
            new TypeLiteral<ILocationPointService>() {
            }, linkService.getReceiver()).getLocationPoint());
        ellipsoidSeparationPoints.setFirstCovariance(transmitCovariance);
        ellipsoidSeparationPoints.setSecondCovariance(receiveCovariance);
        ellipsoidSeparationPoints.setFirstSigmaFactor(m_transmitterSigmas);
        ellipsoidSeparationPoints.setSecondSigmaFactor(m_receiverSigmas);

        Point transmitterSurfacePoint = null;
        Point receiverSurfacePoint = null;
        // Obtain the points on the transmitter and receiver ellipsoid surfaces
        final Point[] refTransmitterSurfacePoint = { null };
        final Point[] refReceiverSurfacePoint = { null };
        // The single-element arrays act as output parameters. getSurfacePoints fills index 0 of
        // each array with the transmitter and receiver surface points.
        ellipsoidSeparationPoints.getSurfacePoints(refTransmitterSurfacePoint, refReceiverSurfacePoint);
        receiverSurfacePoint = refReceiverSurfacePoint[0];
        transmitterSurfacePoint = refTransmitterSurfacePoint[0];

        // Get the displacement between the two center points so we can use it to get the best-case separation.
        final VectorDisplacement transmitterToReceiver = linkService.getReceiverDisplacementRelativeToTransmitter();

        // Get a scalar expression of the minimum separation between the two ellipsoids.
        final Scalar ellipsoidSeparation = new EllipsoidToEllipsoidScalar(transmitterToReceiver,
            transmitCovariance, m_transmitterSigmas, receiveCovariance,
            m_receiverSigmas);

        // The bounds are validated before any constraint function is added. An inverted minimum
        // and maximum therefore throws without leaving partial functions in the builder.
        if (getIsMaximumEnabled() && getIsMinimumEnabled()) {
            if (getMaximumValue() < getMinimumValue()) {
                throw new PropertyInvalidException("MaximumValue", Localization.getMaximumCannotBeLessThanMinimum());
            }
        }

        final EllipsoidSizeDefinition transmitSize = new EllipsoidSizeDefinition(transmitCovariance,
            m_transmitterSigmas);
        final EllipsoidSizeDefinition receiveSize = new EllipsoidSizeDefinition(receiveCovariance,
            m_receiverSigmas);

        final TimeSamplingRange range = new TimeSamplingRange();
        range.setMaximumRange(getMaximumValue());
        range.setMinimumRange(getMinimumValue());
        // The smaller of the two tolerances is used, so sampling is fine enough for whichever
        // bound is tighter.
        range.setMinimumAllowableChange(Math.min(getMinimumTolerance(), getMaximumTolerance()));

        // Create the minimum function if the constraint is enabled.
        if (getIsMinimumEnabled()) {
            // A negative minimum is rejected before the minimum functions are added. Separations
            // computed here are distances, and the best-case value is compared against this bound.
            if (getMinimumValue() < 0) {
                throw new PropertyInvalidException("MinimumValue", Localization.getMinimumCannotBeLessThanZero());
            }

            // Add the lower bound best-case object.
            range.setDisplacementVector(transmitterToReceiver);
            // The boolean argument true selects the minimum form of the best-case evaluator. It is
            // passed through the callback as the minimum parameter.
            builder.addConstraintFunction(evaluatorSurrogate.createEvaluator(new EvaluatorGroup.Callback5<AccessConstraintEvaluator, Boolean, Vector, EllipsoidSizeDefinition, EllipsoidSizeDefinition, TimeSamplingRange>(
                this, "createBestCaseEvaluator", new Class[]{EvaluatorGroup.class, boolean.class, Vector.class, EllipsoidSizeDefinition.class,
                EllipsoidSizeDefinition.class, TimeSamplingRange.class}) {
                public AccessConstraintEvaluator invoke(final EvaluatorGroup factory, final Boolean minimum, final Vector lineOfSight,
                    final EllipsoidSizeDefinition transmitter, final EllipsoidSizeDefinition receiver, final TimeSamplingRange sampling) {
                    return CovarianceSeparationConstraint.this.createBestCaseEvaluator(factory, minimum, lineOfSight, transmitter, receiver, sampling);
                }
            }, true, transmitterToReceiver, transmitSize, receiveSize, range));

            // Add the real geometry check, as a lower bound.
            range.setDisplacementVector(new VectorTrueDisplacement(transmitterSurfacePoint, receiverSurfacePoint));
            builder.addConstraintFunction(evaluatorSurrogate.createEvaluator(new EvaluatorGroup.Callback3<AccessConstraintEvaluator, Boolean, Scalar, TimeSamplingRange>(
                this, "createRealEvaluator", new Class[]{EvaluatorGroup.class, boolean.class, Scalar.class, TimeSamplingRange.class}) {
                public AccessConstraintEvaluator invoke(final EvaluatorGroup factory, final Boolean minimum, final Scalar closestDistance,
                    final TimeSamplingRange sampling) {
                    return CovarianceSeparationConstraint.this.createRealEvaluator(factory, minimum, closestDistance, sampling);
                }
            }, true, ellipsoidSeparation, range));
        }

        // Create the maximum function if the constraint is enabled.
        if (getIsMaximumEnabled()) {
            // Add the upper bound best-case object.
            range.setDisplacementVector(transmitterToReceiver);
            // The boolean argument false selects the maximum form, which subtracts the largest
            // size components.
            builder.addConstraintFunction(evaluatorSurrogate.createEvaluator(new EvaluatorGroup.Callback5<AccessConstraintEvaluator, Boolean, Vector, EllipsoidSizeDefinition, EllipsoidSizeDefinition, TimeSamplingRange>(
                this, "createBestCaseEvaluator", new Class[]{EvaluatorGroup.class, boolean.class, Vector.class, EllipsoidSizeDefinition.class,
                EllipsoidSizeDefinition.class, TimeSamplingRange.class}) {
                public AccessConstraintEvaluator invoke(final EvaluatorGroup factory, final Boolean minimum, final Vector lineOfSight,
                    final EllipsoidSizeDefinition transmitter, final EllipsoidSizeDefinition receiver, final TimeSamplingRange sampling) {
                    return CovarianceSeparationConstraint.this.createBestCaseEvaluator(factory, minimum, lineOfSight, transmitter, receiver, sampling);
                }
            }, false, transmitterToReceiver, transmitSize, receiveSize, range));

            // Add the real geometry check, as an upper bound.
            range.setDisplacementVector(new VectorTrueDisplacement(transmitterSurfacePoint, receiverSurfacePoint));
            builder.addConstraintFunction(evaluatorSurrogate.createEvaluator(new EvaluatorGroup.Callback3<AccessConstraintEvaluator, Boolean, Scalar, TimeSamplingRange>(
                this, "createRealEvaluator", new Class[]{EvaluatorGroup.class, boolean.class, Scalar.class, TimeSamplingRange.class}) {
                public AccessConstraintEvaluator invoke(final EvaluatorGroup factory, final Boolean minimum, final Scalar closestDistance,
                    final TimeSamplingRange sampling) {
                    return CovarianceSeparationConstraint.this.createRealEvaluator(factory, minimum, closestDistance, sampling);
                }
            }, false, ellipsoidSeparation, range));
        }
    }

    /**
     * Creates an evaluator for the best case scenario.
     * @param factory Created evaluators should use this interface factory to make evaluators.
     * @param minimum True to create an evaluator for the minimum-range case, otherwise create the maximum-range evaluator.
     * @param lineOfSight The displacement vector between the centroids of the uncertainty ellipsoids.
     * @param transmitter Function to evaluating information about the transmitter.
     * @param receiver Function to evaluating information about the receiver.
     * @param sampling The sampling range.
     * @return The evaluator.
     */
    @Nonnull
    private final AccessConstraintEvaluator createBestCaseEvaluator(@Nonnull
    final EvaluatorGroup factory, final boolean minimum, final Vector lineOfSight, @Nonnull
    final EllipsoidSizeDefinition transmitter, @Nonnull
    final EllipsoidSizeDefinition receiver, final TimeSamplingRange sampling) {
        Evaluator suggestions = null;
        // The sampling evaluator is created only when the constraint's sampling uses function
        // suggestions. The evaluators check the same flag again before storing it.
        if (getSampling().getUseFunctionSamplingSuggestion()) {
            suggestions = sampling.getEvaluator(factory);
        }

        // The magnitude of the line of sight gives the centroid-to-centroid distance that the
        // best-case bounds start from.
        final ScalarEvaluator centroidSeparation = new VectorMagnitude(lineOfSight).getEvaluator(factory);
        return new BestCaseEvaluator(factory, this, minimum, centroidSeparation, transmitter.getEvaluator(factory),
            receiver.getEvaluator(factory), suggestions);
    }

    /**
     * Creates an evaluator for the real-geometry based scenario.
     * @param factory Created evaluators should use this interface factory to make evaluators.
     * @param minimum True to create an evaluator for the minimum-range case, otherwise create the maximum-range evaluator.
     * @param closestDistance Function describing the magnitude of the line-of-sight between the two closest points on the uncertainty
     *            ellipsoids.
     * @param sampling The sampling range.
     * @return The evaluator.
     */
    @Nonnull
    private final AccessConstraintEvaluator createRealEvaluator(@Nonnull
    final EvaluatorGroup factory, final boolean minimum, final Scalar closestDistance, final TimeSamplingRange sampling) {
        final ScalarEvaluator closest = closestDistance.getEvaluator(factory);

        Evaluator sampler = null;
        if (getSampling().getUseFunctionSamplingSuggestion()) {
            sampler = sampling.getEvaluator(factory);
        }

        // The closest-distance scalar is evaluated directly. Its value is compared against the
        // bound without subtracting any ellipsoid size.
        return new EllipsoidRangeEvaluator(factory, this, minimum, closest, sampler);
    }

    /**
     * Scalar giving the separation distance between two uncertainty ellipsoids.
     */
    private static final class EllipsoidToEllipsoidScalar extends Scalar {
        private DynamicCovariance3By3 m_covariance1;

        private DynamicCovariance3By3 m_covariance2;

        private Vector m_centerOneToCenterTwo;

        private Scalar m_scaleFactor1;

        private Scalar m_scaleFactor2;

        /**
         * @param centerOneToCenterTwo Line of Sight between the two center points of the ellipsoids
         * @param covariance1 The dynamic covariance of the first uncertainty ellipsoid.
         * @param factor1 The value to multiply the ellipsoid size by to get the desired confidence level.
         * @param covariance2 The dynamic covariance of the second uncertainty ellipsoid.
         * @param factor2 The value to multiply the ellipsoid size by to get the desired confidence level.
         */
        public EllipsoidToEllipsoidScalar(final Vector centerOneToCenterTwo, final DynamicCovariance3By3 covariance1,
            final Scalar factor1, final DynamicCovariance3By3 covariance2, final Scalar factor2) {
            m_centerOneToCenterTwo = centerOneToCenterTwo;
            m_covariance1 = covariance1;
            m_covariance2 = covariance2;
            m_scaleFactor1 = factor1;
            m_scaleFactor2 = factor2;
        }

        /**
         * The {@link EllipsoidToEllipsoidScalar} class copy constructor.
         * @param scalar Scalar to copy.
         * @param context Copy context to use to control the clone operation.
         */
        private EllipsoidToEllipsoidScalar(@Nonnull
        final EllipsoidToEllipsoidScalar scalar, @Nonnull
        final CopyContext context) {
            super(scalar, context);

            // All five definitional references go through the copy context, so a deep copy of the
            // graph stays consistent.
            m_covariance1 = context.updateReference(scalar.m_covariance1);
            m_covariance2 = context.updateReference(scalar.m_covariance2);
            m_centerOneToCenterTwo = context.updateReference(scalar.m_centerOneToCenterTwo);
            m_scaleFactor1 = context.updateReference(scalar.m_scaleFactor1);
            m_scaleFactor2 = context.updateReference(scalar.m_scaleFactor2);
        }

        /**
         * Clones the object.
         * @param context Context information to use while copying this object.
         * @return Returns a deep copy of this object.
         */
        @Override
        public Object clone(final agi.foundation.infrastructure.CopyContext context) {
            return new EllipsoidToEllipsoidScalar(this, context);
        }

        /**
         * Helper method for verifying definitional fields are the same.
         * @param scalar Object to compare.
         * @return Whether the objects have the same definition.
         */
        @Override
        protected final boolean checkForSameDefinition(final Scalar scalar) {
            // Any other scalar type is never equal. All five fields must have the same definition.
            final EllipsoidToEllipsoidScalar ellipsoidScalar = scalar instanceof EllipsoidToEllipsoidScalar
                ? (EllipsoidToEllipsoidScalar) scalar
                : null;
            return ellipsoidScalar != null && (areSameDefinition(m_centerOneToCenterTwo, ellipsoidScalar.m_centerOneToCenterTwo) &&
                areSameDefinition(m_covariance1, ellipsoidScalar.m_covariance1) && areSameDefinition(m_covariance2,
                ellipsoidScalar.m_covariance2) &&
                areSameDefinition(m_scaleFactor1, ellipsoidScalar.m_scaleFactor1) &&
                areSameDefinition(m_scaleFactor2, ellipsoidScalar.m_scaleFactor2));
        }

        @Override
        protected int computeCurrentDefinitionHashCode() {
            // The hash covers the same five fields that checkForSameDefinition compares.
            return HashCode.combine(new int[]{981274872, super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getDefinitionHashCode(m_covariance1),
                DefinitionalObject.getDefinitionHashCode(m_covariance2),
                DefinitionalObject.getDefinitionHashCode(m_centerOneToCenterTwo),
                DefinitionalObject.getDefinitionHashCode(m_scaleFactor1),
                DefinitionalObject.getDefinitionHashCode(m_scaleFactor2)});
        }

        /**
         * Enumerate all of the dependencies.
         * @param enumerator Enumerator for getting the dependency information.
         */
        @Override
        public void enumerateDependencies(final DependencyEnumerator enumerator) {
            super.enumerateDependencies(enumerator);

            // All five fields are definitional children of the scalar.
            enumerator.enumerateAnyObject(m_covariance1);
            enumerator.enumerateAnyObject(m_covariance2);
            enumerator.enumerateAnyObject(m_centerOneToCenterTwo);
            enumerator.enumerateAnyObject(m_scaleFactor1);
            enumerator.enumerateAnyObject(m_scaleFactor2);
        }

        /**
         * Creates an evaluator for this Scalar.
         * @param surrogate The surrogate used to create the evaluator.
         * @return An evaluator for this Scalar.
         */
        @Override
        public ScalarEvaluator getEvaluator(final agi.foundation.EvaluatorGroup surrogate) {
            // Creation goes through the group, so the evaluator can be shared or cached like the
            // group's other evaluators.
            return surrogate.createEvaluator(new EvaluatorGroup.Callback0<ScalarEvaluator>(this,
                "createEvaluator", new Class[]{EvaluatorGroup.class}) {
                public ScalarEvaluator invoke(final EvaluatorGroup surrogate) {
                    return EllipsoidToEllipsoidScalar.this.createEvaluator(surrogate);
                }
            });
        }

        @Nonnull
        private ScalarEvaluator createEvaluator(@Nonnull
        final EvaluatorGroup surrogate) {
            // The displacement is observed in the first covariance's orientation axes. This is the
            // frame the first ellipsoid's sizes are expressed in, and the frame the evaluator
            // rotates out of.
            final Axes fixed1OrientationAxes = m_covariance1.getOrientationAxes();
            final Axes fixed2OrientationAxes = m_covariance2.getOrientationAxes();
            final VectorEvaluator oneToTwoDisplacementEvaluator = GeometryTransformer.observeVector(m_centerOneToCenterTwo,
                fixed1OrientationAxes, surrogate);

            // Each size evaluator already includes its own sigma factor, so the sizes returned are
            // scaled ellipsoid dimensions.
            final MotionEvaluator1<Cartesian> ellipsoid1Evaluator = m_covariance1.getEllipsoidSizeEvaluator(m_scaleFactor1,
                surrogate);
            final MotionEvaluator1<Cartesian> ellipsoid2Evaluator = m_covariance2.getEllipsoidSizeEvaluator(m_scaleFactor2,
                surrogate);

            // The rotation runs from the first covariance's axes to the second's. The evaluator
            // applies it to the displacement when the second ellipsoid must be measured.
            final AxesEvaluator oneToTwoRotationEvaluator = GeometryTransformer.getAxesTransformation(fixed1OrientationAxes,
                fixed2OrientationAxes, surrogate);

            return new EllipsoidToEllipsoidEvaluator(surrogate, oneToTwoDisplacementEvaluator, ellipsoid1Evaluator, ellipsoid2Evaluator,
                oneToTwoRotationEvaluator);
        }

        /**
         * Evaluates the separation distance between two uncertainty ellipsoids.
         */
        private static final class EllipsoidToEllipsoidEvaluator extends ScalarEvaluator {
            private boolean m_isDisposed;

            @Nonnull
            private VectorEvaluator m_oneToTwoDisplacementEvaluator;

            @Nonnull
            private MotionEvaluator1<Cartesian> m_ellipsoid1SizeEvaluator;

            @Nonnull
            private MotionEvaluator1<Cartesian> m_ellipsoid2SizeEvaluator;

            @Nonnull
            private AxesEvaluator m_oneToTwoRotationEvaluator;

            /**
             * Initializes a new instance {@code EllipsoidToEllipsoidEvaluator} class.
             * @param factory The factory object used to create this object.
             * @param oneToTwoDisplacementEvaluator Creates a displacement vector from one uncertainty ellipsoid to the other.
             * @param ellipsoid1SizeEvaluator The function describing the size of the first uncertainty ellipsoid.
             * @param ellipsoid2SizeEvaluator The function describing the size of the second uncertainty ellipsoid.
             * @param oneToTwoRotationEvaluator The function describing the rotation between the first and second ellipsoid.
             */
            public EllipsoidToEllipsoidEvaluator(@Nonnull
            final EvaluatorGroup factory, @Nonnull
            final VectorEvaluator oneToTwoDisplacementEvaluator, @Nonnull
            final MotionEvaluator1<Cartesian> ellipsoid1SizeEvaluator, @Nonnull
            final MotionEvaluator1<Cartesian> ellipsoid2SizeEvaluator, @Nonnull
            final AxesEvaluator oneToTwoRotationEvaluator) {
                super(factory);

                // The four inputs are required, because evaluate reads them unconditionally or in
                // its branches.
                if (oneToTwoDisplacementEvaluator == null) {
                    throw new ArgumentNullException("oneToTwoDisplacementEvaluator");
                }
                if (ellipsoid1SizeEvaluator == null) {
                    throw new ArgumentNullException("ellipsoid1SizeEvaluator");
                }
                if (ellipsoid2SizeEvaluator == null) {
                    throw new ArgumentNullException("ellipsoid2SizeEvaluator");
                }
                if (oneToTwoRotationEvaluator == null) {
                    throw new ArgumentNullException("oneToTwoRotationEvaluator");
                }

                m_oneToTwoDisplacementEvaluator = oneToTwoDisplacementEvaluator;
                m_ellipsoid1SizeEvaluator = ellipsoid1SizeEvaluator;
                m_ellipsoid2SizeEvaluator = ellipsoid2SizeEvaluator;
                m_oneToTwoRotationEvaluator = oneToTwoRotationEvaluator;
            }

            /**
             * Initializes a new instance of the {@link EllipsoidToEllipsoidEvaluator} class.
             * @param evaluator Evaluator to copy.
             * @param context Copy context to use to control the clone operation.
             */
            private EllipsoidToEllipsoidEvaluator(@Nonnull
            final EllipsoidToEllipsoidEvaluator evaluator, @Nonnull
            final CopyContext context) {
                super(evaluator, context);

                m_oneToTwoDisplacementEvaluator = evaluator.m_oneToTwoDisplacementEvaluator;
                m_ellipsoid1SizeEvaluator = evaluator.m_ellipsoid1SizeEvaluator;
                m_ellipsoid2SizeEvaluator = evaluator.m_ellipsoid2SizeEvaluator;
                m_oneToTwoRotationEvaluator = evaluator.m_oneToTwoRotationEvaluator;

                // The fields first copy the source references, then are remapped through the
                // context, so the copy uses the context's copies of the child evaluators.
                updateEvaluatorReferences(context);
            }

            /**
             * Helper method to update evaluator references.
             * @param context Copy context to use to control the clone operation.
             */
            @Override
            public void updateEvaluatorReferences(final agi.foundation.infrastructure.CopyContext context) {
                m_oneToTwoDisplacementEvaluator = context.updateReference(m_oneToTwoDisplacementEvaluator);
                m_ellipsoid1SizeEvaluator = context.updateReference(m_ellipsoid1SizeEvaluator);
                m_ellipsoid2SizeEvaluator = context.updateReference(m_ellipsoid2SizeEvaluator);
                m_oneToTwoRotationEvaluator = context.updateReference(m_oneToTwoRotationEvaluator);
            }

            /**
             * Clones the object.
             * @param context Context information to use while copying this object.
             * @return Returns a deep copy of this object.
             */
            @Override
            public Object clone(final agi.foundation.infrastructure.CopyContext context) {
                return new EllipsoidToEllipsoidEvaluator(this, context);
            }

            /**
             * Disposes of the resources for this object.
             * @param disposing True if 'Dispose' is being called instead of the finalizer.
             */
            @Override
            protected void dispose(final boolean disposing) {
                // The guard closes the four child evaluators at most once, and only for an
                // explicit dispose.
                if (!m_isDisposed && disposing) {
                    m_isDisposed = true;
                    m_oneToTwoDisplacementEvaluator.close();
                    m_ellipsoid1SizeEvaluator.close();
                    m_ellipsoid2SizeEvaluator.close();
                    m_oneToTwoRotationEvaluator.close();
                }
            }

            /**
             * Gets the intervals during which this object will return non-null values from {@code Evaluate} between
             * <see cref="JulianDate.TimeTagMinimumValue"/> and <see cref="JulianDate.TimeTagMaximumValue"/>.
             * @param consideredIntervals The intervals over which availability information is needed.
             * @return An interval collection containing the intervals in which this object returns non-null values.
             */
            @Override
            public TimeIntervalCollection getAvailabilityIntervals(final TimeIntervalCollection consideredIntervals) {
                // All four inputs must be available, because evaluate reads the displacement and
                // both sizes at every call, and the rotation in two of its branches.
                return EvaluatorHelper.getAvailabilityIntervals(consideredIntervals,
                    new IAvailability[]{m_oneToTwoDisplacementEvaluator, m_ellipsoid1SizeEvaluator,
                    m_ellipsoid2SizeEvaluator, m_oneToTwoRotationEvaluator});
            }

            /**
             * Gets a value indicating whether {@code Evaluate} will return non-default values at the given time.
             * @param time The time to query.
             * @return True if {@code Evaluate} will return non-default values at the given time; otherwise false.
             */
            @Override
            public boolean isAvailable(@Nonnull
            final JulianDate time) {
                return EvaluatorHelper.allEvaluatorsAreAvailable(time,
                    new IAvailability[]{m_oneToTwoDisplacementEvaluator, m_ellipsoid1SizeEvaluator,
                    m_ellipsoid2SizeEvaluator, m_oneToTwoRotationEvaluator});
            }

            /**
             * Gets a value indicating whether the result of {@code Evaluate} will change over time.
             */
            @Override
            public boolean getIsTimeVarying() {
                // The result varies when any one of the four inputs varies.
                return EvaluatorHelper.anyEvaluatorIsTimeVarying(new IIsTimeVarying[]{m_oneToTwoDisplacementEvaluator,
                    m_ellipsoid1SizeEvaluator, m_ellipsoid2SizeEvaluator, m_oneToTwoRotationEvaluator});
            }

            /**
             * Gets a value indicating whether {@link #evaluate(JulianDate) evaluate} and {@link #evaluate(JulianDate, int) evaluate} can be safely called on multiple
             * threads with no side effects.
             */
            @Override
            public boolean getIsThreadSafe() {
                // The evaluator is thread-safe only when all four inputs are.
                return EvaluatorHelper.allEvaluatorsAreThreadSafe(new IThreadAware[]{m_oneToTwoDisplacementEvaluator,
                    m_ellipsoid1SizeEvaluator, m_ellipsoid2SizeEvaluator, m_oneToTwoRotationEvaluator});
            }

            /**
             * Evaluates the function at the provided time.
             * @param time The time to query.
             * @return The function calculated at the provided time.
             */
            @Override
            public Double evaluate(@Nonnull
            final JulianDate time) {
                // Get the vector between the center points.
                final Cartesian oneToTwoDisplacement = m_oneToTwoDisplacementEvaluator.evaluate(time);

                // Get the uncertainty ellipsoids.
                final Cartesian ellipsoid1Size = m_ellipsoid1SizeEvaluator.evaluate(time);
                final Cartesian ellipsoid2Size = m_ellipsoid2SizeEvaluator.evaluate(time);

                boolean position1IsNotCertain = false;
                boolean position2IsNotCertain = false;

                // Need to check covariance on both ends.
                if (positionUncertain(ellipsoid1Size)) {
                    position1IsNotCertain = true;
                }

                if (positionUncertain(ellipsoid2Size)) {
                    position2IsNotCertain = true;
                }

                // Neither size has all three components positive, so both ends count as points and
                // the result is the plain center distance. For example, a displacement of (3, 4,
                // 0) gives 5.
                if (!position1IsNotCertain && !position2IsNotCertain) {
                    return oneToTwoDisplacement.getMagnitude();
                }
                // Only the first end is uncertain. The displacement was observed in the first
                // covariance's orientation axes, so it is measured against the first ellipsoid
                // without any rotation.
                if (!position2IsNotCertain) {
                    final Ellipsoid ellipsoid1 = new Ellipsoid(ellipsoid1Size);

                    return ellipsoid1.pointSeparationDistance(oneToTwoDisplacement);
                } else if (!position1IsNotCertain) {
                    final Ellipsoid ellipsoid2 = new Ellipsoid(ellipsoid2Size);

                    // Get the rotation of the Transmitter ellipsoid respect to the Receiver
                    final Matrix3By3 oneToTwoRotation = new Matrix3By3(m_oneToTwoRotationEvaluator.evaluate(time));

                    return ellipsoid2.pointSeparationDistance(Matrix3By3.multiply(oneToTwoRotation, oneToTwoDisplacement));
                }

                // Both ends are uncertain. The full ellipsoid-to-ellipsoid distance needs the
                // displacement in the first frame and the rotation from the first axes to the
                // second.
                final Ellipsoid ellipsoid1 = new Ellipsoid(ellipsoid1Size);
                final Ellipsoid ellipsoid2 = new Ellipsoid(ellipsoid2Size);
                final Matrix3By3 oneToTwoRotation = new Matrix3By3(m_oneToTwoRotationEvaluator.evaluate(time));

                return ellipsoid1.ellipsoidSeparationDistance(ellipsoid2, oneToTwoDisplacement, oneToTwoRotation);
            }

            /**
             * Evaluates the function at the provided time.
             * @param time The time to query.
             * @param derivativesRequested The non-negative number of time derivatives requested.
             * @return The function calculated at the provided time.
             */
            @Override
            @Nonnull
            public Motion1<Double> evaluate(@Nonnull
            final JulianDate time, final int derivativesRequested) {
                // Only the value is produced. The Motion1 holds no derivatives, whatever
                // derivativesRequested asks for.
                return new Motion1<Double>(new Double[]{evaluate(time)});
            }

            private static boolean positionUncertain(@Nonnull
            final Cartesian value) {
                // An end counts as uncertain only when all three components are strictly greater
                // than zero. A size with any zero or negative component, such as (2, 3, 0), is
                // treated as a certain point position.
                if (value.getX() > 0.0 && value.getY() > 0.0 && value.getZ() > 0.0) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Evaluates the centroid separation less the semi-axes of both uncertainty ellipsoids.
     */
    private static final class BestCaseEvaluator extends MinimumMaximumAccessConstraint.MinMaxThresholdEvaluator {
        private boolean m_isMinimum;

        private boolean m_isDisposed;

        @Nonnull
        private ScalarEvaluator m_displacementEvaluator;

        @Nonnull
        private MotionEvaluator1<Cartesian> m_size1Evaluator;

        @Nonnull
        private MotionEvaluator1<Cartesian> m_size2Evaluator;

        @Nullable
        private Evaluator<JulianDate> m_sampling;

        /**
         * Initializes a new instance of the {@link BestCaseEvaluator} class.
         * @param factory Factory object used to create this object.
         * @param constraint The constraint to use.
         * @param isMinimum True for minimum-range error checking, otherwise false for the maximum-range
         * @param displacementEvaluator The centroid to centroid distance.
         * @param size1Evaluator The size of the first uncertainty.
         * @param size2Evaluator The size of the second uncertainty.
         * @param sampling The sampling function to use, if available.
         */
        public BestCaseEvaluator(@Nonnull
        final EvaluatorGroup factory, @Nonnull
        final CovarianceSeparationConstraint constraint, final boolean isMinimum, @Nonnull
        final ScalarEvaluator displacementEvaluator, @Nonnull
        final MotionEvaluator1<Cartesian> size1Evaluator, @Nonnull
        final MotionEvaluator1<Cartesian> size2Evaluator, @Nullable
        final Evaluator<JulianDate> sampling) {
            super(factory, constraint, isMinimum);

            // The three evaluators are required. The sampler alone may be null.
            if (displacementEvaluator == null) {
                throw new ArgumentNullException("displacementEvaluator");
            }
            if (size1Evaluator == null) {
                throw new ArgumentNullException("size1Evaluator");
            }
            if (size2Evaluator == null) {
                throw new ArgumentNullException("size2Evaluator");
            }

            m_displacementEvaluator = displacementEvaluator;
            m_size1Evaluator = size1Evaluator;
            m_size2Evaluator = size2Evaluator;
            m_isMinimum = isMinimum;

            // The sampling evaluator is kept only if the constraint uses function sampling
            // suggestions. Otherwise m_sampling stays null and getNextSampleSuggestion returns the
            // queried time.
            if (constraint.getSampling().getUseFunctionSamplingSuggestion()) {
                m_sampling = sampling;
            }
        }

        /**
         * The {@link BestCaseEvaluator} class copy constructor.
         * @param evaluator Evaluator to copy.
         * @param context Copy context to use to control the clone operation.
         */
        private BestCaseEvaluator(@Nonnull
        final BestCaseEvaluator evaluator, @Nonnull
        final CopyContext context) {
            super(evaluator, context);

            m_displacementEvaluator = evaluator.m_displacementEvaluator;
            m_sampling = evaluator.m_sampling;
            m_size1Evaluator = evaluator.m_size1Evaluator;
            m_size2Evaluator = evaluator.m_size2Evaluator;
            m_isMinimum = evaluator.m_isMinimum;

            // The references are copied first and then remapped through the context. m_isMinimum
            // is a plain value and needs no remapping.
            updateEvaluatorReferences(context);
        }

        /**
         * Helper method to update evaluator references.
         * @param context Copy context to use to control the clone operation.
         */
        @Override
        public void updateEvaluatorReferences(final agi.foundation.infrastructure.CopyContext context) {
            m_displacementEvaluator = context.updateReference(m_displacementEvaluator);
            // The sampler may be null when function sampling suggestions are off.
            m_sampling = context.updateReference(m_sampling);
            m_size1Evaluator = context.updateReference(m_size1Evaluator);
            m_size2Evaluator = context.updateReference(m_size2Evaluator);
        }

        /**
         * Clones the object.
         * @param context Context information to use while copying this object.
         * @return Returns a deep copy of this object.
         */
        @Override
        public Object clone(final agi.foundation.infrastructure.CopyContext context) {
            return new BestCaseEvaluator(this, context);
        }

        /**
         * Disposes of the resources for this object.
         * @param disposing True if 'Dispose' is being called instead of the finalizer.
         */
        @Override
        protected void dispose(final boolean disposing) {
            // The flag makes disposal run once, and only for an explicit dispose. A second call,
            // or a call from finalization, closes nothing.
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                m_displacementEvaluator.close();
                m_size1Evaluator.close();
                m_size2Evaluator.close();
                // The sampler is optional and is closed only when it was kept.
                if (m_sampling != null) {
                    m_sampling.close();
                }
            }
        }

        /**
         * Gets the intervals during which this object will return non-null values from {@code Evaluate} between
         * <see cref="JulianDate.TimeTagMinimumValue"/> and <see cref="JulianDate.TimeTagMaximumValue"/>.
         * @param consideredIntervals The intervals over which availability information is needed.
         * @return An interval collection containing the intervals in which this object returns non-null values.
         */
        public TimeIntervalCollection getAvailabilityIntervals(final TimeIntervalCollection consideredIntervals) {
            // The optional sampler is left out, so its gaps do not shorten the intervals.
            return EvaluatorHelper.getAvailabilityIntervals(consideredIntervals, m_displacementEvaluator, m_size1Evaluator, m_size2Evaluator);
        }

        /**
         * Gets a value indicating whether {@code Evaluate} will return non-default values at the given time.
         * @param time The time to query.
         * @return True if {@code Evaluate} will return non-default values at the given time; otherwise false.
         */
        public boolean isAvailable(@Nonnull
        final JulianDate time) {
            // Availability depends only on the distance and size evaluators. The optional sampler
            // never restricts when this evaluator can be used.
            return EvaluatorHelper.allEvaluatorsAreAvailable(time, m_displacementEvaluator, m_size1Evaluator, m_size2Evaluator);
        }

        /**
         * Gets a value indicating whether the result of {@code Evaluate} will change over time.
         */
        public boolean getIsTimeVarying() {
            // The sampler is included, so a varying sampling suggestion also counts as
            // time-varying.
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(new IIsTimeVarying[]{m_displacementEvaluator, m_sampling,
                m_size1Evaluator, m_size2Evaluator});
        }

        /**
         * Gets a value indicating whether {@code Evaluate} and {@code EvaluateCheckingAvailability} can be safely called on multiple
         * threads with no side effects.
         */
        public boolean getIsThreadSafe() {
            // The evaluator is thread-safe only when all four inputs, the sampler included, are
            // thread-safe.
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(new IThreadAware[]{m_displacementEvaluator, m_sampling,
                m_size1Evaluator, m_size2Evaluator});
        }

        /**
         * Evaluates the function at the provided time.
         * @param time The time to query.
         * @return The function calculated at the provided time.
         */
        @Override
        public Double evaluate(@Nonnull
        final JulianDate time) {
            final double displacement = m_displacementEvaluator.evaluate(time);
            final Cartesian uncertain1 = m_size1Evaluator.evaluate(time);
            final Cartesian uncertain2 = m_size2Evaluator.evaluate(time);

            double calculatedFunction;
            // The minimum case subtracts the smallest component of each ellipsoid size from the
            // centroid distance, and the maximum case subtracts the largest. For example, a
            // distance of 100 with sizes (10, 20, 30) and (5, 6, 7) gives 100 - (10 + 5) = 85 for
            // the minimum case and 100 - (30 + 7) = 63 for the maximum case. These are quick
            // bounds on the real separation that need no ellipsoid geometry.
            if (m_isMinimum) {
                calculatedFunction = displacement - (minimumComponent(uncertain1) + minimumComponent(uncertain2));
            } else {
                calculatedFunction = displacement - (maximumComponent(uncertain1) + maximumComponent(uncertain2));
            }

            // The raw difference is handed to the base class, which turns it into the constraint
            // value for the minimum or maximum bound.
            return getConstraintValueFromFunctionValue(calculatedFunction);
        }

        /**
         * Evaluates the function at the provided time.
         * @param time The time to query.
         * @param derivativesRequested The non-negative number of time derivatives requested.
         * @return The function calculated at the provided time.
         */
        @Override
        @Nonnull
        public Motion1<Double> evaluate(@Nonnull
        final JulianDate time, final int derivativesRequested) {
            // Only the value is produced, whatever derivativesRequested asks for.
            return new Motion1<Double>(new Double[]{evaluate(time)});
        }

        /**
         * Gets the next time where an evaluation should take place after the argument supplied.
         * @param time The julian date to query.
         * @return The next time that should be sampled.
         */
        @Override
        @Nonnull
        public JulianDate getNextSampleSuggestion(@Nonnull
        final JulianDate time) {
            // The sampling suggestion is used only when it exists and is available at the given
            // time. Otherwise the given time itself is returned, which offers no advance.
            if (m_sampling != null && m_sampling.isAvailable(time)) {
                return m_sampling.evaluate(time);
            }

            return time;
        }
    }

    /**
     * Evaluates the scalar expression for the closest distance between the two ellipsoids.
     */
    private static final class EllipsoidRangeEvaluator extends MinimumMaximumAccessConstraint.MinMaxThresholdEvaluator {
        private boolean m_isDisposed;

        @Nonnull
        private ScalarEvaluator m_rangeEvaluator;

        @Nullable
        private Evaluator<JulianDate> m_sampling;

        /**
         * Initializes a new instance of the {@link EllipsoidRangeEvaluator} class.
         * @param factory Interface to use to create evaluators.
         * @param constraint The constraint to use.
         * @param isMinimum True for a minimum constraint, otherwise false.
         * @param rangeEvaluator The function that describes the range in meters.
         * @param sampling The sampling function to use, if available.
         */
        public EllipsoidRangeEvaluator(@Nonnull
        final EvaluatorGroup factory, @Nonnull
        final CovarianceSeparationConstraint constraint, final boolean isMinimum, @Nonnull
        final ScalarEvaluator rangeEvaluator, @Nullable
        final Evaluator<JulianDate> sampling) {
            super(factory, constraint, isMinimum);

            // The range evaluator is required. The sampler may be null.
            if (rangeEvaluator == null) {
                throw new ArgumentNullException("rangeEvaluator");
            }

            m_rangeEvaluator = rangeEvaluator;
            // The same gate as in the best-case evaluator applies, so a supplied sampler is
            // ignored when suggestions are off.
            if (constraint.getSampling().getUseFunctionSamplingSuggestion()) {
                m_sampling = sampling;
            }
        }

        /**
         * The {@link EllipsoidRangeEvaluator} class copy constructor.
         * @param evaluator Evaluator to copy.
         * @param context Copy context to use to control the clone operation.
         */
        private EllipsoidRangeEvaluator(@Nonnull
        final EllipsoidRangeEvaluator evaluator, @Nonnull
        final CopyContext context) {
            super(evaluator, context);

            m_rangeEvaluator = evaluator.m_rangeEvaluator;
            m_sampling = evaluator.m_sampling;

            // The references are copied first and then remapped through the context.
            updateEvaluatorReferences(context);
        }

        /**
         * Helper method to update evaluator references.
         * @param context Copy context to use to control the clone operation.
         */
        @Override
        public void updateEvaluatorReferences(final agi.foundation.infrastructure.CopyContext context) {
            m_rangeEvaluator = context.updateReference(m_rangeEvaluator);
            // The sampler may be null when function sampling suggestions are off.
            m_sampling = context.updateReference(m_sampling);
        }

        /**
         * Clones the object.
         * @param context Context information to use while copying this object.
         * @return Returns a deep copy of this object.
         */
        @Override
        public Object clone(final agi.foundation.infrastructure.CopyContext context) {
            return new EllipsoidRangeEvaluator(this, context);
        }

        /**
         * Disposes of the resources for this object.
         * @param disposing True if 'Dispose' is being called instead of the finalizer.
         */
        @Override
        protected void dispose(final boolean disposing) {
            // The range evaluator is always closed here. The sampler is closed only when present.
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                m_rangeEvaluator.close();
                if (m_sampling != null) {
                    m_sampling.close();
                }
            }
        }

        /**
         * Gets the intervals during which this object will return non-null values from {@code Evaluate} between
         * <see cref="JulianDate.TimeTagMinimumValue"/> and <see cref="JulianDate.TimeTagMaximumValue"/>.
         * @param consideredIntervals The intervals over which availability information is needed.
         * @return An interval collection containing the intervals in which this object returns non-null values.
         */
        public TimeIntervalCollection getAvailabilityIntervals(final TimeIntervalCollection consideredIntervals) {
            // Availability comes from the range evaluator alone. The optional sampler does not
            // restrict it.
            return m_rangeEvaluator.getAvailabilityIntervals(consideredIntervals);
        }

        /**
         * Gets a value indicating whether {@code Evaluate} will return non-default values at the given time.
         * @param time The time to query.
         * @return True if {@code Evaluate} will return non-default values at the given time; otherwise false.
         */
        public boolean isAvailable(@Nonnull
        final JulianDate time) {
            return m_rangeEvaluator.isAvailable(time);
        }

        /**
         * Gets a value indicating whether the result of {@code Evaluate} will change over time.
         */
        public boolean getIsTimeVarying() {
            // The sampler is included, so a varying sampling suggestion also counts as
            // time-varying.
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_rangeEvaluator, m_sampling);
        }

        /**
         * Gets a value indicating whether {@code Evaluate} and {@code EvaluateCheckingAvailability} can be safely called on multiple
         * threads with no side effects.
         */
        public boolean getIsThreadSafe() {
            // The evaluator is thread-safe only when both the range evaluator and the sampler are.
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_rangeEvaluator, m_sampling);
        }

        /**
         * Evaluates the function at the provided time.
         * @param time The time to query.
         * @return The function calculated at the provided time.
         */
        @Override
        public Double evaluate(@Nonnull
        final JulianDate time) {
            final double rangeEvaluated = m_rangeEvaluator.evaluate(time);
            // The raw closest distance is handed to the base class, which turns it into the
            // constraint value for the minimum or maximum bound.
            return getConstraintValueFromFunctionValue(rangeEvaluated);
        }

        /**
         * Evaluates the function at the provided time.
         * @param time The time to query.
         * @param derivativesRequested The non-negative number of time derivatives requested.
         * @return The function calculated at the provided time.
         */
        @Override
        @Nonnull
        public Motion1<Double> evaluate(@Nonnull
        final JulianDate time, final int derivativesRequested) {
            // Only the value is produced, whatever derivativesRequested asks for.
            return new Motion1<Double>(new Double[]{evaluate(time)});
        }

        /**
         * Gets the next time where an evaluation should take place after the argument supplied.
         * @param time The julian date to query.
         * @return The next time that should be sampled.
         */
        @Override
        @Nonnull
        public JulianDate getNextSampleSuggestion(@Nonnull
        final JulianDate time) {
            // The same rule as in the best-case evaluator applies: use the suggestion when
            // available, or return the queried time unchanged.
            if (m_sampling != null && m_sampling.isAvailable(time)) {
                return m_sampling.evaluate(time);
            }

            return time;
        }
    }

    /**
     * Covariance and sigma factor that define the size of an uncertainty ellipsoid.
     */
    private static final class EllipsoidSizeDefinition implements ValueType, ICloneable {
        private DynamicCovariance3By3 m_covariance;

        private Scalar m_scaleFactor;

        public EllipsoidSizeDefinition() {
        }

        /**
         * Initializes a new instance of the {@link EllipsoidSizeDefinition} structure.
         * @param covariance The covariance.
         * @param scaleFactor The scale factor.
         */
        public EllipsoidSizeDefinition(final DynamicCovariance3By3 covariance, final Scalar scaleFactor) {
            m_covariance = covariance;
            m_scaleFactor = scaleFactor;
        }

        /**
         * Creates an evaluator.
         * @param factory Interface to use to create evaluators.
         * @return The created evaluator.
         */
        @Nonnull
        public final MotionEvaluator1<Cartesian> getEvaluator(@Nonnull
        final EvaluatorGroup factory) {
            // The sigma factor is applied by the covariance, so each evaluation yields the scaled
            // ellipsoid size.
            return m_covariance.getEllipsoidSizeEvaluator(m_scaleFactor, factory);
        }

        @Nonnull
        @Override
        public EllipsoidSizeDefinition clone() {
            try {
                // Object.clone makes a shallow copy, so the covariance and scale factor references
                // are shared with the original.
                return (EllipsoidSizeDefinition) super.clone();
            } catch (final CloneNotSupportedException e) {
                throw new AssertionError();
            }
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }

            if (!(obj instanceof EllipsoidSizeDefinition)) {
                return false;
            }

            final EllipsoidSizeDefinition target = (EllipsoidSizeDefinition) obj;
            // Either field may be null. Two null fields are equal, and a null never equals a
            // non-null.
            return (((m_covariance == null) ? target.m_covariance == null : m_covariance.equals(target.m_covariance)) &&
                ((m_scaleFactor == null) ? target.m_scaleFactor == null : m_scaleFactor.equals(target.m_scaleFactor)));
        }

        @Override
        public int hashCode() {
            // The hash matches equals: both fields contribute, and null fields hash as zero
            // through Objects.hashCode.
            int hash = 17;
            hash = 31 * hash + Objects.hashCode(m_covariance);
            hash = 31 * hash + Objects.hashCode(m_scaleFactor);
            return hash;
        }
    }

    private IServiceProvider m_constrainedLink;

    /**
     * The link end defaults to the platform default role, and its setter refuses changes once the
     * object is frozen.
     */
    @Nonnull
    private LinkRole m_constrainedLinkEnd = LinkRole.getDefault();

    private Scalar m_transmitterSigmas;

    private Scalar m_receiverSigmas;
}
