/*
 * Tests the transaction table that maps transaction numbers to DeviceTransactions. It covers
 * lookups after the table grows, and old numbers once a slot is reused. Two tests race threads
 * against it: one with plain add, find and remove, and one where a listener joins a monitor just
 * as its last listener leaves. Monitors are found by device name, property and the context's
 * sequence number.
 */
package cdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cdev.data.Data;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TransactionManagerTest {

	@Test
	public void aNumberStaysFindableAfterTheTableGrows() {
		TransactionManager tm = new TransactionManager();
		DeviceTransaction first = new DeviceTransaction();
		tm.add(first);
		// 151 entries are added in all, enough to make the table grow, and the first number must
		// still lead to the same transaction.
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
		// The new transaction takes the freed slot, yet the old number must find nothing rather
		// than the newcomer.
		assertNull(tm.findTransaction(old.getTransactionNumber()));
	}

	@Test
	public void twoThreadsAddingAtOnceGetSlotsOfTheirOwn() throws Exception {
		TransactionManager tm = new TransactionManager();
		AtomicInteger lost = new AtomicInteger();
		Runnable addFindRemove = () -> {
			for (int i = 0; i < 1000000; i++) {
				DeviceTransaction dt = new DeviceTransaction();
				tm.add(dt);
				// A find that returns anything other than the transaction just added counts as
				// lost, for example when the other thread was given the same slot.
				if (tm.findTransaction(dt.getTransactionNumber()) != dt) lost.incrementAndGet();
				tm.removeTrans(dt);
			}
		};
		Thread other = new Thread(addFindRemove);
		other.start();
		addFindRemove.run();
		other.join();
		assertEquals(0, lost.get());
		assertEquals(0, tm.getActiveCnt());
	}

	@Test
	public void aListenerJoiningAsTheLastOneLeavesKeepsItsMonitor() throws Exception {
		TransactionManager tm = new TransactionManager();
		Device bpm = new Device("BPM1");
		int cv = bpm.getContext().getSequenceNumber();
		AtomicInteger orphaned = new AtomicInteger();
		Thread joiner = new Thread(() -> {
			DeviceTransaction[] joined = new DeviceTransaction[1];
			DeviceListener listener = e -> joined[0] = (DeviceTransaction) e;
			for (int i = 0; i < 10000000; i++) {
				// A false result means there was no monitor to join, so this round is skipped.
				if (!tm.addListener("BPM1", "value", cv, listener)) continue;
				tm.removeListener("BPM1", "value", cv, listener);
				DeviceTransaction dt = joined[0];
				// Still holding the listener, but gone from the table: it would never be updated.
				if (dt.listener == listener && tm.findTransaction(dt.getTransactionNumber()) != dt)
					orphaned.incrementAndGet();
			}
		});
		joiner.start();
		DeviceListener owner = e -> {};
		while (joiner.isAlive()) {
			// When there is no monitor to join, the owner creates a MONITORON transaction itself
			// and registers it. It then leaves at once, racing the joiner's addListener.
			if (!tm.addListener("BPM1", "value", cv, owner)) {
				DeviceTransaction dt = new DeviceTransaction(bpm, DeviceTransaction.MONITORON, "value", null, new Data());
				dt.addListener(owner);
				tm.add(dt);
			}
			tm.removeListener("BPM1", "value", cv, owner);
		}
		assertEquals(0, orphaned.get());
	}
}
