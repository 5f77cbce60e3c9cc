/*
 * Finds, for two ellipsoids sized from covariances and sigma factors, the pair of surface points
 * that mark the shortest gap between them, and exposes each as a time-varying Point. The two
 * points that getSurfacePoints returns both refer back to this object. When an evaluator is
 * requested, each point builds its frame from its own center and covariance axes and asks this
 * object, through the evaluator group, for a PairEvaluator. That pair evaluator gathers sizes,
 * center displacement and relative rotation at each date and hands them to
 * Ellipsoid.ellipsoidSeparationDistance. Each point evaluator keeps only its half of the result.
 */
package agi.foundation.access.constraints;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.compatibility.ArgumentNullException;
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
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.IIsTimeVarying;
import agi.foundation.infrastructure.IThreadAware;
import agi.foundation.time.IAvailability;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import java.util.Objects;

import javax.annotation.Nonnull;

/** Computes the points on a pair of ellipsoidal error distributions which divide it into the
 * minimum separation vector.
 * @deprecated This class is deprecated.
 */
@Deprecated
@Internal
public final class EllipsoidSeparationPoints extends DefinitionalObject
{
    public EllipsoidSeparationPoints()
    {
    }

    /**
     * Copy constructor used by clone; each field goes through the copy context so a deep copy can
     * substitute copied dependencies for the originals.
     */
    private EllipsoidSeparationPoints(@Nonnull EllipsoidSeparationPoints value, @Nonnull CopyContext context)
    {
        super(value, context);
        m_firstCenterPoint = context.updateReference(value.m_firstCenterPoint);
        m_secondCenterPoint = context.updateReference(value.m_secondCenterPoint);
        m_firstCovariance = context.updateReference(value.m_firstCovariance);
        m_secondCovariance = context.updateReference(value.m_secondCovariance);
        m_firstSigmas = context.updateReference(value.m_firstSigmas);
        m_secondSigmas = context.updateReference(value.m_secondSigmas);
    }

    public Object clone(CopyContext context)
    {
        return new EllipsoidSeparationPoints(this, context);
    }

