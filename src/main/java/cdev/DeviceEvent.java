package cdev;

import cdev.data.Data;
import cdev.data.DataEntry;

import java.util.EventObject;

/**
 * Event about a device operation. arg holds a message for SEND and a property name for every other
 * opcode.
 */
public 
class DeviceEvent extends EventObject {

    /**
     * The device that is the source of the event. It could be a Device
     * object or a subclass of Device.
     */
    protected Device
	device;

    /**
     * The opcode specifying the kind of transaction associated with
     * this event.
     */
    protected int
	opcode;


    /**
     * A string message or property name.
     */
    protected String 
	arg;


    /**
     * The data object containing the data returned from an inbound
     * event.
     */
    protected Data 
	data; 
    
    
    /**
     * An error object. If the operation for which this event was generated
     * encountered a problem, the appropriate error information is contained
     * in this event.
     */
    protected DeviceError 
	error;


    /**
     * The current state of this event. 
     */
    protected int
	state;
    
    /*
     * Cached class object used as the initial event source.
     */
    static Class 
	cachedDeviceEventClass;


    /**
     * Create a DeviceEvent for a transaction. Note that any of the last
     * three parameters may be null or their default value.
     *
     * @param device The device which is the source of this event.
     * @param opcode The opcode of the transaction associated with this event.
     * @param message A message (or property name) string.
     * @param data A data object containing the data returned from the
     *             requested operation.
     * @param error An error object.
     */    
    public DeviceEvent(Device device, int opcode, String message,
		       Data data, DeviceError error) {

	// EventObject rejects a null source, and device may be null here. The class object therefore
	// serves as the source. It is looked up once and then cached.
	super(cachedDeviceEventClass != null ? cachedDeviceEventClass :
	     (cachedDeviceEventClass = classForName("cdev.DeviceEvent")));

	this.device = device;
	this.opcode = opcode;
	this.arg = message;
	this.data = data;
	this.error = error;
    }


    /**
     * Set source object of DeviceEvent.
     */
    public void setSource(Object obj) {

	// Writes EventObject's protected source field, so any object can replace the class placeholder
	// after construction.
	source = obj;
    }


    /**
     * For devices, and device extensions, this method returns the
     * device that this event applies to. For broadcast messages
     * this may return null.
     *
     * @return The relevant Device object.
     */
    public Device getDevice() {
	return device;
    }


    /** 
     * If this is a message event returning information for a broadcast
     * to the device domain, then this method returns the message.
     *
     * @return The message string.
     */
    public String getMessage() {
	// For a given event, getMessage and getProperty never both return non-null. Which one does
	// depends only on the opcode.
	if (opcode == DeviceTransaction.SEND) {
	    return arg;
	} else {
	    return null;
	}
    }


    /**
     * If this event is about a property, return the property name.
     *
     * @return A string containing the property name.
     */
    public String getProperty() {
	if (opcode == DeviceTransaction.SEND) {
	    return null;
	} else {
	    return arg;
	}
    }


    /** 
     * Get the name of the device that this DeviceEvent relates to for display 
     * purposes. If there is no device, this returns null. 
     *
     * @return A string containing the device name or null.
     */
    public String getDeviceName() {
	if (device != null) {
	    return device.getName();
	} else {
	    return null;
	}
    }


   /**
     * Get all the device names for the event.  For most events, there
     * is a single Device object and this method returns only one name
     * as in the getDeviceName() method.  For device arrays
     * however, there may be multiple Device objects and this method
     * will return the appropriate number of names for those Device objects.
     * If the event is not related to a device, or the names cannot be
     * obtained, this method will return null.
     *
     * @return A array of string objects containing the device names or null.
     */
    public String[] getDeviceNames() {
	if (device != null) {
	    // For an array, names come from DeviceArray.getNames. Any failure there yields null, not
	    // an exception.
	    if (device instanceof DeviceArray) {
		String temp[] = null;

		try {
		    temp = ((DeviceArray)(Device)device).getNames();
		} catch (Exception e) {
		    // no dice
		}

		return temp;

	    } else {

		String names[] = new String[1];
		names[0] = device.getName();
		return names;
	    }
	} else {
	    return null;
	}
    }


