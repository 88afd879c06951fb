package dk.alririo.platforms.bmp.validators;

/**
 * Outcome of Validator.validate: whether the value passed, and the message to show when not.
 */
public class ValidationResult {

	public final boolean isValid;
	public final String message;

	public ValidationResult(boolean isValid, String message) {
		this.isValid = isValid;
		this.message = message;
	}
}
