package cdev.dir;

/**
 * A message of a service, as held by the directory.
 */
public class DeviceMessage {
}
