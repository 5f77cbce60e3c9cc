// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.access;

/** Offers a computed access result. */
public interface IAccessResultService {
	AccessQueryResult getAccessResult();
}
