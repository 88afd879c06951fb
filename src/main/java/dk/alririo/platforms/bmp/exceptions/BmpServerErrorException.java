/*
 * Checked exception type with no state of its own; each constructor hands its message and/or cause
 * unchanged to Exception, so callers must catch or declare it.
 */
package dk.alririo.platforms.bmp.exceptions;

public class BmpServerErrorException extends Exception {
	public static final long serialVersionUID = 1L;

	public BmpServerErrorException() {
		super();
	}

	public BmpServerErrorException(String detailMessage) {
		super(detailMessage);
	}

	public BmpServerErrorException(Throwable throwable) {
		super(throwable);
	}

	public BmpServerErrorException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
