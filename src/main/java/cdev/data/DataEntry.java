package cdev.data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A tagged value of a Data object: a number, a text or an array of texts.
 */
public class DataEntry implements Cloneable, Serializable {

	/**
	 * The tag name; the number given by Data.convertKey differs between JVMs.
	 */
	String tag;

	private Object value;

	/**
	 * Create an entry for a tag number given by Data.convertKey.
	 */
	public DataEntry(int tag, Object value)
	{
		// The name is kept rather than the number, which differs between JVMs.
		this.tag = Data.tagName(tag);
		this.value = value;
	}

	public String stringValue()
	{
		return String.valueOf(value);
	}

	/**
	 * A number as it is, a text read as a number.
	 */
	private Number numberValue()
	{
		if (value instanceof Number) return (Number)value;
		// Text such as " 2.5 " reads as 2.5; any other text, or a null value read as "null",
		// throws NumberFormatException.
		return new BigDecimal(stringValue().trim());
	}

	public double doubleValue()
	{
		return numberValue().doubleValue();
	}

	public long longValue()
	{
		return numberValue().longValue();
	}

	public int intValue()
	{
		return numberValue().intValue();
	}

	/**
	 * An array of texts as it is, a single value as an array of one.
	 */
	public String[] stringArray()
	{
		if (value instanceof String[]) return (String[])value;
		// For example 1.5 gives {"1.5"}.
		return new String[] {stringValue()};
	}

	public Object clone()
	throws CloneNotSupportedException
	{
		return super.clone();
	}
}
