/*
 * Serves JmxContext calls from an MBean server already created in this JVM, chosen once at
 * construction. Every method first checks for a missing server, logging and returning null or an
 * empty set instead of calling it.
 */
package com.ralsadex.mie.mbean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmxContextLocalImpl implements JmxContext {

    Logger logger = LoggerFactory.getLogger(JmxContextLocalImpl.class);

    MBeanServer mBeansServer;

    public JmxContextLocalImpl() {
        // findMBeanServer(null) lists every server made through MBeanServerFactory; the first is
        // used, and with none the field stays null.
        ArrayList<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
        if (servers.size() > 0) {
            this.mBeansServer = servers.get(0);
        }
    }

    @Override
    public Object invoke(final ObjectName name, final String operationName, final Object[] params, final String[] signature) throws Exception {
        // With no server, this logs and returns null instead of throwing, as getAttribute does;
        // queryObjectNames then gives an empty set.
        if (mBeansServer == null) {
            logger.error("local jmx cannot initial.");
            return null;
        }
        try {
            return mBeansServer.invoke(name, operationName, params, signature);
        } catch (Exception e) {
            // The failure is logged and then rethrown unchanged, so callers still see the server's
            // exception.
            logger.error("invoke local jmx failed : " + e);
            throw e;
        }
    }

    @Override
    public Object getAttribute(ObjectName name, String attribute) throws Exception {
        if (mBeansServer == null) {
            logger.error("local jmx cannot initial.");
            return null;
        }
        // Errors from the server propagate here without being logged.
        return mBeansServer.getAttribute(name, attribute);
    }

    @Override
    public Set<ObjectName> queryObjectNames(String conditions) throws Exception {
        if (mBeansServer == null) {
            logger.error("local jmx cannot initial.");
            return new HashSet<>();
        }
        // conditions is parsed as an ObjectName pattern such as "java.lang:type=*", and a
        // malformed string throws MalformedObjectNameException.
        return mBeansServer.queryNames(new ObjectName(conditions), null);
    }
}
