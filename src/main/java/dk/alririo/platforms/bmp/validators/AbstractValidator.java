/*
 * Gives Validator implementations one shared place for their settings. The constructor fixes
 * whether a value is required, the setters change the settings later, and subclasses read the
 * protected fields directly, because the two messages have setters only.
 */
package dk.alririo.platforms.bmp.validators;

/**
 * Holds the enabled and required states and the messages of a Validator; subclasses validate.
 */
public abstract class AbstractValidator implements Validator {

	protected boolean _enabled = true;
	protected boolean _required;
	/**
	 * Both messages default to "" rather than null.
	 */
	protected String _faultMessage = "";
	protected String _requiredMessage = "";

	public AbstractValidator(boolean required) {
		_required = required;
	}

	@Override
	public boolean isEnabled() {
		return _enabled;
	}

	@Override
	public void setEnabled(boolean value) {
		_enabled = value;
	}

	@Override
	public boolean isRequired() {
		return _required;
	}

	@Override
	public void setRequired(boolean required) {
		_required = required;
	}

	@Override
	public void setFaultMessage(String msg) {
		_faultMessage = msg;
	}

	@Override
	public void setRequiredMessage(String msg) {
		_requiredMessage = msg;
	}
}
