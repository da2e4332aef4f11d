/*
 * Checks that Fifo keeps insertion order when more than the constructor's 4 items are queued after
 * a removal, and that it gives null once empty.
 */
package cdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FifoTest {

	@Test
	public void orderIsKeptAcrossWrapAroundAndGrowth() {
		Fifo fifo = new Fifo(4);
		fifo.add(0);
		fifo.add(1);
		assertEquals(0, fifo.next());
		for (int i = 2; i < 10; i++) fifo.add(i);
		for (int i = 1; i < 10; i++) assertEquals(i, fifo.next());
		assertNull(fifo.next());
	}
}
