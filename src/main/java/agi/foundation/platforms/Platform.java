package agi.foundation.platforms;

import agi.foundation.ComponentLibrary;
import agi.foundation.IServiceProvider;
import agi.foundation.compatibility.GeneratorIterator;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.geometry.Axes;
import agi.foundation.geometry.IKinematicStateService;
import agi.foundation.geometry.ILocationPointService;
import agi.foundation.geometry.IOrientationAxesService;
import agi.foundation.geometry.ISetOrientationAxesService;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.infrastructure.ChildrenExtension;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.ExtensibleObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.IChildrenService;
import agi.foundation.infrastructure.INameService;
import agi.foundation.infrastructure.IParentService;

import javax.annotation.Nonnull;

/**
 * The {@link Platform} class represents a physical object in 3D space.
 * It contains an inner {@link ReferenceFrame}, made of its location point
 * and orientation axes, that other objects can be positioned relative to,
 * an optional parent platform, and a collection of child platforms.
 */
public class Platform extends ExtensibleObject implements
		IKinematicStateService, ILocationPointService,
		IOrientationAxesService, ISetOrientationAxesService, IParentService,
		INameService {
	/**
	 * Creates a new instance of the platform.
	 */
	public Platform() {
		this(null);
	}

	/**
	 * Creates a new instance of the platform specifying its name.
	 */
	public Platform(String name) {
		// The license is checked before any state is set, and every constructor reaches this one.
		ComponentLibrary.getPlatforms().validateLicense();

		m_name = name;
		// The frame starts with no origin and no axes. The location and orientation accessors read
		// and write this frame rather than fields of their own.
		m_referenceFrame = new ReferenceFrame(null, null);
		// The collection is created with this platform as its owner.
		m_children = new ChildPlatformCollection(this);
	}

	/**
	 * Creates a new instance of the platform specifying its name, location
	 * point, and orientation axes.
	 */
	public Platform(String name, Point locationPoint, Axes orientationAxes) {
		this(name);

		// Going through the frame keeps getLocationPoint and getReferenceFrame().getOrigin() as
		// one value.
		m_referenceFrame.setOrigin(locationPoint);
		m_referenceFrame.setAxes(orientationAxes);
	}

	/**
	 * Creates a deep copy of another platform.
	 */
	protected Platform(@Nonnull Platform platform, @Nonnull CopyContext context) {
		super(platform, context);

		m_name = platform.getName();

		// Clone the parent (update the reference in case it is also
		// being cloned).
		m_parent = context.updateReference(platform.m_parent);

		// If there was no mapping to the cloned object
		// it could mean the parent was excluded from the clone.
		if (ObjectHelper.referenceEquals(m_parent, platform.m_parent))
			m_parent = null;

		// We do not have any children initially in this platform.
		m_children = new ChildPlatformCollection(this);

		// If the platform being cloned has any children
		// we should transfer them here (update them in
		// case they are being cloned too).
		for (Platform child : platform.m_children) {
			Platform updatedChild = context
					.updateReference(child);

			// If there was no mapping to the cloned
			// object it could mean the child was excluded
			// from cloning and therefore should not be added.
			if (!ObjectHelper.referenceEquals(child, updatedChild))
				m_children.add(updatedChild);
		}

		// Unlike the parent, the frame is never set to null here. The copy gets a frame from the
		// context or a clone of the source's frame.
		m_referenceFrame = context.cloneIfNotMapped(platform.m_referenceFrame);
	}

	/**
	 * Creates a copy of this platform.
	 *
	 * @param context The copy context indicating how the object should
	 *            be copied.
	 * @return The copied object.
	 */
	@Override
	public Object clone(CopyContext context) {
		return new Platform(this, context);
	}

	/**
	 * Determines if this platform is definitionally the same as another as
	 * defined by its properties, interfaces and other public API.
	 *
	 * @param other The object to compare.
	 */
	@Override
	protected final boolean checkForSameDefinition(ExtensibleObject other) {
		Platform platform = other instanceof Platform ? (Platform) other : null;
		if (platform == null)
			return false;

		// Check all properties that make up the definition of the platform.
		if (!areSameDefinition(m_name, platform.m_name))
			return false;

		// The parent is compared neither here nor in the hash, so platforms under different
		// parents can still be the same definition.
		if (!areSameDefinition(m_referenceFrame, platform.m_referenceFrame))
			return false;

		if (!areSameDefinition(m_children, platform.m_children))
			return false;

		// Call the type specific method last to allow derived
		// object state to be compared.
		return checkForSameDefinition(platform);
	}

	/**
	 * Determines if this object contains the same definition as another.
	 */
	protected boolean checkForSameDefinition(Platform other) {
		if (other == null)
			return false;

		if (other.getClass() != Platform.class)
			return false;

		return true;
	}

	/**
	 * Computes the definition hash code of this platform.
	 */
	@Override
	protected int computeCurrentDefinitionHashCode() {
		// The hash combines the seed and the base hash with the name, frame and children. These
		// are the fields compared in checkForSameDefinition, so equal definitions give equal
		// hashes.
		return HashCode.combine(new int[] { 677765220,
				super.computeCurrentDefinitionHashCode(),
				DefinitionalObject.getDefinitionHashCode(m_name),
				DefinitionalObject.getDefinitionHashCode(m_referenceFrame),
				DefinitionalObject.getDefinitionHashCode(m_children) });
	}

	/**
	 * Enumerates the dependencies between platform objects.
	 */
	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator) {
		super.enumerateDependencies(enumerator);

		// The parent is enumerated as a dependency even though it is not part of the definition.
		enumerator.enumerate(m_parent);
		enumerator.enumerate(m_children);
		enumerator.enumerate(m_referenceFrame);
	}

	/**
	 * Freezes any unexposed aggregated objects.
	 */
	@Override
	protected void freezeAggregatedObjects() {
		super.freezeAggregatedObjects();

		// getReferenceFrame and getChildren hand these objects out. Without freezing them, a
		// frozen platform could still be changed through them.
		m_referenceFrame.freeze();
		m_children.freeze();
	}

	/**
	 * Gets the name.
	 */
	@Override
	public final String getName() {
		return m_name;
	}

	/**
	 * Sets the name.
	 */
	public final void setName(String value) {
		throwIfFrozen();

		m_name = value;
	}

	/**
	 * Gets the parent of the platform.
	 */
	@Override
	public final Platform getParent() {
		return m_parent;
	}

	/**
	 * Sets the parent of the platform.
	 */

	@Deprecated
	@Internal
	public final void setParent(Platform value) {
		// This sets only this side of the link; the platform is not added to the new parent's
		// children.
		throwIfFrozen();

		m_parent = value;
	}

	/**
	 * Children attached to this platform.
	 */
	public final PlatformCollection getChildren() {
		return m_children;
	}

	/**
	 * Gets the location point of this platform.
	 */
	@Override
	public final Point getLocationPoint() {
		// This is null until a location is set. PlatformLocationPoint rejects that when an
		// evaluator is requested.
		return getReferenceFrame().getOrigin();
	}

	/**
	 * Sets the location point of this platform.
	 */
	public final void setLocationPoint(Point value) {
		throwIfFrozen();

		getReferenceFrame().setOrigin(value);
	}

	/**
	 * Gets the orientation axes of this platform.
	 */
	@Override
	public final Axes getOrientationAxes() {
		return getReferenceFrame().getAxes();
	}

	/**
	 * Sets the orientation axes of this platform.
	 */
	public final void setOrientationAxes(Axes value) {
		throwIfFrozen();

		getReferenceFrame().setAxes(value);
	}

	/**
	 * Gets the inner {@link ReferenceFrame} that other objects can be
	 * positioned relative to.
	 */
	@Override
	public final ReferenceFrame getReferenceFrame() {
		return m_referenceFrame;
	}

	/**
	 * Gets the specified service.
	 */
	@Override
	public Object getService(Class<?> serviceType) {
		// A new adaptor is built on each request over the live collection, so it reflects children
		// added later.
		if (serviceType == IChildrenService.class)
			return new ChildrenAdaptor(this);

		return super.getService(serviceType);
	}

	private Platform m_parent;
	private ReferenceFrame m_referenceFrame;
	private String m_name;
	private ChildPlatformCollection m_children;

	private static class ChildrenAdaptor implements IChildrenService {
		/**
		 * Creates a new instance of the {@link ChildrenAdaptor} class.
		 */
		public ChildrenAdaptor(Platform owner) {
			m_owner = owner;
		}

		public final Iterable<IServiceProvider> getChildren() {
			// Lazily yields each child platform of the owner.
			return new GeneratorIterator<IServiceProvider>() {
				protected void generate() {
					// The children are read only when the result is iterated, not when getChildren
					// is called.
					for (Platform platform : m_owner.getChildren()) {
						this.yield(platform);
					}
				}
			};
		}

		public final Iterable<IServiceProvider> getDescendants() {
			return ChildrenExtension.findDescendants(m_owner);
		}

		private Platform m_owner;
	}
}
