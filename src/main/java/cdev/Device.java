package cdev;

import cdev.data.Data;
import cdev.data.DataEntry;
import cdev.dir.DataNotFoundException;
import cdev.dir.DeviceClass;
import cdev.dir.DeviceData;
import cdev.dir.DeviceProperty;
import cdev.dir.DirectoryService;
import cdev.io.IOService;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * The <code>Device</code> class encapsulates the Channel Access per-device
 * requests for obtaining data, setting data, adding monitors and forming
 * gateway requests.  Multiple <code>Device</code> objects may be linked to a
 * single physical device in the control system, and the <code>Device</code> class
 * can be extended to implement multiple views of a single device.
 * <p>
 * The <code>Device</code> class provides both an asynchronous interface for
 * performing I/O operations, and a synchronous interface for requesting
 * the status of an operation.  The synchronous interface is built on
 * the asynchronous interface.  An asynchronous operation is performed by
 * <code>get</code>, <code>set</code>, <code>send</code>, <code>monitorOn</code>
 * and <code>monitorOff</code> using an instance of a <code>DeviceListener</code>
 * class, although a further simplified callback interface is provided
 * using the <code>cdev.Callback</code> interface.  A synchronous operation is
 * performed by the aforementioned methods, except that
 * <code>get</code>, <code>set</code>, <code>send</code> return a status as
 * an instance of <code>DeviceError</code>, although <code>monitorOn</code> and
 * <code>monitorOff</code> are synchronous operations that do not return a status.
 *
 * @see cdev.DeviceListener
 * @see cdev.Callback
 * @see cdev.DeviceError
 * 
 */
public class Device
{
   /**
  	* Utility class to cast an asynchronous <code>DeviceListener</code>
  	* callback to a simple <code>Callback</code> interface. This is
  	* used to convert from a <code>Device.send</code> call signature
  	* that has a callback argument.
  	*/
	private class CallbackAdaptor
	implements DeviceListener
	{
	    /* Keep a reference to a Callback.  The Callback entry point will be
	     * called from the deviceChanged method.
	     */
	    private Callback callback;
	    public void setCallback (Callback c)
	    {
			callback = c;
		}
		/**
		* Forward the event to the callback, with error code 0 when the
		* event carries no error.
		*/
		public void deviceChanged (DeviceEvent evt) {
			DeviceError err = evt.getError();
			// No error maps to 0, the value of CDEV_SUCCESS.
			int errcode = err == null ? 0 :  err.getCode();
			callback.execute (errcode, evt.getDevice(),
			evt.getMessage(), evt.getData());
		}
		CallbackAdaptor(){}
	}
	/*  For each class of operations (get, set, monitor, send),
	 * we identify the fields required from a Data object.
	 * The field names are mapped to types used in the Data
	 * object.
	 */
	/**
	* Context for control transactions, i.e. get, set.
	*/
	public static Data CONTROL_CTX = new Data();
	/**
	* Context for monitor transactions.
	*/
	public static Data MONITOR_CTX = new Data();
	public static Data VALUE_CTX = new Data();
	static {
		// CONTROL_CTX holds the same names as MONITOR_CTX and VALUE_CTX plus controlHigh and
		// controlLow. These static objects are shared by every user.
		CONTROL_CTX.insert("value", 1);
		CONTROL_CTX.insert("displayHigh", 1);
		CONTROL_CTX.insert("displayLow", 1);
		CONTROL_CTX.insert("alarmHigh", 1);
		CONTROL_CTX.insert("alarmLow", 1);
		CONTROL_CTX.insert("warningHigh", 1);
		CONTROL_CTX.insert("warningLow", 1);
		CONTROL_CTX.insert("controlHigh", 1);
		CONTROL_CTX.insert("controlLow", 1);
		/* same as above for monitor/listener */
		MONITOR_CTX.insert("value", 1);
		MONITOR_CTX.insert("displayHigh", 1);
		MONITOR_CTX.insert("displayLow", 1);
		MONITOR_CTX.insert("alarmHigh", 1);
		MONITOR_CTX.insert("alarmLow", 1);
		MONITOR_CTX.insert("warningHigh", 1);
		MONITOR_CTX.insert("warningLow", 1);

		VALUE_CTX.insert("value", 1);
		VALUE_CTX.insert("displayHigh", 1);
		VALUE_CTX.insert("displayLow", 1);
		VALUE_CTX.insert("alarmHigh", 1);
		VALUE_CTX.insert("alarmLow", 1);
		VALUE_CTX.insert("warningHigh", 1);
		VALUE_CTX.insert("warningLow", 1);
	}
	private ControlSystem parentSys;
	private String deviceName;
	private DeviceContext context; // Extra context specific to this Device
	private IOService IOservice;
	private Object serviceData;
	/* Used for directory lookup.
	 */
	private DeviceData deviceData;

