package cdev;

import cdev.io.IOService;

import java.util.Enumeration;

/**
 * Posts and cancels transactions, lists those in progress, and registers IOServices.
 */
public
interface TransactionListener {


    /**
     * Post a transaction.
     * @param dt - the transaction to be posted
     */
    void post(DeviceTransaction dt); 

   
    /**
     * Cancel a pending transaction.
     * @param dt - the transaction to be cancelled
     */
    void cancel(DeviceTransaction dt);

    
    /** 
     * @return an Enumeration of all DeviceTransactions in progress.
     */
    Enumeration getTransactions();

    
    /** 
     * Register or unregister an IOService.
     */
    void registerIOService(IOService ios);
    void unregisterIOService(IOService ios);
}
