package cdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TransactionManagerTest {

	@Test
	public void aNumberStaysFindableAfterTheTableGrows() {
		TransactionManager tm = new TransactionManager();
		DeviceTransaction first = new DeviceTransaction();
		tm.add(first);
		for (int i = 0; i < 150; i++) tm.add(new DeviceTransaction());
		assertSame(first, tm.findTransaction(first.getTransactionNumber()));
	}

	@Test
	public void anOldNumberFindsNothingOnceItsSlotIsReused() {
		TransactionManager tm = new TransactionManager();
		DeviceTransaction old = new DeviceTransaction();
		tm.add(old);
		tm.removeTrans(old);
		DeviceTransaction reuser = new DeviceTransaction();
		tm.add(reuser);
		assertSame(reuser, tm.findTransaction(reuser.getTransactionNumber()));
		assertNull(tm.findTransaction(old.getTransactionNumber()));
	}

	@Test
	public void twoThreadsAddingAtOnceGetSlotsOfTheirOwn() throws Exception {
		TransactionManager tm = new TransactionManager();
		DeviceTransaction[] added = new DeviceTransaction[20000];
		Thread other = new Thread(() -> {
			for (int i = 0; i < added.length; i += 2) tm.add(added[i] = new DeviceTransaction());
		});
		other.start();
		for (int i = 1; i < added.length; i += 2) tm.add(added[i] = new DeviceTransaction());
		other.join();
		for (DeviceTransaction dt : added) assertSame(dt, tm.findTransaction(dt.getTransactionNumber()));
		assertEquals(added.length, tm.getActiveCnt());
	}
}
