package agi.foundation.access.constraints;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IServiceProvider;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.TypeLiteral;
import agi.foundation.access.AccessConstraint;
import agi.foundation.access.AccessConstraintEvaluator;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.ISingleObjectConstraint;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.MapHelper;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.Rectangular;
import agi.foundation.geometry.ILocationPointService;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.TwoDimensionalConvexHull;
import agi.foundation.geometry.shapes.EllipsoidGeodesic;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ServiceHelper;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeInterval;
import agi.foundation.time.TimeInterval1;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * An access constraint for a layered volume projected onto a central body.  The volume is defined by a set of points around the central body.
 */
public class CentralBodyLayeredProjectedVolumeAccessConstraint
        extends AccessConstraint
        implements ISingleObjectConstraint {
    private CentralBody m_centralBody;
    private TimeIntervalCollection1<ArrayList<Cartographic>> m_pointsDefiningConstraintVolume;
    private IServiceProvider m_constrainedObject;
    private double m_tolerance;
    private ArrayList<Double> m_altitudeBoundaries;

    /**
     * Initializes a new instance of the {@link agi.foundation.access.constraints.CentralBodyLayeredProjectedVolumeAccessConstraint} class.
     */
    public CentralBodyLayeredProjectedVolumeAccessConstraint() {
        // With no central body given, the Earth from the current context is used.
        this(CentralBodiesFacet.getFromContext().getEarth());
    }

    /**
     * Initializes a new instance of the {@link CentralBodyLayeredProjectedVolumeAccessConstraint} class.
     *
     * @param centralBody The central body to project the volume onto.
     */
    public CentralBodyLayeredProjectedVolumeAccessConstraint(CentralBody centralBody) {
        ComponentLibrary.getPlatforms().validateLicense();
        m_centralBody = centralBody;
        m_tolerance = 1e-16;
    }

    /**
     * Initializes a new instance of the {@link CentralBodyLayeredProjectedVolumeAccessConstraint} class.
     *
     * @param centralBody                        The central body to project the volume onto.
     * @param pointsDefiningConstraintVolume     The points defining constraint volume.  They are sorted by altitude.
     */
    public CentralBodyLayeredProjectedVolumeAccessConstraint(CentralBody centralBody, TimeIntervalCollection1<ArrayList<Cartographic>> pointsDefiningConstraintVolume) {
        this(centralBody);

        m_pointsDefiningConstraintVolume = pointsDefiningConstraintVolume;
    }

    /**
     * Initializes a new instance of the {@link CentralBodyLayeredProjectedVolumeAccessConstraint} class.
     *
     * @param centralBody The central body.
     * @param pointsDefiningConstraintVolume The points defining constraint volume.  They are sorted by altitude.
     * @param constrainedObject Object that has the volume attached.
     */
    public CentralBodyLayeredProjectedVolumeAccessConstraint(CentralBody centralBody, TimeIntervalCollection1<ArrayList<Cartographic>> pointsDefiningConstraintVolume, IServiceProvider constrainedObject) {
        this(centralBody, pointsDefiningConstraintVolume);

        m_constrainedObject = constrainedObject;
    }

    /**
     * Initializes a new instance of the {@link CentralBodyLayeredProjectedVolumeAccessConstraint} class.
     *
     * @param pointsDefiningConstraintVolume The points defining constraint volume.  They are sorted by altitude.
     * @param constrainedObject Object that has the volume attached.
     */
    public CentralBodyLayeredProjectedVolumeAccessConstraint(TimeIntervalCollection1<ArrayList<Cartographic>> pointsDefiningConstraintVolume, IServiceProvider constrainedObject) {
        this();
        m_constrainedObject = constrainedObject;
        m_pointsDefiningConstraintVolume = pointsDefiningConstraintVolume;
    }

    /**
     * Initializes a new instance of the {@link CentralBodyLayeredProjectedVolumeAccessConstraint} class.
     * @param value Object to copy from
      * @param context The context for copying.
    */
    protected CentralBodyLayeredProjectedVolumeAccessConstraint(@Nonnull CentralBodyLayeredProjectedVolumeAccessConstraint value, @Nonnull CopyContext context) {
        super(value, context);

        m_centralBody = context.updateReference(value.m_centralBody);
        m_constrainedObject = context.updateReference(value.m_constrainedObject);

        m_pointsDefiningConstraintVolume = value.m_pointsDefiningConstraintVolume == null ? null
                : new TimeIntervalCollection1<ArrayList<Cartographic>>(value.m_pointsDefiningConstraintVolume);
        m_altitudeBoundaries = value.m_altitudeBoundaries == null ? null
                : new ArrayList<Double>(value.m_altitudeBoundaries);

        m_tolerance = value.m_tolerance;
    }

    /**
     * Makes a deep copy of this object that does not reference ANY object in the original. If the object being copied
     * is referenced by any other object, the behavior is undefined.
     *
     * @param context The context for copying
     * @return A deep copy of this instance.
     */
    @Override
    public Object clone(CopyContext context) {
        return new CentralBodyLayeredProjectedVolumeAccessConstraint(this, context);
    }

    /**
     * Checks if two definitional objects represent the same definition. This differs from object equality, as there are many
     * representations of the same objects.
     *
     * @param obj Object to compare against
     * @return {@code true} if the objects have the same definition, {@code false} otherwise.
     */
    @Override
    protected boolean checkForSameDefinition(AccessConstraint obj) {
        CentralBodyLayeredProjectedVolumeAccessConstraint other = (obj instanceof CentralBodyLayeredProjectedVolumeAccessConstraint) ? (CentralBodyLayeredProjectedVolumeAccessConstraint)obj : null;

        return (other != null)
               && areSameDefinition(m_centralBody, other.m_centralBody)
                && collectionItemsAreSameDefinition(m_pointsDefiningConstraintVolume, other.m_pointsDefiningConstraintVolume)
                && areSameDefinition(m_constrainedObject, other.m_constrainedObject)
                && collectionItemsAreSameDefinition(m_altitudeBoundaries, other.m_altitudeBoundaries)
                && areSameDefinition(m_tolerance, other.m_tolerance)
               && checkForSameDefinition(other);
    }

    /**
     * Checks if two definitional objects represent the same definition. This differs from object equality, as there are many
     * representations of the same objects.
     *
     * @param obj Object to compare against
     * @return {@code true} if the objects have the same definition, {@code false} otherwise.
     */
    protected boolean checkForSameDefinition(
            CentralBodyLayeredProjectedVolumeAccessConstraint obj) {
        // This is an exact class test, so a subclass instance never matches here unless the
        // subclass overrides this overload.
        return (obj != null) && (obj.getClass() == CentralBodyLayeredProjectedVolumeAccessConstraint.class);
    }

    /**
     * Gets a hash code for the definition of the object. The hash code is determined by the object definition,
     * and if two objects have the same definition, they will have the same hash code. Thus, a
     * {@link DefinitionalObject} may have a different hash code as it changes over time.
     *
     * @return A 32-bit signed integer hash code defined by the object's current definition.
     * @see DefinitionalObject#computeCurrentDefinitionHashCode()
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        // Combines the same fields that checkForSameDefinition compares, so equal definitions hash
        // alike. Keep the two in step.
        return HashCode.combine(-444262386,
                super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getCollectionHashCode(m_altitudeBoundaries),
                DefinitionalObject.getCollectionHashCode(m_pointsDefiningConstraintVolume),
                DefinitionalObject.getDefinitionHashCode(m_centralBody),
                getDefinitionHashCode(m_tolerance),
                DefinitionalObject.getDefinitionHashCode(m_constrainedObject));
    }

    /**
     * Enumerates any objects on which this object depends
     *
     * @param enumerator Used for enumeration.
     * @see agi.foundation.infrastructure.IDependencyManagement#enumerateDependencies(DependencyEnumerator)
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        enumerator.enumerateAnyObject(m_centralBody);
        enumerator.enumerateAnyObject(m_constrainedObject);
    }

    /**
     * Gets or sets the central body.
     *
     * @return The central body.
     */
    public final CentralBody getCentralBody() {
        return m_centralBody;
    }
    public final void setCentralBody(CentralBody value) {
        throwIfFrozen();
        m_centralBody = value;
    }

    /**
     * Gets or sets the points defining the volume.  The points are cartographic so that the altitude of the points can be used to define the altitude layers.
     *
     * @return
     * An interval where the access is valid in which there exists a set of points that define the volume.  These points are used to compute the convex hull for the altitude layers.
     * These points are cartographic so that the altitude of the points can be used to find the altitude layers.
     */
    public final TimeIntervalCollection1<ArrayList<Cartographic>> getPointsDefiningConstraintVolume() {
        return m_pointsDefiningConstraintVolume;
    }
    public final void setPointsDefiningConstraintVolume(TimeIntervalCollection1<ArrayList<Cartographic>> value) {
        throwIfFrozen();

        // Passing null here fails in the copy rather than clearing the property.
        m_pointsDefiningConstraintVolume = new TimeIntervalCollection1<ArrayList<Cartographic>>(value);
    }

    /**
     * Gets or sets the object that has the access constraint attached to it.
     *
     * @return Object that has the volume attached.
     */
    public final IServiceProvider getConstrainedObject() {
        return m_constrainedObject;
    }
    public final void setConstrainedObject(IServiceProvider value) {
        throwIfFrozen();
        m_constrainedObject = value;
    }

    /**
     * Gets or sets the altitude boundaries that define the altitude layers of the access constraint.
     *
     * @return The altitude boundaries that define the altitude layers of the access constraint.
     */
    public final ArrayList<Double> getAltitudeBoundaries() {
        return m_altitudeBoundaries;
    }
    public final void setAltitudeBoundaries(ArrayList<Double> value) {
        throwIfFrozen();
        // new ArrayList<Double>(null) throws NullPointerException, so the boundaries cannot be
        // cleared through this setter.
        m_altitudeBoundaries = new ArrayList<Double>(value);
    }

    /**
     * Creates the evenly spaced altitude boundaries for a given altitude ceiling.  The last altitude boundary is the maximum altitude to consider.
     *
     * @param numberOfLayers The number of layers to create.
     * @param maximumAltitudeFromCentralBodyCenter The maximum altitude from the central body center.
     */
    public final void createEvenlySpacedAltitudeBoundaries(int numberOfLayers, double maximumAltitudeFromCentralBodyCenter) {
        throwIfFrozen();
        m_altitudeBoundaries = new ArrayList<Double>();

        // Example: 4 layers with a maximum of 100000 give boundaries 25000, 50000, 75000 and
        // 100000. Zero layers with a positive maximum give an infinite step and an empty list,
        // which commonSetup then rejects.
        double numberToIncrement = maximumAltitudeFromCentralBodyCenter / numberOfLayers;

        double altitude = numberToIncrement;

        // Without the epsilon, accumulated rounding can push the last sum just past the maximum
        // and drop the top boundary.
        while (altitude <= maximumAltitudeFromCentralBodyCenter + 1e-10) { // sometimes the double accuracy is not enough - add a tiny epsilon here to make certain always generate maximum altitude
            m_altitudeBoundaries.add(altitude);
            altitude += numberToIncrement;
        }
    }
    /**
     * Gets the time interval collection of volume layers.
     * This method projects the volume defining points onto layers that defined by the altitude
     * boundaries defined by the {@link #getAltitudeBoundaries()} property.  The output of this method,
     * is the time interval collection that the {@link Evaluator} uses to determine its access availability at a specific point in time.
     * @return A time interval collection of layers that float above the central body.
     */
    @Nonnull
    public final TimeIntervalCollection1<ArrayList<VolumeLayer>> getTimeIntervalCollectionOfVolumeLayers() {
        // Converts to the public layer type, which shares each layer's point list but exposes it
        // only as an unmodifiable view.
        TimeIntervalCollection1<ArrayList<InternalVolumeLayer>> internalVolumeLayers = getAllLayeredVolumes();

        TimeIntervalCollection1<ArrayList<VolumeLayer>> volumeLayers = new TimeIntervalCollection1<ArrayList<VolumeLayer>>();
        for (TimeInterval1<ArrayList<InternalVolumeLayer>> volumeInterval : internalVolumeLayers) {
            ArrayList<VolumeLayer> intervalLayers = new ArrayList<VolumeLayer>();
            for (InternalVolumeLayer internalLayer : volumeInterval.getData()) {
                intervalLayers.add(internalLayer.getPublicLayer());
            }

            volumeLayers.add(new TimeInterval1<ArrayList<VolumeLayer>>(volumeInterval.getStart(), volumeInterval.getStop(), intervalLayers));
        }

        return volumeLayers;
    }

    @Nonnull
    private TimeIntervalCollection1<ArrayList<InternalVolumeLayer>> getAllLayeredVolumes() {
        TimeIntervalCollection1<ArrayList<Cartographic>> pointsDefiningConstraintVolume = commonSetup();

        TimeIntervalCollection1<ArrayList<InternalVolumeLayer>> layers = new TimeIntervalCollection1<ArrayList<InternalVolumeLayer>>();

        // for each point set - need to create the layers and find the points that define each set
        for (TimeInterval1<ArrayList<Cartographic>> volumes : pointsDefiningConstraintVolume)
        {
            // create each time interval's set of layers
            ArrayList<InternalVolumeLayer> convexHullLayers = new ArrayList<InternalVolumeLayer>(); // this interval's layers

            ArrayList<InternalVolumeLayer> layerList = createConvexHulls(volumes);

            // set floor/ceiling and interval and convert points defining convex hull in layer
            double floor = 0.0;
            // Each layer's floor is the previous layer's ceiling, and the first floor is 0. The
            // floors built here are what the evaluator assumes when it rebuilds them from the
            // ceilings.
            for (InternalVolumeLayer layer : layerList)
            {
                InternalVolumeLayer convexHullLayer = new InternalVolumeLayer();

                convexHullLayer.setLayerFloorHeight(floor);
                convexHullLayer.setLayerCeilingHeight(layer.getLayerCeilingHeight());
                // The data is removed so that every layer carries the bare interval of validity.
                convexHullLayer.setIntervalOfValidity(volumes.removeData());

                // convert the points defining convex hull in layer to orignial points defining the volume
                ArrayList<Cartographic> pointsDefiningConvexHullInLayer = new ArrayList<Cartographic>();
                // A layer without a hull is left with an empty point list. The evaluator relies on
                // that to skip the layer.
                if (layer.getConvexHull() != null)
                {
                    for (Rectangular hullPoint : layer.getConvexHull().getHullVertices())
                    {
                        // Hull vertices are looked up by equality in the map filled in
                        // createConvexHulls. The hull has to return vertices equal to the
                        // Rectangular keys it was built from.
                        pointsDefiningConvexHullInLayer.add(layer.getPointsMappedToConvexHullPoints().get(hullPoint));
                    }

                    convexHullLayer.setConvexHull(layer.getConvexHull());
                }

                convexHullLayer.setPointsDefiningConvexHullInLayer(pointsDefiningConvexHullInLayer);
                convexHullLayer.setCentroid(layer.getCentroid());

                convexHullLayers.add(convexHullLayer);

                floor = layer.getLayerCeilingHeight();
            }

            // This interval is paired with the layers built for it, replacing the point data.
            layers.add(volumes.removeData().addData(convexHullLayers));
        }
        return layers;
    }

    @Nonnull
    private ArrayList<InternalVolumeLayer> createConvexHulls(@Nonnull TimeInterval1<ArrayList<Cartographic>> data) {
        ArrayList<Cartographic> vertices = data.getData();
        int currentPointIdx = 0;

        // assign all points into the layers
        ArrayList<InternalVolumeLayer> layers = new ArrayList<InternalVolumeLayer>();

        // Exactly one layer is created per boundary, including boundaries that receive no points.
        for (double altitudeBoundary : m_altitudeBoundaries) {
            Cartesian vertexSum = Cartesian.getZero();
            int numberOfPoints = 0;
            ArrayList<Cartographic> pointList = new ArrayList<Cartographic>();

            // create a layer
            InternalVolumeLayer layer = new InternalVolumeLayer();

            layer.setPointsDefiningConvexHullInLayer(pointList);
            layer.setLayerCeilingHeight(altitudeBoundary);

            // start building the layer
            while (currentPointIdx < vertices.size()) {
                Cartographic cartographic = vertices.get(currentPointIdx);
                double ceilingHeight = altitudeBoundary;

                // A point exactly on a boundary height belongs to the lower layer.
                if (cartographic.getHeight() <= ceilingHeight) { // the point belongs in the layer
                    Cartesian vertex = m_centralBody.getShape().cartographicToCartesian(cartographic);

                    layer.getPointsDefiningConvexHullInLayer().add(cartographic);

                    vertexSum = Cartesian.add(vertexSum, vertex);
                    numberOfPoints++;

                    currentPointIdx++;
                } else { // the point belongs in a higher layer
                    break;
                }
            }

            // compute the centroid for this altitude
            Cartesian centroidCartesian = Cartesian.getUndefined();
            if (numberOfPoints > 0) {
                // The centroid is the mean of the 3D Cartesian positions, not of the angles. That
                // avoids averaging longitudes across the ±180° seam. With no points it stays
                // undefined.
                centroidCartesian = Cartesian.divide(vertexSum, numberOfPoints);
            }

            layer.setCentroid(m_centralBody.getShape().cartesianToCartographic(centroidCartesian));

            layers.add(layer);
        }

        // compute the convex hulls
        for (InternalVolumeLayer layer : layers) {
            // project all the points onto a the altitude sheet centered at the centroid and create a map for retreival later
            layer.setPointsMappedToConvexHullPoints(new LinkedHashMap<Rectangular, Cartographic>());

            ArrayList<Rectangular> projectedPointsOnRectangularSheet = new ArrayList<Rectangular>();

            // Height is dropped so the projection depends only on latitude and longitude. Each
            // layer's hull is a footprint in surface distance around the centroid.
            Cartographic layerAltitudeSheetCentroid = new Cartographic(layer.getCentroid().getLongitude(), layer.getCentroid().getLatitude(), 0);

            for (Cartographic cartographic : layer.getPointsDefiningConvexHullInLayer()) {
                Cartographic cartographicAtGround = new Cartographic(cartographic.getLongitude(), cartographic.getLatitude(), 0);

                // create a projection onto the sheet centered at the centroid
                Rectangular projectedPoint = projectPointOntoAltitudeSheet(m_centralBody, layerAltitudeSheetCentroid, cartographicAtGround);

                // add it to list of point projections
                if (!layer.getPointsMappedToConvexHullPoints().containsKey(projectedPoint)) {
                    // create a mapping in the dictionary between this projected point and it's original counterpart
                    MapHelper.add(layer.getPointsMappedToConvexHullPoints(), projectedPoint, cartographic);

                    projectedPointsOnRectangularSheet.add(projectedPoint);
                }
            }

            // create the convex hull for this layer
            if (projectedPointsOnRectangularSheet.size() > 2) {
                layer.setConvexHull(new TwoDimensionalConvexHull(projectedPointsOnRectangularSheet));
            }
        }

        return layers;
    }

    /**
     * Builds a local plane around the centroid. x = d·sin(heading) and y = d·cos(heading), where d
     * is the surface distance along the geodesic from the centroid and heading is the geodesic's
     * heading at the centroid, in radians. For example, a point 1000 m away at heading π/2 maps to
     * (1000, 0). Hulls and query points have to be projected this same way, or their distances
     * cannot be compared.
     */
    @Nonnull
    private static Rectangular projectPointOntoAltitudeSheet(@Nonnull CentralBody centralBody, @Nonnull Cartographic altitudeSheetCentroid, @Nonnull Cartographic pointAtGround) {
        EllipsoidGeodesic geodesic = new EllipsoidGeodesic(centralBody.getShape(), altitudeSheetCentroid, pointAtGround);
        double heading = geodesic.heading(altitudeSheetCentroid);
        double surfaceDistance = geodesic.getSurfaceDistance();
        return new Rectangular(surfaceDistance * Math.sin(heading), surfaceDistance * Math.cos(heading));
    }

    /**
     * Validates the inputs and returns sorted copies of the point lists. Throws
     * PropertyInvalidException if the central body, boundaries or points are null, or if the
     * boundaries or the collection are empty.
     */
    private TimeIntervalCollection1<ArrayList<Cartographic>> commonSetup() {
        PropertyInvalidException.validateNonNull(getCentralBody(), "CentralBody");
        PropertyInvalidException.validateNonNull(getAltitudeBoundaries(), "AltitudeBoundaries");

        PropertyInvalidException.validateNonNull(getPointsDefiningConstraintVolume(), "PointsDefiningConstraintVolume");
        if (getPointsDefiningConstraintVolume().size() < 1) {
            throw new PropertyInvalidException("PointsDefiningConstraintVolume", PropertyInvalidException.PropertyCannotHaveZeroElements);
        }

        if (getAltitudeBoundaries().size() < 1) {
            throw new PropertyInvalidException("AltitudeBoundaries", PropertyInvalidException.PropertyCannotHaveZeroElements);
        }

        // sort the points of each interval by their altitude, then by longitude and latitude
        TimeIntervalCollection1<ArrayList<Cartographic>> pointsDefiningConstraintVolume = new TimeIntervalCollection1<ArrayList<Cartographic>>();

        for (TimeInterval1<ArrayList<Cartographic>> interval : m_pointsDefiningConstraintVolume) {
            TimeInterval intervalOfValidity = interval.removeData();

            // Sorting a copy leaves the caller's lists in their original order.
            ArrayList<Cartographic> pointList = new ArrayList<Cartographic>(interval.getData());

            // sort the points by height, then longitude, then latitude
            Collections.sort(pointList, new CartographicComparerHeightPrimary());

            pointsDefiningConstraintVolume.add(intervalOfValidity.addData(pointList));
        }

        return pointsDefiningConstraintVolume;
    }

    /**
     * Gets or sets the tolerance passed to the evaluator.
     * It must be greater than zero; the default value is 1e-16.
     *
     * @return The tolerance.
     */
    public final double getTolerance() {
        return m_tolerance;
    }
    public final void setTolerance(double value) {
        throwIfFrozen();
        m_tolerance = value;
    }

    /**
     * Returns a string that represents the current object.
     *
     * @return A string that represents the current object.
     */
    @Override
    public String toString() {
        return "CentralBodyLayeredProjectedVolumeAccessConstraint";
    }

    /**
     * Builds the query evaluator.
     *
     * @param builder The builder to which to add the function.
     * @param group The evaluator group.
     */
    public void buildQueryEvaluator(
        ConstraintQueryBuilder builder,
        EvaluatorGroup group) {
        if (builder == null) {
            throw new ArgumentNullException("builder");
        }
        if (group == null) {
            throw new ArgumentNullException("group");
        }

        // The evaluator's tolerance must be strictly positive. The default of 1e-16 passes.
        PropertyInvalidException.validateGreaterThanZero(getTolerance(), "Tolerance");
        PropertyInvalidException.validateNonNull(getConstrainedObject(), "ConstrainedObject");

        // The layers are computed once, when the query is built. Changing the constraint
        // afterwards does not affect evaluators already built. This call also throws if the points
        // or boundaries are missing or empty.
        TimeIntervalCollection1<ArrayList<InternalVolumeLayer>> layeredVolumes = getAllLayeredVolumes();

        // Get the location point of the constrained object.
        ILocationPointService locationPointService =
            ServiceHelper.getService(new TypeLiteral<ILocationPointService>(){}, getConstrainedObject());
        Point locationPoint = locationPointService.getLocationPoint();

        // The method name and the parameter class array identify createEvaluator. They must stay
        // in step with that method's signature.
        builder.addConstraintFunction(group.createEvaluator(
                                          new EvaluatorGroup.Callback2<AccessConstraintEvaluator, Point, TimeIntervalCollection1<ArrayList<InternalVolumeLayer>>>(this, "createEvaluator", new Class[]{EvaluatorGroup.class, Point.class, TimeIntervalCollection1.class}) {
                                                  @Override
                                                  public AccessConstraintEvaluator invoke(
                                                      EvaluatorGroup evaluatorGroup,
                                                      Point locationPoint,
                                                      TimeIntervalCollection1<ArrayList<InternalVolumeLayer>> layersOrganizedByIntervals) {
                                                      return CentralBodyLayeredProjectedVolumeAccessConstraint.this.createEvaluator(evaluatorGroup, locationPoint, layersOrganizedByIntervals);
                                                  }
                                              },
                                          locationPoint,
                                          layeredVolumes));
    }

    @Nonnull
    private AccessConstraintEvaluator createEvaluator(
        @Nonnull EvaluatorGroup evaluatorGroup,
        @Nonnull Point locationPoint,
        @Nonnull TimeIntervalCollection1<ArrayList<InternalVolumeLayer>> layersOrganizedByIntervals) {
        MotionEvaluator1<Cartographic> evaluator =
            getCentralBody().observeCartographicPoint(locationPoint, evaluatorGroup);
        return new Evaluator(
            evaluatorGroup,
            getTolerance(),
            layersOrganizedByIntervals,
            m_centralBody,
            evaluator);
    }

    private static final class Evaluator extends AccessConstraintEvaluator {
        private TimeIntervalCollection1<ArrayList<InternalVolumeLayer>> m_layersOrganizedByIntervals;
        private CentralBody m_centralBody;
        private MotionEvaluator1<Cartographic> m_evaluator;
        private boolean m_isDisposed;

        /**
         * Initializes a new instance of the {@link CentralBodyLayeredProjectedVolumeAccessConstraint.Evaluator} class.
         * @param evaluatorGroup The evaluator group that will track this object.
         * @param tolerance The tolerance of the evaluator.
         * @param layersOrganizedByIntervals  time intervals that hold the volume layers that float above the central body.
         * @param centralBody The central body that the layers are projected to.
         * @param evaluator A cartographic evaluator of the object that is being evaluated.
        */
        public Evaluator(
            @Nonnull EvaluatorGroup evaluatorGroup,
            double tolerance,
            @Nonnull TimeIntervalCollection1<ArrayList<InternalVolumeLayer>> layersOrganizedByIntervals,
            @Nonnull CentralBody centralBody,
            @Nonnull MotionEvaluator1<Cartographic> evaluator) {
            super(evaluatorGroup);

            if (evaluator == null) {
                throw new ArgumentNullException("evaluator");
            }
            m_evaluator = evaluator;
            m_layersOrganizedByIntervals = layersOrganizedByIntervals;
            m_centralBody = centralBody;
            setTolerance(tolerance);
        }

        /**
         * Initializes a new instance of the {@link CentralBodyLayeredProjectedVolumeAccessConstraint.Evaluator} class.
         * @param value The original object to copy from.
         * @param context The context of the current copy.
        */
        private Evaluator(@Nonnull Evaluator value, @Nonnull CopyContext context) {
            super(value, context);

            m_evaluator = value.m_evaluator; // make a shallow copy of the evaluator, this will be updated at the end.
            m_layersOrganizedByIntervals = new TimeIntervalCollection1<ArrayList<InternalVolumeLayer>>(value.m_layersOrganizedByIntervals);

            m_centralBody = context.updateReference(value.m_centralBody);
            // The shallow reference taken above is replaced by whatever the copy context maps it
            // to.
            updateEvaluatorReferences(context);
        }

        /**
         * Updates all of the references for the evaluator.
         * @param context The context of the current copy.
        */
        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            m_evaluator = context.updateReference(m_evaluator);
        }

        /**
         * Makes a deep copy of this object that does not reference ANY object in the original.  If the object being copied is referenced by any other object, the behavior is undefined.
         * @param context The context of the current copy.
         * @return A deep copy of this instance.
        */
        @Override
        public Object clone(
            CopyContext context) {
            return new Evaluator(this, context);
        }

        /**
         * Disposes of resources held by this evaluator.
         * @param disposing Whether or not the object is being disposed; this is false when the object is being finalized.  The function should not reference any managed objects is this value is false.
         */
        @Override
        protected void dispose(boolean disposing) {
            // The flag makes a second dispose a no-op. When called from a finalizer (disposing is
            // false), nothing is closed.
            if (!m_isDisposed && disposing) {
                m_evaluator.close();
                m_isDisposed = true;
            }
        }

        /**
         * Computes access availability when given its associated object's availability (time intervals).
         * @param consideredIntervals An interval collection that contains all time intervals where the object is available.
         * @return An interval collection that contains all time intervals to evaluate for constraint satisfaction; the availability of the object and the availability of the constraint.
         */
        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            // Access can only be evaluated where the object has a position and where layers are
            // defined.
            return m_evaluator.getAvailabilityIntervals(consideredIntervals).intersect(m_layersOrganizedByIntervals.removeData());
        }

        /**
         * Determines if the value is valid at a specific time.
         * @param time The time at which to determine validity.
         * @return Whether or not the value is valid at the specified time.
         */
        @Override
        public boolean isAvailable(@Nonnull JulianDate time) {
            return (m_evaluator.isAvailable(time) && m_layersOrganizedByIntervals.contains(time));
        }

        /**
         * Gets a value indicating whether this {@link CentralBodyLayeredProjectedVolumeAccessConstraint.Evaluator} is time dependent.
         * @return <code>true</code> if this instance is time dependent; otherwise, <code>false</code>.
         */
        @Override
        public boolean getIsTimeVarying() {
            // Different intervals can hold different layers, so the result can change over time
            // even when the object's position evaluator does not.
            return (m_evaluator.getIsTimeVarying() || (m_layersOrganizedByIntervals.size() > 1));
        }

        /**
         * Gets a value indicating whether this Evaluator is thread safe. Even if an evaluator
         * advertises itself as not being thread safe, another thread can call
         * {@link #evaluate(JulianDate, int)} as long as the calls are synchronized with
         * other threads. If this evaluator wraps any other evaluator, it should return the value
         * of that other evaluator's {@link #getIsThreadSafe()} property.
         *
         * @return Whether or not the evaluator is thread safe.
         */
        @Override
        public boolean getIsThreadSafe() {
            return false;
        }

        /**
         * Evaluates the object for a specified time.
         * @param time The time at which to evaluate the object.
         * @param order The requested order of the result.
         * @return The negated distance from the access constraint volume: positive if the object is inside the volume and negative if it is outside.
         */
        @Override
        @Nonnull
        public Motion1<Double> evaluate(@Nonnull JulianDate time, int order) {
            Cartographic cartographicPosition = m_evaluator.evaluate(time);

            // Outside every interval that has layers, the result is -Double.MAX_VALUE, which reads
            // as far outside the volume.
            double range = Double.MAX_VALUE;

            TimeInterval1<ArrayList<InternalVolumeLayer>> interval = m_layersOrganizedByIntervals.findIntervalContainingDate(time);
            if (interval != null) {
                range = distanceFromConstraintVolume(cartographicPosition, interval.getData());
            }

            // the range is negative inside the volume, so negating it makes the value positive there
            return new Motion1<Double>(new Double[]{-range});
        }

        /**
         * Returns a signed distance. It is negative when the position is inside some layer's hull
         * at that layer's height. Otherwise it is the smallest distance to any layer that has a
         * hull. It stays Double.MAX_VALUE when no layer has a hull.
         */
        private double distanceFromConstraintVolume(@Nonnull Cartographic cartographicPosition, @Nonnull ArrayList<InternalVolumeLayer> layers) {
            double range = Double.MAX_VALUE;

            double floor = 0;
            for (InternalVolumeLayer layer : layers) {
                // An empty list marks a layer with no hull. getAllLayeredVolumes leaves the list
                // empty whenever the layer has fewer than three distinct projected points, so a
                // non-empty list means getConvexHull() is set for the calls below.
                if (layer.getPointsDefiningConvexHullInLayer() != null && layer.getPointsDefiningConvexHullInLayer().size() != 0) {
                    if ((cartographicPosition.getHeight() >= floor) && (cartographicPosition.getHeight() <= layer.getLayerCeilingHeight())) {
                        // Horizontal distance is measured at the middle of the layer, whatever the
                        // position's own height. Example: floor 1000 and ceiling 3000 give 2000.
                        double layerAltitude = (layer.getLayerCeilingHeight() - floor) / 2 + floor;

                        Cartographic layerAltitudeCartographic = new Cartographic(cartographicPosition.getLongitude(), cartographicPosition.getLatitude(), layerAltitude);
                        Rectangular projectedCartographicOnAltitudeSheet = CentralBodyLayeredProjectedVolumeAccessConstraint.projectPointOntoAltitudeSheet(m_centralBody, layer.getCentroid(), layerAltitudeCartographic);

                        double nearestDistance = layer.getConvexHull().distanceFromHull(projectedCartographicOnAltitudeSheet);
                        // A position inside a hull whose layer contains its height is inside the
                        // volume, so no other layer can change the answer. A height exactly on a
                        // shared boundary matches both adjacent layers, and the lower layer is
                        // tested first.
                        if (nearestDistance < 0) //  within the volume
                        {
                            range = nearestDistance;
                            break;
                        } else {
                            range = (nearestDistance < range) ? nearestDistance : range;
                        }
                    } else { // the point is below or above this layer
                        double layerCeiling = layer.getLayerCeilingHeight();

                        double verticalDelta = Double.MAX_VALUE;
                        if (cartographicPosition.getHeight() < floor) // below the layer
                        {
                            verticalDelta = floor - cartographicPosition.getHeight();
                        } else if (cartographicPosition.getHeight() > layerCeiling) { // above the layer
                            verticalDelta = cartographicPosition.getHeight() - layerCeiling;
                        }

                        // The total distance sqrt(v² + h²) is never less than the vertical gap v.
                        // So when the gap alone is already at least the best range, this layer
                        // cannot improve it, and the hull query is skipped.
                        if (verticalDelta < range) {
                            // only compute the range to the hull if the vertical distance alone is less than the current range
                            double layerAltitude = (layerCeiling - floor) / 2 + floor;

                            Cartographic layerAltitudeCartographic = new Cartographic(cartographicPosition.getLongitude(), cartographicPosition.getLatitude(), layerAltitude);
                            Rectangular projectedCartographicOnAltitudeSheet = projectPointOntoAltitudeSheet(m_centralBody, layer.getCentroid(), layerAltitudeCartographic);

                            // find the nearest neighbor on the hull
                            double nearestDistance = layer.getConvexHull().distanceFromHull(projectedCartographicOnAltitudeSheet);

                            // combine the distance to the horizontal convex hull and the vertical
                            double horizontalRange = (nearestDistance < 0) ? 0.0 : nearestDistance;

                            // Example: 300 m above the ceiling and 400 m outside the hull's
                            // footprint gives sqrt(300² + 400²) = 500 m.
                            double totalDistance = Math.sqrt((verticalDelta * verticalDelta) + (horizontalRange * horizontalRange));
                            range = (totalDistance < range) ? totalDistance : range;
                        }
                    }
                }
                // This must run for skipped layers too, so that the next layer's floor is still
                // this layer's ceiling.
                floor = layer.getLayerCeilingHeight();
            }

            return range;
        }
    }

    /**
     * Orders points by height first, so each layer's points form one contiguous run.
     * Double.compare gives a total order, including for NaN and signed zero.
     */
    private static final class CartographicComparerHeightPrimary
            implements Comparator<Cartographic> {
        /**
         * Compares two points by height, then longitude, then latitude.
         *
         * @param left  The object to compare (the "left hand side" operand of the
         *              equivalent boolean operator).
         * @param right The object to compare (the "right hand side" operand of the
         *              equivalent boolean operator).
         * @return int that indicates their relative order. If less than 0
         *         then left is less than right.
         */
        @Override
        public int compare(@Nonnull Cartographic left, @Nonnull Cartographic right) {
            int ret = Double.compare(left.getHeight(), right.getHeight());
            if (ret == 0) {
                ret = Double.compare(left.getLongitude(), right.getLongitude());
                if (ret == 0) {
                    ret = Double.compare(left.getLatitude(), right.getLatitude());
                }
            }

            return ret;
        }
    }

    /**
     * A holder of information describing a single layer within a volume constraint.
     */
    public static class VolumeLayer {
        private TimeInterval m_intervalOfValidity;
        private ArrayList<Cartographic> m_pointsDefiningConvexHullInLayer;
        private double m_layerCeilingHeight;
        private double m_layerFloorHeight;

        /**
         * Initializes a new instance of the {@link VolumeLayer} class.
         * @param intervalOfValidity The interval of validity of this volume layer
         * @param layerFloorHeight The height of the floor of the layer.
         * @param layerCeilingHeight The height of the ceiling of the layer.
         * @param pointsDefiningConvexHullInLayer The points that define the convex hull for this layer.
         */
        @Deprecated
        @Internal
        public VolumeLayer(TimeInterval intervalOfValidity, double layerFloorHeight, double layerCeilingHeight, ArrayList<Cartographic> pointsDefiningConvexHullInLayer) {
            m_intervalOfValidity = intervalOfValidity;
            m_layerFloorHeight = layerFloorHeight;
            m_layerCeilingHeight = layerCeilingHeight;
            m_pointsDefiningConvexHullInLayer = pointsDefiningConvexHullInLayer;
        }

        /**
         * Gets the interval of validity of this volume layer.
         * @return
         * The interval of validity of this volume layer.
         */
        public final TimeInterval getIntervalOfValidity() {
            return m_intervalOfValidity;
        }

        /**
         * Gets the height of the floor of the layer.
         * @return
         * The height of the floor of the layer.
         */
        public final double getLayerFloorHeight() {
            return m_layerFloorHeight;
        }

        /**
         * Gets the height of the ceiling of the layer.
         * @return
         * The height of the ceiling of the layer.
         */
        public final double getLayerCeilingHeight() {
            return m_layerCeilingHeight;
        }

        /**
         * Gets the points that define the convex hull for this layer.
         * @return
         * The points that define the convex hull for this layer.
         */
        @Nonnull
        public final List<Cartographic> getPointsDefiningConvexHullInLayer() {
            return Collections.unmodifiableList(m_pointsDefiningConvexHullInLayer);
        }
    }

    /**
     * Working state for one layer while hulls are built. The map keeps each projected plane point
     * linked to the cartographic point it came from.
     */
    private static class InternalVolumeLayer {
        /**
         * Gets the interval of validity of this volume layer.
         * @return
         * The interval of validity of this volume layer.
         */
        public final TimeInterval getIntervalOfValidity() {
            return m_intervalOfValidity;
        }
        /**
         * Sets the interval of validity of this volume layer.
         */
        public final void setIntervalOfValidity(TimeInterval value) {
            m_intervalOfValidity = value;
        }

        private TimeInterval m_intervalOfValidity;

        /**
         * Gets the centroid of this volume layer
         * @return
         * The centroid of this volume layer
         */
        @Nonnull
        public final Cartographic getCentroid() {
            return m_centroid;
        }
        /**
         * Sets the centroid of this volume layer
         */
        public final void setCentroid(@Nonnull Cartographic value) {
            m_centroid = value;
        }

        @Nonnull
        private Cartographic m_centroid = new Cartographic();

        /**
         * Gets the height of the floor of the layer.
         * @return
         * The height of the floor of the layer.
         */
        public final double getLayerFloorHeight() {
            return m_layerFloorHeight;
        }
        /**
         * Sets the height of the floor of the layer.
         */
        public final void setLayerFloorHeight(double value) {
            m_layerFloorHeight = value;
        }

        private double m_layerFloorHeight;

        /**
         * Gets the height of the ceiling of the layer.
         * @return
         * The height of the ceiling of the layer.
         */
        public final double getLayerCeilingHeight() {
            return m_layerCeilingHeight;
        }
        /**
         * Sets the height of the ceiling of the layer.
         */
        public final void setLayerCeilingHeight(double value) {
            m_layerCeilingHeight = value;
        }

        private double m_layerCeilingHeight;

        /**
         * Gets the points that define the convex hull for this layer.
         * @return
         * The points that define the convex hull for this layer.
         */
        public final ArrayList<Cartographic> getPointsDefiningConvexHullInLayer() {
            return m_pointsDefiningConvexHullInLayer;
        }
        /**
         * Sets the points that define the convex hull for this layer.
         */
        public final void setPointsDefiningConvexHullInLayer(ArrayList<Cartographic> value) {
            m_pointsDefiningConvexHullInLayer = value;
        }

        private ArrayList<Cartographic> m_pointsDefiningConvexHullInLayer;

        /**
         * Gets the map of the original points that where mapped to the two dimensional points that where used to generate the convex hull.
         * @return
         * The map of the original points that where mapped to the two dimensional points that where used to generate the convex hull.
         */
        public final Map<Rectangular, Cartographic> getPointsMappedToConvexHullPoints() {
            return m_pointsMappedToConvexHullPoints;
        }
        /**
         * Sets the map of the original points that where mapped to the two dimensional points that where used to generate the convex hull.
         */
        public final void setPointsMappedToConvexHullPoints(Map<Rectangular, Cartographic> value) {
            m_pointsMappedToConvexHullPoints = value;
        }

        private Map<Rectangular, Cartographic> m_pointsMappedToConvexHullPoints;

        /**
         * Gets the convex hull for this layer
         * @return
         * The convex hull for this layer
         */
        public final TwoDimensionalConvexHull getConvexHull() {
            return m_convexHull;
        }
        /**
         * Sets the convex hull for this layer
         */
        public final void setConvexHull(TwoDimensionalConvexHull value) {
            m_convexHull = value;
        }

        private TwoDimensionalConvexHull m_convexHull;

        @Nonnull
        public final VolumeLayer getPublicLayer() {
            return new VolumeLayer(getIntervalOfValidity(), getLayerFloorHeight(), getLayerCeilingHeight(), getPointsDefiningConvexHullInLayer());
        }
    }
}
