/*
 * Talks to a remote MBean server over the RMI JMX connector built from host and port. The
 * constructor connects once. Each public call first asks isClosed and, when the connector is
 * missing or has no connection id, reConnect releases it and runs initialization again. connector
 * and connection are shared by all methods: releaseResources nulls both, and initialization sets
 * them. When no connection can be made, invoke throws, while getAttribute and queryObjectNames log
 * failures and return null or an empty set.
 */
package com.ralsadex.mie.mbean;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmxContextRemoteImpl implements JmxContext {

    Logger logger = LoggerFactory.getLogger(JmxContextRemoteImpl.class);

    private String host;

    private int port;

    private JMXConnector connector;

    private MBeanServerConnection connection;


    public JmxContextRemoteImpl(String host, int port) {
        this.host = host;
        this.port = port;
        initialization();
    }

    private void initialization() {
        ExecutorService executor = null;
        try {
            JMXServiceURL serviceURL = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
            logger.info("connect to jmx server url=" + serviceURL);
            // connect on a separate thread so an unresponsive server is given up after 30 seconds
            executor = Executors.newSingleThreadExecutor();
            Future<JMXConnector> future = executor.submit(new Callable<JMXConnector>() {
                @Override
                public JMXConnector call() {
                    try {
                        // No environment map is passed. An IOException is logged and turns into a
                        // null connector.
                        return JMXConnectorFactory.connect(serviceURL, null);
                    } catch (IOException e) {
                        logger.error("build connector error:" + e);
                        return null;
                    }
                }
            });
            // A timeout or a null connector throws into the catch below, which leaves connection
            // null so later calls try to connect again.
            connector = future.get(30, TimeUnit.SECONDS);
            connection = connector.getMBeanServerConnection();
        } catch (Exception ex) {
            logger.error("initial remote jmx failed : ", ex);
        } finally {
            if (executor != null) {
                // shutdownNow interrupts a connect attempt still running after the timeout, so the
                // worker thread does not linger.
                executor.shutdownNow();
            }
        }
    }


    /**
     * connector is nulled in the finally block even when close fails, so isClosed reports closed
     * afterwards.
     */
    private void releaseResources() {
        if (connector != null) {
            try {
                connector.close();
            } catch (IOException e) {
                logger.error(" remote jmx release connection failed : ", e);
            } finally {
                connector = null;
            }
        }
        connection = null;
    }

    /**
     * Counts as closed when there is no connector, its connection id is null, or asking for the id
     * throws an IOException.
     */
    private boolean isClosed() {
        boolean closed = false;

        if (connector == null) {
            closed = true;
        } else {
            try {
                String conId = connector.getConnectionId();
                if (conId == null) {
                    closed = true;
                }
            } catch (IOException e) {
                logger.error(" remote jmx close connection failed : ", e);
                closed = true;
            }
        }
        return closed;
    }

    private void reConnect() {
        releaseResources();
        initialization();
    }

    @Override
    public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) throws Exception {
        // A dropped connection is rebuilt here on the next call, which can wait up to 30 seconds.
        if (isClosed()) {
            reConnect();
        }

        Object r = null;
        if (connection != null) {
            try {
                r = connection.invoke(name, operationName, params, signature);
            } catch (Exception e) {
                logger.error(" remote jmx invoke method failed : " + e);
                throw e;
            }
        } else {
            // Reached when reconnecting failed, so callers get an exception rather than a null
            // result.
            throw new Exception("remote jmx is not useful");
        }

        return r;
    }

    @Override
    public Object getAttribute(ObjectName name, String attribute) {
        if (isClosed()) {
            reConnect();
        }

        Object r = null;
        if (connection != null) {
            try {
                // On failure r stays null, which callers cannot tell apart from an attribute whose
                // value is null.
                r = connection.getAttribute(name, attribute);
            } catch (Exception e) {
                logger.error(" remote jmx get attribute by Object-Name failed : ", e);
            }
        }

        return r;
    }


    @Override
    public Set<ObjectName> queryObjectNames(String conditions) {
        if (isClosed()) {
            reConnect();
        }

        Set<ObjectName> r = new HashSet<>();
        if (connection != null) {
            try {
                // A malformed pattern or a server error is logged and leaves the empty set as the
                // result.
                r = connection.queryNames(new ObjectName(conditions), null);
            } catch (Exception e) {
                logger.error(" remote jmx query objectName by conditions [" + conditions + "] failed : ", e);
            }
        }

        return r;
    }
}
