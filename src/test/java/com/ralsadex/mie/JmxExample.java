/*
 * Ordering matters here: the MBean is registered before either context is used, and the RMI
 * registry and connector server are started before the remote context is fetched. The finally
 * block then undoes the remote setup and the registration even if a remote call fails. Only after
 * that is the MAC computed, so a bad key or text argument cannot leave the connector server
 * running.
 */
package com.ralsadex.mie;

import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import com.ralsadex.mie.mbean.CustomDynamicMBean;
import com.ralsadex.mie.mbean.JmxContext;
import com.ralsadex.mie.mbean.JmxUtil;
import com.ralsadex.mie.util.crypto.HmacSha1Util;

/**
 * Exposes a small object over JMX, reads and invokes it through the local context and then through
 * a remote one on an RMI connector server at localhost:port, and prints an HMAC-SHA1.
 * Arguments: port key text.
 */
public class JmxExample {

    /**
     * CustomDynamicMBean exposes the declared field greeting as a read-only attribute and the
     * public method greet as an operation; nothing here changes greeting, so it always reads the
     * initial value.
     */
    public static class Greeter {
        private String greeting = "Hello";

        public String greet(String name) {
            return greeting + ", " + name;
        }
    }

    public static void main(String[] args) throws Exception {
        // A missing or non-numeric first argument throws here, before anything is registered or
        // started.
        int port = Integer.parseInt(args[0]);
        // the stubs the connector server hands out point at this machine
        System.setProperty("java.rmi.server.hostname", "localhost");

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.ralsadex.mie.example:type=Greeter");
        // registerMBean rejects a name that is already registered, so a second run in the same JVM
        // needs the unregister in the finally block.
        server.registerMBean(new CustomDynamicMBean(new Greeter()), name);
        // A null host with port 0 selects the local context on the platform server, with no
        // connector involved.
        show("local", JmxUtil.getJmx(null, 0), name);

        Registry registry = LocateRegistry.createRegistry(port);
        // The part after /jndi/ is where the connector server binds its stub, in the registry
        // created on the line above; the remote context is fetched with the same host and port.
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
        JMXConnectorServer connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, null, server);
        connectorServer.start();
        try {
            show("remote", JmxUtil.getJmx("localhost", port), name);
        } finally {
            // Teardown runs in reverse order of setup. Unexporting with force true releases the
            // registry's port even if calls are still in progress.
            connectorServer.stop();
            UnicastRemoteObject.unexportObject(registry, true);
            server.unregisterMBean(name);
        }

        StringBuilder hex = new StringBuilder();
        for (byte b : HmacSha1Util.encrypt(args[1], args[2])) {
            // %02x formats a negative byte by its unsigned value, so (byte) -1 prints as "ff" and
            // every byte gives exactly two lowercase digits.
            hex.append(String.format("%02x", b));
        }
        System.out.println("HMAC-SHA1 of \"" + args[2] + "\" under \"" + args[1] + "\": " + hex);
    }

    /**
     * Makes the same three calls against either context, so the local and remote output lines can
     * be compared line by line.
     */
    private static void show(String where, JmxContext jmx, ObjectName name) throws Exception {
        System.out.println(where + " names: " + jmx.queryObjectNames("com.ralsadex.mie.example:*"));
        System.out.println(where + " greeting: " + jmx.getAttribute(name, "greeting"));
        System.out.println(where + " greet(\"Ada\"): " + jmx.invoke(name, "greet", new Object[] {"Ada"}, new String[] {"java.lang.String"}));
    }
}
