/*
 * Restricts access to the times when a third body point, seen from the constrained object's
 * location, has an elevation angle relative to a central body that lies within the optional
 * minimum and maximum bounds inherited from MinimumMaximumAccessConstraint. Most constructors
 * default the central body to the context's Earth, and the parameterless one also targets the
 * Sun's center of mass with a minimum of zero. buildQueryEvaluator checks the properties and
 * builds an apparent displacement vector from the object to the third body. It then registers one
 * Evaluator for each enabled bound. Each Evaluator turns the central body's
 * azimuth-elevation-range output into a constraint value and picks sample steps from the elevation
 * rate.
 */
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
import agi.foundation.celestial.SolarSystemBarycenter;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.coordinates.AzimuthElevationRange;
import agi.foundation.geometry.ILocationPointService;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.VectorApparentDisplacement;
import agi.foundation.geometry.VectorDisplacement;
import agi.foundation.geometry.VectorVelocity;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ServiceHelper;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ThirdBodyElevationAngleConstraint extends MinimumMaximumAccessConstraint implements ISingleObjectConstraint {
    /**
     * The three fields together define the constraint: they are compared in
     * checkForSameDefinition, hashed, enumerated as dependencies and remapped when copied, and
     * their setters refuse changes once the object is frozen.
     */
    private CentralBody m_centralBody;
    private Point m_thirdBodyPoint;
    private IServiceProvider m_constrainedObject;

    /**
     * Only a minimum of 0 is set here, because null is passed for the maximum, so the maximum
     * keeps whatever the base class starts with.
     */
    public ThirdBodyElevationAngleConstraint() {
		this(null, CentralBodiesFacet.getFromContext().getEarth(), CentralBodiesFacet.getFromContext().getSun()
				.getCenterOfMassPoint(), 0d, null);
    }

    public ThirdBodyElevationAngleConstraint(Point thirdBodyPoint, double minimumElevationAngle) {
		this(null, CentralBodiesFacet.getFromContext().getEarth(), thirdBodyPoint, minimumElevationAngle, null);
    }

    public ThirdBodyElevationAngleConstraint(IServiceProvider constrainedObject, Point thirdBodyPoint, double minimumElevationAngle) {
		this(constrainedObject, CentralBodiesFacet.getFromContext().getEarth(), thirdBodyPoint, minimumElevationAngle,
				null);
    }

    public ThirdBodyElevationAngleConstraint(Point thirdBodyPoint, double minimumElevationAngle,
            double maximumElevationAngle) {
		this(null, CentralBodiesFacet.getFromContext().getEarth(), thirdBodyPoint, minimumElevationAngle,
				maximumElevationAngle);
    }

    public ThirdBodyElevationAngleConstraint(IServiceProvider constrainedObject, Point thirdBodyPoint, double minimumElevationAngle,
            double maximumElevationAngle) {
		this(constrainedObject, CentralBodiesFacet.getFromContext().getEarth(), thirdBodyPoint, minimumElevationAngle,
				maximumElevationAngle);
    }

    public ThirdBodyElevationAngleConstraint(CentralBody centralBody, Point thirdBodyPoint, double minimumElevationAngle) {
		this(null, centralBody, thirdBodyPoint, minimumElevationAngle, null);
    }

    public ThirdBodyElevationAngleConstraint(IServiceProvider constrainedObject, CentralBody centralBody, Point thirdBodyPoint,
            double minimumElevationAngle) {
		this(constrainedObject, centralBody, thirdBodyPoint, minimumElevationAngle, null);
    }

    public ThirdBodyElevationAngleConstraint(CentralBody centralBody, Point thirdBodyPoint, double minimumElevationAngle,
            double maximumElevationAngle) {
		this(null, centralBody, thirdBodyPoint, minimumElevationAngle, maximumElevationAngle);
    }

    public ThirdBodyElevationAngleConstraint(IServiceProvider constrainedObject, CentralBody centralBody, Point thirdBodyPoint,
            double minimumElevationAngle, double maximumElevationAngle) {
		// Boxing both angles makes the private constructor set both bounds, whereas overloads
		// passing null leave the maximum untouched.
		this(constrainedObject, centralBody, thirdBodyPoint, new Double(minimumElevationAngle), new Double(
				maximumElevationAngle));
    }

    /**
     * Each reference is passed through the copy context, so the copy refers to whatever the
     * context maps the original objects to.
     */
    protected ThirdBodyElevationAngleConstraint(@Nonnull ThirdBodyElevationAngleConstraint value, @Nonnull CopyContext context) {
		super(value, context);
		m_centralBody = context.updateReference(value.m_centralBody);
		m_thirdBodyPoint = context.updateReference(value.m_thirdBodyPoint);
		m_constrainedObject = context.updateReference(value.m_constrainedObject);
    }

    /**
     * A null bound means that setter is skipped, which lets one constructor serve both the
     * minimum-only and the two-bound overloads.
     */
    private ThirdBodyElevationAngleConstraint(final IServiceProvider constrainedObject, final CentralBody centralBody,
            final Point thirdBodyPoint, @Nullable Double minimumElevationAngle,
            @Nullable Double maximumElevationAngle) {
		// The license is validated before any field is assigned, so a failed check throws before
		// the object is set up.
		ComponentLibrary.getPlatforms().validateLicense();
		setEvaluationOrder(200);
		m_constrainedObject = constrainedObject;
		m_centralBody = centralBody;
		m_thirdBodyPoint = thirdBodyPoint;

		if (minimumElevationAngle != null) {
			setMinimumValue(minimumElevationAngle);
		}
		if (maximumElevationAngle != null) {
			setMaximumValue(maximumElevationAngle);
		}
    }

    public Object clone(CopyContext context) {
		return new ThirdBodyElevationAngleConstraint(this, context);
    }

    /**
     * Returns false for any other constraint type; otherwise it compares the central body, third
     * body point and constrained object, then defers to the typed overload for a final check.
     */
    protected final boolean checkForSameDefinition(MinimumMaximumAccessConstraint other) {
		ThirdBodyElevationAngleConstraint otherAsThis = (other instanceof ThirdBodyElevationAngleConstraint)
				? ((ThirdBodyElevationAngleConstraint) other)
				: null;
		return (otherAsThis != null)
				&& (areSameDefinition(m_centralBody, otherAsThis.m_centralBody)
						&& areSameDefinition(m_thirdBodyPoint, otherAsThis.m_thirdBodyPoint)
						&& areSameDefinition(m_constrainedObject, otherAsThis.m_constrainedObject) && checkForSameDefinition(otherAsThis));
    }

    /**
     * True only when the other object's runtime class is exactly this one, so a subclass compared
     * through this method is never equal unless it overrides it.
     */
    protected boolean checkForSameDefinition(ThirdBodyElevationAngleConstraint typedOther) {
		return (typedOther != null) && (typedOther.getClass() == ThirdBodyElevationAngleConstraint.class);
    }

    protected int computeCurrentDefinitionHashCode() {
		// A fixed seed is combined with the base hash and the three defining fields, so
		// constraints with equal definitions hash alike.
		return HashCode.combine(-2035869378,
				super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(m_constrainedObject),
				DefinitionalObject.getDefinitionHashCode(m_thirdBodyPoint),
				DefinitionalObject.getDefinitionHashCode(m_centralBody));
    }

    public void enumerateDependencies(DependencyEnumerator enumerator) {
		// The base dependencies come first; the constrained object goes through enumerateAnyObject
		// because it is typed only as a service provider.
		super.enumerateDependencies(enumerator);
		enumerator.enumerateAnyObject(m_constrainedObject);
		enumerator.enumerate(m_thirdBodyPoint);
		enumerator.enumerate(m_centralBody);
    }

    public final CentralBody getCentralBody() {
		return m_centralBody;
    }

    public final void setCentralBody(CentralBody value) {
		throwIfFrozen();
		m_centralBody = value;
    }

    public final Point getThirdBodyPoint() {
		return m_thirdBodyPoint;
    }

    public final void setThirdBodyPoint(Point value) {
		throwIfFrozen();
		m_thirdBodyPoint = value;
    }

    public final IServiceProvider getConstrainedObject() {
		return m_constrainedObject;
    }

    public final void setConstrainedObject(IServiceProvider value) {
		throwIfFrozen();
		m_constrainedObject = value;
    }

    @Override
	public String toString() {
		// The bounds are printed in E3 scientific notation and in the same angular units that
		// buildQueryEvaluator checks against pi/2, i.e. radians.
		return StringHelper
				.format(
						"ThirdBodyElevationAngleConstraint: MinimumValue: {0:E3}, MinimumTolerance: {1:E3}, MaximumValue: {2:E3}, MaximumTolerance: {3:E3}",
						getMinimumValue(), getMinimumTolerance(), getMaximumValue(), getMaximumTolerance());
    }

    public void buildQueryEvaluator(ConstraintQueryBuilder builder, EvaluatorGroup group) {
		// The group is checked before the builder, so when both are null the reported argument is
		// group.
		if (group == null) {
			throw new ArgumentNullException("group");
		}
		if (builder == null) {
			throw new ArgumentNullException("builder");
		}
		// Central body and third body point must be set before any geometry is built; the
		// constrained object is resolved through ServiceHelper instead.
		PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");
		PropertyInvalidException.validateNonNull(getThirdBodyPoint(), "ThirdBodyPoint");

		// The constrained object must supply an ILocationPointService; its location point is the
		// observer of the elevation angle.
		Point constrainedObjectPoint = ServiceHelper
				.getService(new TypeLiteral<ILocationPointService>() {
				}, getConstrainedObject()).getLocationPoint();

		SolarSystemBarycenter solarSystemBarycenter = CentralBodiesFacet.getFromContext().getSolarSystemBarycenter();

		// If the third body point's evaluator reports no availability intervals at all, building
		// stops with an IllegalStateException whose message names the solar system barycenter.
		if (getThirdBodyPoint().getEvaluator(group).getAvailabilityIntervals().getIsEmpty()) {
			throw new IllegalStateException(Localization.centerOfMassTransformationIsUndefined(solarSystemBarycenter
					.getName()));
		}
		ReferenceFrame barycenterInertialFrame = solarSystemBarycenter.getInertialFrame();
		// The displacement is expressed in the barycenter's inertial frame, and the observer's
		// velocity in that same frame is passed along to the apparent displacement.
		VectorDisplacement objectToThirdBodyVector = new VectorApparentDisplacement(constrainedObjectPoint,
				getThirdBodyPoint(), barycenterInertialFrame,
				new VectorVelocity(constrainedObjectPoint, barycenterInertialFrame));

		// This cross-check runs only when both bounds are enabled; for example a minimum of 0.5
		// with a maximum of 0.2 throws here, before any evaluator is registered.
		if (getIsMaximumEnabled() && getIsMinimumEnabled() && (getMaximumValue() < getMinimumValue())) {
			throw new PropertyInvalidException("MaximumValue", Localization.getMaximumCannotBeLessThanMinimum());
		}
		if (getIsMinimumEnabled()) {
			// A minimum below -pi/2 (about -1.5708) can never bind, since elevation cannot go
			// lower, so it is rejected.
			if ((getMinimumValue() < -(Math.PI / 2))) {
				throw new PropertyInvalidException("MinimumValue", Localization.getElevationCannotBeLessThanNinety());
			}
			// The true argument makes this the minimum-bound evaluator; the group creates it
			// through the callback, which forwards to createEvaluator with the same displacement
			// vector.
			builder.addConstraintFunction(group.createEvaluator(
					new EvaluatorGroup.Callback2<AccessConstraintEvaluator, Boolean, VectorDisplacement>(this,
							"createEvaluator", new Class[] { EvaluatorGroup.class, boolean.class, VectorDisplacement.class }) {
						public AccessConstraintEvaluator invoke(EvaluatorGroup group, Boolean isMinimum, VectorDisplacement relativeVector) {
							return ThirdBodyElevationAngleConstraint.this.createEvaluator(group, isMinimum, relativeVector);
						}
					}, true, objectToThirdBodyVector));
		}

		if (getIsMaximumEnabled()) {
			// A maximum above pi/2 is rejected for the same reason as a minimum below -pi/2.
			if ((getMaximumValue() > Math.PI / 2)) {
				throw new PropertyInvalidException("MaximumValue", Localization.getElevationCannotBeGreaterThanNinety());
			}
			// The false argument makes this the maximum-bound evaluator, built from the same
			// displacement vector as the minimum one.
			builder.addConstraintFunction(group.createEvaluator(
					new EvaluatorGroup.Callback2<AccessConstraintEvaluator, Boolean, VectorDisplacement>(this,
							"createEvaluator", new Class[] { EvaluatorGroup.class, boolean.class, VectorDisplacement.class }) {
						public AccessConstraintEvaluator invoke(EvaluatorGroup group, Boolean isMinimum, VectorDisplacement relativeVector) {
							return ThirdBodyElevationAngleConstraint.this.createEvaluator(group, isMinimum, relativeVector);
						}
					}, false, objectToThirdBodyVector));
		}
    }

    @Nonnull
	private AccessConstraintEvaluator createEvaluator(@Nonnull EvaluatorGroup group, boolean isMinimum,
			@Nonnull VectorDisplacement relativeVector) {
		// The central body is read when the group invokes the callback, and it turns the
		// object-to-third-body vector into azimuth, elevation and range.
		CentralBody centralBody = getCentralBody();
		MotionEvaluator1<AzimuthElevationRange> azelRangeEvaluator = centralBody.getAzimuthElevationRangeEvaluator(
				relativeVector, group);
		return new Evaluator(group, this, isMinimum, azelRangeEvaluator);
    }

    /**
     * Wraps the azimuth-elevation-range evaluator and delegates availability, time variation and
     * thread safety to it, so the constraint is available exactly when that evaluator is.
     */
    private static final class Evaluator extends MinMaxThresholdEvaluator {
		private boolean m_isDisposed;
		@Nonnull
		private MotionEvaluator1<AzimuthElevationRange> m_azimuthElevationRangeEvaluator;

		public Evaluator(@Nonnull EvaluatorGroup group, @Nonnull ThirdBodyElevationAngleConstraint constraint,
				boolean isMinimum,
				@Nonnull MotionEvaluator1<AzimuthElevationRange> azimuthElevationRangeEvaluator) {
			super(group, constraint, isMinimum);
			if (azimuthElevationRangeEvaluator == null) {
				throw new ArgumentNullException("azimuthElevationRangeEvaluator");
			}

			m_azimuthElevationRangeEvaluator = azimuthElevationRangeEvaluator;
		}

		/**
		 * The field is first taken from the source and then remapped through the context, so a
		 * deep copy gets the context's copy of the wrapped evaluator.
		 */
		private Evaluator(@Nonnull Evaluator value, @Nonnull CopyContext context) {
			super(value, context);
			m_azimuthElevationRangeEvaluator = value.m_azimuthElevationRangeEvaluator;
			updateEvaluatorReferences(context);
		}

		public void updateEvaluatorReferences(CopyContext context) {
			m_azimuthElevationRangeEvaluator = context
					.updateReference(m_azimuthElevationRangeEvaluator);
		}

		public Object clone(CopyContext context) {
			return new Evaluator(this, context);
		}

		protected void dispose(boolean disposing) {
			// The flag makes disposal happen once; repeated calls, or calls with disposing false,
			// leave the wrapped evaluator open.
			if (!m_isDisposed && disposing) {
				m_isDisposed = true;
				m_azimuthElevationRangeEvaluator.close();
			}
		}

		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
			return m_azimuthElevationRangeEvaluator.getAvailabilityIntervals(consideredIntervals);
		}

		public boolean isAvailable(@Nonnull JulianDate time) {
			return m_azimuthElevationRangeEvaluator.isAvailable(time);
		}

		public boolean getIsTimeVarying() {
			return m_azimuthElevationRangeEvaluator.getIsTimeVarying();
		}

		public boolean getIsThreadSafe() {
			return m_azimuthElevationRangeEvaluator.getIsThreadSafe();
		}

		public Double evaluate(@Nonnull JulianDate time) {
			// Only the elevation component is used; the base class turns it into the value that is
			// compared against the minimum or maximum bound.
			return getConstraintValueFromFunctionValue(m_azimuthElevationRangeEvaluator.evaluate(time).getElevation());
		}

		@Nonnull
		public Motion1<Double> evaluate(@Nonnull JulianDate time, int desiredOrder) {
			// Only the zeroth-order value is returned, whatever desiredOrder asks for.
			return new Motion1<Double>(new Double[] { evaluate(time) });
		}

		@Nonnull
		public JulianDate getNextSampleSuggestion(@Nonnull JulianDate lastSampleTime) {
			// The first derivative is requested so the elevation rate can set the step; if the
			// evaluator cannot give one, the last time is returned unchanged.
			Motion1<AzimuthElevationRange> motion = m_azimuthElevationRangeEvaluator.evaluate(lastSampleTime, 1);

			if (motion.getOrder() < 1) {
				return lastSampleTime;
			}

			// Step so that the elevation changes by about 0.34 radians at the current rate.
			double interval = Math.abs(0.34 / motion.get(1).getElevation());

			// A zero rate makes the interval infinite, which fails this test, so the suggestion
			// becomes the latest representable date; finite steps are added with clamping to avoid
			// overflow.
			if (interval < Duration.getMaxValue().getTotalSeconds()) {
				return lastSampleTime.addClamped(Duration.fromSeconds(interval));
			}
			return JulianDate.getMaxValue();
		}
    }
}
