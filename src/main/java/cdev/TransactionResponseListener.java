package cdev;

/**
 * A TransactionResponseListener is a listener for transaction responses.
 */

public 
interface TransactionResponseListener {

    /** 
     * Handle a response to a transaction.
     */
    void handleResponse(DeviceTransaction dt);

/**
 * End of cdev.TransactionResponseListener.
 */
}
