/*
 * Declares the directory lookups for device classes, devices, device lists, properties, messages,
 * bit patterns and symbols. Every method is abstract. Every declared exception is a
 * DataNotFoundException subclass, so a caller can catch that one type. A lookup that returns one
 * value may throw TooManyValuesException if it finds several, and one that takes a query may throw
 * BadQueryException.
 */
package cdev.dir;

/**
 * Gives the names, classes, properties and lists of devices. An implementation offers a static,
 * argument-less getService method, through which Config obtains it.
 */
public abstract class DirectoryService
{

	/**
	 * TooManyValuesException is thrown when the name matches more than one class, since only one
	 * DeviceClass can be returned.
	 */
	public abstract DeviceClass getDeviceClass(String className) throws BadConnectionException,
	NoSuchDataException, TooManyValuesException;

	public abstract String[] getDeviceClassNames() throws BadConnectionException,
	NoSuchDataException;

	public abstract String[] getDeviceClassNames(String query) throws BadConnectionException,
	NoSuchDataException, BadQueryException;

	/**
	 * Unlike its neighbours, this lookup declares only NoSuchDataException, so callers need not
	 * handle BadConnectionException here.
	 */
	public abstract DeviceData getDeviceData(String deviceName) throws NoSuchDataException;

	/**
	 * A query is a text such as "class=BPM"; a text that cannot be read raises BadQueryException.
	 */
	public abstract String[] getDeviceNames(String query) throws BadConnectionException,
	NoSuchDataException, BadQueryException;

	public abstract String[] getDeviceListNames() throws BadConnectionException,
	NoSuchDataException;

	public abstract String[] getDeviceListNames(String query) throws BadConnectionException,
	NoSuchDataException, BadQueryException;

	public abstract DeviceList getDeviceListByName(String listName) throws
	BadConnectionException, NoSuchDataException, TooManyValuesException;

	public abstract DeviceList getDeviceListByQuery(String query) throws
	BadConnectionException, NoSuchDataException, BadQueryException;

	public abstract DeviceProperty getDeviceProperty(String propertyName,
	String className) throws BadConnectionException, NoSuchDataException,
	TooManyValuesException;

	public abstract DeviceProperty getCommonProperty(String propertyName,
	String[] classNames) throws BadConnectionException, NoSuchDataException;

	public abstract DeviceMessage getDeviceMessage(int messageLevel,
	int messageNumber, String serviceName) throws
	BadConnectionException, NoSuchDataException, TooManyValuesException;

	public abstract BitPatternDefinition getBitPatternDefinition(String patternName) throws
	BadConnectionException, NoSuchDataException, TooManyValuesException;

	public abstract int getSymbolValue(String symbolCategory, String symbolName) throws
	BadConnectionException, NoSuchDataException, TooManyValuesException;
}
