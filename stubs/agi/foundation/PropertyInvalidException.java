// Stand-in for the library core (STK Components): only the members the Platforms project calls.
package agi.foundation;

/** A property of an object is not valid for the operation. */
public class PropertyInvalidException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public static final String PropertyCannotBeNegative = "The property cannot be negative.";
	public static final String PropertyCannotHaveZeroElements = "The property cannot have zero elements.";

	private final String m_propertyName;

	public PropertyInvalidException(String propertyName, String message) {
		super("The property '" + propertyName + "' is invalid: " + message);
		m_propertyName = propertyName;
	}

	public String getPropertyName() {
		return m_propertyName;
	}

	public static void validateNonNull(Object value, String propertyName) {
		validateNonNull(value, propertyName, "The property must not be null.");
	}

	public static void validateNonNull(Object value, String propertyName, String message) {
		if (value == null)
			throw new PropertyInvalidException(propertyName, message);
	}

	public static void validateGreaterThanZero(double value, String propertyName) {
		if (!(value > 0.0))
			throw new PropertyInvalidException(propertyName, "The property must be greater than zero.");
	}

	public static void validateNonNegative(double value, String propertyName) {
		if (value < 0.0)
			throw new PropertyInvalidException(propertyName, PropertyCannotBeNegative);
	}
}