	/**
	 * Construct a new Device instance within the default Control System.
	 */
        public Device (String dname)
        	throws IOException
        {
        	deviceName = dname;
   			// Indicate that we're using the default Control System
   			parentSys = ControlSystem.getDefault();
   			context = DeviceContext.getDefault();
        }

        /**
         * Construct a new Device instance within the specified Control System.
         *
         */
 	public Device (String dname, ControlSystem sys)
		throws IOException
	{
		deviceName = dname;
		// Use the given Control System, or the default one if none is given
		parentSys = sys;
		// A null ControlSystem falls back to the default one for this thread group.
		if (parentSys == null) parentSys = ControlSystem.getDefault();
		context = DeviceContext.getDefault();
	}
	/**
	 * <p> Perform an asynchronous data fetch of a whole property.
	 * Returns immediately, leaving processing to a Callback class.
	 */
	public void get (String property, DeviceListener listener)
	throws IOException
	{
		// Transaction type 1 is a get. Elsewhere set uses 2, monitors 3, send 5, getReference 6
		// and setReference 7.
		DeviceTransaction dt = new DeviceTransaction(this, 1, property, null, listener);
		parentSys.post(dt);
	}
	/**
	* <p> Perform a synchronous data fetch of a whole property.
	* Waits until the result is available or the pend period expires.
	 */
	public DeviceError get (String property, Data result)
	throws IOException
	{
		// A null result is rejected before anything is posted.
		if (result == null) throw new IllegalArgumentException("Data object parameter can't be null");
		DeviceTransaction dt = new DeviceTransaction(this, 1, property, null, result);
		parentSys.post(dt);
		// Returns the error from the response. If the pend period runs out first, the transaction
		// may not have completed.
		return pend (dt);
	}
	/**
	* <p> Perform an asynchronous data store to a whole property.
	* Returns immediately, leaving processing to a Callback class.
	 */
	public void set (String property, Data data, DeviceListener listener)
	throws IOException
	{
		DeviceTransaction dt = new DeviceTransaction(this, 2, property, data, listener);
		parentSys.post(dt);
	}
	/**
	 * <p> Perform a synchronous data store to a whole property.
	* Waits until the store completes or the pend period expires.
	 */
	public DeviceError set (String property, Data data)
	throws IOException
	{
		// The cast picks the listener constructor. With a null listener, handleResponse treats
		// this as synchronous and notifies the waiting thread.
		DeviceTransaction dt = new DeviceTransaction(this, 2, property, data, (DeviceListener)null);
		parentSys.post(dt);
		return pend (dt);
	}
	/**
	 * <p> Perform an asynchronous monitor access to a whole 
	 * property.  This results in a callback being received whenever 
	 * a property value is changed.
	 *
	 */
	public void monitorOn (String property, DeviceListener listener)
	throws IOException
	{
	    parentSys.postMonitorOn (this, property, listener);
	}
	/**
	* <p> Disable the monitor access on the given property.
	*/
	public void monitorOff(String property, DeviceListener listener)
	throws IOException
	{
	    parentSys.postMonitorOff (this, property, listener);
	}
	/**
	* <p> Perform an asynchronous data fetch/store operation on
	* arbitrary properties.
	* Returns immediately, leaving processing to a Callback class.
	*/
	public void send(String message, Data data, DeviceListener listener) throws IOException {
		// The first space-separated word is the verb. "monitorOn p" and "monitorOff p" become
		// monitor calls on property p; any other message is posted whole as type 5. An empty
		// message, or a monitor verb without a property, throws NoSuchElementException.
		StringTokenizer msg = new StringTokenizer (message, " ");
		String verb = msg.nextToken();
		if (verb.equals("monitorOn"))
		 monitorOn (msg.nextToken(), listener);
		else if (verb.equals("monitorOff")) monitorOff (msg.nextToken(), listener);
		else
		{
			DeviceTransaction dt = new DeviceTransaction(this, 5, message, data, listener);
			parentSys.post(dt);
		}
	}
	/**
	 * <p> Perform a synchronous data fetch/store operation on
	 * arbitrary properties. The <code>result</code> parameter receives
	 * the results of the <code>send</code> operation.
	 */
	public DeviceError send(String message, Data data, Data result) 
	throws IOException 
	{
		// Create DeviceTransaction object
		DeviceTransaction dt =
		new DeviceTransaction(this,
		                      5,
		                      message,
		                      data,
		                      result);

		// Place the DeviceTransaction on the I/O service queue.
		parentSys.post(dt);

		// Pend until data is available.
		return pend(dt);
	}
	/**
	 * Send request without blocking.  The results are placed in the
	 * <code>result</code> object when they arrive.
         */
	public void sendNoBlock(String message, Data data, Data result)
	throws IOException
	{
		// Create DeviceTransaction object
		DeviceTransaction dt =
		new DeviceTransaction(this,
		                      5,
		                      message,
		                      data,
		                      result);

		// Place the DeviceTransaction on the I/O service queue.
		parentSys.post(dt);

	}
	/**
	* Perform an asynchronous data fetch/store operation on arbitrary properties.
	* This is a low-level access call, using <code>Callback</code> to receive
	*  the results.
	* Returns immediately, leaving processing to a <code>Callback</code> class.
	*/
	public void send(String message, Data data, Callback handler)
	throws IOException
	{
		// The adaptor goes through send with a listener, so monitorOn and monitorOff messages are
		// routed the same way here.
		CallbackAdaptor ca = new CallbackAdaptor();
		ca.setCallback(handler);
		send(message, data, ca);
	}
	/**
	* Pend on a previous data transfer transaction.
	 */
	private DeviceError pend(DeviceTransaction dt)
		throws IOException
	{
	    // Wait for an error
		parentSys.pend(dt);
		return dt.error;
	}
	/**
	 * Get a reference to data from a property. The <code>result</code> object
	 * is modified to allow access to the portion of the PV data.
	 * Be sure that the result <code>Data</code> object remains in scope as long
	 * as references are used to check the value.
	 */
	public DeviceError getReference(String property, Data result)
		throws IOException
	{
		// A null result is rejected before anything is posted.
		if (result == null) throw new IllegalArgumentException("Data object parameter can't be null");
	 	// Create DeviceTransaction object
		DeviceTransaction dt = new DeviceTransaction(this, 6, property, null, result);
		parentSys.post(dt);
		return pend (dt);
	}
	/**
	 * Asynchronous call for getting reference.
	 */
	public void getReference(String property, DeviceListener listener)
	throws IOException
	{
		DeviceTransaction dt = new DeviceTransaction(this, 6, property, null, listener);
		parentSys.post(dt);
	}
	/**
	 * Asynchronous call for setting reference.
	 */
	public void setReference (String property, Data data, DeviceListener listener)
	throws IOException
	{
		DeviceTransaction dt = new DeviceTransaction(this, 7, property, data, listener);
		parentSys.post(dt);
	}
	/**
	 * Set the reference for the given property. The given <code>Data</code>
	 * object is merged into the PV data.
	 * The <code>Data</code> object is required to contain references to an object,
	 * such a <code>java.lang.Double</code>. The PV data is modified to reflect this
	 * value.
	 */
	public DeviceError setReference(String property, Data data)
		throws IOException
	{
		DeviceTransaction dt = new DeviceTransaction(this, 7, property, data, (DeviceListener)null);
		parentSys.post(dt);
		return pend (dt);
	}
	
