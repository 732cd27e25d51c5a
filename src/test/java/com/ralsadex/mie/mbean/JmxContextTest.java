package com.ralsadex.mie.mbean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Contexts as JmxUtil hands them out: the local one on the platform MBean server, and remote ones
 * through an RMI connector server that this test starts on a free localhost port.
 */
class JmxContextTest {

    private static MBeanServer server;
    private static ObjectName name;
    private static int port;
    private static Registry registry;
    /**
     * Not final, because the restart test replaces it; stop() then stops whichever server is
     * current.
     */
    private static JMXConnectorServer connectorServer;

    @BeforeAll
    static void start() throws Exception {
        // the stubs the connector server hands out point at this machine
        System.setProperty("java.rmi.server.hostname", "localhost");
        server = ManagementFactory.getPlatformMBeanServer();
        name = new ObjectName("com.ralsadex.mie.test:type=Context");
        // Reuses the other test's Shop, so owner reads as its initial value under this separate
        // name.
        server.registerMBean(new CustomDynamicMBean(new CustomDynamicMBeanTest.Shop()), name);
        // The port is chosen before the registry is created, and it is reused for every remote
        // context and for the restart.
        port = freePort();
        registry = LocateRegistry.createRegistry(port);
        connectorServer = startConnectorServer();
    }

    @AfterAll
    static void stop() throws Exception {
        // Reverse order of start(). Forcing the unexport frees the registry port even with calls
        // pending.
        connectorServer.stop();
        UnicastRemoteObject.unexportObject(registry, true);
        server.unregisterMBean(name);
    }

    private static JMXConnectorServer startConnectorServer() throws Exception {
        // The URL depends only on port, so a restarted server binds at the same place where
        // existing remote contexts look.
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
        JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(url, null, server);
        cs.start();
        return cs;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The try block closes the socket at once, so the
        // port is open for the caller to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void assertQueriesReadsAndInvokes(JmxContext jmx) throws Exception {
        // The full name without a wildcard matches exactly the one MBean registered in start().
        assertEquals(Collections.singleton(name), jmx.queryObjectNames("com.ralsadex.mie.test:type=Context"));
        assertEquals("Ada", jmx.getAttribute(name, "owner"));
        assertEquals("Ada greets Bob", jmx.invoke(name, "greet", new Object[] {"Bob"}, new String[] {"java.lang.String"}));
    }

    @Test
    void getJmxKeepsOneContextPerHostAndPortAndTheLocalOneForNoHostOrPort() {
        // Local is chosen whenever the host is null or the port is 0, so both ("localhost", 0) and
        // (null, port) return this same instance.
        JmxContext local = JmxUtil.getJmx(null, 0);
        assertInstanceOf(JmxContextLocalImpl.class, local);
        assertSame(local, JmxUtil.getJmx("localhost", 0));
        assertSame(local, JmxUtil.getJmx(null, port));
        JmxContext remote = JmxUtil.getJmx("localhost", port);
        assertInstanceOf(JmxContextRemoteImpl.class, remote);
        // Contexts are cached per host and port, so repeated calls return one instance, and other
        // tests share it.
        assertSame(remote, JmxUtil.getJmx("localhost", port));
    }

    @Test
    void localContextQueriesReadsAndInvokesOnThePlatformServer() throws Exception {
        assertQueriesReadsAndInvokes(JmxUtil.getJmx(null, 0));
    }

    @Test
    void remoteContextQueriesReadsAndInvokesOverRmi() throws Exception {
        assertQueriesReadsAndInvokes(JmxUtil.getJmx("localhost", port));
    }

    @Test
    void remoteContextReconnectsAfterTheConnectorServerIsRestarted() throws Exception {
        // Because of the cache, this may be the same remote context that earlier tests already
        // connected.
        JmxContext jmx = JmxUtil.getJmx("localhost", port);
        assertEquals("Ada", jmx.getAttribute(name, "owner"));
        connectorServer.stop();
        // While no server is listening, getAttribute returns null instead of throwing.
        assertNull(jmx.getAttribute(name, "owner"));
        // The static field is updated so that stop() stops the new server rather than the one
        // already stopped.
        connectorServer = startConnectorServer();
        // The same context object reads again without being fetched anew, so it reconnects by
        // itself.
        assertEquals("Ada", jmx.getAttribute(name, "owner"));
    }

    @Test
    void remoteContextWithNothingListeningThrowsOnInvokeAndGivesNullAndAnEmptySet() throws Exception {
        // A fresh free port has nothing bound to it, so every call fails to connect. invoke
        // throws, while getAttribute and queryObjectNames hide the failure behind null and an
        // empty set.
        JmxContext jmx = JmxUtil.getJmx("localhost", freePort());
        assertThrows(Exception.class, () -> jmx.invoke(name, "greet", new Object[] {"Bob"}, null));
        assertNull(jmx.getAttribute(name, "owner"));
        assertTrue(jmx.queryObjectNames("com.ralsadex.mie.test:*").isEmpty());
    }
}
