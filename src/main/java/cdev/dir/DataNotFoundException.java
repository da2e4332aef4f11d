package cdev.dir;

/**
 * Thrown when the directory service cannot give the data asked for.
 */
public class DataNotFoundException extends Exception {

	/**
	 * Leaves the message null.
	 */
	public DataNotFoundException() {}

	public DataNotFoundException(String message)
	{
		super(message);
	}
}
