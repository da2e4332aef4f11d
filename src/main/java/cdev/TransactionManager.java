package cdev;

import cdev.io.IOService;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Table of active device transactions, indexed by the low part of the
 * transaction number.
 */
public
class TransactionManager {

    /**
     * The table grows only when the free scan reaches the end with occupancy at or above margin.
     * For 100 slots the margin is 90.
     */
    private static final int
	INIT_TABLE_SIZE = 100;

    private static final float
	LOAD_FACTOR = 0.9f;


    /**
     * A slot index is the low 16 bits of the transaction number.
     */
    private
    DeviceTransaction [] txTable; // put in the capacity

    private
    Object tableLock;

    /**
     * free is where the next slot search starts, and occupancy counts non-null slots.
     */
    private
    int 
        free,
	occupancy;
	
    private
    int
	margin;

    /**
     * Transactions not yet marked COMPLETE or removed.
     */
    private
    int
	activeCnt;



    /**
     * Create the table.
     */
    public TransactionManager() {

        txTable = new DeviceTransaction[INIT_TABLE_SIZE];
	tableLock = new Object();
	margin = (int)(LOAD_FACTOR * INIT_TABLE_SIZE);
    }


    /**
     * Add a new transaction to the table.
     */
    public final void add(DeviceTransaction dt) {
        // getFree already counts the slot as occupied. The number is built from the index before
        // the slot is filled, under the same lock, so no other add can be given that slot.
	synchronized(tableLock) {
	    int index = getFree();
	    dt.setIndex(index);
	    txTable[index] = dt;
	    activeCnt++;
	    dt.state = DeviceTransaction.PENDING;
	}
    }



    private class TmEnumeration implements Enumeration {

	TmEnumeration() {
	    // Bounded by the table length when the enumeration is created.
	    tlen = txTable.length - 1;
	}

	int
	    next = 0,
	    tlen;

	public boolean hasMoreElements() {

	    while ((next < tlen) && (txTable[next] == null)) ++next;
	    return txTable[next] != null;
	};

	public Object nextElement() {
	    if (txTable[next] != null) {
		    return txTable[next++];
	    } else {
		if (!hasMoreElements()) throw new NoSuchElementException();
		return txTable[next++];
	    }
	}
    }

    /**
     * Get all the elements of the Enumeration.
     * Note: If the table is in the process of being enlarged, we will
     * miss the new table.
     */
    public final Enumeration elements() {

	return new TmEnumeration();
    }


    /**
     * Attach a listener to an existing monitor transaction, dispatching
     * the current data to it if there is any.
     **/ 
    final boolean addListener(
        String devname,
	String property,
	int cv,
	Object listener
    ) {
	DeviceTransaction dt=null;
	boolean result = false;
	
	if (listener != null) {

	    // Finding and attaching happen under one lock, so the transaction cannot be removed in
	    // between. Existing data goes to the new listener at once.
	    synchronized(tableLock) { // no changes to table during find.

		dt = findTrans(devname, 
		    DeviceTransaction.MONITORON,
		    property,
		    cv);

		if (dt != null) {

		    dt.addListener(listener);
		    if (dt.data != null) {
			dispatch(dt, listener);
		    }
		    result = true;
		}
	    }
	}

	return result;
    }


    /**
     * Remove a listener. Check to see if we have any left.
     */
    final DeviceTransaction removeListener(
        String devname,
	String property,
	int cv,
        Object listener) {

	// Finding, removing the listener and removing the transaction happen under one lock, so
	// addListener cannot attach a listener to a transaction that is then removed.
	DeviceTransaction dt;

	synchronized(tableLock) { // no changes to table between find and removal.

	    dt = findTrans(devname, 
		DeviceTransaction.MONITORON,
		property,
		cv);
	
	    if (dt != null) {
		dt.removeListener(listener);
		if (dt.listener == null) {
		    // removeTrans decrements activeCnt. A COMPLETE monitor was already uncounted by
		    // process, so it is counted once more to keep the total balanced.
		    if (dt.state == DeviceTransaction.COMPLETE) {
			++activeCnt; // put it back so we can take it out
		    }
		    removeTrans(dt);
		    return dt;
		} else {
		    return null; // some listeners remaining.
		}
	    }
	}
	return null; // no matching transaction
    }


