/*
 * Wraps any object as a JMX dynamic MBean, described by reflection once at construction and acted
 * on through that same instance. buildDynamicMBeanInfo fills three metadata arrays from the
 * runtime class: public constructors, declared fields as read-only attributes, and public methods
 * as ACTION operations. getMBeanInfo returns these arrays. getAttribute reads a declared field
 * reflectively, getAttributes repeats it per name, and invoke finds a public method by name and
 * either signature strings or argument classes, then calls it on the wrapped object.
 */
package com.ralsadex.mie.mbean;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

public class CustomDynamicMBean implements DynamicMBean {

	/**
	 * Object being managed; it must be non-null, since the constructor calls getClass on it at
	 * once.
	 */
	private Object beanInstance;
	private MBeanConstructorInfo[] dConstructors;
	private MBeanAttributeInfo[] dAttributes;
	private MBeanOperationInfo[] dOperations;

	public CustomDynamicMBean(Object beanInstance) {
		this.beanInstance = beanInstance;
		buildDynamicMBeanInfo();
	}

	private void buildDynamicMBeanInfo() {
		Class<?> objCls = beanInstance.getClass();

		// getConstructors yields only public constructors, and each one gets the same fixed
		// description.
		Constructor[] constructors = objCls.getConstructors();
		this.dConstructors = new MBeanConstructorInfo[constructors.length];
		for (int i = 0; i < constructors.length; i++) {
			dConstructors[i] = new MBeanConstructorInfo(
					"CustomDynamicMBean(): Constructs a CustomDynamicMBean instance",
					constructors[i]);
		}

		// getDeclaredFields includes private and static fields of this class but no superclass
		// fields, the same set getAttribute can reach through getDeclaredField. The three flags
		// mark each attribute readable, not writable and not an "is" getter.
		Field[] fs = objCls.getDeclaredFields();
		this.dAttributes = new MBeanAttributeInfo[fs.length];
		for (int i = 0; i < fs.length; i++) {
			Field f = fs[i];
			dAttributes[i] = new MBeanAttributeInfo(
					f.getName(),
					f.getType().getName(),
					"", 
					true, 
					false,
					false);
		}

		// getMethods includes inherited public methods such as toString, and each overload becomes
		// its own operation under the same name.
		Method[] ms = objCls.getMethods();
		this.dOperations = new MBeanOperationInfo[ms.length];
		for (int i = 0; i < ms.length; i++) {
			Method m = ms[i];
			Class<?>[] types = m.getParameterTypes();
			MBeanParameterInfo[] params = new MBeanParameterInfo[types.length];
			for (int k = 0; k < types.length; k++) {
				Class<?> t = types[k];
				// Name and type differ for arrays: a String[] parameter is named
				// "java.lang.String[]" but typed "[Ljava.lang.String;", while an int parameter is
				// "int" in both.
				params[k] = new MBeanParameterInfo(t.getCanonicalName(), t.getName(), "");
			}

			dOperations[i] = new MBeanOperationInfo(
					m.getName(), 
					"", 
					params, 
					m.getReturnType().getName(), 
					MBeanOperationInfo.ACTION);
		}

	}

	@Override
	public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		
		// Looks only at fields declared on the runtime class. An unknown name throws
		// AttributeNotFoundException; any access failure returns null.
		try {
			Field field = beanInstance.getClass().getDeclaredField(attribute);
			if(!field.isAccessible()){
				field.setAccessible(true);
			}
			return field.get(beanInstance);
		} catch (NoSuchFieldException e) {
			throw new AttributeNotFoundException(attribute);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {

	}

	@Override
	public AttributeList getAttributes(String[] attributes) {
		AttributeList list = new AttributeList();
		for (String attribute : attributes) {
			try {
				// Access failures make getAttribute return null, so such names still appear with a
				// null value. Only unknown names are dropped.
				list.add(new Attribute(attribute, getAttribute(attribute)));
			} catch (Exception e) {
				// an unknown name is left out of the list
			}
		}
		return list;
	}

	@Override
	public AttributeList setAttributes(AttributeList attributes) {
		return null;
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		// A method whose parameter type names, as getMBeanInfo lists them, equal the signature is
		// taken first, so primitive parameters work. Otherwise parameter types come from each
		// argument's runtime class, so getMethod needs an exact match on those classes. A null
		// element throws NullPointerException here, outside the try. A null params array looks up
		// a no-argument method.
		Class[] parameterClass = null;
		if (params != null) {
			parameterClass = new Class[params.length];
			for (int i = 0; i < params.length; i++) {
				parameterClass[i] = params[i].getClass();
			}
		}

		try {
			Method method = null;
			if (signature != null) {
				// When several overloads match, the first one in getMethods order wins.
				for (Method m : beanInstance.getClass().getMethods()) {
					if (!m.getName().equals(actionName)) {
						continue;
					}
					Class<?>[] types = m.getParameterTypes();
					String[] typeNames = new String[types.length];
					for (int i = 0; i < types.length; i++) {
						typeNames[i] = types[i].getName();
					}
					if (Arrays.equals(typeNames, signature)) {
						method = m;
						break;
					}
				}
			}
			if (method == null) {
				method = beanInstance.getClass().getMethod(actionName, parameterClass);
			}
			// An exception thrown by the target method arrives as an InvocationTargetException,
			// which the catch below wraps again in MBeanException.
			return method.invoke(beanInstance, params);
		} catch (Exception e) {
			throw new MBeanException(e);
		}
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		String instanceName = beanInstance.getClass().getName();
		// The reported class name is this wrapper's own, while the description names the wrapped
		// class. No notifications are declared.
		return new MBeanInfo(getClass().getName(),
				"This MBean acts as a management facade for a "
						+ instanceName + " instance.",
				this.dAttributes,
				this.dConstructors,
				this.dOperations,
				new MBeanNotificationInfo[0]);
	}
}
