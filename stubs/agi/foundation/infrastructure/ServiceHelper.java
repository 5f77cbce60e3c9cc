// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.infrastructure;

import agi.foundation.IServiceProvider;
import agi.foundation.ServiceNotAvailableException;
import agi.foundation.TypeLiteral;

public final class ServiceHelper {
	private ServiceHelper() {
	}

	/** The service; throws {@link ServiceNotAvailableException} when the provider is null or lacks it. */
	public static <T> T getService(TypeLiteral<T> serviceType, IServiceProvider provider) {
		return getService(serviceType, provider, true);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getService(TypeLiteral<T> serviceType, IServiceProvider provider, boolean throwIfMissing) {
		Object service = provider == null ? null : provider.getService(serviceType.getRawType());
		if (service == null && throwIfMissing)
			throw new ServiceNotAvailableException(serviceType.getRawType(), provider);
		return (T) service;
	}

	public static <T> T getService(TypeLiteral<T> serviceType, IServiceProvider provider, String message) {
		T service = getService(serviceType, provider, false);
		if (service == null)
			throw new ServiceNotAvailableException(message, serviceType.getRawType(), provider);
		return service;
	}
}
