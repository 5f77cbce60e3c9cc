// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.access;

/** Offers the access constraints of an object. */
public interface IAccessConstraintsService {
	AccessConstraintCollection getConstraints();
}
