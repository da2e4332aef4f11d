package cdev;

/**
 * Gives a group of DeviceError objects as a count and as an array.
 */
public
interface DeviceErrorArray {


    /**
     * Get the number of elements in the array.
     *
     * @return Number of DeviceError objects in the array.
     */
    int size();


    /**
     * Get the array of DeviceError objects from this DeviceErrorArray.
     *
     * @return Array of DeviceError objects from this object.
     */
    DeviceError[] getErrors();

/**
 * End cdev.DeviceErrorArray.
 */
}
