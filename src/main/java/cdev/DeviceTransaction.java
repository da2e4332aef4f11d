package cdev;

import cdev.data.Data;

import java.util.Vector;

/**
 * A device event that carries the request data, listeners and
 * transaction number of a device operation.
 */

public
class DeviceTransaction extends DeviceEvent {

    /**
     * A GET transaction is used to get data from a device. On completion,
     * the client may call the getData method on the DeviceTransaction to get 
     * the return value generated.
     */
    public static final int GET = 1;


    /**
     * A SET transaction will send new values to the device. On completion
     * the client may call getData on the DeviceTransaction to 
     * get the return value generated.
     */
    public static final int SET = 2;


    /**
     * A MONITORON transaction will register a callback to be invoked
     * periodically on the device. The transaction remains registered
     * until it is cancelled by a monitorOff transaction.
     */
    public static final int MONITORON = 3;

    
    /**
     * A MONITOROFF transaction "removes" a monitorOn transaction 
     * previously initiated for the device.
     */
    public static final int MONITOROFF = 4;


    /**
     * A SEND transaction is to send messages to the device domain.
     */
    public static final int SEND = 5;

    
    /**
     * A GETREFERENCE transaction is to get the current value of a device
     * reference and other data related to the reference.
     */
    public static final int GETREFERENCE = 6;


    /**
     * A SETREFERENCE transaction is to set a value to the device reference.
     */
    public static final int SETREFERENCE = 7;


    /**
     * MAXCODE is the current value of the maximum opcode.
     */
    public static final int MAXCODE = 7;


    /**
     * Indexed by opcode: codeNames[GET] is "get" and index 0 is "invalid". The array therefore has
     * MAXCODE + 1 entries.
     */
    protected static final String[]
	codeNames = {"invalid", "get", "set", "monitorOn", "monitorOff",
                    "send", "getReference", "setReference"};

    /**
     * The PENDING state indicates that the transaction is known
     * to the control system and is valid. It is not yet sent to the device.
     */
    public static final int PENDING = 1;


    /**
     * The INCOMPLETE state indicates that the transaction has been sent to the 
     * device and is awaiting data return.
     */
    public static final int INCOMPLETE = 2;


    /**
     * The RECEIVED state indicates that data has been received for the
     * transaction, but notifications are still being sent to the listeners.
     */
    public static final int RECEIVED = 3;


    /**
     * The COMPLETE state indicates that the listeners have been notified.
     */    
    public static final int COMPLETE = 4;


    /**
     * The CANCELLED state indicates that the transaction has been
     * cancelled.
     */    
    public static final int CANCELLED = 5;

    
    /**
     * Counter used to build transaction numbers.
     */
    static int transCnt = 1;

    protected
    Data
	outbound;

    /**
     * Holds null for a synchronous transaction, a single listener object, or a Vector once a
     * second listener is added.
     */
    protected
    Object
	listener;

    /**
     * The upper bits hold a counter and the low 16 bits hold the table index; see makeTxNum.
     */
    protected
    int
	transactionNumber;

    /**
     * The context sequence number at creation. TransactionManager matches monitor transactions on
     * it, so a later context change yields a separate transaction.
     */
    protected
    int 
	contextVersion;

    // Constructs a transaction with a listener

    protected DeviceTransaction(Device d, int opcode, String arg, 
				Data out, DeviceListener lis) 
    {
	super(d,opcode,arg,null,null);

	outbound = out;
	listener = lis;
	// Requires a device with a context.
	contextVersion = d.getContext().getSequenceNumber();
    }


    // Constructs a transaction from request and result data

    DeviceTransaction(Device d, int opcode, String arg, 
		      Data out, Data results) 
    {
	super(d,opcode,arg,results,null);

	outbound = out;
	contextVersion = d.getContext().getSequenceNumber();
    }


    /**
     * Create an empty transaction with no device and opcode 0.
     */
    public DeviceTransaction() {
	// With no device, no context is read and contextVersion stays 0.
	super(null,0,null,null,null);
    }


