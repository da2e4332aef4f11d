package cdev;

import org.junit.After;
import org.junit.Test;

public class ConfigTest {

	@After
	public void clearTheProperty() {
		System.clearProperty("cdev.io.defaultService");
	}

	@Test(expected = ClassNotFoundException.class)
	public void anUnknownClassIsNotFound() throws Exception {
		System.setProperty("cdev.io.defaultService", "cdev.NoSuchService");
		// The property names a class that does not exist.
		Config.getIOService(null);
	}

	@Test(expected = InstantiationException.class)
	public void aClassWithoutTheFactoryMethodCannotBeInstantiated() throws Exception {
		// String exists but has no static factory method for a service, so it cannot give one.
		System.setProperty("cdev.io.defaultService", "java.lang.String");
		Config.getIOService(null);
	}
}
