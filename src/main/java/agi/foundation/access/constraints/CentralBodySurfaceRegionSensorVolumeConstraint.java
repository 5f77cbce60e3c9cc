package agi.foundation.access.constraints;

import agi.foundation.ComponentLibrary;
import agi.foundation.Evaluator;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IServiceProvider;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.ServiceNotAvailableException;
import agi.foundation.Trig;
import agi.foundation.TypeLiteral;
import agi.foundation.access.AccessConstraint;
import agi.foundation.access.AccessConstraintEvaluator;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.ILinkConstraint;
import agi.foundation.access.ILinkService;
import agi.foundation.access.LinkRole;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ImmutableValueType;
import agi.foundation.compatibility.Stack;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.CartographicExtent;
import agi.foundation.coordinates.KinematicTransformation;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.coordinates.UnitSpherical;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.IKinematicStateService;
import agi.foundation.geometry.PointCentralBodyProjection;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.ReferenceFrameEvaluator;
import agi.foundation.geometry.Scalar;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.geometry.VectorFixed;
import agi.foundation.geometry.shapes.ComplexConic;
import agi.foundation.geometry.shapes.Curve;
import agi.foundation.geometry.shapes.CustomSensorPattern;
import agi.foundation.geometry.shapes.DynamicSensorFieldOfViewEvaluator;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidGeodesic;
import agi.foundation.geometry.shapes.EllipsoidSurfaceRegion;
import agi.foundation.geometry.shapes.EnclosureDescription;
import agi.foundation.geometry.shapes.EnclosureDescriptionCollection;
import agi.foundation.geometry.shapes.IDynamicFieldOfViewService;
import agi.foundation.geometry.shapes.IFieldOfViewService;
import agi.foundation.geometry.shapes.RectangularPyramid;
import agi.foundation.geometry.shapes.SensorFieldOfView;
import agi.foundation.geometry.shapes.SensorProjection;
import agi.foundation.geometry.shapes.SensorProjectionBoundary;
import agi.foundation.geometry.shapes.SensorProjectionOptions;
import agi.foundation.geometry.shapes.SensorSpaceProjection;
import agi.foundation.geometry.shapes.SyntheticApertureRadarVolume;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.IIsTimeVarying;
import agi.foundation.infrastructure.IThreadAware;
import agi.foundation.infrastructure.ServiceHelper;
import agi.foundation.platforms.ICentralBodySurfaceRegionService;
import agi.foundation.time.IAvailability;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Specifies a constraint that is satisfied when a region on the surface of a central body is inside a
 * sensor field of view. The payload at the constrained link end (see {@link #setConstrainedLinkEnd}) must provide an
 * {@link ICentralBodySurfaceRegionService}; the payload at the other end provides the sensor field of view.
 */
public class CentralBodySurfaceRegionSensorVolumeConstraint extends AccessConstraint
        implements ILinkConstraint {

    /**
     * Sphere enclosing the sampled region boundary, as built by calculateRegionBoundingSphere.
     * Besides center and radius it caches two values. One is whether the center is the body
     * origin, which switches off the shadow-cone setup and the obstruction test. The other is the
     * square of the distance from the origin to the sphere point farthest from it, which the
     * boresight-away shortcut compares against the sensor's squared distance.
     */
    private static final class BoundingSphere implements ImmutableValueType {

        /**
         * Leaves a zero center and radius; the evaluator uses it as a field initializer value,
         * which both evaluator constructors overwrite.
         */
        public BoundingSphere() {
        }

        public BoundingSphere(
                @Nonnull Cartesian center,
                double radius) {
            m_center = center;
            m_radius = radius;
            m_centerIsZero = Cartesian.equals(m_center, Cartesian.getZero());
            // Top is the center distance plus the radius, the farthest any sphere point can be
            // from the body origin. For example, a center 10 from the origin with radius 2 gives
            // top 12 and topSquared 144, so a sensor whose squared distance is at least 144 cannot
            // be inside the sphere.
            final double top = m_center.getMagnitude() + m_radius;
            m_topSquared = top * top;
        }

        @Nonnull
        public final Cartesian getCenter() {
            return m_center;
        }

        public final double getRadius() {
            return m_radius;
        }

        public final boolean getCenterIsZero() {
            return m_centerIsZero;
        }

        public final double getTopSquared() {
            return m_topSquared;
        }

        @Nonnull
        private Cartesian m_center = new Cartesian();
        private double m_radius;
        private double m_topSquared;
        private boolean m_centerIsZero;

        /**
         * Compares every field, the doubles through Double.compare, so two NaN radii count as
         * equal while 0.0 and -0.0 do not.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (!(obj instanceof BoundingSphere)) {
                return false;
            }

            BoundingSphere boundingSphere = (BoundingSphere)obj;

            return (m_center == null ? boundingSphere.m_center == null : m_center.equalsType(boundingSphere.m_center)) &&
                Double.compare(m_radius, boundingSphere.m_radius) == 0 &&
                Double.compare(m_topSquared, boundingSphere.m_topSquared) == 0 &&
                m_centerIsZero == boundingSphere.m_centerIsZero;
        }

        /**
         * Combines the same four fields that equals compares, using the 17/31 multiply-and-add
         * scheme.
         */
        @Override
        public int hashCode() {
            int hash = 17;

            hash = hash * 31 + Objects.hashCode(m_center);
            hash = hash * 31 + Double.hashCode(m_radius);
            hash = hash * 31 + Double.hashCode(m_topSquared);
            hash = hash * 31 + Boolean.hashCode(m_centerIsZero);

            return hash;
        }
    }

    /**
     * Right circular cone about the sensor's +Z axis that bounds its field of view. The sine and
     * cosine of the half-angle, and their squares, are cached once because the distance and
     * containment tests use them on every evaluation. A half-angle above pi/2 gives a negative
     * cosine, which is what sends a sensor to the obtuse-cone formulas.
     */
    private static final class BoundingCone implements ImmutableValueType {

        public BoundingCone() {
        }

        public BoundingCone(
                double halfAngle) {

            m_halfAngle = halfAngle;
            // Example: a half-angle of pi/6 caches cosine 0.866, cosine squared 0.75, sine 0.5 and
            // sine squared 0.25.
            m_cosineHalfAngle = Math.cos(m_halfAngle);
            m_cosineHalfAngleSquared = m_cosineHalfAngle * m_cosineHalfAngle;
            m_sineHalfAngle = Math.sin(m_halfAngle);
            m_sineHalfAngleSquared = m_sineHalfAngle * m_sineHalfAngle;
        }

        public final double getHalfAngle() {
            return m_halfAngle;
        }

        public final double getSineHalfAngle() {
            return m_sineHalfAngle;
        }

        public final double getSineHalfAngleSquared() {
            return m_sineHalfAngleSquared;
        }

        public final double getCosineHalfAngle() {
            return m_cosineHalfAngle;
        }

        public final double getCosineHalfAngleSquared() {
            return m_cosineHalfAngleSquared;
        }

        private double m_halfAngle;
        private double m_cosineHalfAngle;
        private double m_cosineHalfAngleSquared;
        private double m_sineHalfAngle;
        private double m_sineHalfAngleSquared;

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (!(obj instanceof BoundingCone)) {
                return false;
            }

            BoundingCone boundingCone = (BoundingCone)obj;

            return Double.compare(m_halfAngle, boundingCone.m_halfAngle) == 0 &&
                Double.compare(m_cosineHalfAngle, boundingCone.m_cosineHalfAngle) == 0 &&
                Double.compare(m_cosineHalfAngleSquared, boundingCone.m_cosineHalfAngleSquared) == 0 &&
                Double.compare(m_sineHalfAngle, boundingCone.m_sineHalfAngle) == 0 &&
                Double.compare(m_sineHalfAngleSquared, boundingCone.m_sineHalfAngleSquared) == 0;
        }

        @Override
        public int hashCode() {
            int hash = 17;

            hash = hash * 31 + Double.hashCode(m_halfAngle);
            hash = hash * 31 + Double.hashCode(m_cosineHalfAngle);
            hash = hash * 31 + Double.hashCode(m_cosineHalfAngleSquared);
            hash = hash * 31 + Double.hashCode(m_sineHalfAngle);
            hash = hash * 31 + Double.hashCode(m_sineHalfAngleSquared);

            return hash;
        }
    }

    /**
     * Base for the three evaluators. It holds the region, its ellipsoid, an expanded cartographic
     * extent, the boundary sample points with their surface normals, the bounding sphere and the
     * shadow cone derived from it. It also holds four evaluators: boresight projection,
     * fixed-to-sensor frame, sensor origin and sensor tolerance. Subclasses supply the field of
     * view and chain the protected tests below in their evaluate. Each test writes into a
     * one-element metric array, so the caller can keep the best negative value across tests.
     */
    private abstract static class SurfaceRegionSensorVolumeConstraintEvaluator extends AccessConstraintEvaluator {

        protected SurfaceRegionSensorVolumeConstraintEvaluator(
                @Nonnull final EvaluatorGroup group,
                @Nonnull final EllipsoidSurfaceRegion region,
                @Nonnull final ArrayList<Cartesian> points,
                @Nonnull final PointEvaluator boresightProjectionInEllipsoidFrame,
                @Nonnull final ReferenceFrameEvaluator bodyToObserverEvaluator,
                @Nonnull final PointEvaluator observerInFixedEvaluator,
                @Nonnull final ScalarEvaluator sensorToleranceEvaluator) {

            // Java requires the super call first, so the group is passed on before any argument is
            // checked; a null argument still throws ArgumentNullException naming it.
            super(group);
            if (region == null) {
                throw new ArgumentNullException("region");
            } else if (points == null) {
                throw new ArgumentNullException("points");
            } else if (boresightProjectionInEllipsoidFrame == null) {
                throw new ArgumentNullException("boresightProjectionInEllipsoidFrame");
            } else if (bodyToObserverEvaluator == null) {
                throw new ArgumentNullException("bodyToObserverEvaluator");
            } else if (observerInFixedEvaluator == null) {
                throw new ArgumentNullException("observerInFixedEvaluator");
            } else if (sensorToleranceEvaluator == null) {
                throw new ArgumentNullException("sensorToleranceEvaluator");
            }

            m_region = region;
            m_ellipsoid = m_region.getReferenceSurface();
            // Widens the region's extent on each side by 2% of its span, and by at least 0.015
            // rad. Points outside it are then scored by calculateMetricForOutsideExtent, or
            // skipped, without calling checkPointInsideRegion.
            m_extent = createExpandedExtent(m_region, .02);

            // The sphere is built from the body-fixed boundary samples and from the region
            // centroid converted to Cartesian on the same ellipsoid.
            m_sphere = calculateRegionBoundingSphere(points, m_ellipsoid.cartographicToCartesian(m_region
                    .getCentroid()));

            // A shadow cone is set up only when the sphere is not centered at the origin;
            // otherwise these fields keep their initial values and isSphereObstructedByEllipsoid
            // never reports obstruction. Let b be the semiminor axis, m the center distance and r
            // the radius. The apex sits at distance d = m*b/(b - r) along the center direction,
            // and the half-angle has sine (b - r)/m. That sine equals both b/d and r/(d - m), so
            // the cone is tangent to the sphere of radius b about the origin and to the bounding
            // sphere.
            if (!m_sphere.getCenterIsZero()) {
                final double minorRadius = m_ellipsoid.getSemiminorAxisLength();

                double magnitude = 0.0;
                final double[] refMagnitude = new double[] { magnitude };
                final UnitCartesian centerDirection = m_sphere.getCenter().normalize(refMagnitude);
                magnitude = refMagnitude[0];
                // Example: b = 10, m = 10, r = 2 gives d = 100/8 = 12.5, which puts the apex 2.5
                // beyond the sphere center.
                final double d = magnitude * minorRadius / (minorRadius - m_sphere.getRadius());
                m_apex = UnitCartesian.multiply(d, centerDirection);

                // With those numbers the sine is 8/10 = 0.8, matching 10/12.5 and 2/2.5, so the
                // cosine squared is 0.36 and the cosine 0.6.
                m_sineObstruction = (minorRadius - m_sphere.getRadius()) / magnitude;
                m_cosineObstructionSquared = 1.0 - m_sineObstruction * m_sineObstruction;
                m_cosineObstruction = Math.sqrt(m_cosineObstructionSquared);
                // Axis of the shadow cone as a unit vector, pointing from the apex back toward the
                // body origin.
                m_unitInvertedCenter = centerDirection.invert();
                // Distance from the apex to the sphere point nearest the origin: 12.5 - 10 + 2 =
                // 4.5 in the example. Obstruction is only reported for sensors farther from the
                // apex than this.
                final double radiusAtTerminus = d - magnitude + m_sphere.getRadius();
                m_obstructionRadiusSquared = radiusAtTerminus * radiusAtTerminus;
            }

            m_points = points;
            // m_normals runs parallel to m_points: index i holds the ellipsoid surface normal at
            // boundary point i, and isRegionInSensorProjection relies on that pairing.
            m_normals = new ArrayList<UnitCartesian>(m_points.size());
            for (int i = 0; i < m_points.size(); i++) {
                m_normals.add(m_ellipsoid.surfaceNormalMotion(m_points.get(i)));
            }

            m_boresightProjectionEvaluator = boresightProjectionInEllipsoidFrame;
            m_sensorToleranceEvaluator = sensorToleranceEvaluator;
            m_bodyToObserverEvaluator = bodyToObserverEvaluator;

            m_observerInFixedEvaluator = observerInFixedEvaluator;
        }

        /**
         * The point and normal lists are rebuilt element by element so the copy owns its lists.
         * The region, ellipsoid and extent go through the copy context, and the cached sphere and
         * shadow-cone values are carried over. The four evaluator references are copied unchanged
         * here; each subclass copy constructor then remaps them by calling
         * updateEvaluatorReferences after setting its own fields.
         */
        protected SurfaceRegionSensorVolumeConstraintEvaluator(
                @Nonnull final SurfaceRegionSensorVolumeConstraintEvaluator source,
                @Nonnull CopyContext copyContext) {

            super(source, copyContext);

            m_points = new ArrayList<Cartesian>(source.m_points.size());
            m_normals = new ArrayList<UnitCartesian>(source.m_normals.size());

            for (int i = 0; i < source.m_points.size(); i++) {
                m_points.add(source.m_points.get(i));
                m_normals.add(source.m_normals.get(i));
            }

            m_boresightProjectionEvaluator = source.m_boresightProjectionEvaluator;
            m_bodyToObserverEvaluator = source.m_bodyToObserverEvaluator;
            m_observerInFixedEvaluator = source.m_observerInFixedEvaluator;
            m_region = copyContext.updateReference(source.m_region);
            m_ellipsoid = copyContext.updateReference(source.m_ellipsoid);
            m_sphere = source.m_sphere;
            m_apex = source.m_apex;
            m_sineObstruction = source.m_sineObstruction;
            m_cosineObstruction = source.m_cosineObstruction;
            m_cosineObstructionSquared = source.m_cosineObstructionSquared;
            m_unitInvertedCenter = source.m_unitInvertedCenter;
            m_obstructionRadiusSquared = source.m_obstructionRadiusSquared;
            m_extent = copyContext.updateReference(source.m_extent);
            m_sensorToleranceEvaluator = source.m_sensorToleranceEvaluator;
        }

        /**
         * Remaps the four shared evaluators through the copy context. The dynamic subclass
         * overrides this to also remap its field-of-view evaluator, and then calls this version.
         */
        @Override
        public void updateEvaluatorReferences(CopyContext copyContext) {
            m_boresightProjectionEvaluator = copyContext.updateReference(m_boresightProjectionEvaluator);
            m_bodyToObserverEvaluator = copyContext
                    .updateReference(m_bodyToObserverEvaluator);
            m_observerInFixedEvaluator = copyContext.updateReference(m_observerInFixedEvaluator);
            m_sensorToleranceEvaluator = copyContext.updateReference(m_sensorToleranceEvaluator);
        }

        /**
         * Closes the four shared evaluators once; the flag makes repeated calls do nothing, and a
         * call with disposing false never closes anything.
         */
        @Override
        protected void dispose(boolean disposing) {
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;

                m_boresightProjectionEvaluator.close();
                m_bodyToObserverEvaluator.close();
                m_observerInFixedEvaluator.close();
                m_sensorToleranceEvaluator.close();

                return;
            } else {
                return;
            }
        }

        /**
         * Delegates to EvaluatorHelper with the four shared evaluators, listed in the same order
         * as in the isAvailable, time-varying and thread-safety queries. The dynamic subclass adds
         * its field-of-view evaluator on top of each of these.
         */
        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return EvaluatorHelper.getAvailabilityIntervals(
                consideredIntervals, 
                new IAvailability[] {
                    m_observerInFixedEvaluator, 
                    m_boresightProjectionEvaluator, 
                    m_bodyToObserverEvaluator, 
                    m_sensorToleranceEvaluator });
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate julianDate) {
            return EvaluatorHelper.allEvaluatorsAreAvailable(
                julianDate, 
                new IAvailability[] {
                    m_observerInFixedEvaluator, 
                    m_boresightProjectionEvaluator, 
                    m_bodyToObserverEvaluator, 
                    m_sensorToleranceEvaluator });
        }

        @Override
        public boolean getIsTimeVarying() {
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(
                new IIsTimeVarying[] {
                    m_observerInFixedEvaluator, 
                    m_boresightProjectionEvaluator, 
                    m_bodyToObserverEvaluator, 
                    m_sensorToleranceEvaluator });
        }

        @Override
        public boolean getIsThreadSafe() {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(
                new IThreadAware[] {
                    m_observerInFixedEvaluator, 
                    m_boresightProjectionEvaluator, 
                    m_bodyToObserverEvaluator, 
                    m_sensorToleranceEvaluator });
        }

        /**
         * Bounding sphere built in the constructor. Subclasses read its center and radius for the
         * cone tests and its topSquared for the boresight-away shortcut.
         */
        @Nonnull
        protected final BoundingSphere getSphere() {
            return m_sphere;
        }

        @Nonnull
        protected final Cartesian getSensorOriginInFixed(@Nonnull final JulianDate julianDate) {
            return m_observerInFixedEvaluator.evaluate(julianDate);
        }

        /**
         * Transformation from the body-fixed frame to the sensor frame at the given time. Its
         * transform maps body-fixed points into sensor coordinates, and the rotation of its
         * inverse turns the sensor +Z into the body-fixed boresight.
         */
        @Nonnull
        protected final KinematicTransformation getFixedToSensorTransformation(@Nonnull final JulianDate julianDate) {
            return m_bodyToObserverEvaluator.evaluate(julianDate);
        }

        /**
         * Wraps the scalar from evaluate(JulianDate) in a Motion1 holding only the value, whatever
         * degree is requested, so no derivatives are supplied.
         */
        @Override
        @Nonnull
        public Motion1<Double> evaluate(@Nonnull final JulianDate julianDate, int degree) {
            return new Motion1<Double>(new Double[] { evaluate(julianDate) });
        }

        /**
         * Returns true and writes a negative metric when the sensor origin lies inside the shadow
         * cone set up by the constructor and farther from its apex than the sphere's side nearest
         * the origin. Otherwise it returns false and leaves metric untouched. It is always false
         * when the sphere is centered at the origin.
         */
        protected final boolean isSphereObstructedByEllipsoid(
                @Nonnull final Cartesian sensorOriginInFixed,
                @Nonnull final double[] metric) {

            // See whether the bounding sphere is hidden behind the ellipsoid as seen from the sensor origin.

            if (!m_sphere.getCenterIsZero()) {
                // vector runs from the cone apex to the sensor origin; dot is its component along
                // the cone axis, toward the body origin.
                final Cartesian vector = Cartesian.subtract(sensorOriginInFixed, m_apex);
                final double dot = vector.dot(Cartesian.toCartesian(m_unitInvertedCenter));
                final double magnitudeSquared = vector.getMagnitudeSquared();
                final double dotSquared = dot * dot;
                // The three conditions are: the sensor is on the body side of the apex; it is more
                // than the terminus distance (4.5 in the constructor example) from the apex; and
                // its angle from the axis is below the shadow-cone half-angle. The last follows
                // because dot^2 > |v|^2 cos^2 with dot > 0 means cos(angle) > cos(halfAngle).
                if (dot > 0.0 && magnitudeSquared > m_obstructionRadiusSquared &&
                    dotSquared > magnitudeSquared * m_cosineObstructionSquared) {
                    // The sphere is obstructed, so calculate the metric. We do not need to look any further.
                    metric[0] = Math.sqrt(magnitudeSquared - dotSquared) * m_cosineObstruction -
                        dot * m_sineObstruction;
                    // The metric is the signed distance from the sensor to the shadow-cone
                    // surface: the perpendicular part times the cosine, minus the axial part times
                    // the sine. It is negative inside the cone; for example, a sensor on the axis
                    // 10 from the apex, with sine 0.8, gives -8.
                    return true;
                }
            }

            return false;
        }

        protected final boolean isRegionInSensorProjection(
                @Nonnull final KinematicTransformation fixedToSensor,
                final EnclosureDescriptionCollection enclosureDescriptions,
                @Nonnull final Cartesian sensorOriginInFixed,
                @Nonnull final UnitCartesian boresightOfSensorInFixed,
                @Nonnull final BoundingCone cone,
                @Nonnull final double[] metric) {

            // Only boundary points whose surface normal faces the sensor origin and which lie within the bounding
            // cone of the sensor are checked against the sensor enclosure descriptions. Ellipsoid obstruction is not
            // taken into account. The metric is the largest metric of the enclosed points.
            boolean isInside = false;
            for (int i = 0; i < m_points.size(); i++) {

                final Cartesian selectedPoint = m_points.get(i);
                final Cartesian vector = Cartesian.subtract(sensorOriginInFixed, selectedPoint);
                // Skips points whose outward normal faces away from the sensor, that is, where the
                // sensor lies below the point's tangent plane.
                if (vector.dot(Cartesian.toCartesian(m_normals.get(i))) > 0.0) {
                    // vector points from the boundary point to the sensor, so -vector dot
                    // boresight is the boresight component of the sensor-to-point direction. The
                    // test keeps points whose angle from the boresight is below the bounding-cone
                    // half-angle. For example, with a half-angle of pi/6, a point 100 away passes
                    // only when that component exceeds 86.6.
                    final double dot = -vector.dot(Cartesian.toCartesian(boresightOfSensorInFixed));
                    if (dot > vector.getMagnitude() * cone.getCosineHalfAngle()) {

                        double metricOfPoint = 0.0;
                        double[] refMetricOfPoint = new double[] { metricOfPoint };
                        // The enclosure functions receive the point in sensor coordinates, not
                        // body-fixed ones.
                        final boolean isPointInRegion = sensorEnclosesPoint(enclosureDescriptions, fixedToSensor
                                .transform(selectedPoint), refMetricOfPoint);
                        metricOfPoint = refMetricOfPoint[0];
                        // Only enclosed points raise the metric, so the result is the largest
                        // non-negative enclosure margin. Points that fail any enclosure
                        // description leave metric alone, and this test never sets metricImproved.
                        if (isPointInRegion) {
                            isInside = true;
                            if (metricOfPoint > metric[0]) {
                                metric[0] = metricOfPoint;
                            }
                        }
                    }
                }
            }

            return isInside;
        }

        /**
         * Tests whether the body point hit by the sensor boresight lies in the region, and returns
         * true with a positive metric when it does. Otherwise it may raise metric to a better
         * value of zero or below, setting metricImproved, and returns false.
         */
        protected final boolean isBoresightInRegion(
                @Nonnull final KinematicTransformation fixedToSensor,
                final SensorFieldOfView sensorFieldOfView,
                @Nonnull final JulianDate julianDate,
                double radialLimitSquared,
                @Nonnull final double[] metric,
                @Nonnull boolean[] metricImproved) {

            final Cartesian boresightOfRegionInFixed = m_boresightProjectionEvaluator.evaluate(julianDate);
            // An undefined boresight projection skips this test entirely, leaving metric and
            // metricImproved as they were.
            if (!boresightOfRegionInFixed.getIsUndefined()) {
                final Cartesian boresightOfRegionInSensor = fixedToSensor.transform(boresightOfRegionInFixed);
                // The hit point must also lie within the field-of-view radius and be enclosed by
                // the field of view, both checked in sensor coordinates.
                if (boresightOfRegionInSensor.getMagnitudeSquared() <= radialLimitSquared &&
                    sensorFieldOfView.encloses(boresightOfRegionInSensor)) {

                    final Cartographic boresightCartographic = m_ellipsoid.cartesianToCartographic(
                        boresightOfRegionInFixed);
                    double value = 0.0;
                    // Inside the expanded extent the region's own check gives the value. Outside
                    // it, calculateMetricForOutsideExtent gives a cheaper negative estimate from
                    // how far the point lies beyond the extent.
                    if (m_extent.isInsideExtent(
                        boresightCartographic.getLongitude(), 
                        boresightCartographic.getLatitude())) {
                        value = m_region.checkPointInsideRegion(boresightCartographic);
                    } else {
                        value = calculateMetricForOutsideExtent(m_ellipsoid.getSemimajorAxisLength(), 
                            m_extent, boresightCartographic);
                    }

                    // A value of exactly zero is not treated as inside; it can only improve the
                    // running metric.
                    if (value > 0.0) {
                        metric[0] = value;
                        return true;
                    } else if (value > metric[0]) {
                        metric[0] = value;
                        metricImproved[0] = true;
                    }
                }
            }

            return false;
        }

        /**
         * Samples the outline of the field of view projected onto the ellipsoid, including the
         * outlines of holes, and tests each sample against the region. Returns true with the first
         * positive region value found. Otherwise it keeps in metric the best value from samples
         * within range and extent, sets metricImproved when that raises it, and returns false.
         */
        protected final boolean isSensorProjectionInRegion(
                @Nonnull final KinematicTransformation fixedToSensor,
                final SensorFieldOfView fieldOfView,
                @Nonnull final JulianDate julianDate,
                @Nonnull final Cartesian sensorOriginInFixed,
                double radialLimitSquared,
                @Nonnull final double[] metric,
                @Nonnull final boolean[] metricImproved) {

            // The projection is rebuilt on every call from the current fixed-to-sensor
            // transformation.
            final SensorProjection sensorProjection = fieldOfView.getProjection(m_ellipsoid, fixedToSensor);

            final ArrayList<Cartographic> points = new ArrayList<Cartographic>();
            // The tolerance is read at this time; a non-positive value makes processCurve keep
            // only the initial point of each curve.
            final double tolerance = m_sensorToleranceEvaluator.evaluate(julianDate);
            for (final SensorProjectionBoundary sensorProjectionBoundary : sensorProjection.getSurfaceBoundaries()) {
                for (final Curve curve : sensorProjectionBoundary.getBoundaryCurveSegments()) {
                    processCurve(m_ellipsoid, points, curve, tolerance);
                }
                for (final SensorProjectionBoundary hole : sensorProjectionBoundary.getHoles()) {
                    for (final Curve curve : hole.getBoundaryCurveSegments()) {
                        processCurve(m_ellipsoid, points, curve, tolerance);
                    }
                }
            }

            double value;
            // Check whether any point on the boundary of the sensor projection lies inside the region.
            for (final Cartographic point : points) {
                // A sample is scored only if it lies within the field-of-view radius of the sensor
                // origin and inside the expanded extent; samples that fail either check have no
                // effect on the metric.
                if (Cartesian.subtract(m_ellipsoid.cartographicToCartesian(point), sensorOriginInFixed)
                        .getMagnitudeSquared() <= radialLimitSquared &&
                    m_extent.isInsideExtent(point.getLongitude(), point.getLatitude())) {

                    value = m_region.checkPointInsideRegion(point);

                    if (value > 0.0) {
                        metric[0] = value;
                        return true;
                    } else if (value > metric[0]) {
                        metric[0] = value;
                        metricImproved[0] = true;
                    }
                }
            }

            return false;
        }

        /**
         * Reference surface of the region; the cartographic conversions, normals and projections
         * in this evaluator all use it.
         */
        private Ellipsoid m_ellipsoid;

        @Nonnull
        private EllipsoidSurfaceRegion m_region;
        /**
         * Region extent widened by createExpandedExtent; points outside it are scored without
         * checkPointInsideRegion.
         */
        private CartographicExtent m_extent;
        /**
         * Region boundary samples in the body-fixed frame, with the duplicate closing point
         * already removed by createRegionBoundaryPoints.
         */
        @Nonnull
        private ArrayList<Cartesian> m_points;
        /**
         * Surface normals at m_points, in the same order and of the same length.
         */
        private ArrayList<UnitCartesian> m_normals;

        /**
         * The apex and the next five fields describe the shadow cone; the constructor sets them
         * only when the bounding sphere center is not the origin.
         */
        @Nonnull
        private Cartesian m_apex = new Cartesian();
        private double m_sineObstruction;
        private double m_cosineObstruction;
        private double m_cosineObstructionSquared;
        @Nonnull
        private UnitCartesian m_unitInvertedCenter = new UnitCartesian();
        private double m_obstructionRadiusSquared;

        /**
         * Replaced in the constructor by the result of calculateRegionBoundingSphere.
         */
        @Nonnull
        private BoundingSphere m_sphere = new BoundingSphere();
        @Nonnull
        private PointEvaluator m_boresightProjectionEvaluator;
        @Nonnull
        private ReferenceFrameEvaluator m_bodyToObserverEvaluator;
        @Nonnull
        private PointEvaluator m_observerInFixedEvaluator;
        @Nonnull
        private ScalarEvaluator m_sensorToleranceEvaluator;
        /**
         * Guards dispose so the four shared evaluators are closed once; the dynamic subclass keeps
         * its own separate flag.
         */
        private boolean m_isDisposed;
    }

    /**
     * Widens the extent on each side by fractionToExpandByPerSide of its longitude and latitude
     * spans, but never by less than delta. It clamps latitude at the poles, wraps longitude into
     * -pi..pi, and switches to the full longitude range when the widened span would close the
     * circle. Example with fraction 0.02: an extent with a 1.0 rad longitude span and latitudes
     * 0.2 to 0.4 grows by 0.02 in longitude and by 0.015 in latitude (delta beats 0.004), giving
     * latitudes 0.185 to 0.415.
     */
    private static CartographicExtent createExpandedExtent(
            @Nonnull final EllipsoidSurfaceRegion region,
            double fractionToExpandByPerSide) {

        // Expands the cartographic extent of the region so that it can be used to limit the calls to
        // checkPointInsideRegion.
        final CartographicExtent extent = region.computeCartographicExtent();

        final double delta = .015; // about one degree
        // An extent from exactly -pi to pi is taken as a full 2*pi span rather than passed to
        // clockwiseSpan.
        final double longitudeSpan = extent.getWestLongitude() == -Math.PI &&
            extent.getEastLongitude() == Math.PI
            ? 2 * Math.PI
            : CentralBodySurfaceRegionSensorVolumeConstraint.clockwiseSpan(
                extent.getWestLongitude(), extent.getEastLongitude());
        final double latitudeSpan = extent.getNorthLatitude() - extent.getSouthLatitude();

        final double longitudeExtentToCheck = Math.max(delta, longitudeSpan * fractionToExpandByPerSide);
        final double latitudeExtentToCheck = Math.max(delta, latitudeSpan * fractionToExpandByPerSide);

        // Latitude expansion is clamped at the poles instead of wrapped.
        final double north = Math.min(Math.PI / 2, extent.getNorthLatitude() + latitudeExtentToCheck);

        final double south = Math.max(-Math.PI / 2, extent.getSouthLatitude() - latitudeExtentToCheck);

        double west;
        double east;

        final double refEast = extent.getEastLongitude();
        final double refWest = extent.getWestLongitude();

        //makes sure we stay within bounds.
        east = Trig.negativePiToPi(refEast + longitudeExtentToCheck);
        west = Trig.negativePiToPi(refWest - longitudeExtentToCheck);

        //check to see if the expansion makes the extent wrap all the way around.
        if (longitudeSpan > (2 * Math.PI) - (2 * longitudeExtentToCheck) - .00000001) {
            // The wrap test uses the unwrapped span. For example, a span of 6.25 rad widened by
            // 0.02 per side exceeds 2*pi - 0.04 (about 6.2432), so the extent becomes the full
            // circle rather than a wrapped pair of longitudes; the 1e-8 margin absorbs rounding at
            // the threshold.
            west = -Math.PI;
            east = Math.PI;
        }

        return new CartographicExtent(west, south, east, north);
    }

    /**
     * Turns a negative small span from Trig.getSmallSpan into the equivalent eastward span by
     * adding 2*pi, so -0.5 becomes about 5.783; spans that are zero or positive pass through
     * unchanged.
     */
    private static double clockwiseSpan(double westLongitude, double eastLongitude) {
        double span = Trig.getSmallSpan(westLongitude, eastLongitude);
        if (span < 0) {
            span = (2 * Math.PI + span);
        }

        return span;
    }

    /**
     * Finds the distance of the bounding sphere from an acute cone.
     *
     * @param boresightOfCone The boresight of the cone; expected to be normalized.
     * @param cone The bounding cone.
     * @param vectorToSphereCenter The vector from the apex of the cone to the center of the sphere.
     * @param radius The radius of the sphere.
     * @return The distance, positive when the sphere is outside of the cone.
     */
    @SuppressWarnings("checkstyle:magicnumber")
    private static double sphereAcuteConeIntersectionDistance(
            @Nonnull final UnitCartesian boresightOfCone,
            @Nonnull final BoundingCone cone,
            @Nonnull final Cartesian vectorToSphereCenter,
            double radius) {

        // boresightDotRadial is the signed distance of the sphere center along the boresight from
        // the apex; a negative value means the center is behind the apex.
        final double boresightDotRadial = vectorToSphereCenter.dot(Cartesian.toCartesian(boresightOfCone));
        // The sphere center is behind the apex, within the reflected cone.
        final double boresightDotRadialSquared = boresightDotRadial * boresightDotRadial;
        // Example for a half-angle of pi/6 and radius 2: a center 10 off to the side (dot 0) gives
        // 10*0.866 - 0 - 2 = 6.66, outside. A center 10 straight ahead gives 0*0.866 - 10*0.5 - 2
        // = -7, inside.
        final double vectorMagnitudeSquared = vectorToSphereCenter.getMagnitudeSquared();
        // Behind the apex, the cone's nearest point is its apex wherever the cosine of the angle
        // from the reversed boresight is at least the half-angle's sine. That is what this squared
        // test checks, so there the distance is just the length to the center minus the radius.
        if (boresightDotRadial < 0.0 &&
            boresightDotRadialSquared >= vectorMagnitudeSquared * cone.getSineHalfAngleSquared()) {

            return Math.sqrt(vectorMagnitudeSquared) - radius;
        }

        // Distance from the sphere center to the cone surface, reduced by the radius of the sphere.
        return Math.sqrt(vectorMagnitudeSquared - boresightDotRadialSquared) * cone.getCosineHalfAngle() -
            (boresightDotRadial * cone.getSineHalfAngle()) - radius;
    }

    /**
     * Finds the distance of the bounding sphere from an obtuse cone.
     *
     * @param boresightOfCone The boresight of the cone; expected to be normalized.
     * @param cone The bounding cone.
     * @param vectorToSphereCenter The vector from the apex of the cone to the center of the sphere.
     * @param offset The distance by which the apex is moved back along the boresight.
     * @return The distance, positive when the sphere is outside of the cone.
     */
    @SuppressWarnings("checkstyle:magicnumber")
    private static double sphereObtuseConeIntersectionDistance(
            @Nonnull final UnitCartesian boresightOfCone,
            @Nonnull final BoundingCone cone,
            @Nonnull final Cartesian vectorToSphereCenter,
            double offset) {

        // Moving the apex back by offset = radius / sin(halfAngle) pushes every cone surface line
        // outward by offset*sin(halfAngle) = radius. Testing the sphere center against the shifted
        // cone is therefore the same as testing the sphere against the original cone.
        final Cartesian point = Cartesian.add(
            vectorToSphereCenter, 
            UnitCartesian.multiply(offset, boresightOfCone));
        final double magnitudeSquared = point.getMagnitudeSquared();

        final double boresightDotRadial = point.dot(Cartesian.toCartesian(boresightOfCone));
        final double boresightDotRadialSquared = boresightDotRadial * boresightDotRadial;
        // Inside the cone, at angles from the boresight of at most halfAngle - pi/2, the nearest
        // cone point is the apex, so the negated distance to the shifted apex is returned.
        if (boresightDotRadial > 0 &&
            boresightDotRadialSquared >= magnitudeSquared * cone.getSineHalfAngleSquared()) {

            return -Math.sqrt(magnitudeSquared);
        }

        // Otherwise this is the signed distance to the shifted cone surface, with a negative
        // cosine for an obtuse cone. Example for a half-angle of 2*pi/3 (sine 0.866, cosine -0.5):
        // a point 10 straight behind the shifted apex (dot -10) gives 0 + 10*0.866 = 8.66,
        // outside. A point 10 to the side gives 10*(-0.5) - 0 = -5, inside.
        return Math.sqrt(magnitudeSquared - boresightDotRadialSquared) * cone.getCosineHalfAngle() -
            boresightDotRadial * cone.getSineHalfAngle();
    }

    /**
     * Rough negative distance for a point outside the expanded extent: the larger of the latitude
     * and longitude overshoots past the extent edges, in radians, times the semimajor axis.
     * Example: latitude 0.1 rad north of the extent, with longitude inside, gives -0.1 times the
     * semimajor axis; a point inside both ranges would give 0.
     */
    private static double calculateMetricForOutsideExtent(
            double ellipsoidMajor,
            final CartographicExtent extent,
            @Nonnull final Cartographic candidate) {

        double latitudeDelta = 0.0;
        if (candidate.getLatitude() > extent.getNorthLatitude()) {
            latitudeDelta = candidate.getLatitude() - extent.getNorthLatitude();
        } else if (candidate.getLatitude() < extent.getSouthLatitude()) {
            latitudeDelta = extent.getSouthLatitude() - candidate.getLatitude();
        }

        double longitudeDelta = 0.0;
        if (candidate.getLongitude() > extent.getEastLongitude()) {
            longitudeDelta = candidate.getLongitude() - extent.getEastLongitude();
        } else if (candidate.getLongitude() < extent.getWestLongitude()) {
            longitudeDelta = extent.getWestLongitude() - candidate.getLongitude();
        }

        return -Math.max(latitudeDelta, longitudeDelta) * ellipsoidMajor;
    }

    /**
     * Scores a sensor-frame point against every enclosure description. While all values so far are
     * non-negative, metric is their minimum. At the first negative value metric becomes that
     * value, and afterwards only negatives count, keeping the one closest to zero. Example: 3 and
     * 5 return true with 3; 3, -2 and -0.5 return false with -0.5. An empty collection returns
     * true with Double.MAX_VALUE.
     */
    private static boolean sensorEnclosesPoint(
            final EnclosureDescriptionCollection enclosureDescriptions,
            @Nonnull final Cartesian selectedPoint,
            @Nonnull final double[] metric) {

        boolean enclosedByAllDescriptions = true;
        double magnitude;
        metric[0] = Double.MAX_VALUE;
        for (final EnclosureDescription ed : enclosureDescriptions) {
            magnitude = (ed.getFunction()).invoke(selectedPoint);
            if (enclosedByAllDescriptions) {
                if (magnitude < 0) {
                    enclosedByAllDescriptions = false;
                    metric[0] = magnitude;
                } else {
                    metric[0] = Math.min(magnitude, metric[0]);
                }
            } else {
                if (magnitude < 0.0) {
                    metric[0] = Math.max(magnitude, metric[0]);
                }
            }
        }

        return enclosedByAllDescriptions;
    }

    /**
     * Example: the center is 10 from the origin, the widest boundary point is 60 degrees away, and
     * no point is farther than 10 from the origin. The sphere center then moves to 10*cos(60°) = 5
     * along the center direction, and the radius is 10*sin(60°) = 8.66. With no points the angle
     * stays 0, giving radius 0 at the center itself.
     */
    @Nonnull
    private static BoundingSphere calculateRegionBoundingSphere(
            final ArrayList<Cartesian> points,
            @Nonnull final Cartesian center) {

        // The sphere is centered on the line through the region center and bounds all boundary points, using the
        // largest angle between the region center and a boundary point. If that angle exceeds 90 degrees, the
        // sphere is centered at the origin.

        double maxAngle = 0.0;
        double radius = 0.0;
        double magnitude = 0.0;
        final double[] refMagnitude = new double[] { magnitude };
        // normalize writes the center's length into refMagnitude, and maxMagnitude starts from it,
        // so the center itself counts toward the radius.
        final UnitCartesian centerDirection = center.normalize(refMagnitude);
        magnitude = refMagnitude[0];
        double maxMagnitude = magnitude;
        for (final Cartesian vector : points) {
            magnitude = 0.0;
            final double[] refPointMagnitude = new double[] { magnitude };
            final UnitCartesian pointDirection = vector.normalize(refPointMagnitude);
            magnitude = refPointMagnitude[0];
            maxMagnitude = Math.max(magnitude, maxMagnitude);
            maxAngle = Math.max(centerDirection.angleBetween(pointDirection), maxAngle);
        }

        if (maxAngle <= Math.PI / 2) {
            radius = Math.sin(maxAngle) * maxMagnitude;
            final Cartesian centroid = Cartesian.multiply(center, Math.cos(maxAngle));
            return new BoundingSphere(centroid, radius);
        } else {
            radius = maxMagnitude;
            return new BoundingSphere(Cartesian.getZero(), radius);
        }
    }

    /**
     * Half-angle of a cone about the sensor +Z that bounds the field of view. The type checks run
     * in the order complex conic, synthetic aperture radar, rectangular pyramid, custom pattern;
     * any other type is measured from a space projection.
     */
    @Nonnull
    private static BoundingCone calculateBoundingCone(
            final SensorFieldOfView sensorFieldOfView) {

        final ComplexConic complexCone = (sensorFieldOfView instanceof ComplexConic) 
            ? (ComplexConic)sensorFieldOfView 
            : null;

        final CustomSensorPattern customSensorPattern = (sensorFieldOfView instanceof CustomSensorPattern) 
            ? (CustomSensorPattern)sensorFieldOfView 
            : null;

        final RectangularPyramid rectangularPyramid = (sensorFieldOfView instanceof RectangularPyramid) 
            ? (RectangularPyramid)sensorFieldOfView 
            : null;

        final SyntheticApertureRadarVolume sar = (sensorFieldOfView instanceof SyntheticApertureRadarVolume) 
            ? (SyntheticApertureRadarVolume)sensorFieldOfView 
            : null;

        if (complexCone != null) {
            return new BoundingCone(complexCone.getOuterHalfAngle());
        } else if (sar != null) {
            return new BoundingCone(sar.getOuterHalfAngle());
        } else if (rectangularPyramid != null) {

            // A rectangular pyramid's widest direction is its corner (tanX, tanY, 1). The atan2 of
            // the normalized transverse and axial parts equals atan(sqrt(tanX^2 + tanY^2)); for
            // example, two 45 degree half-angles give atan(sqrt 2), about 54.7 degrees.
            final double xTan = Math.tan(rectangularPyramid.getXHalfAngle());
            final double yTan = Math.tan(rectangularPyramid.getYHalfAngle());

            final double centerMagnitudeSquareShort = xTan * xTan + yTan * yTan;
            final double scalarToLongerAxis = 1.0 / Math.sqrt(1 + centerMagnitudeSquareShort);
            final double scalarToShorterAxis = scalarToLongerAxis * Math.sqrt(centerMagnitudeSquareShort);

            return new BoundingCone(Math.atan2(scalarToShorterAxis, scalarToLongerAxis));

        } else if (customSensorPattern != null) {
            // For a custom pattern, the largest cone angle among its directions bounds it; an
            // empty pattern gives 0.
            double bound = 0.0;
            for (final UnitSpherical direction : customSensorPattern.getDirections()) {
                if (direction.getCone() > bound) {
                    bound = direction.getCone();
                }
            }

            return new BoundingCone(bound);
        } else {
            // For all other sensors, find the bound from the space projection boundaries of the sensor.
            final Ellipsoid ellipsoid = new Ellipsoid();

            // Fixed pose used only for this projection: translation (0, 0, 1e12), zero velocity
            // and acceleration terms, and identity rotation.
            final KinematicTransformation transformation = new KinematicTransformation(
                new Cartesian(0.0, 0.0, 1E12), 
                Cartesian.getZero(), Cartesian.getZero(), 
                UnitQuaternion.getIdentity(), Cartesian.getZero(), Cartesian.getZero());

            double maxHalfAngle = 0;
            final SensorProjection projection = sensorFieldOfView.getProjection(
                ellipsoid, 
                transformation, 
                new SensorProjectionOptions(
                    SensorSpaceProjection.PROJECT_TO_RADIUS, 
                    1.0));
            for (final SensorProjectionBoundary boundary : projection.getSpaceBoundaries()) {
                for (final Curve curve : boundary.getBoundaryCurveSegments()) {
                    double halfAngle = 0;

                    // Only the initial point of each space boundary curve is measured, and a zero
                    // initial point contributes 0; the largest angle from +Z becomes the
                    // half-angle.
                    if (Cartesian.notEquals(curve.getInitialPoint(), Cartesian.getZero())) {
                        final UnitCartesian radialDirection = curve.getInitialPoint().normalize();
                        halfAngle = UnitCartesian.getUnitZ().angleBetween(radialDirection);
                    }

                    if (halfAngle > maxHalfAngle) {
                        maxHalfAngle = halfAngle;
                    }
                }
            }

            return new BoundingCone(maxHalfAngle);
        }
    }

    /**
     * Appends the cartographic start of arc to points. Then, if tolerance is positive, it bisects
     * the curve's fraction range until each interval's midpoint lies within tolerance of the
     * geodesic midpoint of its end samples. The final point is never added here. Interior points
     * are appended in stack order, not along the curve; this is fine because
     * isSensorProjectionInRegion tests each sample on its own.
     */
    private static void processCurve(
            Ellipsoid body,
            final ArrayList<Cartographic> points,
            final Curve arc,
            double tolerance) {

        final Cartographic initialCart = body.cartesianToCartographic(arc.getInitialPoint());
        final Cartographic finalCart = body.cartesianToCartographic(arc.getFinalPoint());

        points.add(initialCart);

        if (tolerance <= 0.0) {
            return;
        }

        // Subdivide the curve until each midpoint is within the tolerance of the geodesic between its neighbors.
        final Stack<SensorProjectionSubsampleArguments> argumentsStack = new Stack<SensorProjectionSubsampleArguments>();

        // Starts with the whole curve, fractions 0 to 1, and its two end positions.
        argumentsStack.push(new SensorProjectionSubsampleArguments(0, 1.0, initialCart, finalCart));

        do {
            final SensorProjectionSubsampleArguments sensorPointArguments = argumentsStack.pop();
            final EllipsoidGeodesic chordArc = new EllipsoidGeodesic(
                body, 
                sensorPointArguments.getPreviousPosition(), 
                sensorPointArguments.getNextPosition());

            final Cartographic chordPoint = chordArc.interpolateUsingFraction(.5);
            final double midFraction = (sensorPointArguments.getPreviousFraction() + 
                sensorPointArguments.getNextFraction()) / 2.0;

            final Cartographic point = body.cartesianToCartographic(arc.interpolateUsingFraction(midFraction));

            // Example with tolerance 10: if the curve point at fraction 0.5 lies 25 from the
            // geodesic midpoint, it is kept and the intervals 0..0.5 and 0.5..1 are pushed. An
            // interval whose deviation is 10 or less is dropped without a sample.
            if (body.surfaceDistance(chordPoint, point) > tolerance) {
                points.add(point);
                argumentsStack.push(new SensorProjectionSubsampleArguments(
                    sensorPointArguments.getPreviousFraction(), midFraction, 
                    sensorPointArguments.getPreviousPosition(), point));
                // The upper half is pushed last, so it is popped and refined first.
                argumentsStack.push(new SensorProjectionSubsampleArguments(
                    midFraction, sensorPointArguments.getNextFraction(), point, 
                    sensorPointArguments.getNextPosition()));
            }
        }
        while (argumentsStack.size() > 0);
    }

    /**
     * Evaluator for a sensor whose field of view can change over time. The field of view, its
     * bounding cone and the obtuse apex offset are recomputed at every evaluation, and the cone's
     * cosine picks the acute or obtuse distance formula each time.
     */
    private static final class DynamicSensorConstraintEvaluator extends SurfaceRegionSensorVolumeConstraintEvaluator {

        public DynamicSensorConstraintEvaluator(
                @Nonnull final EvaluatorGroup group,
                @Nonnull final EllipsoidSurfaceRegion region,
                @Nonnull final Evaluator<SensorFieldOfView> sensorFieldOfViewEvaluator,
                @Nonnull final ArrayList<Cartesian> points,
                @Nonnull final PointEvaluator boresightProjectionInEllipsoidFrame,
                @Nonnull final ReferenceFrameEvaluator bodyToObserverEvaluator,
                @Nonnull final PointEvaluator observerInFixedEvaluator,
                @Nonnull final ScalarEvaluator sensorToleranceEvaluator) {

            super(group, region, points, boresightProjectionInEllipsoidFrame, 
                bodyToObserverEvaluator, observerInFixedEvaluator, 
                sensorToleranceEvaluator);
            // The base constructor has already run and checked its own arguments by the time this
            // check is reached.
            if (sensorFieldOfViewEvaluator == null) {
                throw new ArgumentNullException("sensorFieldOfViewEvaluator");
            }

            m_sensorFieldOfViewEvaluator = sensorFieldOfViewEvaluator;
        }

        private DynamicSensorConstraintEvaluator(
                @Nonnull final DynamicSensorConstraintEvaluator source,
                @Nonnull CopyContext copyContext) {

            super(source, copyContext);
            m_sensorFieldOfViewEvaluator = source.m_sensorFieldOfViewEvaluator;

            // Called here rather than in the base copy constructor, after
            // m_sensorFieldOfViewEvaluator is set, because the override reads that field.
            updateEvaluatorReferences(copyContext);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext copyContext) {
            m_sensorFieldOfViewEvaluator = copyContext
                    .updateReference(m_sensorFieldOfViewEvaluator);
            super.updateEvaluatorReferences(copyContext);
        }

        @Override
        @SuppressWarnings("CloneDoesntCallSuperClone")
        public Object clone(CopyContext copyContext) {
            return new DynamicSensorConstraintEvaluator(this, copyContext);
        }

        @Override
        protected void dispose(boolean disposing) {
            // Keeps its own flag, separate from the base one, so the field-of-view evaluator is
            // closed once; disposing is always passed on so the base can close the shared
            // evaluators.
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;

                m_sensorFieldOfViewEvaluator.close();
                super.dispose(disposing);
                return;
            } else {
                super.dispose(disposing);
                return;
            }
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            // Narrows the shared availability further by the field-of-view evaluator's
            // availability.
            consideredIntervals = super.getAvailabilityIntervals(consideredIntervals);
            return m_sensorFieldOfViewEvaluator.getAvailabilityIntervals(consideredIntervals);
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate julianDate) {
            return super.isAvailable(julianDate) && m_sensorFieldOfViewEvaluator.isAvailable(julianDate);
        }

        @Override
        public boolean getIsTimeVarying() {
            return super.getIsTimeVarying() || m_sensorFieldOfViewEvaluator.getIsTimeVarying();
        }

        @Override
        public boolean getIsThreadSafe() {
            return super.getIsThreadSafe() && m_sensorFieldOfViewEvaluator.getIsThreadSafe();
        }

        /**
         * Checks run from cheapest to most expensive, and the first decisive one returns: cone
         * distance, shadow-cone obstruction, boresight-away shortcut, region samples in the field
         * of view, boresight hit in the region, then projected outline in the region. If none
         * decides, the best metric or the fallback is returned.
         */
        @Override
        public Double evaluate(@Nonnull final JulianDate julianDate) {

            final SensorFieldOfView fieldOfView = m_sensorFieldOfViewEvaluator.evaluate(julianDate);
            final BoundingCone cone = calculateBoundingCone(fieldOfView);
            // radius / sin(halfAngle), computed every time but only consumed by the obtuse
            // formula.
            final double offset = getSphere().getRadius() / cone.getSineHalfAngle();
            final KinematicTransformation bodyToObserver = getFixedToSensorTransformation(julianDate);
            final KinematicTransformation observerToBody = bodyToObserver.invert();
            final Cartesian sensorOrigin = getSensorOriginInFixed(julianDate);

            // The sensor boresight is its +Z axis rotated into the body-fixed frame by the inverse
            // transformation.
            final UnitCartesian boresightOfSensorInFixed = UnitCartesian.getUnitZ().rotate(observerToBody.getRotation());

            final Cartesian vectorToSphereCenter = Cartesian.subtract(getSphere().getCenter(), sensorOrigin);

            // A cone whose cosine is not negative (half-angle up to pi/2) uses the acute formula
            // with the sphere radius; otherwise the obtuse formula uses the apex offset.
            final double coneDistance = cone.getCosineHalfAngle() >= 0
                ? CentralBodySurfaceRegionSensorVolumeConstraint
                    .sphereAcuteConeIntersectionDistance(boresightOfSensorInFixed, cone, vectorToSphereCenter, 
                        getSphere().getRadius())
                : CentralBodySurfaceRegionSensorVolumeConstraint
                    .sphereObtuseConeIntersectionDistance(boresightOfSensorInFixed, cone, vectorToSphereCenter, offset);
            // If the region is outside of the view, return the distance as the best guess of a root.
            if (coneDistance > 0) {
                return -coneDistance;
            }

            // metric starts at -Double.MAX_VALUE so that any value from a later test improves it.
            final double[] metric = new double[] { -Double.MAX_VALUE };
            final boolean[] metricImproved = new boolean[] { false };
            // If the bounding sphere is obstructed by the ellipsoid as seen from the sensor, return the
            // obstruction metric.
            boolean isKnown = isSphereObstructedByEllipsoid(sensorOrigin, metric);
            if (isKnown) {
                return metric[0];
            }

            // If the boresight is pointing away from the sphere and the sensor origin is outside of the sphere,
            // then we can return the distance along the boresight.
            final double dot = boresightOfSensorInFixed.dot(sensorOrigin);
            final double observerMagnitudeSquared = sensorOrigin.getMagnitudeSquared();
            // The shortcut needs a positive cone cosine. Then dot > |o| sin(halfAngle) puts every
            // cone direction within 90 degrees of the sensor's position vector, so the cone lies
            // beyond the plane through the sensor normal to that vector. Being at least topSquared
            // from the origin keeps every sphere point on the near side of that plane. The value
            // returned is the sensor-to-center vector projected on the boresight.
            if (dot > 0 && cone.getCosineHalfAngle() > 0 && observerMagnitudeSquared >= getSphere().getTopSquared() && dot * dot > observerMagnitudeSquared * cone
                    .getSineHalfAngleSquared()) {
                return vectorToSphereCenter.dot(Cartesian.toCartesian(boresightOfSensorInFixed));
            }

            // Check whether any point of the region boundary is inside the sensor field of view.
            final EnclosureDescriptionCollection enclosureDescriptions = fieldOfView.getEnclosureDescriptions();
            isKnown = isRegionInSensorProjection(bodyToObserver, enclosureDescriptions, 
                sensorOrigin, boresightOfSensorInFixed, cone, 
                metric);
            if (isKnown) {
                return metric[0];
            }

            // The field-of-view radius is squared once here to bound the squared distances in the
            // last two tests.
            final double fovRadius = fieldOfView.getRadius();
            final double fovRadiusSquared = fovRadius * fovRadius;

            // Check whether the projection of the boresight is inside the region.
            isKnown = isBoresightInRegion(bodyToObserver, fieldOfView, julianDate, fovRadiusSquared, 
                metric, metricImproved);
            if (isKnown) {
                return metric[0];
            }

            // Check whether the boundary of the sensor projection is inside the region.
            isKnown = isSensorProjectionInRegion(bodyToObserver, fieldOfView, julianDate, sensorOrigin, 
                fovRadiusSquared, 
                metric, metricImproved);
            if (isKnown) {
                return metric[0];
            }
            
            // Only the boresight and outline tests set metricImproved. If neither did, the
            // fallback is -pi times the sensor's distance from the body origin, for example about
            // -21991 for a sensor 7000 from the origin.
            return metricImproved[0]
                    ? metric[0]
                    // Last guess, based on the distance of the sensor from the center of the body.
                    : -Math.PI * Math.sqrt(observerMagnitudeSquared);
        }

        @Nonnull
        private Evaluator<SensorFieldOfView> m_sensorFieldOfViewEvaluator;
        private boolean m_isDisposed;
    }

    /**
     * Evaluator for a fixed field of view whose bounding half-angle is at most pi/2. The enclosure
     * descriptions, radial limit and cone are computed once at construction, and evaluate follows
     * the dynamic evaluator's order using only the acute formula.
     */
    private static final class StaticAcuteSensorConstraintEvaluator
            extends SurfaceRegionSensorVolumeConstraintEvaluator {

        public StaticAcuteSensorConstraintEvaluator(
                @Nonnull final EvaluatorGroup group,
                @Nonnull final EllipsoidSurfaceRegion region,
                @Nonnull final SensorFieldOfView sensorFieldOfView,
                @Nonnull final BoundingCone cone,
                @Nonnull final ArrayList<Cartesian> points,
                @Nonnull final PointEvaluator boresightProjectionInEllipsoidFrame,
                @Nonnull final ReferenceFrameEvaluator bodyToObserverEvaluator,
                @Nonnull final PointEvaluator observerInFixedEvaluator,
                @Nonnull final ScalarEvaluator sensorToleranceEvaluator) {

            super(group, region, points, boresightProjectionInEllipsoidFrame, 
                bodyToObserverEvaluator, observerInFixedEvaluator, sensorToleranceEvaluator);
            if (sensorFieldOfView == null) {
                throw new ArgumentNullException("sensorFieldOfView");
            }

            m_sensorFieldOfView = sensorFieldOfView;
            m_enclosureDescriptions = m_sensorFieldOfView.getEnclosureDescriptions();

            m_cone = cone;
            final double fovRadius = m_sensorFieldOfView.getRadius();
            m_radialLimitSquared = fovRadius * fovRadius;
        }

        private StaticAcuteSensorConstraintEvaluator(
                @Nonnull final StaticAcuteSensorConstraintEvaluator source,
                @Nonnull CopyContext copyContext) {

            super(source, copyContext);
            // The field of view is remapped through the copy context, while the enclosure
            // descriptions and cone are shared with the source.
            m_sensorFieldOfView = copyContext.updateReference(source.m_sensorFieldOfView);
            m_enclosureDescriptions = source.m_enclosureDescriptions;
            m_cone = source.m_cone;
            m_radialLimitSquared = source.m_radialLimitSquared;

            // Remaps the shared evaluators now that the subclass fields are set.
            updateEvaluatorReferences(copyContext);
        }

        @Override
        @SuppressWarnings("CloneDoesntCallSuperClone")
        public Object clone(CopyContext copyContext) {
            return new StaticAcuteSensorConstraintEvaluator(this, copyContext);
        }

        @Override
        public Double evaluate(@Nonnull final JulianDate julianDate) {
            final KinematicTransformation bodyToObserver = getFixedToSensorTransformation(julianDate);
            final KinematicTransformation observerToBody = bodyToObserver.invert();

            final Cartesian sensorOrigin = getSensorOriginInFixed(julianDate);
            final UnitCartesian boresightOfSensorInFixed = UnitCartesian.getUnitZ().rotate(observerToBody.getRotation());

            // If the bounding sphere of the region is outside of the sensor cone, return the negated distance.
            final Cartesian vectorToSphereCenter = Cartesian.subtract(getSphere().getCenter(), sensorOrigin);
            final double coneDistance = CentralBodySurfaceRegionSensorVolumeConstraint.sphereAcuteConeIntersectionDistance(
                boresightOfSensorInFixed, 
                m_cone, vectorToSphereCenter, getSphere().getRadius());
            if (coneDistance > 0) {
                return -coneDistance;
            }

            final double[] metric = new double[] { -Double.MAX_VALUE };
            final boolean[] metricImproved = new boolean[] { false };
            // If the bounding sphere is obstructed by the ellipsoid as seen from the sensor, return the
            // obstruction metric.
            boolean isKnown = isSphereObstructedByEllipsoid(sensorOrigin, metric);
            if (isKnown) {
                return metric[0];
            }

            // If the boresight is pointing away from the sphere and the sensor origin is outside of the sphere,
            // then we can return the distance along the boresight.
            final double boresightDotRadial = boresightOfSensorInFixed.dot(sensorOrigin);
            final double observerMagnitudeSquared = sensorOrigin.getMagnitudeSquared();
            // Same boresight-away shortcut as the dynamic evaluator. The non-negative cone cosine
            // it needs is guaranteed by createEvaluator's choice of this class, and at a
            // half-angle of exactly pi/2 the squared test can never pass.
            if (boresightDotRadial > 0 && observerMagnitudeSquared >= getSphere().getTopSquared() &&
                boresightDotRadial * boresightDotRadial > observerMagnitudeSquared * m_cone.getSineHalfAngleSquared()) {

                return vectorToSphereCenter.dot(Cartesian.toCartesian(boresightOfSensorInFixed));
            }

            // Check whether any point of the region boundary is inside the sensor field of view.
            isKnown = isRegionInSensorProjection(bodyToObserver, m_enclosureDescriptions, sensorOrigin, 
                boresightOfSensorInFixed, m_cone, 
                metric);
            if (isKnown) {
                return metric[0];
            }

            // Check whether the projection of the boresight is inside the region.
            isKnown = isBoresightInRegion(bodyToObserver, m_sensorFieldOfView, julianDate, m_radialLimitSquared, 
                metric, metricImproved);
            if (isKnown) {
                return metric[0];
            }

            // Check whether the boundary of the sensor projection is inside the region.
            isKnown = isSensorProjectionInRegion(bodyToObserver, m_sensorFieldOfView, julianDate, sensorOrigin, 
                m_radialLimitSquared, 
                metric, metricImproved);
            if (isKnown) {
                return metric[0];
            }

            if (metricImproved[0]) {
                return metric[0];
            } else {
                // Last guess, based on the distance of the sensor from the center of the body.
                return -Math.PI * Math.sqrt(observerMagnitudeSquared);
            }
        }

        @Nonnull
        private SensorFieldOfView m_sensorFieldOfView;
        @Nonnull
        private EnclosureDescriptionCollection m_enclosureDescriptions;
        @Nonnull
        private BoundingCone m_cone = new BoundingCone();
        private double m_radialLimitSquared;
    }

    /**
     * Evaluator for a fixed field of view whose bounding half-angle exceeds pi/2. It uses the
     * obtuse distance with a precomputed apex offset and has no boresight-away shortcut; its other
     * checks follow the acute evaluator's order.
     */
    private static final class StaticObtuseSensorConstraintEvaluator
            extends SurfaceRegionSensorVolumeConstraintEvaluator {

        public StaticObtuseSensorConstraintEvaluator(
                @Nonnull final EvaluatorGroup group,
                @Nonnull final EllipsoidSurfaceRegion region,
                @Nonnull final SensorFieldOfView sensorFieldOfView,
                @Nonnull final BoundingCone cone,
                @Nonnull final ArrayList<Cartesian> points,
                @Nonnull final PointEvaluator boresightProjectionInEllipsoidFrame,
                @Nonnull final ReferenceFrameEvaluator bodyToObserverEvaluator,
                @Nonnull final PointEvaluator observerInFixedEvaluator,
                @Nonnull final ScalarEvaluator sensorToleranceEvaluator) {

            super(group, region, points, boresightProjectionInEllipsoidFrame, 
                bodyToObserverEvaluator, observerInFixedEvaluator, sensorToleranceEvaluator);
            if (sensorFieldOfView == null) {
                throw new ArgumentNullException("sensorFieldOfView");
            }

            m_sensorFieldOfView = sensorFieldOfView;
            m_enclosureDescriptions = m_sensorFieldOfView.getEnclosureDescriptions();

            m_cone = cone;
            final double fovRadius = m_sensorFieldOfView.getRadius();
            m_radialLimitSquared = fovRadius * fovRadius;
            // offset = radius / sin(halfAngle); for example, a sphere of radius 2 and a half-angle
            // of 2*pi/3 give 2/0.866 = 2.31. getSphere can be used here because the base
            // constructor has already built the sphere.
            m_offset = (getSphere().getRadius() / m_cone.getSineHalfAngle());
        }

        private StaticObtuseSensorConstraintEvaluator(
                @Nonnull final StaticObtuseSensorConstraintEvaluator source,
                @Nonnull CopyContext copyContext) {

            super(source, copyContext);
            m_sensorFieldOfView = copyContext.updateReference(source.m_sensorFieldOfView);
            m_enclosureDescriptions = source.m_enclosureDescriptions;
            m_cone = source.m_cone;
            m_radialLimitSquared = source.m_radialLimitSquared;
            m_offset = source.m_offset;

            updateEvaluatorReferences(copyContext);
        }

        @Override
        @SuppressWarnings("CloneDoesntCallSuperClone")
        public Object clone(CopyContext copyContext) {
            return new StaticObtuseSensorConstraintEvaluator(this, copyContext);
        }

        @Override
        public Double evaluate(@Nonnull final JulianDate julianDate) {
            final KinematicTransformation bodyToObserver = getFixedToSensorTransformation(julianDate);
            final KinematicTransformation observerToBody = bodyToObserver.invert();

            final Cartesian sensorOrigin = getSensorOriginInFixed(julianDate);
            final UnitCartesian boresightOfSensorInFixed = UnitCartesian.getUnitZ().rotate(observerToBody.getRotation());

            // If the bounding sphere of the region is outside of the sensor cone, return the negated distance.
            final Cartesian vectorToSphereCenter = Cartesian.subtract(getSphere().getCenter(), sensorOrigin);
            final double coneDistance = CentralBodySurfaceRegionSensorVolumeConstraint.sphereObtuseConeIntersectionDistance(
                boresightOfSensorInFixed, m_cone, vectorToSphereCenter, m_offset);
            if (coneDistance > 0) {
                return -coneDistance;
            }

            final double[] metric = new double[] { -Double.MAX_VALUE };
            final boolean[] metricImproved = new boolean[] { false };
            // If the bounding sphere is obstructed by the ellipsoid as seen from the sensor, return the
            // obstruction metric.
            boolean isKnown = isSphereObstructedByEllipsoid(sensorOrigin, metric);
            if (isKnown) {
                return metric[0];
            }

            // Check whether any point of the region boundary is inside the sensor field of view.
            isKnown = isRegionInSensorProjection(bodyToObserver, m_enclosureDescriptions, sensorOrigin, 
                boresightOfSensorInFixed, m_cone, 
                metric);
            if (isKnown) {
                return metric[0];
            }

            // Check whether the projection of the boresight is inside the region.
            isKnown = isBoresightInRegion(bodyToObserver, m_sensorFieldOfView, julianDate, 
                m_radialLimitSquared, 
                metric, metricImproved);
            if (isKnown) {
                return metric[0];
            }

            // Check whether the boundary of the sensor projection is inside the region.
            isKnown = isSensorProjectionInRegion(bodyToObserver, m_sensorFieldOfView, julianDate, sensorOrigin, 
                m_radialLimitSquared, 
                metric, metricImproved);
            if (isKnown) {
                return metric[0];
            }

            // As in the other evaluators, an unimproved metric falls through to -pi times the
            // sensor's distance from the body origin.
            if (metricImproved[0]) {
                return metric[0];
            }

            // Last guess, based on the distance of the sensor from the center of the body.
            return -Math.PI * sensorOrigin.getMagnitude();
        }

        @Nonnull
        private SensorFieldOfView m_sensorFieldOfView;
        private EnclosureDescriptionCollection m_enclosureDescriptions;
        @Nonnull
        private BoundingCone m_cone = new BoundingCone();
        private double m_radialLimitSquared;
        private double m_offset;
    }

    /**
     * Pending bisection interval for processCurve: the start and end fractions along the curve and
     * the cartographic samples already computed there, so each split reuses its end positions
     * instead of converting them again.
     */
    private static final class SensorProjectionSubsampleArguments implements ImmutableValueType {

        public SensorProjectionSubsampleArguments() {
        }

        public SensorProjectionSubsampleArguments(
                double previousFraction,
                double nextFraction,
                @Nonnull Cartographic previousPosition,
                @Nonnull Cartographic nextPosition) {

            m_previousFraction = previousFraction;
            m_nextFraction = nextFraction;
            m_previousPosition = previousPosition;
            m_nextPosition = nextPosition;
        }

        public final double getPreviousFraction() {
            return m_previousFraction;
        }

        public final double getNextFraction() {
            return m_nextFraction;
        }

        @Nonnull
        public final Cartographic getPreviousPosition() {
            return m_previousPosition;
        }

        @Nonnull
        public final Cartographic getNextPosition() {
            return m_nextPosition;
        }

        private double m_previousFraction;
        private double m_nextFraction;

        @Nonnull
        private Cartographic m_previousPosition = new Cartographic();
        @Nonnull
        private Cartographic m_nextPosition = new Cartographic();

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (!(obj instanceof SensorProjectionSubsampleArguments)) {
                return false;
            }

            SensorProjectionSubsampleArguments sensorProjectionSubsampleArguments = 
                (SensorProjectionSubsampleArguments)obj;

            return Double.compare(m_previousFraction, sensorProjectionSubsampleArguments.m_previousFraction) == 0 &&
                Double.compare(m_nextFraction, sensorProjectionSubsampleArguments.m_nextFraction) == 0 && 
                (m_previousPosition == null
                    ? sensorProjectionSubsampleArguments.m_previousPosition == null
                    : m_previousPosition.equalsType(sensorProjectionSubsampleArguments.m_previousPosition)) &&
                (m_nextPosition == null
                    ? sensorProjectionSubsampleArguments.m_nextPosition == null
                    : m_nextPosition.equalsType(sensorProjectionSubsampleArguments.m_nextPosition));
        }

        @Override
        public int hashCode() {
            int hash = 17;

            hash = hash * 31 + Double.hashCode(m_previousFraction);
            hash = hash * 31 + Double.hashCode(m_nextFraction);
            hash = hash * 31 + Objects.hashCode(m_previousPosition);
            hash = hash * 31 + Objects.hashCode(m_nextPosition);

            return hash;
        }
    }

    /** Creates a new instance of the {@link CentralBodySurfaceRegionSensorVolumeConstraint} class. */
    @SuppressWarnings("checkstyle:magicnumber")
    public CentralBodySurfaceRegionSensorVolumeConstraint() {
        ComponentLibrary.getPlatforms().validateLicense();
        // Defaults: boundary resolution 0.01 and a constant sensor tolerance of 10.0.
        m_boundaryResolution = 0.01;
        m_sensorTolerance = Scalar.toScalar(10.0);
        // Replaces the field initializer's LinkRole.getDefault(), so by default the transmitter
        // carries the region and the receiver the sensor.
        m_constrainedLinkEnd = LinkRole.TRANSMITTER;
    }

    /**
     * Creates a new instance of the {@link CentralBodySurfaceRegionSensorVolumeConstraint} class.
     *
     * @param constrainedLink The constrained link.
     * @param constrainedLinkEnd The constrained link end.
     */
    public CentralBodySurfaceRegionSensorVolumeConstraint(
            IServiceProvider constrainedLink,
            @Nonnull LinkRole constrainedLinkEnd) {

        // Runs the default constructor first for its checks and defaults, then overrides the link
        // and its end.
        this();

        m_constrainedLink = constrainedLink;
        m_constrainedLinkEnd = constrainedLinkEnd;

    }

    /**
     * Constructor of a copy of a {@link CentralBodySurfaceRegionSensorVolumeConstraint} object.
     *
     * @param copy The {@link CentralBodySurfaceRegionSensorVolumeConstraint} to copy.
     * @param context The context of the copy.
     */
    protected CentralBodySurfaceRegionSensorVolumeConstraint(
            @Nonnull CentralBodySurfaceRegionSensorVolumeConstraint copy,
            @Nonnull CopyContext context) {

        // The link and tolerance objects go through the copy context; the link end and resolution
        // are plain values and are copied directly.
        super(copy, context);
        m_constrainedLink = context.updateReference(copy.m_constrainedLink);
        m_constrainedLinkEnd = copy.m_constrainedLinkEnd;
        m_boundaryResolution = copy.m_boundaryResolution;
        m_sensorTolerance = context.updateReference(copy.m_sensorTolerance);
    }

    /**
     * Creates a copy of this {@link CentralBodySurfaceRegionSensorVolumeConstraint}.
     *
     * @param context The context to use for the copy.
     *
     * @return object A clone of this {@link CentralBodySurfaceRegionSensorVolumeConstraint}.
     */
    public Object clone(CopyContext context) {
        return new CentralBodySurfaceRegionSensorVolumeConstraint(this, context);
    }

    @Override
    protected final boolean checkForSameDefinition(AccessConstraint other) {
        // Two constraints share a definition when link, link end, resolution and tolerance match
        // and the typed overload agrees. That overload demands an exact class match, so a subclass
        // instance only matches if it overrides the overload.
        CentralBodySurfaceRegionSensorVolumeConstraint cast = other instanceof CentralBodySurfaceRegionSensorVolumeConstraint
            ? (CentralBodySurfaceRegionSensorVolumeConstraint)other
            : null;
        return cast != null && 
            areSameDefinition(m_constrainedLink, cast.m_constrainedLink) && 
            areSameDefinition(m_constrainedLinkEnd, cast.m_constrainedLinkEnd) && 
            areSameDefinition(m_boundaryResolution, cast.m_boundaryResolution) && 
            areSameDefinition(m_sensorTolerance, cast.m_sensorTolerance) && 
            checkForSameDefinition(cast);
    }

    protected boolean checkForSameDefinition(CentralBodySurfaceRegionSensorVolumeConstraint other) {
        return other != null && other.getClass() == CentralBodySurfaceRegionSensorVolumeConstraint.class;
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        // Combines a fixed type constant, the base hash and the same four fields that
        // checkForSameDefinition compares.
        return HashCode.combine(new int[] {
            861620504,
            super.computeCurrentDefinitionHashCode(), 
            DefinitionalObject.getDefinitionHashCode(m_constrainedLink), 
            DefinitionalObject.getDefinitionHashCode(m_constrainedLinkEnd), 
            getDefinitionHashCode(m_boundaryResolution), 
            DefinitionalObject.getDefinitionHashCode(m_sensorTolerance) });
    }

    /**
     * Enumerates the {@link DependencyEnumerator},
     * looking for dependencies to other objects.
     *
     * @param enumerator Used to find dependencies.
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);

        // Only the link and tolerance objects are enumerated; the link end and resolution are
        // value fields.
        enumerator.enumerateAnyObject(m_constrainedLink);

        enumerator.enumerate(m_sensorTolerance);
    }

    // Explicit Properties
    private IServiceProvider m_constrainedLink;

    /**
     * Gets the constrained link. The constrained link must provide the {@link ILinkService} which is used to determine the actual
     * transmitter and receiver during the evaluation of the constraint.
     */
    public final IServiceProvider getConstrainedLink() {
        return m_constrainedLink;
    }

    /**
     * Sets the value of the {@link #getConstrainedLink} method.
     *
     * @param value The desired value.
     */
    public final void setConstrainedLink(IServiceProvider value) {
        // Setters throw once the object is frozen.
        throwIfFrozen();
        m_constrainedLink = value;
    }

    @Nonnull
    private LinkRole m_constrainedLinkEnd = LinkRole.getDefault();

    /**
     * Gets the constrained link end. The payload at this end provides the surface region; the payload at the other end
     * provides the sensor field of view.
     */
    @Nonnull
    public final LinkRole getConstrainedLinkEnd() {
        return m_constrainedLinkEnd;
    }

    /**
     * Sets the value of the {@link #getConstrainedLinkEnd} method.
     *
     * @param value The desired value.
     */
    public final void setConstrainedLinkEnd(@Nonnull LinkRole value) {
        throwIfFrozen();
        m_constrainedLinkEnd = value;
    }

    private double m_boundaryResolution;

    /**
     * Gets the resolution used to discretize the boundary curve of the surface region. A value that is not positive
     * causes a resolution of pi to be used. The default is 0.01.
     */
    public final double getBoundaryResolution() {
        return m_boundaryResolution;
    }

    /**
     * Sets the value of the {@link #getBoundaryResolution} method.
     *
     * @param value The desired value.
     */
    public final void setBoundaryResolution(double value) {
        throwIfFrozen();
        m_boundaryResolution = value;
    }

    private Scalar m_sensorTolerance;

    /**
     * Gets the tolerance used to subdivide the boundary of the sensor projection on the surface. A boundary curve is
     * subdivided while its midpoint is farther than this distance from the geodesic between its end points. A value
     * that is not positive disables the subdivision. The default is 10.0.
     */
    public final Scalar getSensorTolerance() {
        return m_sensorTolerance;
    }

    /**
     * Sets the value of the {@link #getSensorTolerance} method.
     *
     * @param value The desired value.
     */
    public final void setSensorTolerance(Scalar value) {
        throwIfFrozen();
        m_sensorTolerance = value;
    }

    /**
     * Returns a string representation of this {@link CentralBodySurfaceRegionSensorVolumeConstraint}.
     *
     * @return A string representation of this {@link CentralBodySurfaceRegionSensorVolumeConstraint}.
     */
    @Override
    public String toString() {
        return "CentralBodySurfaceRegionSensorVolumeConstraint";
    }

    /**
     * Adds the evaluator of this constraint to the query builder.
     *
     * @param builder The constraint query builder for building an evaluator.
     * @param group Group of evaluators which are evaluated together.
     */
    public void buildQueryEvaluator(
            ConstraintQueryBuilder builder,
            EvaluatorGroup group) {

        // A null builder or group throws ArgumentNullException, and a missing constrained link
        // throws PropertyInvalidException, before anything is registered.
        if (builder == null) {
            throw new ArgumentNullException("builder");
        }
        if (group == null) {
            throw new ArgumentNullException("group");
        }

        PropertyInvalidException.validateNonNull(getConstrainedLink(), "ConstrainedLink");

        // Registers a callback rather than an evaluator: the callback carries this constraint, the
        // method name and its parameter types, and its invoke forwards the group to
        // createEvaluator.
        builder.addConstraintFunction(
            group.<AccessConstraintEvaluator>createEvaluator(
                new EvaluatorGroup.Callback0<AccessConstraintEvaluator>(this, "createEvaluator",
                        new Class[] { EvaluatorGroup.class }) {
                    @Override
                    public AccessConstraintEvaluator invoke(EvaluatorGroup group) {
                        return CentralBodySurfaceRegionSensorVolumeConstraint.this.createEvaluator(group);
                    }
                }));
    }

    @Nonnull
    // evaluators are disposable
    @SuppressWarnings("resource")
    private AccessConstraintEvaluator createEvaluator(@Nonnull final EvaluatorGroup group) {

        // Determine which end of the link provides the surface region and which provides the sensor.
        final ILinkService linkService = ServiceHelper.getService(
            new TypeLiteral<ILinkService>() { },
            getConstrainedLink());
        IServiceProvider observer;
        IServiceProvider observed;

        // The constrained end supplies the region and the opposite end supplies the sensor; any
        // role other than RECEIVER constrains the transmitter.
        if (m_constrainedLinkEnd == LinkRole.RECEIVER) {
            observed = linkService.getReceiver();
            observer = linkService.getTransmitter();
        } else {
            observed = linkService.getTransmitter();
            observer = linkService.getReceiver();
        }

        // Set up the geometry elements for the visibility check.
        final ICentralBodySurfaceRegionService centralBodySurfaceRegionService = ServiceHelper.getService(
            new TypeLiteral<ICentralBodySurfaceRegionService>() { },
            observed);

        final CentralBody centralBody = centralBodySurfaceRegionService.getCentralBody();
        final EllipsoidSurfaceRegion region = centralBodySurfaceRegionService.getSurfaceRegion();
        // Boundary samples are converted to body-fixed Cartesian on the central body's shape,
        // which is the form the evaluators store and test.
        final List<Cartographic> cartographicBoundaries = createRegionBoundaryPoints(region);
        final ArrayList<Cartesian> fixedBoundaries = new ArrayList<Cartesian>(cartographicBoundaries.size());
        for (int i = 0; i < cartographicBoundaries.size(); i++) {
            fixedBoundaries.add(centralBody.getShape().cartographicToCartesian(cartographicBoundaries.get(i)));
        }

        final IKinematicStateService observerKinematicStateService = ServiceHelper.getService(
            new TypeLiteral<IKinematicStateService>() { },
            observer);

        final ReferenceFrame observerReferenceFrame = observerKinematicStateService.getReferenceFrame();
        // Boresight projection: the point where the line from the observer's frame origin along
        // its +Z axis meets the central body. isBoresightInRegion reads it and skips its test when
        // the point is undefined.
        final PointCentralBodyProjection pointCentralBodyProjection = 
            new PointCentralBodyProjection(
                centralBody, 
                observerReferenceFrame.getOrigin(), 
                new VectorFixed(
                    observerReferenceFrame.getAxes(), 
                    Cartesian.toCartesian(UnitCartesian.getUnitZ())));

        // All geometry is observed in the central body's fixed frame, the same frame as the
        // boundary samples.
        final ReferenceFrame bodyFixedFrame = centralBody.getFixedFrame();
        final PointEvaluator boresightProjectionInFixedFrame = GeometryTransformer.observePoint(
            pointCentralBodyProjection, 
            bodyFixedFrame, group);

        // Gives the body-fixed to observer transformation that the evaluators use to move points
        // into sensor coordinates and to find the boresight.
        final ReferenceFrameEvaluator bodyToObserverEvaluator = 
            GeometryTransformer.getReferenceFrameTransformation(
                bodyFixedFrame, 
                observerReferenceFrame, 
                group);

        final PointEvaluator observerOriginInFixedFrame = GeometryTransformer.observePoint(
            observerReferenceFrame.getOrigin(), 
            bodyFixedFrame, group);

        // The tolerance becomes a time-dependent evaluator in the same group, read at each
        // isSensorProjectionInRegion call.
        final ScalarEvaluator sensorToleranceEvaluator = m_sensorTolerance.getEvaluator(group);

        // Finally, check whether the sensor field of view is dynamic or static.
        final Object dynamicService = observer.getService(IDynamicFieldOfViewService.class);
        // A dynamic field-of-view service takes priority; the static service is only consulted
        // when the observer has no dynamic one.
        final IDynamicFieldOfViewService dynamicFieldOfView = (dynamicService instanceof IDynamicFieldOfViewService)
            ? (IDynamicFieldOfViewService)dynamicService
            : null;
        if (dynamicFieldOfView != null) {
            final DynamicSensorFieldOfViewEvaluator fieldOfViewEvaluator = dynamicFieldOfView.getFieldOfViewVolume()
                    .getEvaluator(group);
            return new DynamicSensorConstraintEvaluator(
                group, 
                region, 
                fieldOfViewEvaluator, 
                fixedBoundaries, 
                boresightProjectionInFixedFrame, 
                bodyToObserverEvaluator, 
                observerOriginInFixedFrame, 
                sensorToleranceEvaluator);
        } else {
            final Object staticService = observer.getService(IFieldOfViewService.class);
            final IFieldOfViewService sensor = (staticService instanceof IFieldOfViewService) 
                ? (IFieldOfViewService)staticService 
                : null;
            
            if (sensor != null) {
                final SensorFieldOfView sensorFieldOfView = sensor.getFieldOfViewVolume();
                // For a static sensor the bounding cone is computed once here. A non-negative
                // cosine, meaning a half-angle up to pi/2, selects the acute evaluator.
                final BoundingCone cone = calculateBoundingCone(sensorFieldOfView);
                if (Math.cos(cone.getHalfAngle()) >= 0) {
                    return new StaticAcuteSensorConstraintEvaluator(
                        group, 
                        region, 
                        sensorFieldOfView, 
                        cone, 
                        fixedBoundaries, 
                        boresightProjectionInFixedFrame, 
                        bodyToObserverEvaluator, 
                        observerOriginInFixedFrame, 
                        sensorToleranceEvaluator);
                } else {
                    return new StaticObtuseSensorConstraintEvaluator(
                        group, 
                        region, 
                        sensorFieldOfView, 
                        cone, 
                        fixedBoundaries, 
                        boresightProjectionInFixedFrame, 
                        bodyToObserverEvaluator, 
                        observerOriginInFixedFrame, 
                        sensorToleranceEvaluator);
                }
            } else {
                // An observer offering neither field-of-view service raises
                // ServiceNotAvailableException.
                throw new ServiceNotAvailableException(
                    Localization.getMustProvideFieldOfViewService(), 
                    null, observer);
            }
        }
    }

    @SuppressWarnings("checkstyle:magicnumber")
    private List<Cartographic> createRegionBoundaryPoints(EllipsoidSurfaceRegion region) {
        // The resolution is passed to the boundary curve's discretization; the list is copied into
        // a new ArrayList so the closing point can be removed.
        final double resolution = m_boundaryResolution > 0 ? m_boundaryResolution : Math.PI;
        final List<Cartographic> boundaryPoints = new ArrayList<Cartographic>(region.getBoundaryCurve().getDiscretePoints(
            resolution));

        // The last discrete point repeats the first one.
        boundaryPoints.remove(boundaryPoints.size() - 1);

        return boundaryPoints;
    }
}
