// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.geometry;

public interface ILocationPointCovarianceService {
	DynamicCovariance3By3 getLocationPointCovariance();
}
