package cdev;

import java.util.EventListener;

/**
 * Callback for device events. TransactionManager calls it once per dispatch to this listener.
 */
public 
interface DeviceListener extends EventListener {

    /* 
     * Handle a DeviceEvent.
     *
     * @param evt The device event.
     */
    void deviceChanged(final DeviceEvent evt);

/**
 * End of cdev.DeviceListener.
 */
}
