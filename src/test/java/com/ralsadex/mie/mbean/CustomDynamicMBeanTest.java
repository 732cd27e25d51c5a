/*
 * A Shop is wrapped in CustomDynamicMBean and registered under a fixed name before each test, then
 * unregistered after it, so every test starts from a fresh Shop with orders at 8. The tests go
 * through the platform server rather than the MBean itself, so they cover what any JMX client
 * sees: metadata, single and bulk attribute reads, and operation dispatch.
 */
package com.ralsadex.mie.mbean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CustomDynamicMBeanTest {

	/**
	 * Holds a private field and a package-private one, a method that changes state, and one that
	 * always throws. This covers field visibility, state changes seen through reads, and failure
	 * wrapping.
	 */
	public static class Shop {
		private String owner = "Ada";
		int orders = 8;

		public String greet(String name) {
			return owner + " greets " + name;
		}

		public int add(int more) {
			// Returns the new total, so starting from 8, add(2) gives 10.
			return orders += more;
		}

		public void fail() {
			throw new IllegalStateException("closed");
		}
	}

	/**
	 * The platform server is shared by the whole JVM, so this name must stay distinct from the
	 * type=Context name that JmxContextTest registers.
	 */
	private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
	/**
	 * JUnit creates a new test instance per test method by default, so each test gets its own Shop
	 * and add cannot affect another test's orders.
	 */
	private final Shop shop = new Shop();
	private ObjectName name;

	@BeforeEach
	void register() throws Exception {
		name = new ObjectName("com.ralsadex.mie.test:type=Shop");
		server.registerMBean(new CustomDynamicMBean(shop), name);
	}

	@AfterEach
	void unregister() throws Exception {
		// Without this, the next register() would fail because the name would still be taken.
		server.unregisterMBean(name);
	}

	@Test
	void infoListsDeclaredFieldsAsReadOnlyAttributesAndPublicMethodsAsOperations() throws Exception {
		MBeanInfo info = server.getMBeanInfo(name);
		Set<String> attributes = new HashSet<>();
		for (MBeanAttributeInfo a : info.getAttributes()) {
			attributes.add(a.getName());
			assertTrue(a.isReadable());
			assertFalse(a.isWritable());
		}
		// Exact set equality, so any extra exposed field would fail the test.
		assertEquals(new HashSet<>(Arrays.asList("owner", "orders")), attributes);
		Set<String> operations = new HashSet<>();
		for (MBeanOperationInfo o : info.getOperations()) {
			operations.add(o.getName());
		}
		// Public methods inherited from Object, such as toString, also appear as operations, so
		// this checks a subset instead of equality.
		assertTrue(operations.containsAll(Arrays.asList("greet", "fail", "toString")));
	}

	@Test
	void getAttributeReadsTheFieldsCurrentValueAndRejectsAnUnknownName() throws Exception {
		assertEquals("Ada", server.getAttribute(name, "owner"));
		// The field is set after registration, so reading 9 shows each getAttribute reads the live
		// field rather than a captured value.
		shop.orders = 9;
		assertEquals(9, server.getAttribute(name, "orders"));
		assertThrows(AttributeNotFoundException.class, () -> server.getAttribute(name, "missing"));
	}

	@Test
	void getAttributesReadsSeveralFieldsAtOnce() throws Exception {
		AttributeList list = server.getAttributes(name, new String[] {"owner", "orders"});
		// Results come back in the order the names were requested, and Attribute equality compares
		// both name and value.
		assertEquals(Arrays.asList(new Attribute("owner", "Ada"), new Attribute("orders", 8)), list.asList());
	}

	@Test
	void invokePicksTheMethodBySignatureOrArgumentClassesAndWrapsEveryFailure() throws Exception {
		// With a null signature, the method is found from the argument classes, here String.
		assertEquals("Ada greets Bob", server.invoke(name, "greet", new Object[] {"Bob"}, null));
		// The "int" signature selects add(int) for the boxed 2: 8 + 2 = 10.
		assertEquals(10, server.invoke(name, "add", new Object[] {2}, new String[] {"int"}));
		// no greet(Integer)
		assertThrows(MBeanException.class, () -> server.invoke(name, "greet", new Object[] {1}, null));
		// the method's own exception, with null params looking up fail()
		assertThrows(MBeanException.class, () -> server.invoke(name, "fail", null, null));
	}
}
