package agi.foundation.platforms;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;

import javax.annotation.Nonnull;

/**
 * The {@link PlatformLocationPoint} class is a {@link Point} whose
 * location is based on the location point of a {@link Platform}.
 */
public class PlatformLocationPoint extends Point {
	/**
	 * Creates a new instance of the {@link PlatformLocationPoint} class
	 * specifying the {@link Platform} to base this point on.
	 */
	public PlatformLocationPoint(Platform platform) {
		// The license is checked before the platform is stored.
		ComponentLibrary.getPlatforms().validateLicense();

		// Null is accepted; getEvaluator rejects it only when it is called.
		m_platform = platform;
	}

	/**
	 * Creates a deep copy of another platform location point.
	 */
	protected PlatformLocationPoint(
			@Nonnull PlatformLocationPoint platformLocationPoint,
			@Nonnull CopyContext context) {
		super(platformLocationPoint, context);

		// The platform is mapped through the copy context, so a point copied along with its
		// platform follows the copied platform.
		m_platform = context
				.updateReference(platformLocationPoint.m_platform);
	}

	/**
	 * Creates a copy of this platform location point.
	 *
	 * @param context The copy context indicating how the object should
	 *            be copied.
	 * @return The copied object.
	 */
	@Override
	public Object clone(CopyContext context) {
		return new PlatformLocationPoint(this, context);
	}

	/**
	 * Determines if this object contains the same definition as another.
	 */
	@Override
	protected final boolean checkForSameDefinition(Point other) {
		PlatformLocationPoint objectOther = other instanceof PlatformLocationPoint ? (PlatformLocationPoint) other
				: null;
		if (objectOther == null)
			return false;

		// Check all properties that make up the definition of the
		// PlatformLocationPoint.
		if (!areSameDefinition(m_platform, objectOther.m_platform))
			return false;

		// Call the type specific method last to allow derived
		// object state to be compared.
		return checkForSameDefinition(objectOther);
	}

	/**
	 * Determines if this object contains the same definition as another.
	 */
	protected boolean checkForSameDefinition(PlatformLocationPoint other) {
		if (other == null)
			return false;

		if (other.getClass() != PlatformLocationPoint.class)
			return false;

		return true;
	}

	/**
	 * Computes the definition hash code of this object.
	 */
	@Override
	protected int computeCurrentDefinitionHashCode() {
		// Seeded with a type-specific constant over the same field that checkForSameDefinition
		// compares.
		return HashCode.combine(825369622, super
				.computeCurrentDefinitionHashCode(),
				DefinitionalObject.getDefinitionHashCode(m_platform));
	}

	/**
	 * Enumerates the dependencies of the point.
	 */
	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);

		// The dependency is the platform, not its current point. A later setLocationPoint on the
		// platform is therefore still covered.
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
	 * Gets an evaluator that will resolve an {@link Vector} value describing
	 * the location of a {@link Point} .
	 */
	@Override
	public PointEvaluator getEvaluator(EvaluatorGroup group) {
		// The checks run in order: group, then platform, then the platform's point. Each failure
		// raises its own exception.
		if (group == null)
			throw new ArgumentNullException("group");

		PropertyInvalidException.validateNonNull(getPlatform(), "Platform");

		// The point is read now, when the evaluator is made. An evaluator made earlier is not
		// redirected if the platform's location changes afterwards.
		Point locationPoint = getPlatform().getLocationPoint();
		if (locationPoint == null)
			throw new PropertyInvalidException("Platform",
					Localization.getPlatformHasNullLocationPoint());

		// The returned evaluator is the platform's point's own, not a wrapper.
		return locationPoint.getEvaluator(group);
	}

	private Platform m_platform;
}
