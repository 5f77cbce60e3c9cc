// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation;

public interface IServiceProvider {
	/** The service of the given type, or null when it is not offered. */
	Object getService(Class<?> serviceType);
}
