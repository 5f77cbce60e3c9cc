// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation;

/** A case of an enumeration that the code does not handle. */
public class UnsupportedCaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UnsupportedCaseException() {
		super("The case is not supported.");
	}
}
