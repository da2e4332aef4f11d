package gateway;

import cdev.ControlSystem;
import cdev.DeviceTransaction;
import cdev.data.Data;
import cdev.data.DataEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Stand-in for the gateway server that the library's I/O service, cdev.clip.ClipService, talks to.
 * It serves the devices named on its command line as DEVICE=CLASS, keeps the Data of each device
 * property in memory, shared by all its connections, and answers the directory queries of the
 * "cdevDirectory" device from the same list. Where the context of a request has a "cycleType"
 * entry, the property's value and monitors are kept apart under that cycle type, and a value stored
 * under it holds the same entry; the other context entries are not used.
 *
 * Usage: java -cp target/classes:target/test-classes gateway.GatewayServer PORT DEVICE=CLASS...
 */
public class GatewayServer {

	static final String DIRECTORY = "cdevDirectory";

	private final ServerSocket server;
	/** Device name to class name, in the order of the command line. */
	private final Map<String, String> classes = new LinkedHashMap<>();
	/** Stored Data by "device property", followed by a tab and the cycle type where there is one. */
	private final Map<String, Data> values = new HashMap<>();
	/** Monitors, keyed as the stored Data. */
	private final Map<String, List<Monitor>> monitors = new HashMap<>();

	private static class Monitor {
		final Connection connection;
		final int trnum;

		Monitor(Connection connection, int trnum) {
			this.connection = connection;
			this.trnum = trnum;
		}
	}

	/**
	 * Listen on the loopback address; port 0 takes a free port.
	 */
	public GatewayServer(int port, String... devices) throws IOException {
		for (String device : devices) {
			String[] nameAndClass = device.split("=", 2);
			classes.put(nameAndClass[0], nameAndClass[1]);
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * Serve on a daemon thread.
	 */
	public GatewayServer start() {
		Thread t = new Thread(this::serve, "GatewayServer");
		t.setDaemon(true);
		t.start();
		return this;
	}

	void serve() {
		try {
			for (;;) new Connection(server.accept()).start();
		} catch (IOException e) {
			// the server socket has closed
		}
	}

	private class Connection extends Thread {
		private final Socket socket;
		private ObjectOutputStream out;

		Connection(Socket socket) {
			this.socket = socket;
			setDaemon(true);
		}

		public void run() {
			try {
				out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				out.flush();
				ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
				for (;;) handle(this, (Object[]) in.readObject());
			} catch (Exception e) {
				// the client has gone
			} finally {
				drop(m -> m.connection == this);
				close();
			}
		}

		synchronized void answer(int trnum, int status, Data result, String message) {
			try {
				out.writeObject(new Object[] {trnum, status, result, message});
				out.reset();
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private synchronized void drop(Predicate<Monitor> which) {
		for (List<Monitor> list : monitors.values()) list.removeIf(which);
	}

	private synchronized void handle(Connection c, Object[] request) {
		int trnum = (Integer) request[0];
		int opcode = (Integer) request[1];
		String device = (String) request[2];
		String arg = (String) request[3];
		Data data = (Data) request[4];
		DataEntry cycleType = request[5] == null ? null : ((Data) request[5]).getDataEntry("cycleType");

		if (opcode == DeviceTransaction.MONITOROFF) {
			drop(m -> m.connection == c && m.trnum == trnum);
			return;
		}
		if (!device.equals(DIRECTORY) && !classes.containsKey(device)) {
			c.answer(trnum, ControlSystem.CDEV_NOTFOUND, null, "No such device " + device);
			return;
		}
		if (opcode == DeviceTransaction.SEND) {
			String[] words = arg.split(" ", 2);
			if (words.length == 2 && (words[0].equals("get") || words[0].equals("set"))) {
				opcode = words[0].equals("get") ? DeviceTransaction.GET : DeviceTransaction.SET;
				arg = words[1];
			} else if (device.equals(DIRECTORY) && (arg.equals("queryClasses") || arg.equals("query"))) {
				c.answer(trnum, ControlSystem.CDEV_SUCCESS, query(arg.equals("query"), data), null);
				return;
			} else {
				c.answer(trnum, ControlSystem.CDEV_INVALIDOP, null, "Unknown message " + arg);
				return;
			}
		}

		String key = device + " " + arg + (cycleType == null ? "" : "\t" + cycleType.stringValue());
		switch (opcode) {
		case DeviceTransaction.MONITORON:
			monitors.computeIfAbsent(key, k -> new ArrayList<>()).add(new Monitor(c, trnum));
			// the stored Data is answered at once, as for a get
		case DeviceTransaction.GET:
		case DeviceTransaction.GETREFERENCE:
			Data value = values.get(key);
			if (value == null) {
				c.answer(trnum, ControlSystem.CDEV_NOTFOUND, null, "Property " + arg + " of " + device + " was never set");
			} else {
				c.answer(trnum, ControlSystem.CDEV_SUCCESS, value, null);
			}
			break;
		case DeviceTransaction.SET:
		case DeviceTransaction.SETREFERENCE:
			Data stored = new Data(data);
			if (cycleType != null) stored.insert("cycleType", cycleType.stringValue());
			values.put(key, stored);
			c.answer(trnum, ControlSystem.CDEV_SUCCESS, stored, null);
			for (Monitor m : monitors.getOrDefault(key, new ArrayList<>())) {
				m.connection.answer(m.trnum, ControlSystem.CDEV_SUCCESS, stored, null);
			}
			break;
		default:
			c.answer(trnum, ControlSystem.CDEV_INVALIDOP, null, "Unknown opcode " + opcode);
		}
	}

	/**
	 * The class names (or, for a query, the device names) of the devices whose class and name
	 * equal the "class" and "device" entries of the request, where these are given.
	 */
	private Data query(boolean deviceNames, Data request) {
		Set<String> names = new LinkedHashSet<>();
		for (Map.Entry<String, String> e : classes.entrySet()) {
			if (matches(request, "class", e.getValue()) && matches(request, "device", e.getKey())) {
				names.add(deviceNames ? e.getKey() : e.getValue());
			}
		}
		Data result = new Data();
		result.insert("value", names.toArray(new String[0]));
		return result;
	}

	private static boolean matches(Data request, String tag, String name) {
		DataEntry wanted = request == null ? null : request.getDataEntry(tag);
		return wanted == null || wanted.stringValue().isEmpty() || wanted.stringValue().equals(name);
	}

	public static void main(String[] args) throws IOException {
		GatewayServer gateway = new GatewayServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("GatewayServer listening on port " + gateway.getPort());
		gateway.serve();
	}
}
