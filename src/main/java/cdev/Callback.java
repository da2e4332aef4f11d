package cdev;

import cdev.data.Data;

/**
 * The <code>Callback</code> interface permits arbitrary Java
 * classes to be called by the underlying implementation of the
 * Control System.  Callbacks can be used to notify the calling class
 * of any type of event, but they are primarily used asynchronous
 * property monitoring.
 * <br>
 * The callback object registered with a device can expect to receive
 * any of the error messages as defined in the CDEV specification.
 * In this case, the <code>Data</code> parameter object is still defined
 * and contains all of the properties that appear in the device's
 * directory entry.
 *
 * @see cdev.Device
 * @see cdev.DeviceEvent
 * 
 */
public interface Callback
{
	/**
	 * Receives the error code, device, message and data of an event. When called through
	 * Device.send with a Callback, the code is 0 if the event carries no error.
	 */
	public void execute (int errcode, Device device, String message, 
			Data data);
}
