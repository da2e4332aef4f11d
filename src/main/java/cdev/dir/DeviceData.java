package cdev.dir;

/**
 * The directory entry of a device.
 */
public interface DeviceData {

	public String getName();

	/**
	 * The class from this entry's own directory service.
	 */
	public DeviceClass getDeviceClass();

	/**
	 * @return true if the device expects the cycle type to be set on its context.
	 */
	public boolean needCycleType();
}
