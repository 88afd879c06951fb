package dk.alririo.platforms.bmp.validators;

public interface Validator {

	/**
	 * Will resolve if the validator is active
	 * 
	 * @return <code>true</code> if validator is active, <code>false</code> if validator is not active
	 */
	boolean isEnabled();
	/**
	 * Set validator's enabled state
	 * 
	 * @param value <code>true</code> if enabling the validator, <code>false</code> to disable the validator
	 */
	void setEnabled(boolean value);
	
	/**
	 * Will resolve if field should be evaluated as part of the validation process
	 * 
	 * @return <code>true</code> if field is required, <code>false</code> if field is not required
	 */
	boolean isRequired();
	/**
	 * Set if field should be part of the validation process
	 * 
	 * @param required Set to <code>true</code> to include field in validation, <code>false</code> to disable field evaluation
	 */
	void setRequired(boolean required);
	
	/**
	 * Will set the invalid validation message
	 * 
	 * @param msg Message to display
	 */
	void setFaultMessage(String msg);
	/**
	 * Will set the required message, the message used when the field is empty
	 * 
	 * @param msg Message to display
	 */
	void setRequiredMessage(String msg);
	
	/**
	 * Returns the source object that is to be validated.
	 * Might need to cast object returned by the method before use
	 * 
	 * @return Object to be validated
	 */
	Object getSource();
	
	/**
	 * Will execute the validation sequence
	 * 
	 * @return <b>ValidationResult</b> containing validation response 
	 */
	ValidationResult validate();
	
	/**
	 * Helper control to validate string values
	 * 
	 * @return <code>true</code> if passed validation, <code>false</code> if validation failed
	 */
	boolean validateString();
}
