// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

public interface IKinematicStateService {
	ReferenceFrame getReferenceFrame();
}
