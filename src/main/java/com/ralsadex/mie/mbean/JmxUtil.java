/*
 * Caches one JmxContext per target, keyed "host:port" or "LOCAL". It builds a context on the first
 * request while holding the map's lock, so concurrent callers share one instance.
 */
package com.ralsadex.mie.mbean;

import java.util.HashMap;
import java.util.Map;

public class JmxUtil {

    private static Map<String, JmxContext> jmxMap = new HashMap<>();

    public static JmxContext getJmx(String host, int port) {
        return buildJmxContext(host, port);
    }

    private static JmxContext buildJmxContext(String host, int port) {
        String key = "LOCAL";
        JmxContext jmx;
        if (host != null && port > 0) {
            key = host + ":" + port;
        }
        synchronized (jmxMap) {
            if (jmxMap.containsKey(key)) {
                return jmxMap.get(key);
            } else {
                // The reference comparison holds only while key still points to the "LOCAL"
                // literal assigned above. Any built "host:port" string differs from it.
                if (key == "LOCAL") {
                    jmx = new JmxContextLocalImpl();
                } else {
                    jmx = new JmxContextRemoteImpl(host, port);
                }
                jmxMap.put(key, jmx);
            }
        }
        return jmx;

    }
}
