/*
 * Builds access-constraint evaluators that pass the link's displacement vector, observed in the
 * axes of the constrained end's reference frame, to the enclosure functions of that end's sensor
 * field of view. buildQueryEvaluator picks one of three evaluator kinds. A dynamic field of view
 * service yields either one DynamicEvaluator per enclosure function of its representative field of
 * view, or a single DynamicOnePointEvaluator that takes the minimum over all functions; a static
 * service yields one Evaluator per enclosure description. Each kind is created through an
 * EvaluatorGroup callback that forwards the captured arguments to a private factory method.
 * Tolerance, link and link end are definitional state: they are guarded by throwIfFrozen, compared
 * in checkForSameDefinition and combined into the definition hash.
 */
package agi.foundation.access.constraints;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.IServiceProvider;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.ServiceNotAvailableException;
import agi.foundation.TypeLiteral;
import agi.foundation.access.AccessConstraint;
import agi.foundation.access.AccessConstraintEvaluator;
import agi.foundation.access.AccessConstraintHelper;
import agi.foundation.access.AccessConstraintSampling;
import agi.foundation.access.ConstraintQueryBuilder;
import agi.foundation.access.ILinkConstraint;
import agi.foundation.access.LinkRole;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.GeometryTransformer;
import agi.foundation.geometry.IKinematicStateService;
import agi.foundation.geometry.VectorDisplacement;
import agi.foundation.geometry.VectorEvaluator;
import agi.foundation.geometry.shapes.DynamicSensorFieldOfView;
import agi.foundation.geometry.shapes.DynamicSensorFieldOfViewEvaluator;
import agi.foundation.geometry.shapes.EnclosureDescription;
import agi.foundation.geometry.shapes.EnclosureDescriptionCollection;
import agi.foundation.geometry.shapes.EnclosureFunctionType;
import agi.foundation.geometry.shapes.IDynamicFieldOfViewService;
import agi.foundation.geometry.shapes.IFieldOfViewService;
import agi.foundation.geometry.shapes.SensorFieldOfView;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.ServiceHelper;
import agi.foundation.numericalmethods.RealValuedScalarFunction1;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

/**
 * Represents a constraint that requires the displacement along the constrained link to lie within
 * the field of view volume of the constrained end of that link.
 * <p>
 * The field of view is taken from the FieldOfViewService (or DynamicFieldOfViewService) of the
 * constrained link end, and each enclosure function of that field of view is evaluated.
 * </p>
 */
@SuppressWarnings("all")
public class SensorVolumeConstraint extends AccessConstraint implements ILinkConstraint
{
    /**
     * Initializes a new instance of the SensorVolumeConstraint class.
     */
    public SensorVolumeConstraint()
    {
       // The two-argument constructor reaches this license check through this().
       ComponentLibrary.getPlatforms().validateLicense();
    }

    /**
     * Initializes a new instance of the SensorVolumeConstraint class.
     *
     * @param constrainedLink - the link to constrain
     * @param constrainedLinkEnd - the end of the link whose field of view is used
     */
    public SensorVolumeConstraint(
        IServiceProvider constrainedLink,
        @Nonnull LinkRole constrainedLinkEnd)
    {
        this();
        // Only this constructor sets the evaluation order to 100; an instance made with the
        // no-argument constructor keeps the order it gets from the base class.
        setEvaluationOrder(100);
        // The link is stored as given, and nothing here checks it for null.
        this.m_constrainedLink = constrainedLink;
        this.m_constrainedLinkEnd = constrainedLinkEnd;
    }

    /**
     * Initializes a new instance of SensorVolumeConstraint as a copy of an existing instance.
     *
     * @param original - The original instance to be copied.
     * @param context - A context for copying which maintains consistency across multiple copied objects
     *             (for example shared references will remain shared).
     */
    protected SensorVolumeConstraint(@Nonnull SensorVolumeConstraint original, @Nonnull CopyContext context)
    {
        super(original, context);
        this.m_tolerance = original.m_tolerance;
        // The link goes through the copy context so that a link shared with other copied objects
        // stays shared in the copy; the tolerance and link end are assigned directly.
        this.m_constrainedLink = context.updateReference(original.m_constrainedLink);
        this.m_constrainedLinkEnd = original.m_constrainedLinkEnd;
    }

    /**
     * Useful for cloning an object.
     *
     * @param context {@link CopyContext} to handle reference updates.
     */
    public Object clone(CopyContext context)
    {
        // Copies through the protected constructor, so the link is remapped by the given context.
        return new SensorVolumeConstraint(this, context);
    }

