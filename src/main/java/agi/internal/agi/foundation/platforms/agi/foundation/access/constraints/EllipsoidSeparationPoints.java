/*
 * Computes, over time, the closest pair of surface points between two ellipsoids, each placed on a
 * center point and sized from a covariance and a sigma scalar. The outer object only holds the six
 * inputs. getSurfacePoints hands out two PointOnSurface points that share this object. Each
 * point's evaluator obtains one pair evaluator through the same group. At each time that evaluator
 * builds both ellipsoids, expresses the second center and orientation relative to the first, and
 * calls Ellipsoid.ellipsoidSeparationDistance; each surface point then keeps its own half of the
 * pair. All inputs must be set before any evaluator is created, because creation dereferences the
 * covariances directly.
 */
package agi.internal.agi.foundation.platforms.agi.foundation.access.constraints;

import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.compatibility.ICloneable;
import agi.foundation.compatibility.ValueType;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Matrix3By3;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.geometry.AxesEvaluator;
import agi.foundation.geometry.DynamicCovariance3By3;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.VectorEvaluator;
import agi.foundation.geometry.VectorTrueDisplacement;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

/** 
 Calculates the closest points between two ellipsoids.
 
*/
@Internal
public final class EllipsoidSeparationPoints extends DefinitionalObject {
	public EllipsoidSeparationPoints() {
	}

	/**
	 * Copy constructor used by clone; updateReference maps each input to whatever the copy context
	 * assigns for it, so a deep copy can point at copied centers, covariances and sigma scalars.
	 */
	private EllipsoidSeparationPoints(EllipsoidSeparationPoints from, CopyContext context) {
		super(from, context);
		m_firstCenterPoint = context.updateReference(from.m_firstCenterPoint);
		m_secondCenterPoint = context.updateReference(from.m_secondCenterPoint);

		m_firstCovariance = context.updateReference(from.m_firstCovariance);
		m_secondCovariance = context.updateReference(from.m_secondCovariance);

		m_firstSigmas = context.updateReference(from.m_firstSigmas);
		m_secondSigmas = context.updateReference(from.m_secondSigmas);
	}

	@Override
	public Object clone(CopyContext context) {
		return new EllipsoidSeparationPoints(this, context);
	}

	@Override
	protected final boolean checkForSameDefinition(DefinitionalObject rhsDef) {
		EllipsoidSeparationPoints rhs;
		rhs = rhsDef instanceof EllipsoidSeparationPoints ? (EllipsoidSeparationPoints) rhsDef : null;

		// Two instances define the same separation only when all six inputs match; any other
		// DefinitionalObject type gives false.
		return rhs != null && areSameDefinition(m_firstCenterPoint, rhs.m_firstCenterPoint) && areSameDefinition(m_secondCenterPoint, rhs.m_secondCenterPoint) && areSameDefinition(m_firstCovariance, rhs.m_firstCovariance) && areSameDefinition(m_secondCovariance, rhs.m_secondCovariance) && areSameDefinition(m_firstSigmas, rhs.m_firstSigmas) && areSameDefinition(m_secondSigmas, rhs.m_secondSigmas);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		// Combines a fixed per-class constant with the same six inputs compared in
		// checkForSameDefinition, so definitions that compare equal also hash equally.
		return HashCode.combine(new int[] { 912895672, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(m_firstCenterPoint), DefinitionalObject.getDefinitionHashCode(m_secondCenterPoint), DefinitionalObject.getDefinitionHashCode(m_firstCovariance), DefinitionalObject.getDefinitionHashCode(m_secondCovariance), DefinitionalObject.getDefinitionHashCode(m_firstSigmas), DefinitionalObject.getDefinitionHashCode(m_secondSigmas) });
	}

	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		// Reports all six inputs so dependency walks through this object reach the centers,
		// covariances and sigma scalars.
		super.enumerateDependencies(enumerator);

		enumerator.enumerateAnyObject(m_firstCenterPoint);
		enumerator.enumerateAnyObject(m_secondCenterPoint);

		enumerator.enumerateAnyObject(m_firstCovariance);
		enumerator.enumerateAnyObject(m_secondCovariance);

