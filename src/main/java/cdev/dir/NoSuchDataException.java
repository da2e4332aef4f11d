package cdev.dir;

/**
 * Thrown when the directory holds no entry of the name asked for.
 */
public class NoSuchDataException extends DataNotFoundException {

	/**
	 * Leaves the message null; a lookup by name can pass the name as message.
	 */
	public NoSuchDataException() {}

	public NoSuchDataException(String message)
	{
		super(message);
	}
}
