package cdev;

import cdev.dir.DirectoryService;
import cdev.io.IOService;

import java.lang.reflect.Method;
import java.util.Properties;

/**
 * The <code>Config</code> class is used by other CDEV classes
 * to determine which implementations of services (such as 
 * <code>IOService</code> and <code>DirectoryService</code>) 
 * to use.  By default, the Clip I/O service and the gateway directory service
 * will be used.  However, if a property with name "cdev.io.defaultService"
 * has a valid value, then that service will be used.
 */
public class Config {

	static private String DEFAULT_IOSERVICE = "cdev.clip.ClipService";
	static private String DEFAULT_DIRSERVICE = "cdev.dir.gateway.GatewayDirService";

	/**
	 * Get an I/O service
	 * @return an <code>IOService</code> instance
	 */
	static public IOService getIOService (Device d)
	throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		// If reading the system properties is refused, the default class is used instead.
		String choice = null;
		try {
			Properties props = System.getProperties();
		  	choice = props.getProperty("cdev.io.defaultService", DEFAULT_IOSERVICE); 
		}
		catch (Exception e) {choice = DEFAULT_IOSERVICE;}
		// An unknown class name is thrown as ClassNotFoundException; there is no fallback to the
		// default class.
		Class c = Class.forName (choice);
		// The service class provides a static, argument-less factory method.
		try {
			// The null parameter list selects the no-argument method. Any reflection failure,
			// including a missing method or a result that is not an IOService, is rethrown as
			// InstantiationException.
			Method factory = c.getMethod("getIOService", (Class[])null);
			IOService service = (IOService)factory.invoke(null, null);
			return service;
		}
		catch (Exception e) {
			throw new InstantiationException(e.toString());
		}
	}
	/**
	 * Get DirectoryService service
	 * 
	 * @return an <code>DirectoryService</code> instance
	 */
	static public DirectoryService getDirectoryService()
	throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		String choice = null;
		try {
			Properties props = System.getProperties();
		  	// The same property as getIOService is read here. A named class that offers no static
		  	// argument-less getService method leaves the directory to the default class.
		  	choice = props.getProperty("cdev.io.defaultService", DEFAULT_DIRSERVICE); 
		}
		catch (Exception e) {choice = DEFAULT_DIRSERVICE;}
		Class c = Class.forName (choice);
		try {c.getMethod("getService", (Class[])null);}
		catch (NoSuchMethodException e) {c = Class.forName (DEFAULT_DIRSERVICE);}
		try {
			Method factory = c.getMethod("getService", (Class[])null);
			DirectoryService service = (DirectoryService)factory.invoke(null, null);
			return service;
		}
		catch (Exception e) {
			throw new InstantiationException(e.toString());
		}
	}
}