    /**
     * Determines whether this definition has the same effective definition as another definition. This
     * method is used for optimization to determine which definitions have to re-executed in order to
     * update the data for some object(s) in the system or visualization. It does not account for the
     * current state of the object.
     *
     * @param definition the other definition to compare against
     */
    protected final boolean checkForSameDefinition(AccessConstraint definition)
    {
        // A definition of any other type becomes null here, which makes the comparison false.
        SensorVolumeConstraint other = definition instanceof SensorVolumeConstraint ? (SensorVolumeConstraint) definition : null;
        // Because other is typed SensorVolumeConstraint, this final call binds to the overload
        // below rather than recursing. The && short-circuits, so that overload runs only once
        // tolerance, link and link end all match.
        return other != null && areSameDefinition(this.m_tolerance, other.m_tolerance) && areSameDefinition(this.m_constrainedLink, other.m_constrainedLink) && areSameDefinition(this.m_constrainedLinkEnd, other.m_constrainedLinkEnd) && checkForSameDefinition(other);
    }

    /**
     * Allows derived types to finish definition comparison.
     */
    protected boolean checkForSameDefinition(SensorVolumeConstraint other)
    {
        // Returns true only when the other object is exactly this class, so a derived class must
        // override this to compare equal to instances of its own type.
        return other != null && other.getClass() == SensorVolumeConstraint.class;
    }

