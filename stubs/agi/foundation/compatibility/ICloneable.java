// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.compatibility;

public interface ICloneable extends Cloneable {
	Object clone();
}
