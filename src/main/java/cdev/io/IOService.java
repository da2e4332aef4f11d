/*
 * Contract for an I/O channel that posts, flushes and cancels device transactions over a
 * connection to a host and port, which can be dropped and re-established.
 */
package cdev.io;

import cdev.DeviceTransaction;

import java.io.IOException;

public interface IOService {

	public void post(DeviceTransaction t) throws IOException;

	public void flush() throws IOException;

	public void cancel(DeviceTransaction t) throws IOException;

	public void connect(String hostName, int port) throws Exception;

	public void disconnect();

	public void reconnect() throws Exception;

	public boolean isConnected();

	public String getHostName();

	public int getPort();

}
