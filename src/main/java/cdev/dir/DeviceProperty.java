package cdev.dir;

/**
 * The directory entry of a property of a device class.
 */
public interface DeviceProperty {

	public String getName();

	/**
	 * @return a DataEntry holding the characteristic's value, or the DeviceProperty to read it from.
	 * @exception NoSuchDataException if the property has no characteristic of that name.
	 */
	public Object getCharacteristicValue(String characteristic)
	throws NoSuchDataException;

	/**
	 * @return true if the property expects the cycle type to be set on the context.
	 */
	public boolean needCycleType();
}