	/**
	 * Synchronous call for getting characteristic of property.
	 * The <code>Data</code> object is populated with information about the
	 * property that mapped to <code>characteristic</code>, as derived
	 * from the directory service.
	 */
	public DeviceError getCharacteristic (String property, String characteristic, Data data)
	throws IOException
	{
		// get the DeviceProperty from the DeviceClass
		Object characValue;
		try {
		    // Any lookup failure, including a null device class, is returned as a CDEV_ERROR
		    // DeviceError instead of being thrown.
		    DeviceProperty devProperty = getDeviceClass().getDeviceProperty (property);
		    characValue = devProperty.getCharacteristicValue (characteristic);
		}
		catch (Exception e) {
				// something went wrong..create DeviceError
				String dt_prop = new String(property);
				// The event name joins property and characteristic, e.g. "x" and "y" give "x_y".
				dt_prop = dt_prop.concat("_").concat (characteristic);
				DeviceEvent devEvent = new DeviceEvent(this, 1, dt_prop, null, null);
				DeviceError devErr = new DeviceError (devEvent, ControlSystem.CDEV_ERROR, e.getMessage());
				devEvent.error = devErr;
				// return the error.
				return devErr;
		}
		// A DataEntry is answered from the directory with no I/O and returns null. A
		// DeviceProperty names another property, which is read with a synchronous get.
		if (characValue instanceof DataEntry)
		{
			// The get branch rejects a null data object as well.
			if (data == null) throw new IllegalArgumentException("Data object parameter can't be null");
   			data.addDataEntry((DataEntry)characValue);
   			return null;
   		} else if (characValue instanceof DeviceProperty) {
   			// do first get from device and use get(String, Data) call to get the value
			return get(((DeviceProperty)characValue).getName(), data);
		}
		else throw new ClassCastException ("no valid class returned by getCharacteristicValue");
	}
	/** Asynchronous call for getting a characteristic of a property,
	 * as defined in the Directory. Callback will be passed a DeviceEvent
	 * object which contains the DataEntry corresponding to the given
	 * characteristic, and the name of the characteristic bound to
	 * this DataEntry.
	 */
	public void getCharacteristic (String property, String characteristic, DeviceListener listener)
        	throws IOException
        {
        	// get the DeviceProperty from the DeviceClass
			Object characValue;
			try {
	            DeviceProperty devProperty = getDeviceClass().getDeviceProperty (property);
				characValue = devProperty.getCharacteristicValue (characteristic);
			}
			catch (Exception e) {
	 			// something went wrong..create DeviceError
	 			String dt_prop = new String(property);
	 			dt_prop = dt_prop.concat ("_").concat (characteristic);
	 			DeviceEvent devEvent = new DeviceEvent(this, 1, dt_prop, null, null);
	 			DeviceError devErr = new DeviceError (devEvent, ControlSystem.CDEV_ERROR, e.getMessage());
	 			devEvent.error = devErr;
	 			// return immediately through listener interface
	 			listener.deviceChanged (devEvent);
	 			return;
	 		}
			if (characValue instanceof DataEntry)
			{
    			// create a Data object with this DataEntry and embed in
    			// DeviceEvent
    			Data d = new Data();
    			d.addDataEntry((DataEntry)characValue);
    			// create characteristic name
                StringBuffer dt_prop = new StringBuffer (property);
                dt_prop = dt_prop.append("_").append(characteristic);
    			DeviceEvent devEvent = new DeviceEvent(this,  1, dt_prop.toString(), d, null);
    			// The characteristic is delivered on the calling thread before this method
    			// returns.
    			listener.deviceChanged (devEvent);
	    		return;
    		} else if (characValue instanceof DeviceProperty) {
				get(((DeviceProperty)characValue).getName(), listener);
				return;
			} else throw new ClassCastException ("no valid class returned by getCharacteristicValue");
	}

