// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry.shapes;

/** Offered by an object that has a fixed sensor field of view. */
public interface IFieldOfViewService {
	SensorFieldOfView getFieldOfViewVolume();
}
