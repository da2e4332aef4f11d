/*
 * Checks how Config turns the cdev.io.defaultService system property into services: a class name
 * that cannot be loaded, a class that loads but is not a service, and an I/O service that has no
 * directory of its own.
 */
package cdev;

import static org.junit.Assert.assertTrue;

import cdev.dir.gateway.GatewayDirService;

import org.junit.After;
import org.junit.Test;

public class ConfigTest {

	@After
	public void clearTheProperty() {
		// Clearing after every test keeps one test's class name from reaching the next test or
		// other test classes.
		System.clearProperty("cdev.io.defaultService");
	}

	@Test(expected = ClassNotFoundException.class)
	public void anUnknownClassIsNotFound() throws Exception {
		System.setProperty("cdev.io.defaultService", "cdev.NoSuchService");
		Config.getIOService(null);
	}

	@Test(expected = InstantiationException.class)
	public void aClassWithoutTheFactoryMethodCannotBeInstantiated() throws Exception {
		// String loads fine, so the failure has to show up as InstantiationException rather than
		// ClassNotFoundException.
		System.setProperty("cdev.io.defaultService", "java.lang.String");
		Config.getIOService(null);
	}

	@Test
	public void anIOServiceWithoutADirectoryLeavesTheDirectoryToTheDefault() throws Exception {
		System.setProperty("cdev.io.defaultService", "cdev.clip.ClipService");
		assertTrue(Config.getDirectoryService() instanceof GatewayDirService);
	}
}