	/**
	 * Get the name of this Device.
	 *
         * @return The name of this Device.
	 */
	public String getName()
	{
        	return deviceName;
	}
	/**
	 * Get the ControlSystem of this Device.
	 *
         * @return The ControlSystem of this Device.
	 */
	public ControlSystem getControlSystem()
	{
		return parentSys;
	}
	/**
	* Get the DeviceContext currently being used by this Device.
	*
	 */
	public DeviceContext getContext()
	{
		return context;
	}
	/**
	* Set a new DeviceContext to be used by this Device.
	*
	 */
	public void setContext(DeviceContext ctx)
	{
		context = ctx;
		// setContext(null) installs a new DeviceContext rather than null.
		if (ctx == null) context = new DeviceContext();
	}
	/**
	 * Set a context for this device from a turple.
	 */
	public void setContext(Data data)
	{
		context = new DeviceContext (data);
	}
	public Object getServiceData()
	{
		return serviceData;
	}
	public void setServiceData(Object sd)
	{
		serviceData = sd;
	}
	IOService getIOService()
	throws IOException
	{
		// Obtained once per Device and cached. Transactions are posted to this service, not to the
		// services registered on the ControlSystem.
		if (IOservice == null) {
			try {
				IOservice = Config.getIOService(this);
			} 
			catch (Exception e) {
				throw new IOException ("Cannot obtain an I/O service for " + getName() + ": " + e);
			}
		}
		return IOservice;
	}
	/**
	* Get the DeviceData object corresponding to this Device.
	*/
	private DeviceData getDeviceData()
		throws DataNotFoundException {
		// Without a directory service deviceData stays null, and the lookup is tried again on the
		// next call.
		if (deviceData == null) {
			try {
				DirectoryService dir = Config.getDirectoryService();
				if (dir != null) {
					deviceData = dir.getDeviceData(deviceName);
				}
			}
			catch (Exception e) {
				throw new DataNotFoundException ("Cannot get DeviceData for " + deviceName + ": " + e);
			}
		}
		return deviceData;
		}
		/**
		* Get the DeviceClass object corresponding to this Device.
		*/
		public DeviceClass getDeviceClass()
			throws DataNotFoundException {
			if (deviceData == null) getDeviceData();
			// Returns null when no directory entry could be obtained.
			if (deviceData != null) return deviceData.getDeviceClass();
			else return null;
		}

		/**
		 * Does this Device support overwriting device context using CDEV
                 * conventions in the monitor call, or does it expect the cycleType
                 * to be set on the DeviceContext (ie. does it need a cycleType 
                 * specified in the get, set or monitor calls).
		 * @return true if the device supports CDEV conventions for 
		 * setting the cycle type in the get, set or monitor calls.
		 */
		public boolean needCycleType()
		    throws DataNotFoundException
	        {
		    if (deviceData == null) getDeviceData();
		    if (deviceData != null) return deviceData.needCycleType();
		    else return false;
                }

		/**
		 * Does this Device support overwriting device context using CDEV
                 * conventions in the monitor call, or does it expect the cycleType
                 * to be set on the DeviceContext (ie. does it need a cycleType 
                 * specified in the get, set or monitor calls).
		 * @return true if the device supports CDEV conventions for 
		 * setting the cycle type in the get, set or monitor calls.
		 */
		public boolean needCycleType(String propertyName)
		    throws DataNotFoundException
	        {
		    // Properties are checked only when the device as a whole needs a cycle type.
		    if (!needCycleType()) return false;
		    DeviceClass dc = getDeviceClass();
		    if (dc != null) return dc.getDeviceProperty(propertyName).needCycleType();
		    else return false;
                }
}
