package cdev.dir;

/**
 * A named list of devices, as held by the directory.
 */
public interface DeviceList {

	/**
	 * Devices in the list's order; a DeviceArray keeps that order.
	 */
	public DeviceData[] getDeviceData();
}