		enumerator.enumerateAnyObject(m_firstSigmas);
		enumerator.enumerateAnyObject(m_secondSigmas);
	}

	/** 
	 The first center Point for Ellipsoid separation calculations. The Ellipsoid is located about this Point.
	 
	*/
	public final Point getFirstCenterPoint() {
		return m_firstCenterPoint;
	}
	public final void setFirstCenterPoint(Point value) {
		// Each setter fails once the object is frozen, so inputs can only change while it is still
		// mutable.
		throwIfFrozen();
		m_firstCenterPoint = value;
	}
	private Point m_firstCenterPoint;

	/** 
	 The second center Point for Ellipsoid separation calculations. The Ellipsoid is located about this Point.
	 
	*/
	public final Point getSecondCenterPoint() {
		return m_secondCenterPoint;
	}
	public final void setSecondCenterPoint(Point value) {
		throwIfFrozen();
		m_secondCenterPoint = value;
	}
	private Point m_secondCenterPoint;

	/** 
	 The DynamicCovariance3By3 instance for the first Ellipsoid.
	 
	*/
	public final DynamicCovariance3By3 getFirstCovariance() {
		return m_firstCovariance;
	}
	public final void setFirstCovariance(DynamicCovariance3By3 value) {
		throwIfFrozen();
		m_firstCovariance = value;
	}
	private DynamicCovariance3By3 m_firstCovariance;

	/** 
	 The DynamicCovariance3By3 instance for the second Ellipsoid.
	 
	*/
	public final DynamicCovariance3By3 getSecondCovariance() {
		return m_secondCovariance;
	}
	public final void setSecondCovariance(DynamicCovariance3By3 value) {
		throwIfFrozen();
		m_secondCovariance = value;
	}
	private DynamicCovariance3By3 m_secondCovariance;

	/** 
	 The sigma factor to apply when computing the size of the first Ellipsoid.
	 
	*/
	public final Scalar getFirstSigmaFactor() {
		return m_firstSigmas;
	}
	public final void setFirstSigmaFactor(Scalar value) {
		throwIfFrozen();
		m_firstSigmas = value;
	}
	private Scalar m_firstSigmas;

	/** 
	 The sigma factor to apply when computing the size of the second Ellipsoid.
	 
	*/
	public final Scalar getSecondSigmaFactor() {
		return m_secondSigmas;
	}
	public final void setSecondSigmaFactor(Scalar value) {
		throwIfFrozen();
		m_secondSigmas = value;
	}
	private Scalar m_secondSigmas;

	/** 
	 Returns the points on the surface of the 2 ellipsoids that search for the closest distance between the 2 Ellipsoid instances.
	 
	 @param firstResult The Point on the surface of the first Ellipsoid that represents the closest location on the surface of the first Ellipsoid.
	 @param secondResult The Point on the surface of the second Ellipsoid that represents the closest location on the surface of the second Ellipsoid.
	*/
	public final void getSurfacePoints(Point[] firstResult, Point[] secondResult) {
		// Both points hold a reference to this object rather than copies of its inputs, so their
		// evaluators use the inputs as they stand when an evaluator is created. The one-element
		// arrays act as out parameters and must have length of at least one.
		firstResult[0] = new PointOnSurface(this, true);
		secondResult[0] = new PointOnSurface(this, false);
	}

	private Evaluator<PairOfCartesians> getEvaluator(EvaluatorGroup group) {
		// Construction goes through the group's createEvaluator with a callback, so the group, not
		// this method, decides when createEvaluator below runs.
		return group.<Evaluator<PairOfCartesians>>createEvaluator(new EvaluatorGroup.Callback0<Evaluator<PairOfCartesians>>(this, "createEvaluator", EvaluatorGroup.class) {
		public Evaluator<PairOfCartesians> invoke(EvaluatorGroup group) {
			return EllipsoidSeparationPoints.this.createEvaluator(group);
		}
	});
	}

	private Evaluator<PairOfCartesians> createEvaluator(EvaluatorGroup group) {
		// Displacement from the first center to the second, observed in the first covariance's
		// orientation axes, gives the second center's position relative to the first ellipsoid,
		// which is what the separation call expects.
		VectorEvaluator firstCenterToSecondCenterEvaluator = GeometryTransformer.observeVector(new VectorTrueDisplacement(m_firstCenterPoint, m_secondCenterPoint), m_firstCovariance.getOrientationAxes());

		// Each size evaluator yields the ellipsoid radii from its covariance scaled by the
		// matching sigma factor.
		MotionEvaluator1 firstEllipsoidSizeEvaluator = m_firstCovariance.getEllipsoidSizeEvaluator(m_firstSigmas, group);
		MotionEvaluator1 secondEllipsoidSizeEvaluator = m_secondCovariance.getEllipsoidSizeEvaluator(m_secondSigmas, group);

		// Rotation from the first covariance's axes to the second's; PairEvaluator turns it into a
		// matrix at each time.
		AxesEvaluator axesTransformation = GeometryTransformer.getAxesTransformation(m_firstCovariance.getOrientationAxes(), m_secondCovariance.getOrientationAxes());

		return new PairEvaluator(group, firstCenterToSecondCenterEvaluator, firstEllipsoidSizeEvaluator, secondEllipsoidSizeEvaluator, axesTransformation);
	}

	private static class PairEvaluator extends Evaluator<PairOfCartesians> {
		public PairEvaluator(EvaluatorGroup group, VectorEvaluator firstToSecond, MotionEvaluator1<Cartesian> firstEllipsoidSize, MotionEvaluator1<Cartesian> secondEllipsoidSize, AxesEvaluator firstToSecondRotation) {
			super(group);
			m_centerDisplacement = firstToSecond;
			m_firstSizeEvaluator = firstEllipsoidSize;
			m_secondSizeEvaluator = secondEllipsoidSize;
			m_firstToSecondRotation = firstToSecondRotation;
		}

		private PairEvaluator(PairEvaluator from, CopyContext context) {
			super(from, context);
			m_centerDisplacement = from.m_centerDisplacement;
			m_firstSizeEvaluator = from.m_firstSizeEvaluator;
			m_secondSizeEvaluator = from.m_secondSizeEvaluator;
			m_firstToSecondRotation = from.m_firstToSecondRotation;
			// Fields are first copied as-is and then remapped, so the clone refers to whatever
			// copies the context holds for the nested evaluators.
			updateEvaluatorReferences(context);
		}

		public PairOfCartesians evaluate(JulianDate time) {
			// Both ellipsoids are rebuilt on every call from the radii at that time, so size
			// changes in the covariances are followed exactly.
			Cartesian firstRadii = m_firstSizeEvaluator.evaluate(time);
			Ellipsoid firstEllipsoid = new Ellipsoid(firstRadii);

			Cartesian secondRadii = m_secondSizeEvaluator.evaluate(time);
			Ellipsoid secondEllipsoid = new Ellipsoid(secondRadii);

			Cartesian secondCenterPosition = m_centerDisplacement.evaluate(time);

			UnitQuaternion rotationQuaternion = m_firstToSecondRotation.evaluate(time);
			Matrix3By3 firstToSecondRotation = new Matrix3By3(rotationQuaternion);

			Cartesian firstPoint = new Cartesian();
			Cartesian secondPoint = new Cartesian();

			// One-element arrays receive the two surface points written by
			// ellipsoidSeparationDistance; the values built just above are replaced by these
			// results.
			Cartesian[] refFirstPoint = new Cartesian[] { null };
			Cartesian[] refSecondPoint = new Cartesian[] { null };

			// Only the two points written to the arrays are used from this call.
			firstEllipsoid.ellipsoidSeparationDistance(secondEllipsoid, secondCenterPosition, firstToSecondRotation, refFirstPoint, refSecondPoint);

			firstPoint = refFirstPoint[0];
			secondPoint = refSecondPoint[0];

			PairOfCartesians result = new PairOfCartesians();
			result.First = firstPoint;
			result.Second = secondPoint;
			return result;
		}

		public boolean isAvailable(JulianDate time) {
			// Available only at times where all four nested evaluators are available.
			return m_centerDisplacement.isAvailable(time) && m_firstSizeEvaluator.isAvailable(time) && m_secondSizeEvaluator.isAvailable(time) && m_firstToSecondRotation.isAvailable(time);
		}

		public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
			// Each nested call narrows the intervals passed to the next, so the result is the part
			// of consideredIntervals where all four are available. For example, with considered
			// [0,20], rotation available over [0,10] and displacement over [5,20], the result is
			// [5,10].
			return m_centerDisplacement.getAvailabilityIntervals(m_firstSizeEvaluator.getAvailabilityIntervals(m_secondSizeEvaluator.getAvailabilityIntervals(m_firstToSecondRotation.getAvailabilityIntervals(consideredIntervals))));
		}

		public void updateEvaluatorReferences(CopyContext context) {
			m_centerDisplacement = context.updateReference(m_centerDisplacement);
			m_firstSizeEvaluator = context.updateReference(m_firstSizeEvaluator);
			m_secondSizeEvaluator = context.updateReference(m_secondSizeEvaluator);
			m_firstToSecondRotation = context.updateReference(m_firstToSecondRotation);
		}

		public boolean getIsTimeVarying() {
			// Time-varying if any one input varies with time.
			return m_centerDisplacement.getIsTimeVarying() || m_firstSizeEvaluator.getIsTimeVarying() || m_secondSizeEvaluator.getIsTimeVarying() || m_firstToSecondRotation.getIsTimeVarying();
		}

		public boolean getIsThreadSafe() {
			// Thread-safe only if every nested evaluator is.
			return m_centerDisplacement.getIsThreadSafe() && m_firstSizeEvaluator.getIsThreadSafe() && m_secondSizeEvaluator.getIsThreadSafe() && m_firstToSecondRotation.getIsThreadSafe();
		}

		@Override
		public Object clone(CopyContext context) {
			return new PairEvaluator(this, context);
		}

		@Override
		protected void dispose(boolean disposing) {
			// Nested evaluators are closed only on explicit disposal, not when disposing is false.
			if (disposing) {
				m_centerDisplacement.close();
				m_firstSizeEvaluator.close();
				m_secondSizeEvaluator.close();
				m_firstToSecondRotation.close();
			}
		}

		private VectorEvaluator m_centerDisplacement;

		private MotionEvaluator1<Cartesian> m_firstSizeEvaluator;

		private MotionEvaluator1<Cartesian> m_secondSizeEvaluator;

		private AxesEvaluator m_firstToSecondRotation;
	}

	/**
	 * Value holder for one evaluation result; First and Second start as default Cartesians and are
	 * public so evaluate can fill them directly.
	 */
	private static class PairOfCartesians implements ValueType, ICloneable {
		public PairOfCartesians() {
		}

		public Cartesian First = new Cartesian();
		public Cartesian Second = new Cartesian();

		@Override
		public final PairOfCartesians clone() {
			PairOfCartesians theClone;

			try {
				// Field-by-field copy via Object.clone, so the clone's First and Second refer to
				// the same Cartesian objects as the source.
				theClone = (PairOfCartesians)super.clone();
			}
			catch (CloneNotSupportedException ex) {
				throw new AssertionError();
			}

			return theClone;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof PairOfCartesians)) {
				return false;
			}
			PairOfCartesians casted = (PairOfCartesians)obj;
			// Null-aware comparison: a null field matches only null, otherwise the two Cartesians
			// are compared with equalsType.
			return (First == null ? casted.First == null : First.equalsType(casted.First)) && (Second == null ? casted.Second == null : Second.equalsType(casted.Second));
		}

		@Override
		public int hashCode() {
			// Standard 17/31 combination of both fields' hash codes, with null contributing zero.
			int hash = 17;
			hash = hash * 31 + (First == null ? 0 : First.hashCode());
			hash = hash * 31 + (Second == null ? 0 : Second.hashCode());
			return hash;
		}
	}

	/**
	 * A Point whose position is one half of the parent's closest pair; m_isFirst selects the first
	 * ellipsoid's point when true and the second's when false.
	 */
	private static final class PointOnSurface extends Point {
		public PointOnSurface(EllipsoidSeparationPoints parent, boolean isFirst) {
			m_parent = parent;
			m_isFirst = isFirst;
		}

		private PointOnSurface(PointOnSurface from, CopyContext context) {
			super(from, context);
			// The parent is remapped through the context, so a cloned point can follow a cloned
			// parent; the side flag is copied as-is.
			m_parent = context.updateReference(from.m_parent);
			m_isFirst = from.m_isFirst;
		}

		@Override
		public Object clone(CopyContext context) {
			return new PointOnSurface(this, context);
		}

		@Override
		protected final boolean checkForSameDefinition(Point rhsDef) {
			PointOnSurface rhs;
			rhs = rhsDef instanceof PointOnSurface ? (PointOnSurface) rhsDef : null;

			// Two surface points are the same definition only when they share an equivalent parent
			// and pick the same side.
			return rhs != null && areSameDefinition(m_parent, rhs.m_parent) && areSameDefinition(m_isFirst, rhs.m_isFirst);
		}

		@Override
		protected int computeCurrentDefinitionHashCode() {
			// Hashes the same two members compared in checkForSameDefinition, plus a fixed
			// per-class constant.
			return HashCode.combine(927591982, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(m_parent), getDefinitionHashCode(m_isFirst));
		}

		@Override
		public void enumerateDependencies(DependencyEnumerator enumerator) {
			super.enumerateDependencies(enumerator);

			enumerator.enumerateAnyObject(m_parent);
		}

		@Override
		public PointEvaluator getEvaluator(EvaluatorGroup group) {
			return group.<PointEvaluator>createEvaluator(new EvaluatorGroup.Callback0<PointEvaluator>(this, "createEvaluator", EvaluatorGroup.class) {
		public PointEvaluator invoke(EvaluatorGroup group) {
			return PointOnSurface.this.createEvaluator(group);
		}
	});
		}

		private PointEvaluator createEvaluator(EvaluatorGroup group) {
			ReferenceFrame definedInFrame;
			// Each point is reported in a frame with its origin at its own ellipsoid's center and
			// its axes along that ellipsoid's covariance orientation.
			if (m_isFirst) {
				definedInFrame = new ReferenceFrame(m_parent.getFirstCenterPoint(), m_parent.getFirstCovariance().getOrientationAxes());
			}
			else {
				definedInFrame = new ReferenceFrame(m_parent.getSecondCenterPoint(), m_parent.getSecondCovariance().getOrientationAxes());
			}

			// Asking the parent for its evaluator through the same group lets both surface points
			// evaluated in one group draw on the pair computation the group creates.
			return new SurfacePointEvaluator(group, m_parent.getEvaluator(group), m_isFirst, definedInFrame);
		}

		private static class SurfacePointEvaluator extends PointEvaluator {
			public SurfacePointEvaluator(EvaluatorGroup group, Evaluator<PairOfCartesians> parentEval, boolean isFirst, ReferenceFrame definedIn) {
				super(group);
				m_pairEval = parentEval;
				m_isFirst = isFirst;
				// The defining frame is wrapped as a constant interval collection, so the point is
				// reported in this one frame at every time.
				m_frame = createConstantDefinedIn(definedIn);
			}

			private SurfacePointEvaluator(SurfacePointEvaluator from, CopyContext context) {
				super(from, context);
				m_frame = context.updateReference(from.m_frame);
				m_isFirst = from.m_isFirst;
				m_pairEval = from.m_pairEval;
				updateEvaluatorReferences(context);
			}

			public TimeIntervalCollection1<ReferenceFrame> getDefinedInIntervals() {
				return m_frame;
			}

			/**
			 * Only the position order carries data; every higher order is zero. For example,
			 * numberOfOrders 2 yields [position, zero, zero], and 0 yields just the position.
			 */
			public Motion1<Cartesian> evaluate(JulianDate time, int numberOfOrders) {
				// The full pair is evaluated on every call even though only one side is kept.
				PairOfCartesians positions = m_pairEval.evaluate(time);

				// Sized numberOfOrders + 1 so index 0 holds the position and indices
				// 1..numberOfOrders hold the derivative orders.
				Cartesian[] motionOrders = new Cartesian[numberOfOrders + 1];
				for (int i = 0; i < numberOfOrders + 1; i++) {
					motionOrders[i] = new Cartesian();
				}

				for (int i = 1; i <= numberOfOrders; i++) {
					motionOrders[i] = Cartesian.getZero();
				}
				if (m_isFirst) {
					motionOrders[0] = positions.First;
				}
				else {
					motionOrders[0] = positions.Second;
				}
				return new Motion1(motionOrders);
			}

			public boolean isAvailable(JulianDate time) {
				// Availability, intervals, time variation and thread safety all come from the
				// shared pair evaluator, since it is the only input.
				return m_pairEval.isAvailable(time);
			}

			public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
				return m_pairEval.getAvailabilityIntervals(consideredIntervals);
			}

			public void updateEvaluatorReferences(CopyContext context) {
				m_pairEval = context.updateReference(m_pairEval);
			}

			public boolean getIsTimeVarying() {
				return m_pairEval.getIsTimeVarying();
			}

			public boolean getIsThreadSafe() {
				return m_pairEval.getIsThreadSafe();
			}

			@Override
			public Object clone(CopyContext context) {
				return new SurfacePointEvaluator(this, context);
			}

			@Override
			protected void dispose(boolean disposing) {
				if (disposing) {
					// Closes the pair evaluator only on explicit disposal.
					m_pairEval.close();
				}
			}

			/**
			 * Frame collection returned by getDefinedInIntervals, remapped through the context on
			 * clone.
			 */
			private TimeIntervalCollection1<ReferenceFrame> m_frame;
			private Evaluator<PairOfCartesians> m_pairEval;
			private boolean m_isFirst;
		}

		/**
		 * Parent whose inputs define both ellipsoids; read only when an evaluator is created.
		 */
		private EllipsoidSeparationPoints m_parent;
		private boolean m_isFirst;
	}
}
