/*
 * Answers device-class and device-name lookups by sending messages to a remote "cdevDirectory"
 * device through one shared instance. getDeviceNames parses a query string into class and device
 * names held in fields, packs them into a Data message, sends "query", and reads the reply's
 * "value" entry as a string array. getDeviceClassNames does the same with "queryClasses". An
 * IOException becomes BadConnectionException, and an error reply or any other failure becomes
 * NoSuchDataException.
 */
package cdev.dir.gateway;

import cdev.Device;
import cdev.DeviceError;
import cdev.data.Data;
import cdev.dir.BadConnectionException;
import cdev.dir.BadQueryException;
import cdev.dir.BitPatternDefinition;
import cdev.dir.DeviceClass;
import cdev.dir.DeviceData;
import cdev.dir.DeviceList;
import cdev.dir.DeviceMessage;
import cdev.dir.DeviceProperty;
import cdev.dir.DirectoryService;
import cdev.dir.NoSuchDataException;
import cdev.dir.TooManyValuesException;

import java.io.IOException;
import java.util.StringTokenizer;

public class GatewayDirService extends DirectoryService
{

	/**
	 * Created on the first call of getService and reused by every later call.
	 */
	private static GatewayDirService singleton = null;

	/**
	 * Synchronized so that concurrent first calls cannot build two instances. Any exception thrown
	 * while constructing, including from the directory field's initializer, is rethrown as
	 * BadConnectionException carrying its text.
	 */
	public static synchronized DirectoryService getService() throws BadConnectionException {
		try {
			if(singleton == null)
				singleton = new GatewayDirService();
			return(singleton);		
		}
		catch(Exception e) {
			throw new BadConnectionException(e.toString());
		}

	}

	protected GatewayDirService() throws IOException {

	}

	/**
	 * The remote device that every query in this class is sent to.
	 */
	private Device directory = new Device("cdevDirectory");
	/**
	 * Set by parse and read right after it in getDeviceNames. Because these are instance fields
	 * shared between calls, that method is synchronized.
	 */
	private String cname;
	private String dname;

	public DeviceClass getDeviceClass(String className) throws BadConnectionException,
	NoSuchDataException, TooManyValuesException {
		throw new NoSuchDataException(className);
	}	

	public String[] getDeviceClassNames() throws BadConnectionException, 
	NoSuchDataException {
		try {
			// Passes an empty query string. A BadQueryException from that call yields null instead
			// of propagating.
			return(getDeviceClassNames(""));
		}
		catch(BadQueryException e) {
			return null;
		}
	}

	public String[] getDeviceClassNames(String query) throws BadConnectionException, 
	NoSuchDataException, BadQueryException {
		Data data = new Data();
		Data result = new Data();

		try {
			data.insert("class", query);

			DeviceError err = directory.send("queryClasses", data, result);

			if(err == null)
				return result.getDataEntry("value").stringArray();
			else
				throw new NoSuchDataException(err.toString());
		}
		catch(IOException e) {
			throw new BadConnectionException(e.toString());
		}
		catch(Exception e) {
			// This also catches the NoSuchDataException thrown above for an error reply and
			// rewraps it, keeping only its message.
			throw new NoSuchDataException(e.getMessage());
		}
	}

	public DeviceData getDeviceData(String deviceName) throws NoSuchDataException {
		throw new NoSuchDataException(deviceName);
	}

	public synchronized String[] getDeviceNames(String query) throws BadConnectionException, 
	NoSuchDataException, BadQueryException {
		try {
			parse(query);
			// Stays null when the query names neither a class nor a device, so the message is sent
			// with no data.
			Data data = null;
			if(cname != null || dname != null) {
				data = new Data();
				if(cname != null)
					data.insert("class", cname);
				if(dname != null)
					data.insert("device", dname);
			}
			Data result = new Data();

			DeviceError err = directory.send("query", data, result);

			if(err == null)
				return result.getDataEntry("value").stringArray();
			else
				throw new NoSuchDataException(err.toString());
		}
		catch(IOException e) {
			throw new BadConnectionException(e.toString());
		}
		catch(Exception e) {
			throw new NoSuchDataException(e.getMessage());
		}
	}	

	public String[] getDeviceListNames() throws BadConnectionException, 
	NoSuchDataException {
		return null;
	}

	public String[] getDeviceListNames(String query) throws BadConnectionException,                        
	NoSuchDataException, BadQueryException {
		return null;
	}

	public DeviceList getDeviceListByName(String listName) throws 
	BadConnectionException, NoSuchDataException, TooManyValuesException {
		return null;
	}

	public DeviceList getDeviceListByQuery(String query) throws 
	BadConnectionException, NoSuchDataException, BadQueryException {
		return null;
	}

	public DeviceProperty getDeviceProperty(String propertyName, 
	String className) throws BadConnectionException, NoSuchDataException, 
	TooManyValuesException {
		return null;
	}

	public DeviceProperty getCommonProperty(String propertyName, 
	String[] classNames) throws BadConnectionException, NoSuchDataException {
		return null;
	}

	public DeviceMessage getDeviceMessage(int messageLevel, 
	int messageNumber, String serviceName) throws 
	BadConnectionException, NoSuchDataException, TooManyValuesException {
		return null;
	}

	public BitPatternDefinition getBitPatternDefinition(String patternName) throws
	BadConnectionException, NoSuchDataException, TooManyValuesException {
		return null;
	}

	public int getSymbolValue(String symbolCategory, String symbolName) throws
	BadConnectionException, NoSuchDataException, TooManyValuesException {
		return 0;
	}

	// Picks the class and device names out of "class=..." and "device=..." terms.
	private void parse(String query) {
		// Reset so that names from a previous query never carry over into this one.
		cname = null;
		dname = null;

		// Tab, newline, carriage return and '=' split tokens and are returned as tokens too. For
		// example, "class=magnet\tdevice=q1" yields class, =, magnet, tab, device, =, q1, which
		// sets cname to "magnet" and dname to "q1".
		StringTokenizer st = new StringTokenizer(query, "\t\n\r=", true);

		while(st.hasMoreElements()) {
			String tok = st.nextToken();

			if(tok.equals("class")) {
				// If a key is the last token, nextToken throws NoSuchElementException, and
				// getDeviceNames turns that into NoSuchDataException.
				if(st.nextToken().equals("="))
						cname = st.nextToken();
			}
			else if(tok.equals("device")) {
				if(st.nextToken().equals("="))
						dname = st.nextToken();
			}
		}

	}

}
