// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation;

/** A service was asked of a provider that does not offer it. */
public class ServiceNotAvailableException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ServiceNotAvailableException(Class<?> serviceType, IServiceProvider provider) {
		this("The service " + serviceType.getSimpleName() + " is not available from " + provider + ".", serviceType, provider);
	}

	public ServiceNotAvailableException(String message, Class<?> serviceType, IServiceProvider provider) {
		super(message);
	}
}
