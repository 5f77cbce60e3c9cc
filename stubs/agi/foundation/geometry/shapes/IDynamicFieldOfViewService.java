// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

/** Offered by an object whose sensor field of view changes with time. */
public interface IDynamicFieldOfViewService {
	DynamicSensorFieldOfView getFieldOfViewVolume();
}
