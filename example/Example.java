import cdev.Config;
import cdev.ControlSystem;
import cdev.Device;
import cdev.DeviceListener;
import cdev.data.Data;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sets, gets, monitors and sends messages to devices through the gateway on this machine's
 * default port. Run from the project's root, after mvn -B verify and with the gateway started:
 * java -cp target/classes example/Example.java
 */
public class Example {

	/**
	 * Needs a running gateway on this machine, or connect fails before any device is used.
	 */
	public static void main(String[] args) throws Exception {
		ControlSystem cs = ControlSystem.getDefault();
		// A null host and port 0 ask for the defaults, localhost and the default port.
		cs.connect(null, 0);
		System.out.println("connected to " + cs.getHostName() + ":" + cs.getPort());

		Device bpm = cs.getDevice("BPM1");
		Device magnet = cs.getDevice("MAG1");
		// One Data is reused for every set; insert replaces the entry under "value", so each set
		// sends only the latest number.
		Data data = new Data();
		Data result = new Data();

		data.insert("value", 1.5);
		bpm.set("value", data);
		data.insert("value", 120.0);
		magnet.set("current", data);
		bpm.get("value", result);
		System.out.println("BPM1 value = " + result.getDataEntry("value").doubleValue());
		magnet.get("current", result);
		// A get answers under the tag "value" even when the property is "current".
		System.out.println("MAG1 current = " + result.getDataEntry("value").doubleValue());

		// The first event gives the value at once, the second the update after the set.
		CountDownLatch events = new CountDownLatch(2);
		DeviceListener monitor = evt -> {
			System.out.println("monitor: " + evt.getDeviceName() + " " + evt.getProperty()
				+ " = " + evt.getValue().doubleValue());
			events.countDown();
		};
		bpm.monitorOn("value", monitor);
		// Requests are buffered until flush, so without it the monitor would not start and the
		// latch would time out.
		cs.flush();
		data.insert("value", 2.5);
		bpm.set("value", data);
		// await gives false after 5 seconds with fewer than the two events.
		if (!events.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("no monitor update");
		bpm.monitorOff("value", monitor);

		magnet.send("get current", null, result);
		System.out.println("send \"get current\" to MAG1: " + result.getDataEntry("value").doubleValue());

		String[] names = Config.getDirectoryService().getDeviceNames("class=BPM");
		System.out.println("devices of class BPM: " + String.join(", ", names));

		// An unknown device gives back an error rather than throwing; it is printed as is.
		System.out.println("unknown device: " + cs.getDevice("NOPE").get("value", result));
		cs.finish();
	}
}
