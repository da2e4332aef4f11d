package cdev;

import cdev.data.Data;
import cdev.data.DataEntry;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Contains the context data for a device.  There is a default context 
 * object for each ControlSystem name.  This may be obtained using the
 * getDefault() method and replaced using the setDefault() method.
 * Each change of the context data increments its sequence number.
 */

public
class DeviceContext {

    private static final int			// initial hashtable size    
        HASHTABLESIZE=20;

    private static final float			// hashtable load factor    
        HASHLOAD=0.25f;

    /**
     * Default contexts, keyed by control system name.
     */
    private static Hashtable
	deviceContextTable =
	    new Hashtable(HASHTABLESIZE,HASHLOAD);


    /**
     * Create a default device context object.
     */
    public DeviceContext() {
        data = getDefaultData();
        // Versions come from one static counter shared by all contexts.
        contextVersion = nextVersion++;
    }

    private static int
	nextVersion = 1;

    /**
     * The context data.
     */
    Data
	data;

    int
	contextVersion;


    /**
     * Create a DeviceContext object from the Data object parameter.
     * The Data object is copied into the context object; a null
     * parameter gives the default data.
     */
    public DeviceContext(Data d) {
	// A null argument gives the defaults from system properties.
	if (d == null) {
	    data = getDefaultData();
	} else {
	    data = new Data(d);
	}
        contextVersion = nextVersion++;
    }


    /**
     * These methods will sometimes be invoked with a null value for the ctx
     * attribute.  This is taken to mean that we are to use a fresh default
     * context.
     */
    public static void setDefault(DeviceContext ctx) {

	String name = getDefaultName();
	setDefault(name, ctx);
    }

    public static void setDefault(String name, DeviceContext ctx) {

	// A null context becomes a fresh default, and a null name becomes the default control system
	// name.
	if (ctx == null) {
	    ctx = new DeviceContext();
	}

	if (name == null) {
	    name = getDefaultName();
	}

	deviceContextTable.remove(name);
	deviceContextTable.put(name,ctx);
    }


    /**
     * Return the current default context for a given control system. */
    public static DeviceContext getDefault() {

	String name = getDefaultName();
	return getDefault(name);
    }

    public static DeviceContext getDefault(String name) {

	if (name == null) {
	    name = getDefaultName();
	}

	DeviceContext ctx = (DeviceContext)deviceContextTable.get(name);

	// A name seen for the first time gets a new default context, which is registered here.
	if (ctx == null) {
	    ctx = new DeviceContext();
	    deviceContextTable.put(name,ctx);
	}

	return ctx;
    }


    /**
     * Get the name for the default ControlSystem.
     */
    static String getDefaultName()
    {
	return ControlSystem.getDefaultName();
    }


    /**
     * This method will actually replace the context data.  A version number
     * is incremented.  We do a defensive copy, but do not filter out
     * any entries.
     */
    public void setData(Data d) {
	contextVersion = nextVersion++;
	data = new Data(d);
    }


    /**
     * Return a copy of the data object for this context.
     */
    public Data getData() {
	// Callers get a copy, so changing it does not change this context.
	return new Data(data);
    }


    /**
     * Return context sequence number.
     */
    public int getSequenceNumber() {
	return contextVersion;
    }


    /**
     * Set up default DeviceContext data from system properties.
     */
    private Data getDefaultData() {
	Data d = new Data();
	try {
	    // Only cdev.context.cycleType and cdev.context.onChange are read. Any exception is
	    // swallowed, leaving empty or partial data.
	    Properties props = System.getProperties();
	    String cycleType = props.getProperty("cdev.context.cycleType");
	    if (cycleType != null) {
		d.insert("cycleType", cycleType);
	    }
	    String onChange = props.getProperty("cdev.context.onChange");
	    if (onChange != null) {
		d.insert("onChange", onChange);
	    }
	} catch(Exception e) {}
	return d;
    }


    /**
     * Set the cycle type of the context.
     */
    public void setCycleType(String cycleType) {
	int ct_tag = Data.convertKey("cycleType");
	setStringSelection(ct_tag, cycleType);
    }


    /**
     * Set the timing event of the context.
     */
    public void setTimingEvent(String timingEvent) {
	int te_tag = Data.convertKey("timingEvent");
	setStringSelection(te_tag, timingEvent);
    }


    /**
     * Set the reference key of the context.
     */
    public void setReferenceKey(String referenceKey) {
	int rk_tag = Data.convertKey("referenceKey");
	setStringSelection(rk_tag, referenceKey);
    }


    /**
     * Optional parameter to override the timeout interval.
     */
    public void setTimeOut(double timeOut) {
	int to_tag = Data.convertKey("timeOut");
	DataEntry de = data.getDataEntry(to_tag);
	// An unchanged value keeps the sequence number. Transactions record that number, and monitors
	// are matched on it.
	if (de != null && de.doubleValue() == timeOut) {
	    return;
	}
	data.addDataEntry(new DataEntry(to_tag, timeOut));
	contextVersion = nextVersion++;
    }


    /**
     * Set a string selection DataEntry, if its value changes.
     */
    private void setStringSelection(int dataEntryTag, String value) {
	// Only a value that differs from the stored one adds the entry and moves the version.
	DataEntry de = data.getDataEntry(dataEntryTag);
	if (de != null) {
	    String val = de.stringValue();
	    if (val.equals(value)) {
		return;
	    }
	}
	data.addDataEntry(new DataEntry(dataEntryTag, value));
	contextVersion = nextVersion++;
    }

/**
 * End of cdev.DeviceContext.
 */
}
