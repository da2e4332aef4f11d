/*
 * Runs the device operations against a gateway server started once for the whole class:
 * synchronous and listener get/set, monitors, messages, cycle types, references, directory queries
 * and connection changes. Most tests queue asynchronous requests, then call flush or pend, then
 * wait for listener events with a timeout. Monitors are shared by device and property, so each
 * test uses a property name of its own. Events keeps either the value or the error code of each
 * event, so tests can compare with plain doubles and integers.
 */
package cdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cdev.data.Data;
import cdev.dir.DirectoryService;

import gateway.GatewayServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The device jobs through ControlSystem, Device and the default I/O service, against the gateway
 * stand-in. Each test uses properties of its own, since monitors are shared by device and property.
 */
public class GatewayTest {

	private static GatewayServer gateway;
	private static ControlSystem cs;

	@BeforeClass
	public static void connect() throws Exception {
		// Port 0 is passed in and the real port is read back with getPort, so connect always uses
		// whichever port the server ended up on.
		gateway = new GatewayServer(0, "BPM1=BPM", "BPM2=BPM", "MAG1=Magnet").start();
		cs = ControlSystem.getDefault("gatewayTest");
		cs.connect("localhost", gateway.getPort());
	}

	/**
	 * Wraps one double under the key "value". DirectoryTest also uses this helper.
	 */
	static Data value(double v) {
		Data d = new Data();
		d.insert("value", v);
		return d;
	}

	/**
	 * Keeps the value, or the error code, of each event, as it was when the event came.
	 */
	static class Events implements DeviceListener {
		final BlockingQueue<Object> seen = new LinkedBlockingQueue<>();

		public void deviceChanged(DeviceEvent e) {
			// The Object cast keeps the conditional from promoting the error code to a double.
			// Without it, an error would be recorded as a double and would never equal an integer
			// code.
			seen.add(e.getError() != null ? (Object) e.getError().getCode() : e.getValue().doubleValue());
		}

		Object next() throws InterruptedException {
			// Returns null if nothing arrives within 5 seconds, and the assertEquals in the test
			// then fails.
			return seen.poll(5, TimeUnit.SECONDS);
		}

		Object none() throws InterruptedException {
			// The short wait is used to show silence: null means no event came within 300 ms.
			return seen.poll(300, TimeUnit.MILLISECONDS);
		}
	}

	@Test
	public void setThenGetSynchronously() throws Exception {
		Device bpm = cs.getDevice("BPM1");
		assertNull(bpm.set("value", value(1.5)));
		Data result = new Data();
		assertNull(bpm.get("value", result));
		assertEquals(1.5, result.getDataEntry("value").doubleValue(), 0);

		// An unknown device gives a CDEV_NOTFOUND code rather than an exception.
		DeviceError err = cs.getDevice("NOPE").get("value", result);
		assertEquals(ControlSystem.CDEV_NOTFOUND, err.getCode());
	}

	@Test
	public void getAndSetWithAListener() throws Exception {
		Device mag = cs.getDevice("MAG1");
		Events events = new Events();
		mag.set("current", value(20), events);
		mag.get("current", events);
		// Neither queued request goes out until flush. The get follows the set, so both events
		// report 20.0.
		cs.flush();
		assertEquals(20.0, events.next());
		assertEquals(20.0, events.next());
	}

	@Test
	public void monitorsUpdateEachListenerUntilItIsTurnedOff() throws Exception {
		Device bpm = cs.getDevice("BPM2");
		bpm.set("monitored", value(1));
		Events first = new Events(), second = new Events();
		bpm.monitorOn("monitored", first);
		cs.flush();
		assertEquals(1.0, first.next());
		bpm.monitorOn("monitored", second);
		// The second listener gets the current value without another flush.
		assertEquals(1.0, second.next());

		bpm.set("monitored", value(2));
		assertEquals(2.0, first.next());
		assertEquals(2.0, second.next());

		bpm.monitorOff("monitored", first);
		bpm.set("monitored", value(3));
		assertEquals(3.0, second.next());
		// After monitorOff, the first listener hears nothing of the value 3 that only the second
		// one received.
		assertNull(first.none());

		bpm.monitorOff("monitored", second);
		bpm.set("monitored", value(4));
		assertNull(second.none());
	}

