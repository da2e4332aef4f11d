package cdev;

import cdev.data.Data;
import cdev.data.DataEntry;
import cdev.io.IOService;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The <code>ControlSystem</code> class manages the connection to the
 * underlying EPICS Channel Access network, and maintains state
 * information about devices accessed by the controlling application.
 * Controlling applications can create one or more ControlSystems,
 * and these can all be attached to the same Channel Access network.
 * This can be accomplished using a gateway, which acts as a proxy
 * between two EPICS Channel Access networks.  Since requests through
 * the gateway can have longer response times, the ControlSystem
 * class provides a synchronous mechanism and an asynchronous 
 * callback method.
 *
 * @see cdev.Device
 * @see cdev.DeviceEvent
 * 
 */
public class ControlSystem
	implements Runnable
{
	/* CDEV_SUCCESS is returned if the operation completed successfully.
	 * Any other error message can be translated into a prose description through
	 * the the <code>getMessage</code> method in the <code>DeviceError</code> class.
	 */
	public static final byte CDEV_WARNING      = - 2; // warning
	public static final byte CDEV_ERROR        = - 1; // fatal error
	public static final byte CDEV_SUCCESS      =   0; // method executed ok
	public static final byte CDEV_INVALIDOBJ   =   1; // invalid object reference
	public static final byte CDEV_INVALIDARG   =   2; // invalid method argument
	public static final byte CDEV_INVALIDSVC   =   3; // invalid service reference
	public static final byte CDEV_INVALIDOP    =   4; // invalid operation reference
	public static final byte CDEV_NOTCONNECTED =   5; // connection is not up
	public static final byte CDEV_IOFAILED     =   6; // I/O transaction failed
	public static final byte CDEV_CONFLICT     =   7; // input argument conflicts
	public static final byte CDEV_NOTFOUND     =   8; // object does not exist
	public static final byte CDEV_TIMEOUT      =   9; // timeout period expired
	public static final byte CDEV_CONVERT      =  10; // cannot convert data type
	public static final byte CDEV_OUTOFRANGE   =  11; // argument out--of--range
	public static final byte CDEV_NOACCESS     =  12; // no access granted
	public static final byte CDEV_ACCESSCHANGED =  13; // access rights changed
	/* Reserved range of error codes */
	public static final byte CDEV_DISCONNECTED = 60; // connection is down
	public static final byte CDEV_RECONNECTED  = 61; // connection is re-established
	public static final byte CDEV_DELETE_CALLBACK  = 70; // For filters. This is the signal from listener callback which
	                                                     // indicate to remove the filter.
	public static final byte CDEV_INCOMPLETE = 88; // operation not completed
	/**
	 * In milliseconds: pend(long) and pend(DeviceTransaction) use pendPeriod directly as a
	 * millisecond count.
	 */
	static final long DEFAULT_PEND_PERIOD = 5000;  // default value for pend period is 5 seconds.
	static long pendPeriod = DEFAULT_PEND_PERIOD;

	/* Hashtable and table variables */
	private static final int HASHTABLESIZE = 20;
	private static final float HASHLOAD = 0.25f;
	/**
	 * Maps each ControlSystem name to its instance; init refuses a second instance with the same
	 * name.
	 */
	private static Hashtable controlSystemTable = new Hashtable(HASHTABLESIZE, HASHLOAD);
	/**
	 * A single manager serves every ControlSystem through the static methods.
	 */
	private static TransactionManager tmgr = new TransactionManager();
	/**
	 * Static, so services registered on one ControlSystem are seen by all of them.
	 */
	private static Vector services = new Vector();

	static {
		String pendTimeOut = null;
		try {
			pendTimeOut = System.getProperty("cdev.pendTimeOut");
		}
		catch (Exception e) {}
		// The property is parsed as whole milliseconds. A non-numeric value throws during class
		// initialization, so no ControlSystem can then be used.
		if (pendTimeOut != null) pendPeriod = Long.valueOf(pendTimeOut).longValue();
	}

	/**
	 * Default queue-size maximum for callbacks on each ControlSystem.
	 */
	private static final int DEFAULT_FIFO_CAPACITY = 500; // # Device callbacks
	private Fifo fifo;
	Thread thread;
	String name;
	boolean active = false;

	/**
	 * Create a ControlSystem with a default name.
	 * This typically would result in a single ControlSystem being associated
	 * with the controlling application.  The method would generally be used
	 * if only one ControlSystem were required, such as to connect to a single
	 * IOC.
	 *
     * @exception java.io.IOException
	 */
	public ControlSystem()
		throws IOException
	{
		name = getDefaultName();
		init();
	}
	/**
	 * Create a ControlSystem with a specified name.  Remember the ControlSystem name
	 * so that the <code>getDefault</code> method can find a ControlSystem from its
	 * name.
	 *
	 * @param name The name of the ControlSystem
     * @exception java.io.IOException
	 */
	public ControlSystem(String name)
		throws IOException
	{
		this.name = name;
		init();
	}
	/**
	 * Get the name of this ControlSystem.
	 *
	 * @return The name associated with this ControlSystem.
	 */
	public String getName()
	{
		return name;
	}

	private void init()
	throws IOException
	{
		// getDefault finds existing names first, so only direct constructor calls can hit this.
		Object test = controlSystemTable.get(name);
		if (test != null) {
			throw new IOException ("Duplicate ControlSystem creation attempted");
		}

		// Create FIFO to handle callbacks.
	    fifo = new Fifo(DEFAULT_FIFO_CAPACITY);

		// add this ControlSystem to name cache
		controlSystemTable.put(name, this);

		// start a thread to manage callbacks.
		thread = new Thread(this);
		thread.setName(name);
		// A daemon thread does not keep the JVM alive after the application threads end.
		try {thread.setDaemon(true);} catch (Exception e) {} // or SecurityException

		// set the priority of this thread higher than default.
		try {
			// Raising past the thread group's maximum throws; the thread then keeps its inherited
			// priority.
			thread.setPriority(thread.getPriority() + 1);
		}
		catch (Exception e) {} // if thread runs in system group
		// Must be true before start, or run would leave its loop at once.
		active = true;
		thread.start();
	}

	/**
	 * Get a ControlSystem by its name.
	 * If a ControlSystem with the given name is not found, a new ControlSystem of the
	 * given name is created.  If a ControlSystem with a given name exists, a reference
	 * to this ControlSystem is returned.
	 *
	 * @param name The unique name of the ControlSystem
	 * @return a <code>ControlSystem</code> with the given name
     * @exception java.io.IOException
	 */
	public static synchronized ControlSystem getDefault (String name)
		throws IOException
	{
		ControlSystem sys = (ControlSystem)controlSystemTable.get (name);
		if (sys == null) sys = new ControlSystem (name);
		return sys;
	}
	/**
	 * Get the default ControlSystem.
	 *
	 * @return a <code>ControlSystem</code> with the default name
     * @exception java.io.IOException
	 */
	public static ControlSystem getDefault()
		throws IOException
	{
		return getDefault (getDefaultName());
	}
	static String getDefaultName()
	{
		// Threads in the same thread group share one default ControlSystem.
		return Thread.currentThread().getThreadGroup().getName();
	}
	/**
	 * Use an instance of an IOService, rather than the one obtained
	 * through the Config mechanism.
	 */
	public void registerIOService(IOService s)
	{
		// Remove-then-add keeps at most one entry per service and moves it to the end.
		services.removeElement (s); 	// Remove Service if it's already there
		services.addElement (s);
	}
	public void unregisterIOService(IOService s)
	{
		services.removeElement (s);
	}
	/**
	 * Flush transmit buffer to current I/O service.
	 * @see IOService#flush
	 */
	public void flush()
	throws IOException {
		for (int i=0; i<services.size(); i++) {
			IOService service = (IOService)services.elementAt(i);
			service.flush();
		}
	}
	/**
	 * Connects this ControlSystem's IO service to the IOC,
	 * <code>host</code> argument may be <code>null</code>,
	 * in which case the ControlSystem's IO service provides suitable default values
	 * for any missing arguments.
	 * @param host a String with either the symbolic name or IP address
	 * @param port a specific port number. This argument may be ignored by some I/O 
	 * service implementations.
	 * @throws Exception 
	 */
	public void connect (String host, int port)
		throws Exception
	{
		IOService service = getSingleService();
		service.connect(host, port);
	}

	/**
	 * Disconnect this ControlSystem from the IOC.
	 *
	 * @exception java.io.IOException
	 */
	public void disconnect()
		throws IOException
	{
		// With no service registered this returns instead of loading one just to disconnect it.
		if (services.size() == 0) return;
		IOService service = getSingleService();
		service.disconnect();
	}
	/**
	 * Reconnect the ControlSystem to the IOC.
	 *
	 */
	public void reconnect()
	throws Exception {
		IOService service = getSingleService();
		service.reconnect();
	}

	/**
	 * Test whether the ControlSystem is connected to the IOC.
	 *
	 * @return true if and only if the ControlSystem is currently connected.
	 * @exception java.io.IOException
	 */
	public boolean isConnected()
		throws IOException
	{
		if (services.size() == 0) return false;
		IOService service = getSingleService();
		return service.isConnected();
	}
   /**
   * Get the host name of the IOC to which the ControlSystem is conencted.
   */
	public String getHostname()
		throws IOException
	{
		return getHostName();
	}
   /**
   * Get the host name of the IOC to which the ControlSystem is conencted.
   */
	public String getHostName()
		throws IOException
	{
		IOService service = getSingleService();
		return service.getHostName();
	}
   /**
    * Get the port number (if any) of the IOC to which the ControlSystem is connected.
    */
	public int getPort()
	throws IOException
	{
		IOService service = getSingleService();
		return service.getPort();
	}

	IOService getSingleService()
	throws IOException
	{
		IOService service = null;
		int count = services.size();
		// Exactly one registered service is used as is. With none, one is loaded through Config
		// and kept. With two or more there is no unique choice, so the call fails.
		if (count == 1) service = (IOService)services.firstElement();
		else if (count ==0) {
			try {
				service = Config.getIOService(null);
			} 
			catch (Exception e) {
				throw new IOException ("Failed to initialize I/O service " + e);
			}
			if (service != null) services.addElement(service);
		}
		if (service == null) throw new IOException ("Can not get unique I/O service");
		return service;
	}

	/**
	 * Get an EPICS-compatible Device object from this ControlSystem, using the
	 * specified device name.
	 *
	 * @param name The device name.
	 * @exception java.io.IOException
	 */
	public Device getDevice (String name)
		throws IOException
	{
		return new Device (name, this);
	}

	/**
	 * Pend on a previous access operation, with the default pend timeout period.
	 * Or, The <code>pend()</code> method can be used to ensure that
	 * a <code>Data</code> object returned by a previous transaction is valid.
	 *
	 * @exception java.io.IOException
	 */
	public void pend()
		throws IOException
	{
		pend(pendPeriod);
	}
	/**
	 * Pend on a previous access operation, with the given pend time.
     * If a non-zero <code>secs</code> passed to this method,
 	 * the pend returns either after processing by the I/O service or after the
 	 * time expires. Clients, in this case, must still check to see whether
 	 * the previous transaction completed normally.
     * <br>
     * If <code>secs</code> is zero this method will block until the entire
     * transaction, including callbacks, completes -i.e. pend will block on
     * the ControlSystem level.
     * <p>
     * The default pend period for synchronous calls is 5 seconds. Optionally, this
     * can be changed using the cdev.pendTimeOut system property.
	 *
     * @param secs The number of seconds to pend on a previous access operation.
	 * @exception java.io.IOException
	 */
    public void pend(double secs)
    throws IOException
    {
    	// For example, 1.5 seconds becomes 1500 ms. Values below 0.001 truncate to 0, which waits
    	// with no time limit.
    	pend((long)(secs*1000));
    }
    public void pend(long millisec)
    throws IOException
    {
    	// flush pending transactions
    	flush();
    	// Zero waits until the manager has no active transactions, with no deadline.
    	if (millisec == 0) {
    		while (tmgr.getActiveCnt() > 0)
    		{
				/* Give up the remainder of the current time slice to any
				 * other threads.  Note that cs.pend() is most likely used with
				 * a single user thread having run at MAX_PRIORITY.  This will
				 * starve the ControlSystem thread.
				 */
				try {Thread.sleep(10);} catch (Exception e) {}
			}
			return;
		}

		// Sleeps are capped at 10 ms so completion is noticed quickly. For example, 25 ms gives
		// sleeps of 10, 10 and 5.
		long endtime = millisec + System.currentTimeMillis();
		while (System.currentTimeMillis() < endtime && tmgr.getActiveCnt() > 0) {
			long timeleft = endtime - System.currentTimeMillis();
			if (timeleft > 10) timeleft = 10;
				try {Thread.sleep(timeleft);} catch (Exception e) {}
			}
		}
	
    /**
     * Pend on previous access operation, with the given pend time
     * passed in, locked on the DeviceTransaction. Added to ControlSystem
     * for use in Device class only. 
     */
	void pend (DeviceTransaction dt)
	throws IOException {
	    /* flush pending transactions. This must happen before 
        locking on the DeviceTransaction. */
		flush();

		// The state test and the wait share dt's lock with handleResponse, so a response that sets
		// state 4 before the wait cannot be missed.
		synchronized (dt) {
			// wait while the transaction is still pending (1), incomplete (2) or received (3); a
			// received synchronous transaction always goes on to state 4 and a notify under this lock
			if (dt.state == 1 
			    || dt.state == 2
			    || dt.state == 3) {
				long waitTime;
				DataEntry timeOutEntry = dt.getDevice().getContext().getData().getDataEntry("timeOut");
				// A timeOut entry in the device context, in milliseconds, overrides pendPeriod. A
				// value of 0 makes wait block until notified. The wait happens once, so callers
				// must check whether the transaction completed.
				waitTime = timeOutEntry == null ? pendPeriod : timeOutEntry.longValue();
				try {
					dt.wait(waitTime);
				}
				catch (InterruptedException e) {}
			}
		}
	}

	final void post (DeviceTransaction dt)
	throws IOException
	{
		// While suspended, nothing is queued or sent.
		if (!active) return;
		tmgr.add(dt);
		IOService service = dt.getDevice().getIOService();
		service.post(dt);
	}

	/**
	 * If this property has been requested before, then only add the
	 * new listener to the transaction via the <code>addListener</code> method.
	 * Otherwise post it to the I/O service.
	 */
    final void postMonitorOn (Device device, String property, DeviceListener listener)
    throws IOException
    {
        if (!active) return;
	    // A new type 3 transaction is posted only when addListener finds no existing monitor for
	    // this device, property and context sequence number. The search and the add are made under
	    // the manager's lock, so two threads cannot both start a monitor for the same property.
	    synchronized (tmgr) {
	    if (!tmgr.addListener(device.getName(), property, 
	    		device.getContext().getSequenceNumber(),
				listener)) {
					DeviceTransaction dt = new DeviceTransaction(device,
	    			 3, property, null, listener);
		    		tmgr.add(dt);
		    		IOService service = device.getIOService();
		    		service.post(dt);
		    	    }
	    }
    }
	final void postMonitorOff (Device device, String property, Object listener)
	throws IOException 
	{
		if (!active) return;
    /* remove the listener from the current DeviceTransaction. If this is the last listener,
     * then DeviceTransaction is returned.
     */
		DeviceTransaction dt = tmgr.removeListener(device.getName(), property,
			device.getContext().getSequenceNumber(), listener);
		// A transaction comes back only when its last listener has gone; only then is the monitor
		// cancelled at the I/O service.
		if (dt != null) {
			IOService service = dt.getDevice().getIOService();
			service.cancel(dt);
		}
	}

	public static final DeviceTransaction findTransaction(int trnum) {
		return tmgr.findTransaction(trnum);
	}
	/**
	* Handle response from I/O service
	 */
	public static void handleResponse (int trnum, int status, Data results, DeviceError err)
	{
		/* Drop response that we don't recognize. */
		DeviceTransaction dt = tmgr.findTransaction(trnum);
		// A response whose transaction number is unknown or already removed is ignored.
		if (dt == null) return;

		// State 4 is never overwritten here; only a non-4 state is moved to 2 or 3.
		if (dt.state != 4) {
			/* Keep the transaction incomplete (2) while the response is
			 * CDEV_INCOMPLETE, otherwise mark it done (3).
			 */
			if (status == CDEV_INCOMPLETE)
				dt.state = 2;
			else dt.state = 3;
		}
		// Results are copied into the transaction's existing Data object so holders of that
		// reference see the new values. Nothing is copied when it is the same object.
		if (dt.data != results && results != null)
		{
		/* Copy resulting Data contents into dt's Data object,
		 * in case it's been changed (specifically, deleted).
		 */
			if (dt.data == null) dt.data = results; else {
		   		try {
		    			results.copyInto(dt.data);
					}
					catch(CloneNotSupportedException e) {
	// if we get this exception, the previous Data object has become
	// unusable so we cannot allow the client to poll the state.
	// Deliver the error with the transaction instead.
						dt.data.remove();
						err = new DeviceError(dt, 1,
						"Error in ControlSystem while returning data");
					}
			}
		}
		dt.error = err;
		ControlSystem cs = dt.device.getControlSystem();
		
		// synchronous requests are satisfied inline, that is, the calling thread is
		// signalled directly. Asynchronous requests are queued to the callback thread,
		// for eventual delivery.
		// For sync requests, the pending thread is notified and the transaction is 
		// removed from the TransactionManager. The caller to get/set/send can then 
		// retrieve the Data object.
		if (dt.listener == null) {
			// State 4 and notify are set under dt's lock, the same lock pend(dt) waits on.
			synchronized (dt) {
				dt.state = 4;
				dt.notify();
			}
			tmgr.removeTrans(dt);
		} else {
			// Asynchronous results go to the owning ControlSystem's FIFO; the notify wakes its run
			// loop.
			cs.add(dt);
			synchronized (cs) {cs.notify();}
			// give up the processor to allow the ControlSystem thread chance to run
			Thread.yield();
		}
	}		
	private void add (DeviceTransaction dt)
	{
		// Results arriving while suspended are dropped.
		if (active) fifo.add(dt);
	}
	public void run() {
		// A thread that resumeIO has replaced leaves the loop, so only one thread runs it.
		while (active && thread == Thread.currentThread()) {
			synchronized (this) {
				// Testing active and emptiness inside the monitor means a notify from handleResponse
				// or suspendIO cannot slip in between the test and the wait.
				if (active && fifo.isEmpty()) {
					try {wait();} catch (InterruptedException e) {}
				}
			}
			// Rechecked because suspendIO clears active and notifies so the loop can end.
			if (active && thread == Thread.currentThread()) tmgr.process(fifo);
		}
			
	}
	/**
	 * Prevent any further communication between this ControlSystem
	 * and its attached IOC. The ControlSystem must be unsuspended
	 * before it can accept further I/O.
	 */
	public void suspendIO()
	throws IOException
	{
		if (active) {
			// Pending transactions are handed to the manager before the connection is closed.
			tmgr.suspendIO (this);
			flush();
			disconnect();
			// Cleared before the notify so the woken thread leaves its loop.
			active = false;
			synchronized (this) {notify();}
			// give up the processor to allow the ControlSystem thread chance to run
			Thread.yield();
			thread = null;
		}
	}

	/**
	 * Restart normal communication between this ControlSystem
	 * and its attached IOC.
	 */
	public void resumeIO()
	throws Exception
	{
		if (!active) {
			// A new thread is needed because suspendIO let the old one finish.
			thread = new Thread(this);
			try {thread.setDaemon(true);} catch (Exception e) {} // as in init
			active = true;
			thread.start();
			reconnect();
			try {Thread.sleep(10);} catch (Exception e) {};
			tmgr.resumeIO (this);
		}
	}
	/**
	 * Prepare this ControlSystem for removal from the namespace.
	 * This comprises closing the connection to the IOC and cleaning up resources.
	 * This may include pending transactions.
	 */
	public void finish()
	{
	    // The name is freed first, so it can be reused even if suspendIO fails.
	    controlSystemTable.remove(name);
		try {suspendIO();} catch (Exception e) {active = false; synchronized (this) {notify();}}
		// active is cleared by now, even if suspendIO failed, so add no longer touches the FIFO
		// and the callback thread leaves its loop.
		fifo = null; // allow the FIFO object to be garbage-collected.
		name = null;
	}
	protected void finalize() throws Throwable {
		finish();
		super.finalize();
	}
	
    /**
     * Return a String that represents the current Transaction table.
     *
     * @return a String which represents the current Transaction table.
     */
    public String txTableToString(String title) {
            return tmgr.txTableToString (title);
    }	
}
