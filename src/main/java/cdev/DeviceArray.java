package cdev;

import cdev.dir.DataNotFoundException;
import cdev.dir.DeviceClass;
import cdev.dir.DeviceData;
import cdev.dir.DeviceList;
import cdev.dir.DirectoryService;

import java.io.IOException;

/**
 * A Device made of component devices, given either by a directory device list or by an array of
 * names. Component data, names and Device objects are looked up on first use and cached.
 */
public
class DeviceArray extends Device {

    private int
	size;
    
    private DeviceList
	deviceList;

    private DeviceData[]
	deviceDataArray;

    private String []
	compNames;
    
    private Device[]
	components;

    /**
     * Constructor on a device list.
     */     
    public DeviceArray(String listName, ControlSystem cs)
	throws DataNotFoundException, IOException
    {
	super(listName, cs);
	DirectoryService ds;
	try {

	    ds = Config.getDirectoryService();

	} catch (Exception e) {

	    // Any failure to reach the directory service is reported as DataNotFoundException, with
	    // the cause's text appended.
	    throw new DataNotFoundException("Cannot find the list " +
				listName + ": " + e);
	}

	deviceList = ds.getDeviceListByName(listName);
	// The components are looked up now, so that size() is right from the start.
	if (deviceList != null) getDeviceDatas();
    }


    /**
     * Constructor on a device list.
     */     
    public DeviceArray(String listName)
	throws DataNotFoundException, IOException
    {
	this(listName, (ControlSystem)null);
    }


    /**
     * Constructor on a list of device names.
     */
    public DeviceArray(String name, String[] names, ControlSystem cs)
	throws DataNotFoundException, IOException
    {
	super(name, cs);

	// An empty name array is rejected. The array is kept as given, not copied.
	if (names.length == 0)
	{
	    throw new IllegalArgumentException(name +
				" empty array of device names");
	}

	size = names.length;
	compNames = names;
    }


    /**
     * Constructor on a list of device names.
     */
    public DeviceArray(String name, String[] names)
	throws DataNotFoundException, IOException
    {
	this(name, names, null);
    }


    /**
     * Get the DeviceClass object associated with the "this"
     * DeviceArray.  This must be the same for all devices in the list,
     * or an exception is thrown.
     *
     * @return the DeviceClass object for the device.
     */
    public DeviceClass getDeviceClass()
	throws DataNotFoundException
    {
	// Every component must have the same class as the first. The first mismatch raises
	// DataNotFoundException naming both classes.
	DeviceData[] dds = getDeviceDatas();
	DeviceClass dc = dds[0].getDeviceClass();

	for (int i = 1; i < size; i++)
	{
	    if (!dc.equals(dds[i].getDeviceClass()))
	    {
		throw new DataNotFoundException(getName() +
					" components of different classes: " +
					dc.getName() +
					" and " +
					dds[i].getDeviceClass().getName());
	    }
	}

	return dc;
    }


    /**
     * Determine whether or not array requires external cycle types.
     * @return boolean if true, some of the devices required external
     * cycle types.
     *
     */
    public boolean needCycleType()
	throws DataNotFoundException
    {
	DeviceData[] dds = getDeviceDatas();

	for (int i = 0; i < size; i++)
	{
            // True as soon as any one component needs a cycle type.
            if (dds[i].needCycleType())
	    {
		return true;
	    }
	}
	return false;
    }
  
    
    /**
     * Get the size of the array.
     */
    public final int size()
    {
	return size;
    }


    /**
     * Get DeviceData for each component.
     */
    public DeviceData[] getDeviceDatas()
	throws DataNotFoundException
    {
	// Lookup order is the cached array, then the device list, then each name resolved through the
	// directory service. The first result is reused by all later calls.
	if (deviceDataArray != null)
	{
	    return deviceDataArray;
	}

	if (deviceList != null)
	{
	    deviceDataArray = deviceList.getDeviceData();
	    size = deviceDataArray.length;
	    return deviceDataArray;
	}

	if (compNames != null)
	{
	    DirectoryService ds;
	    try {

		ds = Config.getDirectoryService();

	    } catch (Exception e) {

		throw new DataNotFoundException("Cannot get the components's DeviceData of " +
					getName() + ": " + e);
	    }

	    deviceDataArray = new DeviceData[size];
	    for (int i = 0; i < size; i++)
	    {

		deviceDataArray[i] = ds.getDeviceData(compNames[i]);
	    }
	    return deviceDataArray;
	}

	// Reached only when neither a list nor names were given.
	throw new DataNotFoundException("Cannot find DeviceData for components of " +
						    getName());
    }


    /**
     * Get the array of names of the components.
     *
     */
    public String[] getNames()
	throws DataNotFoundException
    {
	// Names derived from the DeviceData are cached on the first call.
	if (compNames == null)
	{
	    DeviceData[] dds = getDeviceDatas();
	    compNames = new String[size];
	    for (int i = 0; i < size; i++)
	    {
		compNames[i] = dds[i].getName();
	    }
	}

	return compNames;
    }


    /**
     * Get the array of components.
     */
    public final Device[] getDevices()
	throws DataNotFoundException, IOException
    {
	// Components are created once, and all share this array's control system and context.
	if (components == null)
	{
	    components = new Device[size];
	    Device comp;
	    ControlSystem cs = getControlSystem();
	    DeviceData[] dds = getDeviceDatas();

	    for (int i = 0; i < size; i++)
	    {
		comp = new Device(dds[i].getName(), cs);
		comp.setContext(getContext());

		components[i] = comp;
	    }
	}
	return components;
    }

/**
 * End of cdev.DeviceArray.
 */
}