	@Test
	public void twoListenersStartingOneMonitorAtOnceShareIt() throws Exception {
		Device bpm = cs.getDevice("BPM1");
		bpm.set("shared", value(1));
		int rounds = 500;
		List<BlockingQueue<DeviceEvent>> seen = new ArrayList<>();
		// Even-numbered listeners belong to this thread and odd-numbered ones to the other, one
		// pair per round.
		DeviceListener[] listeners = new DeviceListener[2 * rounds];
		for (int i = 0; i < listeners.length; i++) {
			BlockingQueue<DeviceEvent> events = new LinkedBlockingQueue<>();
			seen.add(events);
			listeners[i] = events::add;
		}
		// Both threads spin until both have come, so their monitorOn calls start together.
		AtomicInteger arrived = new AtomicInteger(), done = new AtomicInteger();
		Thread other = new Thread(() -> {
			for (int i = 0; i < rounds; i++) {
				arrived.incrementAndGet();
				while (arrived.get() < 2 * (i + 1));
				try {bpm.monitorOn("shared", listeners[2 * i + 1]);} catch (IOException e) {}
				done.incrementAndGet();
			}
		});
		// As a daemon, the helper thread cannot keep the JVM alive if an assertion here fails and
		// the thread is left spinning.
		other.setDaemon(true);
		other.start();
		for (int i = 0; i < rounds; i++) {
			arrived.incrementAndGet();
			while (arrived.get() < 2 * (i + 1));
			bpm.monitorOn("shared", listeners[2 * i]);
			while (done.get() < i + 1);
			cs.flush();
			// Both hear from the one transaction that the first of them started.
			assertSame(seen.get(2 * i).poll(5, TimeUnit.SECONDS), seen.get(2 * i + 1).poll(5, TimeUnit.SECONDS));
			// Turning both listeners off ends the monitor, so the next round starts a fresh one
			// instead of joining this one.
			bpm.monitorOff("shared", listeners[2 * i]);
			bpm.monitorOff("shared", listeners[2 * i + 1]);
		}
		other.join();
	}

	@Test
	public void sendMessages() throws Exception {
		Device mag = cs.getDevice("MAG1");
		Data result = new Data();
		assertNull(mag.send("set field", value(5), result));
		assertNull(mag.send("get field", null, result));
		assertEquals(5.0, result.getDataEntry("value").doubleValue(), 0);

		BlockingQueue<String> calls = new LinkedBlockingQueue<>();
		// The callback form gets a status code, the device, the message and the result data. On
		// success the code is 0.
		mag.send("get field", null, (code, device, message, data) ->
			calls.add(code + " " + device.getName() + " " + message + " " + data.getDataEntry("value").doubleValue()));
		cs.flush();
		assertEquals("0 MAG1 get field 5.0", calls.poll(5, TimeUnit.SECONDS));

		Data later = new Data();
		mag.sendNoBlock("get field", null, later);
		// pend returns only once the no-block request has been answered, so the later data can be
		// read without waiting.
		cs.pend();
		assertEquals(5.0, later.getDataEntry("value").doubleValue(), 0);

		Events events = new Events();
		mag.send("monitorOn field", null, events);
		cs.pend();
		assertEquals(5.0, events.next());
		mag.send("monitorOff field", null, events);

		// A message the gateway does not know gives CDEV_INVALIDOP.
		DeviceError err = mag.send("reboot", null, result);
		assertEquals(ControlSystem.CDEV_INVALIDOP, err.getCode());
	}

	@Test
	public void eachCycleTypeOfTheContextKeepsItsOwnValue() throws Exception {
		Device bpm = cs.getDevice("BPM2");
		assertNull(bpm.set("cycled", value(1)));
		// Values are kept per cycle type. The default context stores 1 and the PPM2 context stores
		// 2, and each get returns the value for its own context.
		DeviceContext ppm2 = new DeviceContext();
		ppm2.setCycleType("PPM2");
		bpm.setContext(ppm2);
		assertNull(bpm.set("cycled", value(2)));
		Data result = new Data();
		assertNull(bpm.get("cycled", result));
		assertEquals(2.0, result.getDataEntry("value").doubleValue(), 0);
		BlockingQueue<String> cycleTypes = new LinkedBlockingQueue<>();
		// The event reports the cycle type of the context in use when the request was made.
		bpm.get("cycled", e -> cycleTypes.add(String.valueOf(e.getCycleType())));
		cs.flush();
		assertEquals("PPM2", cycleTypes.poll(5, TimeUnit.SECONDS));

		bpm.setContext(DeviceContext.getDefault());
		result = new Data();
		assertNull(bpm.get("cycled", result));
		assertEquals(1.0, result.getDataEntry("value").doubleValue(), 0);
	}

