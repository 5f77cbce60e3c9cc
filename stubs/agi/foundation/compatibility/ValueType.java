// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.compatibility;

/** Marks a value type. */
public interface ValueType {
}
