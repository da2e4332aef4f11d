package cdev.data;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A set of tagged values. Each tag name has a number for the life of the JVM, but entries are
 * kept under the name, so a Data object keeps its meaning when it is sent to another JVM.
 */
public class Data implements Serializable {

	/**
	 * Tag names, indexed by their number.
	 */
	private static Vector tagNames = new Vector();

	/**
	 * DataEntry objects keyed by tag name.
	 */
	private Hashtable entries;

	/**
	 * Create an empty Data object.
	 */
	public Data()
	{
		entries = new Hashtable();
	}

	/**
	 * Create a copy of the given Data object. Later changes to either do not reach the other.
	 */
	public Data(Data d)
	{
		entries = (Hashtable)d.entries.clone();
	}

	/**
	 * Get the number of a tag name, giving a new name the next free number.
	 */
	public static int convertKey(String tag)
	{
		// Locked so two threads adding the same new name cannot give it two numbers.
		synchronized (tagNames) {
			// A linear search; numbers follow first use in this JVM, such as "value" 0 and "units"
			// 1 if asked for in that order, and are never freed.
			int key = tagNames.indexOf(tag);
			if (key < 0) {
				key = tagNames.size();
				tagNames.addElement(tag);
			}
			return key;
		}
	}

	/**
	 * Get the tag name of a number given by convertKey.
	 */
	static String tagName(int tag)
	{
		// A number convertKey never gave throws ArrayIndexOutOfBoundsException.
		return (String)tagNames.elementAt(tag);
	}

	/**
	 * Insert a value, replacing any entry of the same tag.
	 */
	public void insert(String tag, Object value)
	{
		addDataEntry(new DataEntry(convertKey(tag), value));
	}

	/**
	 * Add an entry, replacing any entry of the same tag.
	 */
	public void addDataEntry(DataEntry e)
	{
		// Keyed by name, not number, so the map means the same after it is sent to another JVM.
		entries.put(e.tag, e);
	}

	/**
	 * @return the entry of the given tag name, or null.
	 */
	public DataEntry getDataEntry(String tag)
	{
		// Hashtable does not accept a null key, so a null tag throws NullPointerException.
		return (DataEntry)entries.get(tag);
	}

	/**
	 * @return the entry of the given tag number, or null.
	 */
	public DataEntry getDataEntry(int tag)
	{
		return getDataEntry(tagName(tag));
	}

	/**
	 * Remove every entry.
	 */
	public void remove()
	{
		entries.clear();
	}

	/**
	 * Make the entries of d clones of this object's entries; d's other entries go.
	 */
	public void copyInto(Data d)
	throws CloneNotSupportedException
	{
		Hashtable copy = new Hashtable();
		for (Enumeration e = entries.elements(); e.hasMoreElements();) {
			DataEntry de = (DataEntry)e.nextElement();
			// The entries are cloned but their values are not; Object.clone is shallow.
			copy.put(de.tag, de.clone());
		}
		// Replacing the map drops every entry d had before.
		d.entries = copy;
	}
}
