package agi.foundation.platforms;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.AxesEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * The {@link PlatformOrientationAxes} class is an {@link Axes} whose
 * orientation is based on the orientation axes of a {@link Platform}.
 */
public class PlatformOrientationAxes extends Axes {
	/**
	 * Creates a new instance of the {@link PlatformOrientationAxes} class
	 * specifying the {@link Platform} to base the axes on.
	 */
	public PlatformOrientationAxes(Platform platform) {
		// The license is checked before the platform is stored.
		ComponentLibrary.getPlatforms().validateLicense();

		// Null is accepted here and only rejected when an evaluator is requested.
		m_platform = platform;
	}

	/**
	 * Creates a deep copy of another platform orientation axes.
	 */
	protected PlatformOrientationAxes(
			@Nonnull PlatformOrientationAxes platformOrientationAxes,
			@Nonnull CopyContext context) {
		super(platformOrientationAxes, context);

		// The platform is remapped through the copy context, so copied axes follow a platform
		// copied in the same operation.
		m_platform = context
				.updateReference(platformOrientationAxes.m_platform);
	}

	/**
	 * Creates a copy of this platform orientation axes.
	 *
	 * @param context The copy context indicating how the object should
	 *            be copied.
	 * @return The copied object.
	 */
	@Override
	public Object clone(CopyContext context) {
		return new PlatformOrientationAxes(this, context);
	}

	/**
	 * Determines if this object contains the same definition as another.
	 */
	@Override
	protected final boolean checkForSameDefinition(Axes other) {
		PlatformOrientationAxes objectOther = other instanceof PlatformOrientationAxes ? (PlatformOrientationAxes) other
				: null;
		if (objectOther == null)
			return false;

		// Check all properties that make up the definition of the
		// PlatformOrientationAxes.
		if (!areSameDefinition(m_platform, objectOther.m_platform))
			return false;

		// Call the type specific method last to allow derived
		// object state to be compared.
		return checkForSameDefinition(objectOther);
	}

	/**
	 * Determines if this object contains the same definition as another.
	 */
	protected boolean checkForSameDefinition(PlatformOrientationAxes other) {
		if (other == null)
			return false;

		if (other.getClass() != PlatformOrientationAxes.class)
			return false;

		return true;
	}

	/**
	 * Computes the definition hash code of this object.
	 */
	@Override
	protected int computeCurrentDefinitionHashCode() {
		// A type-specific seed is combined with the same field that checkForSameDefinition
		// compares.
		return HashCode.combine(333007883, super
				.computeCurrentDefinitionHashCode(),
				DefinitionalObject.getDefinitionHashCode(m_platform));
	}

	/**
	 * Enumerates the dependencies of the axes.
	 */
	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);

		// The dependency is the platform rather than its present axes, so later changes through
		// setOrientationAxes are still covered.
		enumerator.enumerate(m_platform);
	}

	/**
	 * Gets the platform.
	 */
	public final Platform getPlatform() {
		return m_platform;
	}

	/**
	 * Sets the platform.
	 */
	public final void setPlatform(Platform value) {
		throwIfFrozen();

		m_platform = value;
	}

	/**
	 * Gets an evaluator that will resolve an {@link AxesRotation} value
	 * describing the orientation of this {@link Axes} .
	 */
	@Override
	public AxesEvaluator getEvaluator(EvaluatorGroup group) {
		// The group is checked first, then the platform, then the platform's axes, each with its
		// own exception.
		if (group == null)
			throw new ArgumentNullException("group");

		PropertyInvalidException.validateNonNull(getPlatform(), "Platform");

		// This overload carries a specific message for null axes, as opposed to a null platform.
		PropertyInvalidException
				.validateNonNull(
						getPlatform().getOrientationAxes(),
						"Platform",
						Localization.getPlatformHasNullOrientationAxes());

		// The axes are read at evaluator creation. Changing the platform's orientation later does
		// not affect evaluators already returned.
		return getPlatform().getOrientationAxes().getEvaluator(group);
	}

	private Platform m_platform;
}