    /** @exclude */
    protected final boolean checkForSameDefinition(DefinitionalObject other)
    {
        // Two instances define the same thing only when all six properties match by definition;
        // any other type, including null, gives false.
        EllipsoidSeparationPoints o = other instanceof EllipsoidSeparationPoints ? (EllipsoidSeparationPoints)other : null;
        return o != null
            && areSameDefinition(this.m_firstCenterPoint, o.m_firstCenterPoint)
            && areSameDefinition(this.m_secondCenterPoint, o.m_secondCenterPoint)
            && areSameDefinition(this.m_firstCovariance, o.m_firstCovariance)
            && areSameDefinition(this.m_secondCovariance, o.m_secondCovariance)
            && areSameDefinition(this.m_firstSigmas, o.m_firstSigmas)
            && areSameDefinition(this.m_secondSigmas, o.m_secondSigmas);
    }

    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // Combines a fixed seed, the base hash and the definition hash of the same six fields that
        // checkForSameDefinition compares, so equal definitions hash alike.
        return HashCode.combine(
            912895672,
            super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getDefinitionHashCode(m_firstCenterPoint),
            DefinitionalObject.getDefinitionHashCode(m_secondCenterPoint),
            DefinitionalObject.getDefinitionHashCode(m_firstCovariance),
            DefinitionalObject.getDefinitionHashCode(m_secondCovariance),
            DefinitionalObject.getDefinitionHashCode(m_firstSigmas),
            DefinitionalObject.getDefinitionHashCode(m_secondSigmas)
        );
    }

    /** @exclude */
    public void enumerateDependencies(DependencyEnumerator dependencies)
    {
        // Reports every property as a dependency so that tools walking the definition graph reach
        // the centers, covariances and sigma factors.
        super.enumerateDependencies(dependencies);
        dependencies.enumerateAnyObject(m_firstCenterPoint);
        dependencies.enumerateAnyObject(m_secondCenterPoint);
        dependencies.enumerateAnyObject(m_firstCovariance);
        dependencies.enumerateAnyObject(m_secondCovariance);
        dependencies.enumerateAnyObject(m_firstSigmas);
        dependencies.enumerateAnyObject(m_secondSigmas);
    }

    /**
     * Center of the first ellipsoid; the separation vector is measured from this point toward the
     * second center.
     */
    private Point m_firstCenterPoint;

    /** The center of the reference ellipsoid. */
    public final Point getFirstCenterPoint()
    {
        return m_firstCenterPoint;
    }
    /** The center of the reference ellipsoid. */
    public final void setFirstCenterPoint(Point value)
    {
        // Once this object is frozen, the setter throws instead of changing the definition.
        throwIfFrozen();
        m_firstCenterPoint = value;
    }

    private Point m_secondCenterPoint;

    /** The center of the object ellipsoid. */
    public final Point getSecondCenterPoint()
    {
        return m_secondCenterPoint;
    }
    /** The center of the object ellipsoid. */
    public final void setSecondCenterPoint(Point value)
    {
        throwIfFrozen();
        m_secondCenterPoint = value;
    }

    /**
     * Supplies both the orientation axes, which become the frame for the first point and for the
     * displacement vector, and the ellipsoid size for the first sigma factor.
     */
    private DynamicCovariance3By3 m_firstCovariance;

    /** The covariance of the reference ellipsoid. */
    public final DynamicCovariance3By3 getFirstCovariance()
    {
        return m_firstCovariance;
    }
    /** The covariance of the reference ellipsoid. */
    public final void setFirstCovariance(DynamicCovariance3By3 value)
    {
        throwIfFrozen();
        m_firstCovariance = value;
    }

    /**
     * Its orientation axes are the target of the rotation from the first covariance frame and the
     * frame of the second point.
     */
    private DynamicCovariance3By3 m_secondCovariance;

    /** The covariance of the object ellipsoid. */
    public final DynamicCovariance3By3 getSecondCovariance()
    {
        return m_secondCovariance;
    }
    /** The covariance of the object ellipsoid. */
    public final void setSecondCovariance(DynamicCovariance3By3 value)
    {
        throwIfFrozen();
        m_secondCovariance = value;
    }

    /**
     * Passed with the first covariance to getEllipsoidSizeEvaluator to scale the first ellipsoid.
     */
    private Scalar m_firstSigmas;

    /** The 1D sigma factor of the reference ellipsoid. */
    public final Scalar getFirstSigmaFactor()
    {
        return m_firstSigmas;
    }
    /** The 1D sigma factor of the reference ellipsoid. */
    public final void setFirstSigmaFactor(Scalar value)
    {
        throwIfFrozen();
        m_firstSigmas = value;
    }

    /**
     * Passed with the second covariance to getEllipsoidSizeEvaluator to scale the second
     * ellipsoid.
     */
    private Scalar m_secondSigmas;

    /** The 1D sigma factor of the object ellipsoid. */
    public final Scalar getSecondSigmaFactor()
    {
        return m_secondSigmas;
    }
    /** The 1D sigma factor of the object ellipsoid. */
    public final void setSecondSigmaFactor(Scalar value)
    {
        throwIfFrozen();
        m_secondSigmas = value;
    }

    /** Returns points on the surfaces of each ellipsoid.
        The resulting points are points on the surfaces of each ellipsoid which share a line with the shortest vector
        as measured by intersecting rays from the center of the ellipsoid out to the surface. The resulting points are
        defined relative to the point's respective covariance frame.
     */
    public final void getSurfacePoints(@Nonnull Point[] firstPoint, @Nonnull Point[] secondPoint)
    {
        // Results come back through single-element out arrays, so callers must pass arrays of
        // length at least one; only index 0 is written. The points read this object's properties
        // only when their evaluators are created, so properties set after this call still apply.
        firstPoint[0] = new PointOnSurface(this, true);
        secondPoint[0] = new PointOnSurface(this, false);
    }

    @Nonnull
    private agi.foundation.Evaluator<PairOfCartesians> getEvaluator(@Nonnull EvaluatorGroup group)
    {
        // The evaluator is requested through the group with a callback naming this object and
        // createEvaluator, rather than by calling createEvaluator directly.
        EvaluatorGroup.Callback0<agi.foundation.Evaluator<PairOfCartesians>> getEvaluatorCallback = new EvaluatorGroup.Callback0<agi.foundation.Evaluator<PairOfCartesians>>(this, "createEvaluator", EvaluatorGroup.class)
        {
            public agi.foundation.Evaluator<PairOfCartesians> invoke(EvaluatorGroup group)
            {
                return createEvaluator(group);
            }
        };
        return group.createEvaluator(getEvaluatorCallback);
    }

    @Nonnull
    private agi.foundation.Evaluator<PairOfCartesians> createEvaluator(@Nonnull EvaluatorGroup group)
    {
        // All six properties must be set before this runs, since both covariances are dereferenced
        // here. The displacement runs from the first center to the second and is observed in the
        // first covariance's axes, so it shares a frame with the first ellipsoid.
        VectorEvaluator vectorTrueDispEvaluator = GeometryTransformer.observeVector(new VectorTrueDisplacement(m_firstCenterPoint, m_secondCenterPoint), m_firstCovariance.getOrientationAxes());
        MotionEvaluator1<Cartesian> firstSizeEvaluator = m_firstCovariance.getEllipsoidSizeEvaluator(m_firstSigmas, group);
        MotionEvaluator1<Cartesian> secondSizeEvaluator = m_secondCovariance.getEllipsoidSizeEvaluator(m_secondSigmas, group);
        // The rotation goes from the first covariance axes to the second, which lets the
        // separation routine place the second ellipsoid relative to the first.
        AxesEvaluator rotationEvaluator = GeometryTransformer.getAxesTransformation(m_firstCovariance.getOrientationAxes(), m_secondCovariance.getOrientationAxes());
        return new PairEvaluator(group, vectorTrueDispEvaluator, firstSizeEvaluator, secondSizeEvaluator, rotationEvaluator);
    }

    /**
     * Holds the two surface points produced at one date: First on the first ellipsoid, Second on
     * the second.
     */
    private static final class PairOfCartesians implements ValueType, ICloneable
    {
        @Nonnull
        @SuppressWarnings("fieldmayberead")
        public Cartesian First = new Cartesian();
        @Nonnull
        @SuppressWarnings("fieldmayberead")
        public Cartesian Second = new Cartesian();

        public PairOfCartesians()
        {
        }

        @Nonnull
        public final PairOfCartesians clone()
        {
            try
            {
                // Object.clone copies the two field references without copying the Cartesians; the
                // checked exception is turned into an AssertionError.
                return (PairOfCartesians)super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                throw new AssertionError();
            }
        }

        public boolean equals(Object obj)
        {
            if (obj == this)
                return true;

            if (!(obj instanceof PairOfCartesians))
                return false;

            PairOfCartesians other = (PairOfCartesians)obj;
            // Each field is compared with equalsType, and a null field matches only a null field.
            return (First == null ? other.First == null : First.equalsType(other.First))
                    && (Second == null ? other.Second == null : Second.equalsType(other.Second));
        }

        public int hashCode()
        {
            // Combines both fields with the usual 17 and 31 multipliers; Objects.hashCode maps a
            // null field to zero.
            int hashCode = 17;
            hashCode = 31 * hashCode + Objects.hashCode(First);
            hashCode = 31 * hashCode + Objects.hashCode(Second);
            return hashCode;
        }
    }

    /**
     * Evaluates the separation points at a date from four child evaluators, which it owns and
     * closes on dispose.
     */
    private static final class PairEvaluator extends agi.foundation.Evaluator<PairOfCartesians>
    {
        private VectorEvaluator m_centerDisplacementEvaluator;
        private MotionEvaluator1<Cartesian> m_firstSizeEvaluator;
        private MotionEvaluator1<Cartesian> m_secondSizeEvaluator;
        private AxesEvaluator m_firstToSecondRotationEvaluator;
        private boolean m_isDisposed;

        public PairEvaluator(@Nonnull EvaluatorGroup group, @Nonnull VectorEvaluator centerDisplacementEvaluator, @Nonnull MotionEvaluator1<Cartesian> firstSizeEvaluator, @Nonnull MotionEvaluator1<Cartesian> secondSizeEvaluator, @Nonnull AxesEvaluator firstToSecondRotationEvaluator)
        {
            super(group);
            // The base constructor runs first, then each child is checked, and the first null one
            // throws ArgumentNullException naming that argument.
            if (centerDisplacementEvaluator == null)
                throw new ArgumentNullException("centerDisplacementEvaluator");
            if (firstSizeEvaluator == null)
                throw new ArgumentNullException("firstSizeEvaluator");
            if (secondSizeEvaluator == null)
                throw new ArgumentNullException("secondSizeEvaluator");
            if (firstToSecondRotationEvaluator == null)
                throw new ArgumentNullException("firstToSecondRotationEvaluator");

            m_centerDisplacementEvaluator = centerDisplacementEvaluator;
            m_firstSizeEvaluator = firstSizeEvaluator;
            m_secondSizeEvaluator = secondSizeEvaluator;
            m_firstToSecondRotationEvaluator = firstToSecondRotationEvaluator;
        }

        private PairEvaluator(@Nonnull PairEvaluator value, @Nonnull CopyContext context)
        {
            super(value, context);
            // Fields are copied first and then remapped by updateEvaluatorReferences, so a copy
            // can point at copied child evaluators.
            m_centerDisplacementEvaluator = value.m_centerDisplacementEvaluator;
            m_firstSizeEvaluator = value.m_firstSizeEvaluator;
            m_secondSizeEvaluator = value.m_secondSizeEvaluator;
            m_firstToSecondRotationEvaluator = value.m_firstToSecondRotationEvaluator;
            updateEvaluatorReferences(context);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context)
        {
            m_centerDisplacementEvaluator = context.updateReference(m_centerDisplacementEvaluator);
            m_firstSizeEvaluator = context.updateReference(m_firstSizeEvaluator);
            m_secondSizeEvaluator = context.updateReference(m_secondSizeEvaluator);
            m_firstToSecondRotationEvaluator = context.updateReference(m_firstToSecondRotationEvaluator);
        }

        @Override
        public Object clone(CopyContext context)
        {
            return new PairEvaluator(this, context);
        }

        /** @exclude */
        protected void dispose(boolean disposing)
        {
            // The flag makes a second dispose a no-op, and children are closed only on an explicit
            // dispose, not on a finalizer-style call with disposing false.
            if (!m_isDisposed && disposing)
            {
                m_isDisposed = true;
                m_centerDisplacementEvaluator.close();
                m_firstSizeEvaluator.close();
                m_secondSizeEvaluator.close();
                m_firstToSecondRotationEvaluator.close();
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals)
        {
            // The pair is available only where all four children are; the helper combines their
            // intervals within those considered.
            return EvaluatorHelper.getAvailabilityIntervals(consideredIntervals, new IAvailability[]{m_centerDisplacementEvaluator, m_firstSizeEvaluator, m_secondSizeEvaluator, m_firstToSecondRotationEvaluator});
        }

        /** Gets whether the evaluator can be evaluated at the specified time.
         */
        @Override
        public boolean isAvailable(@Nonnull JulianDate date)
        {
            return EvaluatorHelper.allEvaluatorsAreAvailable(date, new IAvailability[]{m_centerDisplacementEvaluator, m_firstSizeEvaluator, m_secondSizeEvaluator, m_firstToSecondRotationEvaluator});
        }

        public boolean getIsTimeVarying()
        {
            // Time-varying if any child is, because a change in any input can move the points.
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(new IIsTimeVarying[]{m_centerDisplacementEvaluator, m_firstSizeEvaluator, m_secondSizeEvaluator, m_firstToSecondRotationEvaluator});
        }

        public boolean getIsThreadSafe()
        {
            // Thread-safe only if every child is thread-safe, since evaluate calls all four.
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(new IThreadAware[]{m_centerDisplacementEvaluator, m_firstSizeEvaluator, m_secondSizeEvaluator, m_firstToSecondRotationEvaluator});
        }

        @Nonnull
        public PairOfCartesians evaluate(@Nonnull JulianDate date)
        {
            // Sizes are evaluated per date, so the ellipsoids can grow or shrink as the covariance
            // changes.
            Cartesian firstSize = m_firstSizeEvaluator.evaluate(date);
            Ellipsoid firstEllipsoid = new Ellipsoid(firstSize);
            Cartesian secondSize = m_secondSizeEvaluator.evaluate(date);
            Ellipsoid secondEllipsoid = new Ellipsoid(secondSize);
            Cartesian centerDisplacement = m_centerDisplacementEvaluator.evaluate(date);
            UnitQuaternion rotation = m_firstToSecondRotationEvaluator.evaluate(date);
            // The quaternion is turned into a matrix because the separation routine takes a
            // Matrix3By3.
            Matrix3By3 firstToSecondRotationMatrix = new Matrix3By3(rotation);
            // Single-element arrays act as out parameters for ellipsoidSeparationDistance; its
            // distance return value is not kept, only the two points.
            Cartesian[] firstPoint = new Cartesian[]{null};
            Cartesian[] secondPoint = new Cartesian[]{null};
            firstEllipsoid.ellipsoidSeparationDistance(secondEllipsoid, centerDisplacement, firstToSecondRotationMatrix, firstPoint, secondPoint);
            // A fresh pair is built on each call, so results from different dates never share an
            // instance.
            PairOfCartesians result = new PairOfCartesians();
            result.First = firstPoint[0];
            result.Second = secondPoint[0];
            return result;
        }
    }

    /**
     * A point that is one side of the separation pair; m_isFirst picks which ellipsoid and which
     * half of the pair it reports.
     */
    private static final class PointOnSurface extends Point
    {
        private EllipsoidSeparationPoints m_parent;
        private boolean m_isFirst;

        public PointOnSurface(EllipsoidSeparationPoints parent, boolean isFirst)
        {
            m_parent = parent;
            m_isFirst = isFirst;
        }

        private PointOnSurface(@Nonnull PointOnSurface value, @Nonnull CopyContext context)
        {
            super(value, context);
            // The parent reference goes through the copy context, so a copied point follows a
            // copied parent when the context provides one.
            m_parent = context.updateReference(value.m_parent);
            m_isFirst = value.m_isFirst;
        }

        public Object clone(CopyContext context)
        {
            return new PointOnSurface(this, context);
        }

        /** @exclude */
        protected final boolean checkForSameDefinition(Point other)
        {
            PointOnSurface o = other instanceof PointOnSurface ? (PointOnSurface)other : null;
            // Two points from the same parent differ only by the flag, so the first and second
            // points never count as the same definition.
            return o != null
                && areSameDefinition(this.m_parent, o.m_parent)
                && areSameDefinition(this.m_isFirst, o.m_isFirst);
        }

        @Override
        protected int computeCurrentDefinitionHashCode()
        {
            return HashCode.combine(
                927591982,
                super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getDefinitionHashCode(m_parent),
                getDefinitionHashCode(m_isFirst)
            );
        }

        /** @exclude */
        public void enumerateDependencies(DependencyEnumerator dependencies)
        {
            super.enumerateDependencies(dependencies);
            dependencies.enumerateAnyObject(m_parent);
        }

        public PointEvaluator getEvaluator(EvaluatorGroup group)
        {
            // A null group is rejected before any evaluator work begins.
            if (group == null)
                throw new ArgumentNullException("group");

            EvaluatorGroup.Callback0<PointEvaluator> getEvaluatorCallback = new EvaluatorGroup.Callback0<PointEvaluator>(this, "createEvaluator", EvaluatorGroup.class)
            {
                public PointEvaluator invoke(EvaluatorGroup g)
                {
                    return createEvaluator(g);
                }
            };

            return group.createEvaluator(getEvaluatorCallback);
        }

        @Nonnull
        private PointEvaluator createEvaluator(@Nonnull EvaluatorGroup group)
        {
            ReferenceFrame referenceFrame;
            // The frame is centered on this point's ellipsoid center and oriented by its
            // covariance axes, matching the frame in which the separation routine reports that
            // ellipsoid's point.
            if (m_isFirst)
                referenceFrame = new ReferenceFrame(m_parent.getFirstCenterPoint(), m_parent.getFirstCovariance().getOrientationAxes());
            else
                referenceFrame = new ReferenceFrame(m_parent.getSecondCenterPoint(), m_parent.getSecondCovariance().getOrientationAxes());
            // Both points request the parent's pair evaluator from the same group, and each keeps
            // only its own half of the result.
            agi.foundation.Evaluator<PairOfCartesians> parentEvaluator = m_parent.getEvaluator(group);
            return new Evaluator(group, parentEvaluator, m_isFirst, referenceFrame);
        }

        /**
         * Adapts the pair evaluator into a PointEvaluator for one side, with its own frame and
         * flag.
         */
        private static final class Evaluator extends PointEvaluator
        {
            @Nonnull
            private agi.foundation.Evaluator<PairOfCartesians> m_pairEvaluator;
            private ReferenceFrame m_frame;
            private boolean m_isFirst;
            private boolean m_isDisposed;

            public Evaluator(@Nonnull EvaluatorGroup group, @Nonnull agi.foundation.Evaluator<PairOfCartesians> pairEvaluator, boolean isFirst, ReferenceFrame frame)
            {
                super(group);

                if (pairEvaluator == null)
                    throw new ArgumentNullException("pairEvaluator");

                m_pairEvaluator = pairEvaluator;
                m_isFirst = isFirst;
                m_frame = frame;
            }

            private Evaluator(@Nonnull Evaluator value, @Nonnull CopyContext context)
            {
                super(value, context);
                // The frame goes through the copy context, while the pair evaluator is remapped
                // afterwards by updateEvaluatorReferences.
                m_frame = context.updateReference(value.m_frame);
                m_isFirst = value.m_isFirst;
                m_pairEvaluator = value.m_pairEvaluator;
                updateEvaluatorReferences(context);
            }

            public void updateEvaluatorReferences(CopyContext context)
            {
                m_pairEvaluator = context.updateReference(m_pairEvaluator);
            }

            public Object clone(CopyContext context)
            {
                return new Evaluator(this, context);
            }

            /** @exclude */
            protected void dispose(boolean disposing)
            {
                // Closes the pair evaluator at most once, and only on an explicit dispose.
                if (!m_isDisposed && disposing)
                {
                    m_isDisposed = true;
                    m_pairEvaluator.close();
                }
            }

            /**
             * Availability, time variation and thread safety all come straight from the pair
             * evaluator, since it is the only source of values.
             */
            public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals)
            {
                return m_pairEvaluator.getAvailabilityIntervals(consideredIntervals);
            }

            public boolean isAvailable(@Nonnull JulianDate date)
            {
                return m_pairEvaluator.isAvailable(date);
            }

            public boolean getIsTimeVarying()
            {
                return m_pairEvaluator.getIsTimeVarying();
            }

            public boolean getIsThreadSafe()
            {
                return m_pairEvaluator.getIsThreadSafe();
            }

            public TimeIntervalCollection1<ReferenceFrame> getDefinedInIntervals()
            {
                // The frame never changes over time, so a constant defined-in collection is used
                // and consumers read positions relative to that frame.
                return createConstantDefinedIn(m_frame);
            }

            @Nonnull
            public Motion1<Cartesian> evaluate(@Nonnull JulianDate date, int numberOfDerivatives)
            {
                PairOfCartesians pairOfCartesians = m_pairEvaluator.evaluate(date);
                // The array holds the position followed by numberOfDerivatives derivatives; for
                // example, numberOfDerivatives equal to 2 gives length 3.
                Cartesian[] positions = new Cartesian[numberOfDerivatives + 1];
                for (int i = 0; i < numberOfDerivatives + 1; ++i)
                    positions[i] = new Cartesian();
                // Each derivative slot is set to zero, so with 2 derivatives the result is [point,
                // zero, zero], whatever the pair does over time.
                for (int i = 1; i <= numberOfDerivatives; ++i)
                    positions[i] = Cartesian.getZero();
                // Only the position slot takes the computed point, chosen by the flag set when
                // getSurfacePoints built this point.
                if (m_isFirst)
                    positions[0] = pairOfCartesians.First;
                else
                    positions[0] = pairOfCartesians.Second;

                return new Motion1<Cartesian>(positions);
            }
        }
    }
}
