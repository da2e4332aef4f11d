package cdev.dir;

/**
 * A named bit pattern, as held by the directory.
 */
public class BitPatternDefinition {
}
