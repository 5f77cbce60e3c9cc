// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation.compatibility;

public class ArgumentOutOfRangeException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;

	public ArgumentOutOfRangeException(String parameterName, String message) {
		super("The argument '" + parameterName + "' is out of range: " + message);
	}
}
