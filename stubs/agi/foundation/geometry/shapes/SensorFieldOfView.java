// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import java.util.Collections;
import java.util.List;

import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.KinematicTransformation;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;

/**
 * The volume a sensor sees, in sensor axes with the apex at the sensor origin and the boresight along +Z.
 */
public abstract class SensorFieldOfView extends DefinitionalObject {
	protected SensorFieldOfView() {
	}

	protected SensorFieldOfView(SensorFieldOfView existing, CopyContext context) {
		super(existing, context);
	}

	/** The functions whose signs tell whether a position is inside: all &gt;= 0 inside. */
	public abstract EnclosureDescriptionCollection getEnclosureDescriptions();

	/** The maximum range (m) of the sensor: +infinity here. */
	public double getRadius() {
		return Double.POSITIVE_INFINITY;
	}

	/**
	 * Whether the position (m, relative to the sensor origin in sensor axes) is inside: no farther than
	 * {@link #getRadius()} and every enclosure function &gt;= 0 (a point on the boundary is inside).
	 */
	public boolean encloses(Cartesian position) {
		if (position == null)
			throw new ArgumentNullException("position");
		if (position.getIsUndefined() || !(position.getMagnitude() <= getRadius()))
			return false;
		for (EnclosureDescription description : getEnclosureDescriptions()) {
			if (!(description.getFunction().invoke(position) >= 0.0))
				return false;
		}
		return true;
	}

	/** {@link #getProjection(Ellipsoid, KinematicTransformation, SensorProjectionOptions)} with default options. */
	public final SensorProjection getProjection(Ellipsoid ellipsoid, KinematicTransformation fixedToSensor) {
		return getProjection(ellipsoid, fixedToSensor, null);
	}

	/**
	 * The projection of this field of view's boundary onto the ellipsoid.
	 *
	 * @param fixedToSensor the transformation from the ellipsoid's fixed frame to the sensor frame (its translation
	 *            is the sensor origin in fixed axes).
	 * @param options null for the defaults ({@link SensorProjectionOptions#SensorProjectionOptions()}).
	 * @return surface boundaries as body-fixed positions on the ellipsoid (m); space boundaries, where the boundary
	 *         misses the ellipsoid, relative to the sensor origin in sensor axes at the options' radius.
	 */
	public SensorProjection getProjection(Ellipsoid ellipsoid, KinematicTransformation fixedToSensor,
			SensorProjectionOptions options) {
		if (ellipsoid == null)
			throw new ArgumentNullException("ellipsoid");
		if (fixedToSensor == null)
			throw new ArgumentNullException("fixedToSensor");
		return SensorProjector.project(getBoundaryLoops(), ellipsoid, fixedToSensor, options, getRadius());
	}

	/** The closed loops of the boundary on the sphere of directions: the outer one first, then the holes. */
	List<List<BoundaryEdge>> getBoundaryLoops() {
		return Collections.emptyList();
	}
}
