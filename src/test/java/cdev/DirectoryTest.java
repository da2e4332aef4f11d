/*
 * Runs device calls against a small in-memory directory, Directory, which the
 * cdev.io.defaultService property points to. Directory is both the directory service and, through
 * a static getIOService that hands over ClipService, the route for I/O. The tests cover several
 * things: characteristics that are fixed values or redirects to another property, cycle-type
 * decisions, and device arrays built from a named list or from explicit names. The class setup
 * starts a gateway with three devices and stores BPM1's position as 4. The readback tests depend
 * on that value.
 */
package cdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cdev.clip.ClipService;
import cdev.data.Data;
import cdev.data.DataEntry;
import cdev.dir.BitPatternDefinition;
import cdev.dir.DataNotFoundException;
import cdev.dir.DeviceClass;
import cdev.dir.DeviceData;
import cdev.dir.DeviceList;
import cdev.dir.DeviceMessage;
import cdev.dir.DeviceProperty;
import cdev.dir.DirectoryService;
import cdev.dir.NoSuchDataException;
import cdev.io.IOService;

import gateway.GatewayServer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Characteristics, device classes, cycle types and device arrays, through a directory service
 * that the application hands in with the cdev.io.defaultService property.
 */
public class DirectoryTest {

	private static final String SERVICE = "cdev.io.defaultService";
	private static ControlSystem cs;

	@BeforeClass
	public static void connect() throws Exception {
		System.setProperty(SERVICE, Directory.class.getName());
		GatewayServer gateway = new GatewayServer(0, "BPM1=BPM", "BPM2=BPM", "MAG1=Magnet").start();
		cs = ControlSystem.getDefault("directoryTest");
		cs.connect("localhost", gateway.getPort());
		// The BPM class's "readback" characteristic redirects to the property "position". This 4
		// is what the readback tests later expect to read as 4.0.
		assertNull(cs.getDevice("BPM1").set("position", GatewayTest.value(4)));
	}

	@AfterClass
	public static void clearTheProperty() {
		System.clearProperty(SERVICE);
	}

	@Test
	public void getACharacteristicSynchronously() throws Exception {
		Device bpm = cs.getDevice("BPM1");
		Data data = new Data();
		// "units" maps to a fixed DataEntry, so it is answered straight from the directory and
		// comes back as "mm".
		assertNull(bpm.getCharacteristic("value", "units", data));
		assertEquals("mm", data.getDataEntry("units").stringValue());
		assertNull(bpm.getCharacteristic("value", "readback", data));
		assertEquals(4.0, data.getDataEntry("value").doubleValue(), 0);
		// "colour" is not in the characteristics map, so find throws NoSuchDataException. The
		// device reports this as a CDEV_ERROR code rather than letting the exception escape.
		assertEquals(ControlSystem.CDEV_ERROR, bpm.getCharacteristic("value", "colour", data).getCode());
	}

	@Test
	public void getACharacteristicWithAListener() throws Exception {
		Device bpm = cs.getDevice("BPM1");
		BlockingQueue<DeviceEvent> events = new LinkedBlockingQueue<>();
		// The listener form names the event's property by joining property and characteristic with
		// an underscore, giving "value_units".
		bpm.getCharacteristic("value", "units", events::add);
		// remove() throws if the queue is empty. So the fixed-value answer must already be
		// delivered by the time getCharacteristic returns.
		DeviceEvent units = events.remove();
		assertEquals("value_units", units.getProperty());
		assertEquals("mm", units.getData().getDataEntry("units").stringValue());

		bpm.getCharacteristic("value", "colour", events::add);
		// The unknown-characteristic error is also delivered at once, with no flush.
		assertEquals(ControlSystem.CDEV_ERROR, events.remove().getError().getCode());

		bpm.getCharacteristic("value", "readback", events::add);
		// Readback goes through I/O to the gateway, so it needs a flush and a timed poll, unlike
		// the two directory-only answers above.
		cs.flush();
		assertEquals(4.0, events.poll(5, TimeUnit.SECONDS).getValue().doubleValue(), 0);
	}