    /** 
     * Get the current state of the transaction.
     *
     * @return An integer representing the current state of the transaction.
     */
    public int getState()
    { 
	return state;
    }


    /**
     * @return An integer that uniquely identifies the transaction.
     */
    public int getTransactionNumber()
    {
	return transactionNumber;
    }


    /**
     * Get the request data.
     *
     * @return A Data object that represents the request data for this
     *         transaction. This data is not suitable for modification
     *         and is only intended to identify a particular request.
     */
    public Data getOutboundData()
    {
	return outbound;
    }


    /**
     * Get the request data.
     *
     * @return A Data object that represents the request data for this
     *         transaction. This data is not suitable for modification
     *         and is only intended to identify a particular request.
     */
    public Data getRequestData()
    {
	return outbound;
    }


    /**
     * A method that allows setting of the data. This is used by 
     * ControlSystem implementations to set the inbound device return value, 
     * which may also be the outbound argument data.
     *
     * @param d  A Data object.
     */    
    public void setData(Data d)
    {
	this.data = d;
    }


    /**
     * Use by ControlSystem implementations to set an error.
     *
     * @param err A DeviceError.
     */ 
    public void setError(DeviceError err)
    {
	this.error = err;
    }


    /**
     * Set the transaction number from an increasing counter and the
     * given table index.
     *
     * @param index An integer.
     */
    void setIndex(int index)
    {
	transactionNumber = makeTxNum(index);
    }


    /**
     * Get the internal index of this object's DeviceTransaction.
     *
     * @return An integer.
     */
    int getIndex()
    {
	// Meaningful only after setIndex has been called.
	return extractIndex(transactionNumber);
    }


    /**
     * Example: transCnt becomes 3 and index is 5, giving (3<<16)+5 = 196613 = 0x30005. At transCnt
     * 32768 the shift reaches the sign bit, so the counter restarts at 1. The index must stay
     * below 65536 to be recovered by extractIndex.
     */
    private static final int makeTxNum(int index) {
	transCnt++;
	int txnum = (transCnt<<16)+index;
	if (txnum < 0) {
	    transCnt = 1;	
	    txnum = (transCnt<<16)+index;
	}

	return txnum;
    }

    static final int extractIndex(int transNum) {
	// Takes the low 16 bits, so 0x30005 gives 5.
	return transNum&0xffff;
    }


    /**
     * A method that allows adding of a DeviceListener, used just by 
     * the control system implementation.
     *
     * @param obj A callback. If this does not implement a DeviceListener 
     *            or TransactionResponseListener, then this object is handled as 
     *            a synchronous transaction.
     */
    final void addListener(Object obj)
    {
	// A single listener is stored directly. A second add converts it to a Vector holding both.
	// Duplicates are kept.
	if (listener == null)
	{
	    listener = obj;
	    return;
	}

	if (!(listener instanceof Vector))
	{
	    Vector txVec = new Vector();
	    txVec.addElement(listener);
	    listener = txVec;
	}
	((Vector)listener).addElement(obj);
    }


    /** 
     * Remove a listener.  This may be used from a listener to remove itself, 
     * or from another listener to remove another listener.  The user must
     * ensure that one listener does not attempt to remove another "out of
     * turn".
     *
     * @param obj A listener.
     */
    public void removeListener(Object obj)
    {
	// The single-listener case compares by identity. The Vector case removes every equal element.
	// An emptied Vector becomes null, making the transaction synchronous again.
	if (listener == obj)
	{
	    listener = null;
	    return;
	}

	if ((listener != null) && (listener instanceof Vector))
	{
	    Vector list = (Vector)listener;
	    while (list.removeElement(obj));
	    if (list.size() == 0)
	    {
		listener = null;
	    }
	    return;
	}
    }


    /**
     * Determine whether callback was synchronous.
     * @return True if and only if no listener is attached to
     *         the transaction.
     */
    public boolean isSynchronous()
    {
        return (listener==null);
    }


/**
 * End of cdev.DeviceTransaction.
 */
}
