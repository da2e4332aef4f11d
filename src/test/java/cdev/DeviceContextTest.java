/*
 * Checks that a DeviceContext changes its sequence number only when a setting takes a new value,
 * and that getData hands out a copy rather than its live Data.
 */
package cdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import cdev.data.Data;

import org.junit.Test;

public class DeviceContextTest {

	@Test
	public void theSequenceNumberMovesOnlyOnAChange() {
		DeviceContext ctx = new DeviceContext(new Data());
		int seq = ctx.getSequenceNumber();
		ctx.setTimeOut(1.5);
		// Arguments are evaluated left to right, so the old number is compared first and the new
		// one is then kept for the next assertion.
		assertNotEquals(seq, seq = ctx.getSequenceNumber());
		ctx.setTimeOut(1.5);
		assertEquals(seq, ctx.getSequenceNumber());
		ctx.setTimeOut(2.0);
		assertNotEquals(seq, seq = ctx.getSequenceNumber());
		assertEquals(2.0, ctx.getData().getDataEntry("timeOut").doubleValue(), 0);
		ctx.setCycleType("fast");
		assertNotEquals(seq, seq = ctx.getSequenceNumber());
		ctx.setCycleType("fast");
		assertEquals(seq, ctx.getSequenceNumber());
	}

	@Test
	public void getDataHandsOutACopy() {
		DeviceContext ctx = new DeviceContext(new Data());
		ctx.getData().insert("cycleType", "slow");
		assertNull(ctx.getData().getDataEntry("cycleType"));
	}
}