	@Test
	public void theGatewayDirectoryGivesAnErrorInsteadOfThrowing() throws Exception {
		// With the property cleared, the device falls back to the gateway directory. BPM2 "units"
		// then ends in CDEV_ERROR there. The finally block restores Directory so the later tests
		// still use it.
		System.clearProperty(SERVICE);
		try {
			DeviceError err = new Device("BPM2", cs).getCharacteristic("value", "units", new Data());
			assertEquals(ControlSystem.CDEV_ERROR, err.getCode());
		} finally {
			System.setProperty(SERVICE, Directory.class.getName());
		}
	}

	@Test
	public void theClassAndCycleTypeComeFromTheDirectory() throws Exception {
		Device bpm = cs.getDevice("BPM1"), magnet = cs.getDevice("MAG1");
		assertEquals("Magnet", magnet.getDeviceClass().getName());
		// A cycle type is needed only when both the device entry and the property say so. BPM1
		// with "value" is true on both. "status" is false on the property. MAG1 with "current" is
		// true on the property but false on the device, so the answer is false.
		assertTrue(bpm.needCycleType("value"));
		assertFalse(bpm.needCycleType("status"));
		assertFalse(magnet.needCycleType("current"));
	}

	@Test
	public void anArrayFromADeviceList() throws Exception {
		// "bpms" is the only list getDeviceListByName knows, and it yields BPM1 and BPM2 in that
		// order.
		DeviceArray array = new DeviceArray("bpms", cs);
		assertEquals(2, array.size());
		Device[] components = array.getDevices();
		assertEquals(2, components.length);
		assertArrayEquals(new String[] {"BPM1", "BPM2"}, array.getNames());
		assertEquals("BPM2", components[1].getName());
		assertSame(cs, components[1].getControlSystem());
		// Component devices share the array's control system and the array's context object
		// itself, as assertSame shows.
		assertSame(array.getContext(), components[1].getContext());
		assertEquals("BPM", array.getDeviceClass().getName());

		BlockingQueue<DeviceEvent> events = new LinkedBlockingQueue<>();
		array.getCharacteristic("value", "units", events::add);
		// One call on the array produces a single event that carries the names of both components.
		assertArrayEquals(new String[] {"BPM1", "BPM2"}, events.remove().getDeviceNames());
	}

	@Test
	public void anArrayFromNamesOfTwoClasses() throws Exception {
		DeviceArray array = new DeviceArray("mixed", new String[] {"MAG1", "BPM1"}, cs);
		assertEquals(2, array.getDevices().length);
		// MAG1 needs no cycle type but BPM1 does, so one component needing it is enough for the
		// whole array.
		assertTrue(array.needCycleType());
		try {
			array.getDeviceClass();
			fail();
		} catch (DataNotFoundException e) {
			// The classes differ, so getDeviceClass throws. The message names them in the order
			// the names were given, MAG1's Magnet first.
			assertTrue(e.getMessage(), e.getMessage().endsWith("Magnet and BPM"));
		}
	}

	/**
	 * The application's directory: BPM1 and BPM2 of class BPM, which need a cycle type, MAG1 of
	 * class Magnet, and the list "bpms". I/O goes through the default service.
	 */
	public static class Directory extends DirectoryService {

		/**
		 * There is a single instance, built when the class loads. getService always returns it,
		 * and the constructor is private.
		 */
		private static final Directory service = new Directory();

		private final Map<String, DeviceClass> classes = new HashMap<>();
		private final Map<String, DeviceData> devices = new HashMap<>();

		public static IOService getIOService() {
			return ClipService.getIOService();
		}

		public static DirectoryService getService() {
			return service;
		}

