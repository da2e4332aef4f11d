package cdev;

import cdev.data.Data;

/**
 * Checked exception carrying the event, code and message of a failed device operation.
 */
public 
class DeviceError extends Exception {

    /**
     * The event that this error belongs to. The Device can get access to
     * the device that this error relates to using the event.getDevice
     * method.
     */
    protected DeviceEvent
	event;

    /**
     * A numeric code for this error.
     */
    protected int 
	code;


    /**
     * A message that states in plain language what this error is. 
     */
    protected String 
	message;


    /**
     * An externalized name for this error.
     */
    protected String 
	name;


    /**
     * A text category for this error; for example: "Authorization" 
     */
    protected String category;


    /**
     * Context data relevant to the error.
     */
    protected Data 
	context;


    /**
     * Create a DeviceError object.
     */
    
    public DeviceError(DeviceEvent e,
		       int errorcode,
		       String errormessage) {
	// The exception text is "DeviceError: " followed by the event and then the message, with no
	// separator. getMessage is overridden to return only the message.
	super("DeviceError: "+e+errormessage);
	event = e;
	code = errorcode;
	message = errormessage;
	// The code gives the name, so code 42 becomes "Err#42". This constructor always sets the
	// category to "I/O" and never sets context.
	name = "Err#"+errorcode;
	category = "I/O";
    }


    /**
     * This method is used to get access to the event that this error 
     * belongs to.
     */
    public DeviceEvent getEvent() {
	return event;
    }


    /**
     * This method is used to find the numeric code associated with this error.
     */
    public int getCode() {
	return code;
    }


    /**
     * This method is used to retrieve the human readable message associated 
     * with this error.
     */
    public String getMessage() {
	return message;
    }


    /**
     * This method is used to get the text category for this error.
     */
    public String getCategory() {
	return category;
    }


    /**
     * This method is used to get the logical name for this error.
     */
    public String getName() {
	return name;
    }


    /**
     * This method is used to get access to the context data associated with 
     * this error object.
     */
    public Data getContext() {
	return context;
    }


    /**
     * Get a string for complete event displays.
     */
    public String toString() {
	return category+" error "+name+": "+event+", "+message;
    }
}