    /**
     * Remove a transaction from the table.
     */
    final void removeTrans(DeviceTransaction dt) {

	synchronized(tableLock) {
	    int index = dt.getIndex();
	    // remove from table if there
	    if ((index < txTable.length) && (txTable[index] == dt)) {
		txTable[index] = null;
		--occupancy;
	    }
	    --activeCnt;
	}
    }


    /**
     * Cancel all transactions of the given control system at their
     * IOService.
     */
    final void suspendIO(ControlSystem sys) {

	IOService
	    service;

	DeviceTransaction
	    dt;

	// Reads the table without tableLock. A failure for one transaction is ignored, so the loop
	// goes on.
	for (int i = 0 ; i < txTable.length ; i++) {
	    dt = txTable[i];
	    
	    if (dt != null) {
		try {
		    Device dev = dt.getDevice();
		    if (dev.getControlSystem() == sys) {
			service = dev.getIOService();
			service.cancel(dt);
		    }
		} catch (Exception e) { //ignore
		}
	    }
	}
    }


    /**
     * Reset all transactions to PENDING and post those of the given
     * control system again to their IOService.
     */
    public void resumeIO(ControlSystem sys) {

	IOService
	    service;

	DeviceTransaction
	    dt;

	for (int i = 0 ; i < txTable.length ; i++) {
	    dt = txTable[i];
	    
	    if (dt != null) {
		try {
		    // Every transaction is reset to PENDING, but only those of sys are posted again.
		    // A COMPLETE one was uncounted by process, so it is counted again. Failures are
		    // printed and skipped.
		    if (dt.state == DeviceTransaction.COMPLETE) synchronized(tableLock) {++activeCnt;}
		    dt.state = DeviceTransaction.PENDING;
		    Device dev = dt.getDevice();
		    if (dev.getControlSystem() == sys) {
			service = dev.getIOService();
			service.post(dt);
		    }
		} catch (Exception e) {
		    System.out.println("resume of "+dt+" failed! "+e);
		    e.printStackTrace();
		}
	    }
	}
    }


    /**
     * Find the first transaction matching device name, opcode, argument
     * and context version. Returns null if there is no match.
     */
    private DeviceTransaction findTrans(String devname, int opcode, String arg, int cversion) { 
	synchronized (tableLock) {
	    DeviceTransaction
		dt;

	    for (int i = 0; i < txTable.length ; i++) {
		dt = txTable[i];
		// Returns the first match in index order. Assumes each table entry has a device and a
		// non-null arg.
		if (dt != null && 
		    dt.opcode == opcode &&
		    dt.getDeviceName().equals(devname) &&
		    dt.arg.equals(arg) &&
		    dt.contextVersion == cversion) {
		    return dt;
		}
	    }
	    return null;
	}
    }


    /** 
     * Search forward from the free index to find a free slot, or, if
     * we have not filled the table, search forward from 0. If neither
     * works out, double the table and use the free slot found.
     */
    private int getFree() {

	synchronized (tableLock) {
	    while (txTable[free] != null) ++free;
	    if (free < txTable.length - 1) {
		++occupancy;
		return free;
	    } else if (occupancy < margin) { // we have not filled the table...
		// occupancy below margin, which is below the length, guarantees a free slot before the
		// end.
		free = 0;
		while (txTable[free] != null) ++free;
		++occupancy;
		return free;
	    } else {
		/*
		 * Allocate more space.
		 */
		DeviceTransaction [] temp = txTable;
		int capacity = txTable.length * 2;
		// Example: 100 slots become 200, with margin 180. Old entries keep their indices, so their
		// transaction numbers stay valid. The old last index is returned.
		margin = (int)((float)capacity * LOAD_FACTOR);
		txTable = new DeviceTransaction[capacity];
		System.out.println("TransactionManager table capacity now "+capacity);
		System.arraycopy(temp, 0, txTable, 0, temp.length); // get more elements
		++occupancy;
		return free;
	    }
	}
    }
    
    
    public final DeviceTransaction findTransaction(int trnum) {
        int index = DeviceTransaction.extractIndex(trnum);
	
	if (index >= 0 && index < txTable.length) {
	    DeviceTransaction dt;
	    dt = txTable[index];
	    // The whole number must match, so a reused slot with a newer counter does not answer an
	    // old number.
	    if (dt != null && dt.getTransactionNumber() == trnum) {
		    return dt;
	    }
	}
	
	return null;
    }


