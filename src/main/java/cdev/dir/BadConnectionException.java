package cdev.dir;

/**
 * Thrown when the directory service cannot be reached.
 */
public class BadConnectionException extends DataNotFoundException {

	/**
	 * A subclass of DataNotFoundException, so a handler for that also catches this.
	 */
	public BadConnectionException(String message)
	{
		super(message);
	}
}
