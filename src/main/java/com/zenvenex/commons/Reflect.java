package com.zenvenex.commons;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.http.MethodNotSupportedException;

/**
 * targetClass is shared state: loadClass writes it and findDeclaredField reads it, so
 * getStaticFieldValue is synchronized.
 */
public final class Reflect {
    public static Class targetClass;

    /**
     * Each argument's type is inferred; a null argument leaves its entry null. Boxed Integer,
     * Boolean and Long become primitives so that int/boolean/long signatures match. For example,
     * {5} gives {int.class} and {5, "a"} gives {int.class, String.class}. A null array gives null,
     * which reflection treats as no parameters.
     */
    private static Class[] toParameterTypes(Object[] paramArrayOfObject) {
        Class[] arrayOfClass = null;
        if (paramArrayOfObject != null) {
            arrayOfClass = new Class[paramArrayOfObject.length];
            for (int i = 0; i < arrayOfClass.length; i++) {
                if (paramArrayOfObject[i] != null) {
                    arrayOfClass[i] = paramArrayOfObject[i].getClass();
                }
                if (arrayOfClass[i] == Integer.class) {
                    arrayOfClass[i] = Integer.TYPE;
                }
                if (arrayOfClass[i] == Boolean.class) {
                    arrayOfClass[i] = Boolean.TYPE;
                }
                if (arrayOfClass[i] == Long.class) {
                    arrayOfClass[i] = Long.TYPE;
                }
            }
        }
        return arrayOfClass;
    }

    /**
     * Only methods declared on the runtime class itself, not inherited ones. Returns null on
     * failure.
     */
    public static Method[] getDeclaredMethods2(Object paramObject) {
        Method[] localObject = null;
        try {
            Method[] arrayOfMethod = paramObject.getClass()
                    .getDeclaredMethods();
            localObject = arrayOfMethod;
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        return localObject;
    }

    /**
     * Uses whichever class the last loadClass stored. Returns null and logs if the field is not
     * found.
     */
    private static final Field findDeclaredField(String paramString) {
        Field localField = null;
        try {
            localField = targetClass.getDeclaredField(paramString);
            localField.setAccessible(true);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        return localField;
    }

    /**
     * Looks only at the runtime class, so a superclass field yields null, indistinguishable from a
     * field holding null.
     */
    public static Object getFieldValue(Object paramObject, String paramString) {
        Object localObject = null;
        try {
            Field localField = paramObject.getClass().getDeclaredField(
                    paramString);
            localField.setAccessible(true);
            Object localObject2 = localField.get(paramObject);
            localObject = localObject2;
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        return localObject;
    }

    /**
     * A class that does not load gives null. If the field lookup fails, the null Field throws here
     * and the catch returns null.
     */
    public static synchronized Object getStaticFieldValue(String paramString1,
                                                          String paramString2) {
        Object localObject = null;
        try {
            if (loadClass(paramString1)) {
                localObject = findDeclaredField(paramString2).get(null);
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        return localObject;
    }

    /**
     * Logs one line per public method of the object's class: modifiers, return type, name and
     * parameter types.
     */
    public static void dumpMethods(Object paramObject) {
        for (Method localMethod : paramObject.getClass().getMethods()) {
            Log.d(Modifier.toString(localMethod.getModifiers()) + " "
                    + localMethod.getReturnType() + " " + localMethod.getName()
                    + CursorUtils.describeParameterTypes(localMethod.getParameterTypes()));
        }
    }

    public static Object invokeNoArg(Object paramObject, String paramString) {
        return invokeMethod(paramObject, paramString, null);
    }

    /**
     * setAccessible allows private methods. Any throwable, including checked reflection exceptions
     * and InvocationTargetException from the target, propagates unchanged through rethrow.
     */
    public static Object invokeMethodWithTypes(Object paramObject,
                                               String paramString, Class[] paramArrayOfClass,
                                               Object[] paramArrayOfObject) {
        try {
            Class localClass1 = paramObject.getClass();
            Method localMethod1 = null;
            try {
                localMethod1 = localClass1.getDeclaredMethod(paramString, paramArrayOfClass);
            } catch (NoSuchMethodException inherited) {
                // Not declared here: looked up on the superclass below.
            }
            Method localMethod2 = localMethod1;
            if (localMethod1 == null) {
                Class localClass2 = localClass1;
                localMethod2 = localClass2.getSuperclass().getDeclaredMethod(
                        paramString, paramArrayOfClass);
            }
            Method localMethod3 = localMethod2;
            if (localMethod2 == null) {
                throw new MethodNotSupportedException("方法没找到");
            }
            localMethod3.setAccessible(true);
            Object localObject2 = localMethod3.invoke(paramObject, paramArrayOfObject);
            return localObject2;
        } catch (Throwable localThrowable) {
            throw rethrow(localThrowable);
        }
    }

    public static Object invokeMethod(Object paramObject,
                                      String paramString, Object... paramArrayOfObject) {
        return invokeMethodWithTypes(paramObject, paramString,
                toParameterTypes(paramArrayOfObject), paramArrayOfObject);
    }

    public static Object invokeStaticNoArgs(String paramString1,
                                            String paramString2) {
        return invokeStaticMethod(paramString1, paramString2, null);
    }

    /**
     * Arguments come before types here, the reverse of invokeMethodWithTypes.
     */
    public static Object invokeStaticMethod(String paramString1,
                                            String paramString2, Object... paramArrayOfObject) {
        return invokeStaticMethodWithTypes(paramString1, paramString2,
                paramArrayOfObject, toParameterTypes(paramArrayOfObject));
    }

    public static Object invokeStaticMethodWithTypes(String paramString1,
                                                     String paramString2, Object[] paramArrayOfObject,
                                                     Class[] paramArrayOfClass) {
        try {
            Class localClass1 = Class.forName(paramString1);
            Method localMethod1 = null;
            try {
                localMethod1 = localClass1.getDeclaredMethod(paramString2, paramArrayOfClass);
            } catch (NoSuchMethodException inherited) {
                // Not declared here: looked up on the superclass below.
            }
            Method localMethod2 = localMethod1;
            if (localMethod1 == null) {
                Class localClass2 = localClass1;
                localMethod2 = localClass2.getSuperclass().getDeclaredMethod(
                        paramString2, paramArrayOfClass);
            }
            Method localMethod3 = localMethod2;
            if (localMethod2 == null) {
                throw new MethodNotSupportedException("方法没找到");
            }
            localMethod3.setAccessible(true);
            // For a static method the receiver argument is ignored, so passing the Class object
            // has no effect.
            Object localObject2 = localMethod3.invoke(localClass1,
                    paramArrayOfObject);
            return localObject2;
        } catch (Throwable localThrowable) {
            throw rethrow(localThrowable);
        }
    }

    /**
     * On failure targetClass keeps its previous value and false is returned.
     */
    private static boolean loadClass(String paramString) {
        boolean bool = false;
        try {
            targetClass = Class.forName(paramString);
            if (targetClass != null) {
                bool = true;
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        return bool;
    }

    /**
     * Rethrows any throwable, checked ones included, without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown without wrapping. The
        // RuntimeException return type lets callers write "throw rethrow(t)".
        throw (T) thrown;
    }
}
