package cdev.clip;

import cdev.ControlSystem;
import cdev.DeviceError;
import cdev.DeviceTransaction;
import cdev.data.Data;
import cdev.io.IOService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * The default I/O service: one TCP connection to the gateway server, shared by every
 * ControlSystem and Device. A request is written as an Object[] {trnum, opcode, device, arg, data,
 * context}, context being the Data of the device's DeviceContext (null for a cancel), and buffered
 * until flush; each answer, an Object[] {trnum, status, result, message}, is handed to
 * ControlSystem.handleResponse by a reading thread.
 */
public class ClipService
	implements IOService
{
	/**
	 * Used whenever connect is given a port of 0 or less.
	 */
	public static final int DEFAULT_PORT = 9573;

	private static ClipService service;

	private String hostName;
	private int port;
	private Socket socket;
	private ObjectOutputStream out;

	/**
	 * Get the shared instance, made on the first call.
	 */
	public static synchronized IOService getIOService()
	{
		if (service == null) service = new ClipService();
		return service;
	}

	/**
	 * Connect to the gateway; a null host or a port <= 0 takes the default. An earlier connection
	 * is closed first.
	 */
	public synchronized void connect(String hostName, int port)
	throws Exception
	{
		// Closing the old socket ends the old reading thread, whose readObject then fails.
		disconnect();
		this.hostName = hostName == null ? "localhost" : hostName;
		this.port = port <= 0 ? DEFAULT_PORT : port;
		// If this throws, the fields stay cleared by disconnect, so later writes get "Not
		// connected".
		final Socket s = new Socket(this.hostName, this.port);
		out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
		// The stream header goes first, or the server's ObjectInputStream would wait for it.
		out.flush();
		// This constructor reads the server's stream header, so it blocks until the server has
		// written one.
		final ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
		// Set only once both streams exist, so isConnected is never true for a half-made
		// connection.
		socket = s;
		// The thread gets its own socket and stream, not the fields, so a later connect cannot
		// hand it the new connection.
		Thread reader = new Thread("ClipService " + this.hostName + ":" + this.port) {
			public void run() {
				read(s, in);
			}
		};
		// A daemon thread, so an open connection does not keep the JVM running.
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Hand each answer to the ControlSystem until the connection closes.
	 */
	private void read(Socket s, ObjectInputStream in)
	{
		try {
			for (;;) {
				Object[] answer = (Object[])in.readObject();
				int trnum = ((Integer)answer[0]).intValue();
				int status = ((Integer)answer[1]).intValue();
				String message = (String)answer[3];
				// Only a non-null message makes an error; the status alone does not.
				DeviceError err = message == null ? null
					: new DeviceError(ControlSystem.findTransaction(trnum), status, message);
				ControlSystem.handleResponse(trnum, status, (Data)answer[2], err);
			}
		}
		catch (Exception e) {} // the connection has closed
		finally {
			// Closing here makes isConnected false once the server goes away.
			try {s.close();} catch (IOException e) {}
		}
	}

	public synchronized void post(DeviceTransaction dt)
	throws IOException
	{
		int opcode = dt.getOpcode();
		// A SEND carries its message in the arg slot; every other opcode carries the property.
		String arg = opcode == DeviceTransaction.SEND ? dt.getMessage() : dt.getProperty();
		// The context goes with every request, so the gateway sees the device's current cycle type
		// and time-out.
		write(dt, opcode, arg, dt.getOutboundData(), dt.getDevice().getContext().getData());
	}

	/**
	 * Ask the gateway to drop the transaction, such as a monitor.
	 */
	public synchronized void cancel(DeviceTransaction dt)
	throws IOException
	{
		// Sent under the transaction's own number so the gateway can match it to the monitor; no
		// data or context goes with it.
		write(dt, DeviceTransaction.MONITOROFF, dt.getProperty(), null, null);
	}

	private void write(DeviceTransaction dt, int opcode, String arg, Data data, Data context)
	throws IOException
	{
		// After disconnect, or before the first connect, out is null.
		if (out == null) throw new IOException("Not connected to the gateway");
		out.writeObject(new Object[] {Integer.valueOf(dt.getTransactionNumber()), Integer.valueOf(opcode),
			dt.getDeviceName(), arg, data, context});
		// Without a reset, a Data object written again would go as a back-reference to its old state.
		out.reset();
	}

	public synchronized void flush()
	throws IOException
	{
		// Without a connection this does nothing and does not throw.
		if (out != null) out.flush();
	}

	public synchronized void disconnect()
	{
		if (socket != null) {
			try {socket.close();} catch (IOException e) {}
		}
		// Cleared even if close failed, so the next write reports no connection.
		socket = null;
		out = null;
	}

	/**
	 * Connect again to the last host and port.
	 */
	public void reconnect()
	throws Exception
	{
		// Before any connect both are null and 0, so this takes the defaults.
		connect(hostName, port);
	}

	public synchronized boolean isConnected()
	{
		return socket != null && !socket.isClosed();
	}

	/**
	 * Null until the first connect.
	 */
	public String getHostName()
	{
		return hostName;
	}

	public int getPort()
	{
		return port;
	}
}