    /**
     * Get the error object, if any, related to this DeviceEvent.
     *
     * @return DeviceError object, or null, if none.
     */
    public final DeviceError getError() {
	return error;
    }


    /**
     * Get the return value of a transaction.
     *
     * @return Data object.
     */
    public final Data getData() {
	return data;
    }


    /**
     * Get the opcode of this device event.
     *
     * @return An integer representing one of the opcode constants
     *	       of DeviceTransaction.
     */
    public final int getOpcode() {
	return this.opcode;
    }


    /**
     * Determine whether event is complete.  For many applications, there 
     * is only one callback for a transaction, so this is not material, but 
     * others may need to know if they are dealing with a "transitional" event.
     *
     * @return True if this is a terminal event; otherwise false.
     */
    public final boolean isComplete() {
	return (this.state == DeviceTransaction.COMPLETE);
    }


    /**
     * Generic convenience method to extract cycleType.
     * String.
     */
    public String getCycleType() {
	String s = null;
	if (data != null) {
	    DataEntry de = data.getDataEntry("cycleType");
	    if (de != null) {
		s = de.stringValue();
	    }
	}
	return s;
    }


    /**
     * Generic convenience method to extract cycleStamp value as an "int"
     * type.
     */
    public int getCycleStamp() {
	// Returns 0 when there is no data or no cycleStamp entry, so a missing stamp and a stamp of 0
	// look the same.
	int x = 0;
	if (data != null) {
	    DataEntry de = data.getDataEntry("cycleStamp");
	    if (de != null) {
		x = de.intValue();
	    }
	}
	return x;
    }


    /**
     * Generic convenience method to extract the default "value" DataEntry.
     */
    public DataEntry getValue() {
	// Requires data to be set; an event without data throws NullPointerException here.
	DataEntry item = data.getDataEntry("value");
	return item;
    }


    /**
     * Get the familiar parameter string for display.
     */
    protected String paramString() {
	// An event without a device starts with "null". Example: "null,send,hello" or "B1,get,value".
	StringBuffer buffer = new StringBuffer(String.valueOf(getDeviceName()));

	switch (opcode) {

	case DeviceTransaction.GET: 
	    buffer.append(",get"); 
	    break;
	case DeviceTransaction.SET: 
	    buffer.append(",set"); 
	    break;
	case DeviceTransaction.MONITORON: 
	    buffer.append(",monitorOn"); 
	    break;
	case DeviceTransaction.MONITOROFF: 
	    buffer.append(",monitorOff"); 
	    break;
	case DeviceTransaction.SEND: 
	    buffer.append(",send"); 
	    break;
	case DeviceTransaction.GETREFERENCE: 
	    buffer.append(",getReference"); 
	    break;
	case DeviceTransaction.SETREFERENCE: 
	    buffer.append(",setReference"); 
	    break;
	default: 
	    buffer.append(",unknown opcode "+opcode);
	}
	
	buffer.append(","+arg);

	return buffer.toString();
    }


    /**
     * Get a string for complete event displays.
     */
    public String toString()
    {
	// Uses the runtime class, giving for example "cdev.DeviceTransaction[B1,get,value]".
	StringBuffer sb = new StringBuffer(getClass().getName());
	sb.append( "[" )
	    .append( paramString())
	    .append( "]" );

	return sb.toString();
    }


    /**
     * Turns the checked exception into an Error, so this can be called inside the super(...)
     * argument.
     */
    static Class classForName(String name) {

	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException forName) {
	    throw new NoClassDefFoundError(forName.getMessage());
	}
    }

/**
 * End of cdev.DeviceEvent.
 */
}