		/**
		 * Builds the fixed data. Class BPM has "value", which needs a cycle type and has the
		 * characteristics units and readback, and "status". Class Magnet has only "current". BPM1
		 * and BPM2 share the one BPM ClassEntry object.
		 */
		private Directory() {
			Property value = new Property("value", true);
			value.characteristics.put("units", new DataEntry(Data.convertKey("units"), "mm"));
			// A characteristic whose value is a Property is read as that property of the device,
			// here "position", instead of as a fixed value.
			value.characteristics.put("readback", new Property("position", true));
			classes.put("BPM", new ClassEntry("BPM", value, new Property("status", false)));
			classes.put("Magnet", new ClassEntry("Magnet", new Property("current", true)));
			devices.put("BPM1", new Entry("BPM1", classes.get("BPM"), true));
			devices.put("BPM2", new Entry("BPM2", classes.get("BPM"), true));
			devices.put("MAG1", new Entry("MAG1", classes.get("Magnet"), false));
		}

		/**
		 * Every lookup in this directory goes through this helper. A missing key, or a key mapped
		 * to null, becomes NoSuchDataException naming the key.
		 */
		static <T> T find(Map<String, T> map, String name) throws NoSuchDataException {
			T found = map.get(name);
			if (found == null) throw new NoSuchDataException(name);
			return found;
		}

		static class Property implements DeviceProperty {
			final String name;
			final boolean needCycleType;
			/**
			 * Values are either a DataEntry holding a fixed answer or a Property naming another
			 * property to read.
			 */
			final Map<String, Object> characteristics = new HashMap<>();

			Property(String name, boolean needCycleType) {
				this.name = name;
				this.needCycleType = needCycleType;
			}

			public String getName() { return name; }
			public boolean needCycleType() { return needCycleType; }
			public Object getCharacteristicValue(String characteristic) throws NoSuchDataException {
				return find(characteristics, characteristic);
			}
		}

		static class ClassEntry implements DeviceClass {
			final String name;
			final Map<String, DeviceProperty> properties = new HashMap<>();

			ClassEntry(String name, Property... properties) {
				this.name = name;
				// Properties are keyed by name, so a repeated name would keep only the last one
				// given.
				for (Property p : properties) this.properties.put(p.name, p);
			}

			public String getName() { return name; }
			public DeviceProperty getDeviceProperty(String propertyName) throws NoSuchDataException {
				return find(properties, propertyName);
			}
		}

		static class Entry implements DeviceData {
			final String name;
			final DeviceClass deviceClass;
			final boolean needCycleType;

			/**
			 * needCycleType here is the device's own flag. It is separate from the property's
			 * flag, and the device test above depends on both.
			 */
			Entry(String name, DeviceClass deviceClass, boolean needCycleType) {
				this.name = name;
				this.deviceClass = deviceClass;
				this.needCycleType = needCycleType;
			}

			public String getName() { return name; }
			public DeviceClass getDeviceClass() { return deviceClass; }
			public boolean needCycleType() { return needCycleType; }
		}

		public DeviceClass getDeviceClass(String className) throws NoSuchDataException {
			return find(classes, className);
		}

		public DeviceData getDeviceData(String deviceName) throws NoSuchDataException {
			return find(devices, deviceName);
		}

		public DeviceList getDeviceListByName(String listName) throws NoSuchDataException {
			// Any other list name, including one differing only in case, is reported as missing.
			if (!listName.equals("bpms")) throw new NoSuchDataException(listName);
			// The lambda builds a fresh array on every call from the current devices map. A device
			// removed from the map would appear as a null element.
			return () -> new DeviceData[] {devices.get("BPM1"), devices.get("BPM2")};
		}

		public String[] getDeviceClassNames() { return null; }
		public String[] getDeviceClassNames(String query) { return null; }
		public String[] getDeviceNames(String query) { return null; }
		public String[] getDeviceListNames() { return null; }
		public String[] getDeviceListNames(String query) { return null; }
		public DeviceList getDeviceListByQuery(String query) { return null; }
		public DeviceProperty getDeviceProperty(String propertyName, String className) { return null; }
		public DeviceProperty getCommonProperty(String propertyName, String[] classNames) { return null; }
		public DeviceMessage getDeviceMessage(int messageLevel, int messageNumber, String serviceName) { return null; }
		public BitPatternDefinition getBitPatternDefinition(String patternName) { return null; }
		public int getSymbolValue(String symbolCategory, String symbolName) { return 0; }
	}
}
