package cdev.dir;

/**
 * The directory entry of a device class.
 */
public interface DeviceClass {

	/**
	 * The class name as the directory holds it, such as "BPM".
	 */
	public String getName();

	/**
	 * @exception NoSuchDataException if the class has no property of that name.
	 */
	public DeviceProperty getDeviceProperty(String propertyName)
	throws NoSuchDataException;
}