    /**
     * Process the transactions in the fifo. For synchronous operations,
     * all we do is the notify. Otherwise the transaction is dispatched to
     * each of its listeners. Processing stops at a cancelled transaction.
     */
    public void process(Fifo fifo) {
	DeviceTransaction dt;
	Object listener = null;
	Vector dlList = null;

	// Drains the queue until it is empty or a CANCELLED transaction is reached. The loop stops
	// there and leaves the rest queued.
	while (fifo.notEmpty()) {
	    dt = (DeviceTransaction)fifo.next();

	    if (dt.state == DeviceTransaction.CANCELLED) {
		// we are stopping
		break;
	    }

	    listener = dt.listener;

	    if (listener != null) {

		// Transactions with several listeners stay in the table. They are only marked COMPLETE and
		// uncounted once.
		if (listener instanceof Vector) { // this one with each callback separately
		    dlList = (Vector)listener;
		    int len = dlList.size();
		    for (int i = 0; i < len; i++) {
			    dispatch(dt,dlList.elementAt(i));
		    }
		    if (dt.state != DeviceTransaction.COMPLETE) {
			dt.state = DeviceTransaction.COMPLETE;
			synchronized(tableLock) {--activeCnt;}
		    }
		} else {    // single listener
			/* We notify the listener about the new data
			 * and then remove the transaction unless it is
			 * a monitor or still incomplete.
			 */
			dispatch(dt,listener);

			// A non-monitor transaction is removed after delivery unless it is still INCOMPLETE.
			// An INCOMPLETE one stays in the table.
			if (dt.opcode != DeviceTransaction.MONITORON) {
			    if (dt.state != DeviceTransaction.INCOMPLETE) {
				removeTrans(dt);
			}
		    } else { 
			// for a monitor transaction, the listener list
			// remains.
			if (dt.state != DeviceTransaction.COMPLETE) {
			    dt.state = DeviceTransaction.COMPLETE;
			    synchronized(tableLock) {--activeCnt;}
			}
		    }
		}
	    } else { // synchronous wakeup. 
		// Wakes a thread waiting on dt, and removes the transaction while holding dt's monitor.
		synchronized(dt) {
		    dt.notify();
		    removeTrans(dt);
		}
	    }
	}
    }


    /**
     * Dispatch this transaction to a single listener.
     */
    private void dispatch(DeviceTransaction dt, Object obj) {

	// null means a synchronous waiter. Objects of any other unlisted type are ignored.
	if (obj == null) { // synchronous waiter
	    synchronized(dt) {
		dt.notify();
	    }

	} else if (obj instanceof DeviceListener) {
	    DeviceListener dl = (DeviceListener)obj;
	    dl.deviceChanged(dt);
	} else if (obj instanceof TransactionResponseListener) {
	    TransactionResponseListener tl = (TransactionResponseListener)obj;
	    tl.handleResponse(dt);
	}
    }


    /**
     * Get the count of active transactions.
     */
    public final int getActiveCnt() {
	return activeCnt;
    }


    /**
     * For Logging.
     */
    public String txToString(String title, int index) {
	StringBuffer result = new StringBuffer();

	if (title != null) {
	    result.append(title).append("\n");
	}

	// Requires an occupied slot at index.
	DeviceTransaction dt = txTable[index];

	result.append(dt.toString());
	result.append(".");
	result.append(Integer.toHexString(dt.getTransactionNumber()));
	return result.toString();
    }


    /**
     * For Logging.
     */
    public String txTableToString(String title) {
	StringBuffer result = new StringBuffer();
	int entryhits = 0; // number found of occupancy

	if (title != null) {
	    result.append(title).append(" contents:");
	}

	// Stops after occupancy entries are found, so it relies on occupancy matching the count of
	// non-null slots.
	for (int i=0 ; entryhits < occupancy; i++) {
	    if (txTable[i] != null) {
		result.append(txToString("\ntx["+i+"]", i));
		entryhits++;
	    }
	}
	return result.toString();
    }


/**
 * end cdev.TransactionManager
 */
}
