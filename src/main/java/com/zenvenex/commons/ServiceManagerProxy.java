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
		} catch (Throwable localThrowable) {
			localThrowable.printStackTrace();
		}
	}

	/**
	 * Null when the lookup method is unavailable, when invocation fails, or when the service is
	 * absent.
	 */
	public static IBinder getService(String paramString) {
		return (IBinder) invokeStatic(getServiceMethod,
				new Object[] { paramString });
	}

	/**
	 * A null paramMethod throws inside the try, so every failure is logged and returns null.
	 */
	private static Object invokeStatic(Method paramMethod,
			Object[] paramArrayOfObject) {
		Object localObject = null;
		try {
			Object localObject2 = paramMethod.invoke(null, paramArrayOfObject);
			localObject = localObject2;
		} catch (Throwable localThrowable) {
			localThrowable.printStackTrace();
		}
		return localObject;
	}
}
