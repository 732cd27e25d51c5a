/*
 * Gives one way to invoke MBean operations, read attributes and query object names, whether the
 * MBean server is local or remote.
 */
package com.ralsadex.mie.mbean;

import java.util.Set;

import javax.management.ObjectName;

public interface JmxContext {

    Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) throws Exception;

    Object getAttribute(ObjectName name, String attribute) throws Exception;

    Set<ObjectName> queryObjectNames(String conditions) throws Exception;
}
