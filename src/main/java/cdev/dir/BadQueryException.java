package cdev.dir;

/**
 * Thrown for a directory query that cannot be read.
 */
public class BadQueryException extends DataNotFoundException {
}