	@Test
	public void setThenGetAReference() throws Exception {
		Device bpm = cs.getDevice("BPM1");
		assertNull(bpm.setReference("reference", value(7)));
		Data result = new Data();
		assertNull(bpm.getReference("reference", result));
		assertEquals(7.0, result.getDataEntry("value").doubleValue(), 0);
	}

	@Test
	public void theGatewayDirectoryListsClassesAndDevices() throws Exception {
		DirectoryService dir = Config.getDirectoryService();
		// The gateway directory answers in the order asserted here. A query's tab-separated terms
		// narrow the match, as shown by class=BPM plus device=BPM2 returning only BPM2.
		assertArrayEquals(new String[] {"BPM", "Magnet"}, dir.getDeviceClassNames());
		assertArrayEquals(new String[] {"BPM1", "BPM2"}, dir.getDeviceNames("class=BPM"));
		assertArrayEquals(new String[] {"BPM2"}, dir.getDeviceNames("class=BPM\tdevice=BPM2"));

		// Threads asking at once each get the answer to their own query.
		BlockingQueue<Object> magnets = new LinkedBlockingQueue<>();
		Thread[] others = new Thread[3];
		for (int t = 0; t < others.length; t++) (others[t] = new Thread(() -> {
			try {
				// Exceptions go into the same queue, so the final assertEquals against "MAG1"
				// fails on them as well as on a wrong answer.
				for (int i = 0; i < 1000; i++) magnets.add(dir.getDeviceNames("class=Magnet")[0]);
			} catch (Exception e) {
				magnets.add(e);
			}
		})).start();
		// Querying BPM on this thread while the others query Magnet checks that concurrent answers
		// never get mixed up.
		for (int i = 0; i < 1000; i++) assertArrayEquals(new String[] {"BPM1", "BPM2"}, dir.getDeviceNames("class=BPM"));
		for (Thread other : others) other.join();
		while (!magnets.isEmpty()) assertEquals("MAG1", magnets.remove());
	}

	@Test
	public void disconnectAndReconnect() throws Exception {
		assertTrue(cs.isConnected());
		assertEquals("localhost", cs.getHostName());
		assertEquals(gateway.getPort(), cs.getPort());
		// Host and port are kept across the disconnect, which is why reconnect takes no arguments.
		cs.disconnect();
		assertFalse(cs.isConnected());
		cs.reconnect();
		assertTrue(cs.isConnected());
		assertNull(cs.getDevice("BPM1").set("value", value(1)));
	}

	@Test
	public void aMonitorUpdatesAfterSuspendAndResume() throws Exception {
		// A control system of its own lets suspendIO and resumeIO run without affecting the shared
		// cs used by the other tests.
		ControlSystem suspended = ControlSystem.getDefault("suspendTest");
		Device bpm = suspended.getDevice("BPM1");
		bpm.set("resumed", value(1));
		Events events = new Events();
		bpm.monitorOn("resumed", events);
		suspended.flush();
		assertEquals(1.0, events.next());

		suspended.suspendIO();
		suspended.resumeIO();
		assertTrue(suspended.thread.isDaemon());
		suspended.pend();
		// After resume and pend, the monitor delivers the current value 1.0 again before any new
		// set.
		assertEquals(1.0, events.next());
		bpm.set("resumed", value(2));
		assertEquals(2.0, events.next());

		// pend waits for an asynchronous get, so its answer is in when pend returns.
		Events got = new Events();
		bpm.get("resumed", got);
		suspended.pend();
		// The poll has no timeout, so this passes only if pend had already waited for the get's
		// answer.
		assertEquals(2.0, got.seen.poll());
	}

	@Test
	public void aMonitorUpdatesAfterAnotherControlSystemIsMade() throws Exception {
		Device bpm = ControlSystem.getDefault("monitorTest").getDevice("BPM2");
		bpm.set("other", value(1));
		Events events = new Events();
		bpm.monitorOn("other", events);
		bpm.getControlSystem().flush();
		assertEquals(1.0, events.next());

		// Making a new control system must not stop the existing monitor: the set of 2 still
		// reaches the listener.
		new ControlSystem("madeAfterTheMonitor");
		bpm.set("other", value(2));
		assertEquals(2.0, events.next());
		bpm.monitorOff("other", events);
	}
}
