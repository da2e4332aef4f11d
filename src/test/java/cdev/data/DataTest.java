/*
 * Tests Data's tag handling: an entry replacing another of its tag, copyInto replacing the
 * target's whole table, and padded text being read as a number.
 */
package cdev.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DataTest {

	@Test
	public void anEntryOfTheSameTagIsReplaced() {
		Data d = new Data();
		d.insert("value", 1);
		DataEntry two = new DataEntry(Data.convertKey("value"), "two");
		d.addDataEntry(two);
		assertSame(two, d.getDataEntry("value"));
		// convertKey returns the same number for a name each time, and that number maps back to
		// the name, so both lookups reach one entry.
		assertSame(two, d.getDataEntry(Data.convertKey("value")));
	}

	@Test
	public void copyIntoDropsTheTargetsOtherEntries() throws Exception {
		Data from = new Data();
		from.insert("value", 2.5);
		Data to = new Data();
		to.insert("value", 1);
		to.insert("old", "x");
		from.copyInto(to);
		assertEquals(2.5, to.getDataEntry("value").doubleValue(), 0);
		assertNull(to.getDataEntry("old"));
	}

	@Test
	public void aTextIsReadAsANumber() {
		Data d = new Data();
		// The value is trimmed before BigDecimal parses it, so all three accessors give 1500.
		d.insert("timeOut", " 1500 ");
		DataEntry e = d.getDataEntry("timeOut");
		assertEquals(1500L, e.longValue());
		assertEquals(1500, e.intValue());
		assertEquals(1500.0, e.doubleValue(), 0);
	}
}
