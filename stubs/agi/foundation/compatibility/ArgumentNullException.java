// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.compatibility;

public class ArgumentNullException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;

	public ArgumentNullException(String parameterName) {
		super("The argument '" + parameterName + "' must not be null.");
	}
}