    /**
     * Computes the hashcode for the current definition, not taking into account dependencies.
     *
     * @return The hashcode of the current definition.
     */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // Mixes a fixed seed and the base hash with the same three fields that
        // checkForSameDefinition compares.
        return HashCode.combine(-661338641, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(this.m_constrainedLink), DefinitionalObject.getDefinitionHashCode(this.m_constrainedLinkEnd), getDefinitionHashCode(this.m_tolerance));
    }

    /**
     * Enumerates the dependencies for this object.
     *
     * @param enumerator {@link DependencyEnumerator} for enumerating the dependencies.
     */
    public void enumerateDependencies(DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        enumerator.enumerateAnyObject(this.m_constrainedLink);
    }

    /**
     * Gets the numeric tolerance for the accuracy of the constraint evaluation.
     *
     */
    public final double getTolerance()
    {
        return this.m_tolerance;
    }
    /**
     * Sets the numeric tolerance for the accuracy of the constraint evaluation.
     *
     */
    public final void setTolerance(double value)
    {
        // Changes are refused once the object is frozen. Any value is accepted here; zero or below
        // is rejected only later, when buildQueryEvaluator validates it.
        throwIfFrozen();
        this.m_tolerance = value;
    }

    /**
     * Defaults to 1e-10, is handed to every evaluator through setTolerance, and must be greater
     * than zero at build time.
     */
    private double m_tolerance = 1e-10;

    /**
     * Gets the link that is constrained.
     *
     */
    public final IServiceProvider getConstrainedLink()
    {
        return this.m_constrainedLink;
    }
    /**
     * Sets the link that is constrained.
     *
     */
    public final void setConstrainedLink(IServiceProvider value)
    {
        // Like the other setters, refuses to change a frozen object; null is accepted here.
        throwIfFrozen();
        this.m_constrainedLink = value;
    }

    /**
     * The link whose displacement vector is constrained; at build time AccessConstraintHelper
     * resolves it together with m_constrainedLinkEnd.
     */
    private IServiceProvider m_constrainedLink;

    /**
     * Gets role of the link constrained by this object.
     */
    @Nonnull
    public final LinkRole getConstrainedLinkEnd()
    {
        return this.m_constrainedLinkEnd;
    }
    /**
     * Sets role of the link constrained by this object.
     */
    public final void setConstrainedLinkEnd(@Nonnull LinkRole value)
    {
        throwIfFrozen();
        this.m_constrainedLinkEnd = value;
    }

    /**
     * Starts at LinkRole's default value and is assigned directly by the copy constructor.
     */
    @Nonnull
    private LinkRole m_constrainedLinkEnd = LinkRole.getDefault();

    /**
     * Builds the evaluator.
     *
     * @param builder - The query information builder.
     */
    public void buildQueryEvaluator(ConstraintQueryBuilder builder, EvaluatorGroup group)
    {
        // Both arguments are checked first and the tolerance next, so nothing is added to the
        // builder when any of them is invalid.
        if (builder == null)
        {
            throw new ArgumentNullException("builder");
        }

        if (group == null)
        {
            throw new ArgumentNullException("group");
        }

        // A tolerance of zero or less makes the build fail with PropertyInvalidException before
        // any service lookup.
        PropertyInvalidException.validateGreaterThanZero(this.getTolerance(), "Tolerance");

        // Get the link that has the field of view.
        IServiceProvider linkWithFieldOfView = AccessConstraintHelper.getConstrainedLinkEnd(this);

        // Compute the vector in axes of the link whose field of view is used
        Axes rootAxes = ServiceHelper.getService(new TypeLiteral<IKinematicStateService>() { }, linkWithFieldOfView).getReferenceFrame().getAxes();
        // Each factory below observes this displacement in rootAxes, the axes of the reference
        // frame of the end that holds the field of view.
        VectorDisplacement vectorInRootAxes = AccessConstraintHelper.getDisplacementVectorForLinkConstraint(this);

        // Get the field of view services of that link
        IDynamicFieldOfViewService dynamicFieldOfViewService = ServiceHelper.getService(new TypeLiteral<IDynamicFieldOfViewService>() { }, linkWithFieldOfView, false);
        // Both lookups pass false and each result is tested for null below, so a link end may
        // offer either service, both, or neither.
        IFieldOfViewService fieldOfViewService = ServiceHelper.getService(new TypeLiteral<IFieldOfViewService>() { }, linkWithFieldOfView, false);

        // The dynamic service is checked first, so when the end offers both services the static
        // one is ignored.
        if (dynamicFieldOfViewService != null)
        {
            DynamicSensorFieldOfView dynamicFieldOfViewVolume = dynamicFieldOfViewService.getFieldOfViewVolume();
            SensorFieldOfView representativeFieldOfView = dynamicFieldOfViewVolume.getRepresentativeFieldOfView();
            // Per-function evaluators are built only when there is a representative field of view
            // and the sampling settings ask for function suggestions; otherwise one evaluator
            // covers all functions.
            if (representativeFieldOfView != null && this.getSampling().getUseFunctionSamplingSuggestion())
            {
                // The representative field of view fixes the number of functions at build time,
                // and each DynamicEvaluator later checks that the live field of view still has
                // this many.
                EnclosureDescriptionCollection enclosureDescriptions = representativeFieldOfView.getEnclosureDescriptions();
                // Example: a representative field of view with three enclosure descriptions gives
                // three constraint functions, with indices 0, 1 and 2, each carrying the count 3.
                for (int i = 0; i < enclosureDescriptions.size(); ++i)
                {
                    // The callback names createDynamicEvaluator and its parameter types; the
                    // values after the callback are the arguments matching those types.
                    builder.addConstraintFunction(group.createEvaluator(new EvaluatorGroup.Callback5<AccessConstraintEvaluator, VectorDisplacement, Axes, DynamicSensorFieldOfView, Integer, Integer>(this, "createDynamicEvaluator", new Class[] { EvaluatorGroup.class, VectorDisplacement.class, Axes.class, DynamicSensorFieldOfView.class, int.class, int.class })
                        {
                            @Override
                            public AccessConstraintEvaluator invoke(EvaluatorGroup group, VectorDisplacement vectorInRootAxes, Axes rootAxes, DynamicSensorFieldOfView dynamicFieldOfViewVolume, Integer enclosureFunctionIndex, Integer numberOfEnclosureFunctions)
                            {
                                // The index and count reach invoke as Integer because of the
                                // callback's generic types and are unboxed when passed to the
                                // factory.
                                return SensorVolumeConstraint.this.createDynamicEvaluator(group, vectorInRootAxes, rootAxes, dynamicFieldOfViewVolume, enclosureFunctionIndex, numberOfEnclosureFunctions);
                            }
                        }, vectorInRootAxes, rootAxes, dynamicFieldOfViewVolume, i, enclosureDescriptions.size()));
                }
            }
            else
            {
                // A single evaluator takes the minimum over all enclosure functions; its
                // constructor reads the same sampling flag tested above to decide how it answers
                // sample suggestions.
                builder.addConstraintFunction(group.createEvaluator(new EvaluatorGroup.Callback3<AccessConstraintEvaluator, VectorDisplacement, Axes, DynamicSensorFieldOfView>(this, "createDynamicOnePointEvaluator", new Class[] { EvaluatorGroup.class, VectorDisplacement.class, Axes.class, DynamicSensorFieldOfView.class })
                    {
                        @Override
                        public AccessConstraintEvaluator invoke(EvaluatorGroup group, VectorDisplacement vectorInRootAxes, Axes rootAxes, DynamicSensorFieldOfView dynamicFieldOfViewVolume)
                        {
                            return SensorVolumeConstraint.this.createDynamicOnePointEvaluator(group, vectorInRootAxes, rootAxes, dynamicFieldOfViewVolume);
                        }
                    }, vectorInRootAxes, rootAxes, dynamicFieldOfViewVolume));
            }
        }
        else if (fieldOfViewService != null)
        {
            // The static path reads the field of view once here, so its enclosure functions and
            // types are fixed at build time.
            SensorFieldOfView fieldOfViewVolume = fieldOfViewService.getFieldOfViewVolume();
            for (EnclosureDescription enclosureDescription : fieldOfViewVolume.getEnclosureDescriptions())
            {
                // One constraint function is added per enclosure description, each carrying that
                // description's function and function type; a field of view with no descriptions
                // adds no function.
                builder.addConstraintFunction(group.createEvaluator(new EvaluatorGroup.Callback4<AccessConstraintEvaluator, VectorDisplacement, Axes, RealValuedScalarFunction1<Cartesian>, EnclosureFunctionType>(this, "createEvaluator", new Class[] { EvaluatorGroup.class, VectorDisplacement.class, Axes.class, RealValuedScalarFunction1.class, EnclosureFunctionType.class })
                    {
                        @Override
                        public AccessConstraintEvaluator invoke(EvaluatorGroup group, VectorDisplacement vectorInRootAxes, Axes rootAxes, RealValuedScalarFunction1<Cartesian> enclosureFunction, @Nonnull EnclosureFunctionType enclosureFunctionType)
                        {
                            return SensorVolumeConstraint.this.createEvaluator(group, vectorInRootAxes, rootAxes, enclosureFunction, enclosureFunctionType);
                        }
                    }, vectorInRootAxes, rootAxes, enclosureDescription.getFunction(), enclosureDescription.getFunctionType()));
            }
        }
        else
        {
            // Neither service is available; the exception names IFieldOfViewService even though a
            // dynamic service would also have been accepted.
            throw new ServiceNotAvailableException(IFieldOfViewService.class, linkWithFieldOfView);
        }
    }

    @Nonnull
    private AccessConstraintEvaluator createEvaluator(
        @Nonnull EvaluatorGroup group,
        @Nonnull VectorDisplacement vectorInRootAxes,
        @Nonnull Axes rootAxes,
        @Nonnull RealValuedScalarFunction1<Cartesian> enclosureFunction,
        @Nonnull EnclosureFunctionType enclosureFunctionType)
    {
        // Observing the displacement in rootAxes yields the vector expressed in the field-of-view
        // end's axes, which is what each enclosure function is evaluated on.
        VectorEvaluator evaluator = GeometryTransformer.observeVector(vectorInRootAxes, rootAxes, group);
        // The same vector is observed for every enclosure function on the static path, and this
        // evaluator is forced to be cached in the group.
        group.forceEvaluatorToBeCached(evaluator);
        return new Evaluator(group, getTolerance(), evaluator, enclosureFunction, enclosureFunctionType);
    }

    @Nonnull
    private AccessConstraintEvaluator createDynamicOnePointEvaluator(
        @Nonnull EvaluatorGroup group,
        @Nonnull VectorDisplacement vectorInRootAxes,
        @Nonnull Axes rootAxes,
        @Nonnull DynamicSensorFieldOfView dynamicFieldOfViewVolume)
    {
        VectorEvaluator evaluator = GeometryTransformer.observeVector(vectorInRootAxes, rootAxes, group);
        // Unlike the other two factories, this one forces neither evaluator to be cached.
        DynamicSensorFieldOfViewEvaluator fieldOfViewEvaluator = dynamicFieldOfViewVolume.getEvaluator(group);
        // The constraint itself is passed so that the evaluator can read the sampling flag once,
        // at construction.
        return new DynamicOnePointEvaluator(group, this, getTolerance(), evaluator, fieldOfViewEvaluator);
    }

    @Nonnull
    private AccessConstraintEvaluator createDynamicEvaluator(
        @Nonnull EvaluatorGroup group,
        @Nonnull VectorDisplacement vectorInRootAxes,
        @Nonnull Axes rootAxes,
        @Nonnull DynamicSensorFieldOfView dynamicFieldOfViewVolume,
        int enclosureFunctionIndex, int numberOfEnclosureFunctions)
    {
        VectorEvaluator evaluator = GeometryTransformer.observeVector(vectorInRootAxes, rootAxes, group);
        group.forceEvaluatorToBeCached(evaluator);
        // Each per-function DynamicEvaluator evaluates the field of view on every evaluate and
        // getNextSampleSuggestion call, and this evaluator is also forced to be cached.
        DynamicSensorFieldOfViewEvaluator fieldOfViewEvaluator = dynamicFieldOfViewVolume.getEvaluator(group);
        group.forceEvaluatorToBeCached(fieldOfViewEvaluator);
        // The index and count captured at build time travel with the evaluator for its count
        // check.
        return new DynamicEvaluator(group, getTolerance(), evaluator, fieldOfViewEvaluator, enclosureFunctionIndex, numberOfEnclosureFunctions);
    }

    @Override
    public String toString()
    {
        // Returns a fixed name that carries none of the constraint's settings.
        return "SensorVolumeConstraint";
    }

    /**
     * Evaluates one fixed enclosure function of a static field of view against the observed
     * displacement vector.
     */
    private static final class Evaluator extends AccessConstraintEvaluator
    {
        /**
         * Guards dispose so that the vector evaluator is closed at most once.
         */
        private boolean m_isDisposed;

        @Nonnull
        private VectorEvaluator m_displacementVectorInSensorAxesEvaluator;

        @Nonnull
        private RealValuedScalarFunction1<Cartesian> m_enclosureFunction;

        @Nonnull
        private EnclosureFunctionType m_enclosureFunctionType = EnclosureFunctionType.getDefault();

        /**
         * The tolerance is set last, after both null checks and the field assignments; the
         * enclosure type is not null-checked.
         */
        public Evaluator(@Nonnull EvaluatorGroup group, double tolerance, @Nonnull VectorEvaluator displacementVectorInSensorAxesEvaluator, @Nonnull RealValuedScalarFunction1<Cartesian> enclosureFunction, @Nonnull EnclosureFunctionType enclosureFunctionType)
        {
            super(group);

            if (displacementVectorInSensorAxesEvaluator == null)
            {
                throw new ArgumentNullException("displacementVectorInSensorAxesEvaluator");
            }

            if (enclosureFunction == null)
            {
                throw new ArgumentNullException("enclosureFunction");
            }

            this.m_enclosureFunction = enclosureFunction;
            this.m_enclosureFunctionType = enclosureFunctionType;
            this.m_displacementVectorInSensorAxesEvaluator = displacementVectorInSensorAxesEvaluator;

            setTolerance(tolerance);
        }

        private Evaluator(@Nonnull Evaluator other, @Nonnull CopyContext context)
        {
            super(other, context);

            // The enclosure function is remapped through the context. The vector evaluator is
            // first copied as-is and then remapped by updateEvaluatorReferences.
            m_enclosureFunction = context.updateReference(other.m_enclosureFunction);
            m_enclosureFunctionType = other.m_enclosureFunctionType;
            m_displacementVectorInSensorAxesEvaluator = other.m_displacementVectorInSensorAxesEvaluator;

            updateEvaluatorReferences(context);
        }

        public void updateEvaluatorReferences(CopyContext context)
        {
            // Replaces the vector evaluator with its counterpart in the copy context; the copy
            // constructor calls this.
            m_displacementVectorInSensorAxesEvaluator = context.updateReference(m_displacementVectorInSensorAxesEvaluator);
        }

        public Object clone(CopyContext context)
        {
            return new Evaluator(this, context);
        }

        protected void dispose(boolean disposing)
        {
            // Runs only for an explicit dispose, and only the first time.
            if (!m_isDisposed && disposing)
            {
                m_isDisposed = true;
                m_displacementVectorInSensorAxesEvaluator.close();
            }
        }

        /**
         * Availability, the time-varying flag and thread safety all come from the vector evaluator
         * alone, since the enclosure function takes only a Cartesian.
         */
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals)
        {
            return m_displacementVectorInSensorAxesEvaluator.getAvailabilityIntervals(consideredIntervals);
        }

        public boolean isAvailable(@Nonnull JulianDate date)
        {
            return m_displacementVectorInSensorAxesEvaluator.isAvailable(date);
        }

        public boolean getIsTimeVarying()
        {
            return m_displacementVectorInSensorAxesEvaluator.getIsTimeVarying();
        }

        public boolean getIsThreadSafe()
        {
            return m_displacementVectorInSensorAxesEvaluator.getIsThreadSafe();
        }

        public Double evaluate(@Nonnull JulianDate date)
        {
            // The value is the enclosure function applied to the displacement vector at this date.
            return m_enclosureFunction.invoke(m_displacementVectorInSensorAxesEvaluator.evaluate(date));
        }

        @Nonnull
        public Motion1<Double> evaluate(@Nonnull JulianDate date, int orderOfDerivative)
        {
            // Only the value is returned, whatever derivative order is requested.
            return new Motion1<Double>(evaluate(date));
        }

        @Nonnull
        public JulianDate getNextSampleSuggestion(@Nonnull JulianDate date)
        {
            // Asks for the vector with its first derivative so that the step can be based on
            // relative motion.
            Motion1<Cartesian> vectorCartesianInSensorAxesMotion = m_displacementVectorInSensorAxesEvaluator.evaluate(date, 1);
            // Cone-angle functions get a step from getConeAngleSampleSuggestion; every other
            // function type uses the fixed 0.17 step.
            switch (m_enclosureFunctionType)
            {
                case CONE_ANGLE: return getConeAngleSampleSuggestion(date, m_enclosureFunction, vectorCartesianInSensorAxesMotion);
                default:
                    return AccessConstraintSampling.getNextStepFromRelativeMotion(date, vectorCartesianInSensorAxesMotion, 0.17);
            }
        }
    }

    /**
     * Combines every enclosure function of a dynamic field of view into one value by taking their
     * minimum at each date.
     */
    private static final class DynamicOnePointEvaluator extends AccessConstraintEvaluator
    {
        /**
         * True when function sampling suggestions were requested; in that case this evaluator
         * exists only because no representative field of view was available.
         */
        private boolean m_throwOnGetNextSampleSuggestion;

        private boolean m_isDisposed;

        @Nonnull
        private VectorEvaluator m_displacementVectorInSensorAxesEvaluator;

        @Nonnull
        private DynamicSensorFieldOfViewEvaluator m_fieldOfViewEvaluator;

        /**
         * The constraint argument is used only to read the sampling flag and is not stored.
         */
        public DynamicOnePointEvaluator(@Nonnull EvaluatorGroup group, @Nonnull SensorVolumeConstraint constraint, double tolerance, @Nonnull VectorEvaluator displacementVectorInSensorAxesEvaluator, @Nonnull DynamicSensorFieldOfViewEvaluator fieldOfViewEvaluator)
        {
            super(group);

            if (displacementVectorInSensorAxesEvaluator == null)
            {
                throw new ArgumentNullException("displacementVectorInSensorAxesEvaluator");
            }

            if (fieldOfViewEvaluator == null)
            {
                throw new ArgumentNullException("fieldOfViewEvaluator");
            }

            setTolerance(tolerance);

            this.m_displacementVectorInSensorAxesEvaluator = displacementVectorInSensorAxesEvaluator;
            this.m_fieldOfViewEvaluator = fieldOfViewEvaluator;

            // Sampling suggestions cannot be given without a representative field of view.
            m_throwOnGetNextSampleSuggestion = constraint.getSampling().getUseFunctionSamplingSuggestion();
        }

        private DynamicOnePointEvaluator(@Nonnull DynamicOnePointEvaluator other, @Nonnull CopyContext context)
        {
            super(other, context);

            // Both evaluators are copied as-is and then remapped together by
            // updateEvaluatorReferences; the flag is copied unchanged.
            m_displacementVectorInSensorAxesEvaluator = other.m_displacementVectorInSensorAxesEvaluator;
            m_fieldOfViewEvaluator = other.m_fieldOfViewEvaluator;
            m_throwOnGetNextSampleSuggestion = other.m_throwOnGetNextSampleSuggestion;

            updateEvaluatorReferences(context);
        }

        public void updateEvaluatorReferences(CopyContext context)
        {
            m_displacementVectorInSensorAxesEvaluator = context.updateReference(m_displacementVectorInSensorAxesEvaluator);
            m_fieldOfViewEvaluator = context.updateReference(m_fieldOfViewEvaluator);
        }

        public Object clone(CopyContext context)
        {
            return new DynamicOnePointEvaluator(this, context);
        }

        /**
         * Closes both evaluators, once, and only on an explicit dispose.
         */
        protected void dispose(boolean disposing)
        {
            if (!m_isDisposed && disposing)
            {
                m_isDisposed = true;
                m_displacementVectorInSensorAxesEvaluator.close();
                m_fieldOfViewEvaluator.close();
            }
        }

        /**
         * Availability, time variation and thread safety are combined from both the vector and
         * field of view evaluators through EvaluatorHelper.
         */
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals)
        {
            return EvaluatorHelper.getAvailabilityIntervals(consideredIntervals, m_displacementVectorInSensorAxesEvaluator, m_fieldOfViewEvaluator);
        }

        public boolean isAvailable(@Nonnull JulianDate date)
        {
            return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_displacementVectorInSensorAxesEvaluator, m_fieldOfViewEvaluator);
        }

        public boolean getIsTimeVarying()
        {
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_displacementVectorInSensorAxesEvaluator, m_fieldOfViewEvaluator);
        }

        public boolean getIsThreadSafe()
        {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_displacementVectorInSensorAxesEvaluator, m_fieldOfViewEvaluator);
        }

        public Double evaluate(@Nonnull JulianDate date)
        {
            Cartesian vectorInSensorAxes = m_displacementVectorInSensorAxesEvaluator.evaluate(date);
            // The field of view is evaluated at the same date as the vector, so the set of
            // enclosure functions is taken fresh for each date.
            EnclosureDescriptionCollection enclosureDescriptions = m_fieldOfViewEvaluator.evaluate(date).getEnclosureDescriptions();

            // The smallest value over all enclosure functions.
            double minimumValue = Double.MAX_VALUE;
            // Example: functions giving 0.2, -0.1 and 0.5 yield -0.1. With no enclosure
            // descriptions the loop never runs and Double.MAX_VALUE is returned.
            for (int i = 0; i < enclosureDescriptions.size(); ++i)
            {
                minimumValue = Math.min(enclosureDescriptions.get(i).getFunction().invoke(vectorInSensorAxes), minimumValue);
            }
            return minimumValue;
        }

        @Nonnull
        public Motion1<Double> evaluate(@Nonnull JulianDate date, int orderOfDerivative)
        {
            return new Motion1<Double>(evaluate(date));
        }

        @Nonnull
        public JulianDate getNextSampleSuggestion(@Nonnull JulianDate date)
        {
            // When suggestions were requested but no representative field of view existed, asking
            // for a suggestion fails with IllegalStateException.
            if (m_throwOnGetNextSampleSuggestion)
            {
                throw new IllegalStateException(Localization.getRepresentativeSensorRequired());
            }
            // Otherwise the given date itself is returned as the suggestion.
            return date;
        }
    }

    /**
     * Evaluates the enclosure function at one fixed index of a dynamic field of view whose
     * descriptions are re-evaluated at each date.
     */
    private static final class DynamicEvaluator extends AccessConstraintEvaluator
    {
        private boolean m_isDisposed;

        @Nonnull
        private VectorEvaluator m_displacementVectorInSensorAxesEvaluator;

        @Nonnull
        private DynamicSensorFieldOfViewEvaluator m_fieldOfViewEvaluator;

        // Index of the enclosure function to evaluate, and the expected count as a safety check.
        private int m_enclosureFunctionIndex;
        /**
         * Compared against the live description count on every evaluate and sample suggestion
         * call.
         */
        private int m_numberOfEnclosureFunctions;

        public DynamicEvaluator(@Nonnull EvaluatorGroup group, double tolerance, @Nonnull VectorEvaluator displacementVectorInSensorAxesEvaluator, @Nonnull DynamicSensorFieldOfViewEvaluator fieldOfViewEvaluator, int enclosureFunctionIndex, int numberOfEnclosureFunctions)
        {
            super(group);

            if (displacementVectorInSensorAxesEvaluator == null)
            {
                throw new ArgumentNullException("displacementVectorInSensorAxesEvaluator");
            }

            if (fieldOfViewEvaluator == null)
            {
                throw new ArgumentNullException("fieldOfViewEvaluator");
            }

            setTolerance(tolerance);

            this.m_displacementVectorInSensorAxesEvaluator = displacementVectorInSensorAxesEvaluator;
            this.m_fieldOfViewEvaluator = fieldOfViewEvaluator;

            // The index is not range-checked here; it comes from the build-time loop over the
            // representative field of view.
            this.m_enclosureFunctionIndex = enclosureFunctionIndex;
            this.m_numberOfEnclosureFunctions = numberOfEnclosureFunctions;
        }

        private DynamicEvaluator(@Nonnull DynamicEvaluator other, @Nonnull CopyContext context)
        {
            super(other, context);

            m_displacementVectorInSensorAxesEvaluator = other.m_displacementVectorInSensorAxesEvaluator;
            m_fieldOfViewEvaluator = other.m_fieldOfViewEvaluator;
            m_enclosureFunctionIndex = other.m_enclosureFunctionIndex;
            m_numberOfEnclosureFunctions = other.m_numberOfEnclosureFunctions;

            // Remaps both evaluators through the context after the plain field copies.
            updateEvaluatorReferences(context);
        }

        public void updateEvaluatorReferences(CopyContext context)
        {
            m_displacementVectorInSensorAxesEvaluator = context.updateReference(m_displacementVectorInSensorAxesEvaluator);
            m_fieldOfViewEvaluator = context.updateReference(m_fieldOfViewEvaluator);
        }

        public Object clone(CopyContext context)
        {
            return new DynamicEvaluator(this, context);
        }

        protected void dispose(boolean disposing)
        {
            if (!m_isDisposed && disposing)
            {
                m_isDisposed = true;
                m_displacementVectorInSensorAxesEvaluator.close();
                m_fieldOfViewEvaluator.close();
            }
        }

        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals)
        {
            return EvaluatorHelper.getAvailabilityIntervals(consideredIntervals, m_displacementVectorInSensorAxesEvaluator, m_fieldOfViewEvaluator);
        }

        public boolean isAvailable(@Nonnull JulianDate date)
        {
            return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_displacementVectorInSensorAxesEvaluator, m_fieldOfViewEvaluator);
        }

        public boolean getIsTimeVarying()
        {
            return EvaluatorHelper.anyEvaluatorIsTimeVarying(m_displacementVectorInSensorAxesEvaluator, m_fieldOfViewEvaluator);
        }

        public boolean getIsThreadSafe()
        {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_displacementVectorInSensorAxesEvaluator, m_fieldOfViewEvaluator);
        }

        public Double evaluate(@Nonnull JulianDate date)
        {
            EnclosureDescriptionCollection enclosureDescriptions = m_fieldOfViewEvaluator.evaluate(date).getEnclosureDescriptions();

            // Example: an evaluator built with count 3 throws IllegalStateException when the field
            // of view at this date has 2 descriptions, even for index 0.
            if (enclosureDescriptions.size() != m_numberOfEnclosureFunctions)
            {
                throw new IllegalStateException(Localization.getEnclosureDescriptionCountMismatch());
            }

            // The field of view is evaluated before the vector, and the function at the stored
            // index is applied to the vector.
            return enclosureDescriptions.get(m_enclosureFunctionIndex).getFunction().invoke(m_displacementVectorInSensorAxesEvaluator.evaluate(date));
        }

        @Nonnull
        public Motion1<Double> evaluate(@Nonnull JulianDate date, int orderOfDerivative)
        {
            return new Motion1<Double>(evaluate(date));
        }

        @Nonnull
        public JulianDate getNextSampleSuggestion(@Nonnull JulianDate date)
        {
            // The same count check as in evaluate guards the index before the description's type
            // is read.
            EnclosureDescriptionCollection enclosureDescriptions = m_fieldOfViewEvaluator.evaluate(date).getEnclosureDescriptions();

            if (enclosureDescriptions.size() != m_numberOfEnclosureFunctions)
            {
                throw new IllegalStateException(Localization.getEnclosureDescriptionCountMismatch());
            }

            EnclosureDescription enclosureDescription = enclosureDescriptions.get(m_enclosureFunctionIndex);

            Motion1<Cartesian> vectorCartesianInSensorAxesMotion = m_displacementVectorInSensorAxesEvaluator.evaluate(date, 1);
            // The branch follows the function type of the description at this date, not the type
            // seen at build time.
            switch (enclosureDescription.getFunctionType())
            {
                case CONE_ANGLE: return getConeAngleSampleSuggestion(date, enclosureDescription.getFunction(), vectorCartesianInSensorAxesMotion);
                default:
                    return AccessConstraintSampling.getNextStepFromRelativeMotion(date, vectorCartesianInSensorAxesMotion, 0.17);
            }
        }
    }

    // Chooses the angular step for the next sample from the current value of the cone angle function.
    private static JulianDate getConeAngleSampleSuggestion(@Nonnull JulianDate date, RealValuedScalarFunction1<Cartesian> coneAngleFunction, @Nonnull Motion1<Cartesian> vectorCartesianInSensorAxisMotion)
    {
        final double coneAngleSamplingThreshold = 0.34; // Just under 20 degrees.
        final double smallConeAngle = 0.10471975511965977; // 6 degrees.

        // Only the magnitude counts, so negative function values are treated like positive ones.
        double coneAngleValue = Math.abs(coneAngleFunction.invoke(vectorCartesianInSensorAxisMotion.getValue()));

        double nextSampleDeltaInRadians;

        // Example: a value of 0.5 exceeds 0.34, so the step is capped at 0.34.
        if (coneAngleValue > coneAngleSamplingThreshold)
        {
            nextSampleDeltaInRadians = coneAngleSamplingThreshold;
        }
        else
        {
            // With both constants fixed, this minimum yields 0.10471975511965977.
            nextSampleDeltaInRadians = Math.min(smallConeAngle, coneAngleSamplingThreshold);

            final double minNextSampleDeltaInRadians = 0.017;
            if (nextSampleDeltaInRadians < minNextSampleDeltaInRadians)
            {
                nextSampleDeltaInRadians = minNextSampleDeltaInRadians;
            }

            // Example: a value of 0.05 is below the 6-degree angle, so the step stays
            // 0.10471975511965977.
            if (coneAngleValue < smallConeAngle)
            {
                // Don't use the actual cone angle value when it is small.
            }
            else
            {
                // Example: a value of 0.2 lies between 6 degrees and 0.34, so the step becomes
                // 0.2.
                nextSampleDeltaInRadians = Math.max(coneAngleValue, nextSampleDeltaInRadians);
            }
        }

        // The chosen step in radians is passed with the vector's motion to compute the next sample
        // date.
        return AccessConstraintSampling.getNextStepFromRelativeMotion(date, vectorCartesianInSensorAxisMotion, nextSampleDeltaInRadians);
    }
}
