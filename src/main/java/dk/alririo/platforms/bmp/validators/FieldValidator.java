/*
 * Checks that an EditText holds text when the validator is marked required, returning a
 * ValidationResult that fails with the required message only for empty input and passes in every
 * other case.
 */
package dk.alririo.platforms.bmp.validators;

import android.widget.EditText;

public class FieldValidator extends AbstractValidator{

	private EditText _source;

	public FieldValidator(EditText source) {
		super(true);
		
		_source = source;
	}
	
public FieldValidator(EditText source, String requiredMessage) {
		
		super(true);

		_source = source;
		this.setRequiredMessage(requiredMessage);
	}

	@Override
	public boolean validateString() {
		return false;
	}

	@Override
	public Object getSource() {
		return null;
	}

	public ValidationResult validate() {

		ValidationResult _vr;

		if (isRequired()) {
			// Only a zero-length string fails; whitespace-only input counts as filled.
			if (_source.getText().toString().equals("")) {
				_vr = new ValidationResult(false, _requiredMessage);
			} else {
				_vr = new ValidationResult(true, "");
			}
		} else {
			_vr = new ValidationResult(true, "");
		}

		return _vr;
	}
}
