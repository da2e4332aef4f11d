package cdev.dir;

/**
 * Thrown when a lookup that gives one value finds several.
 */
public class TooManyValuesException extends DataNotFoundException {
}
