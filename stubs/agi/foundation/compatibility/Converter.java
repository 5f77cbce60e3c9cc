// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.compatibility;

public abstract class Converter<TInput, TOutput> {
	public abstract TOutput invoke(TInput value);
}
