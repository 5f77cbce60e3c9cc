// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ArgumentOutOfRangeException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;

/** How a sensor is projected: where the parts of its boundary that miss the central body go. */
public class SensorProjectionOptions extends DefinitionalObject {
	/** The default radius (m) of the space projection. */
	static final double DEFAULT_RADIUS = 1.0e7;

	private final SensorSpaceProjection m_spaceProjection;
	private final double m_radius;

	/** {@link SensorSpaceProjection#getDefault()} at 1e7 m. */
	public SensorProjectionOptions() {
		this(SensorSpaceProjection.getDefault(), DEFAULT_RADIUS);
	}

	/** @param radius the radius (m, &gt; 0) about the sensor origin at which space boundaries lie. */
	public SensorProjectionOptions(SensorSpaceProjection spaceProjection, double radius) {
		if (spaceProjection == null)
			throw new ArgumentNullException("spaceProjection");
		if (!(radius > 0.0) || Double.isInfinite(radius))
			throw new ArgumentOutOfRangeException("radius", "The radius must be finite and > 0.");
		m_spaceProjection = spaceProjection;
		m_radius = radius;
	}

	protected SensorProjectionOptions(SensorProjectionOptions existing, CopyContext context) {
		super(existing, context);
		m_spaceProjection = existing.m_spaceProjection;
		m_radius = existing.m_radius;
	}

	@Override
	public Object clone(CopyContext context) {
		return new SensorProjectionOptions(this, context);
	}

	public final SensorSpaceProjection getSpaceProjection() {
		return m_spaceProjection;
	}

	public final double getRadius() {
		return m_radius;
	}

	@Override
	protected boolean checkForSameDefinition(DefinitionalObject other) {
		SensorProjectionOptions o = (SensorProjectionOptions) other;
		return m_spaceProjection == o.m_spaceProjection && areSameDefinition(m_radius, o.m_radius);
	}

	@Override
	protected int computeCurrentDefinitionHashCode() {
		return HashCode.combine(super.computeCurrentDefinitionHashCode(), m_spaceProjection.getValue(),
				getDefinitionHashCode(m_radius));
	}
}
