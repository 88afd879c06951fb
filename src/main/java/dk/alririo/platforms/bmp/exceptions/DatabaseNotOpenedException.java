/*
 * Checked exception that carries only a message, passed straight to Exception.
 */
package dk.alririo.platforms.bmp.exceptions;

public class DatabaseNotOpenedException extends Exception {
	/**
	 * Ready-made text callers can pass to the constructor.
	 */
	public static final String ERROR_MESSAGE = "Database was not opened...";
    public static final long serialVersionUID = 1L;
    
	public DatabaseNotOpenedException(String message) {
		super(message);
	}
}
