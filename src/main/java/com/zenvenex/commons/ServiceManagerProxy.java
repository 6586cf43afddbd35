/*
 * Reaches the hidden platform class android.os.ServiceManager by reflection, resolving its methods
 * once in a static initializer and calling getService through invokeStatic. The lookups run in
 * order, so a failure logs and leaves that field and every later one null while earlier ones stay
 * set. A null class or method makes getService return null instead of throwing.
 */
package com.zenvenex.commons;

import android.os.IBinder;

import java.lang.reflect.Method;

public final class ServiceManagerProxy {
	private static Method getServiceMethod;
	private static Method addServiceMethod;
	private static Method checkServiceMethod;
	private static Method listServicesMethod;
	private static Class serviceManagerClass;

	static {
		try {
			serviceManagerClass = Class.forName("android.os.ServiceManager");
			getServiceMethod = serviceManagerClass.getDeclaredMethod(
					"getService", new Class[] { String.class });
			addServiceMethod = serviceManagerClass.getDeclaredMethod(
					"addService", new Class[] { IBinder.class });
			checkServiceMethod = serviceManagerClass.getDeclaredMethod(
					"checkService", new Class[] { String.class });
			listServicesMethod = serviceManagerClass.getDeclaredMethod(
					"listServices", new Class[0]);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static IBinder getService(String name) {
		return (IBinder) invokeStatic(getServiceMethod,
				new Object[] { name });
	}

	/**
	 * A null method throws inside the try, so every failure is logged and returns null.
	 */
	private static Object invokeStatic(Method method,
			Object[] args) {
		Object result = null;
		try {
			// The receiver is null because the target methods are static; argument mismatches and
			// invocation errors are caught below.
			result = method.invoke(null, args);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}
}
