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
    private static Class[] toParameterTypes(Object[] args) {
        Class[] types = null;
        if (args != null) {
            types = new Class[args.length];
            for (int i = 0; i < types.length; i++) {
                if (args[i] != null) {
                    types[i] = args[i].getClass();
                }
                if (types[i] == Integer.class) {
                    types[i] = Integer.TYPE;
                }
                if (types[i] == Boolean.class) {
                    types[i] = Boolean.TYPE;
                }
                if (types[i] == Long.class) {
                    types[i] = Long.TYPE;
                }
            }
        }
        return types;
    }

    /**
     * Only methods declared on the runtime class itself, not inherited ones. Returns null on
     * failure.
     */
    public static Method[] getDeclaredMethods2(Object target) {
        Method[] methods = null;
        try {
            methods = target.getClass().getDeclaredMethods();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return methods;
    }

    /**
     * Uses whichever class the last loadClass stored. Returns null and logs if the field is not
     * found.
     */
    private static final Field findDeclaredField(String fieldName) {
        Field field = null;
        try {
            field = targetClass.getDeclaredField(fieldName);
            field.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return field;
    }

    /**
     * Looks only at the runtime class, so a superclass field yields null, indistinguishable from a
     * field holding null.
     */
    public static Object getFieldValue(Object target, String fieldName) {
        Object value = null;
        try {
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            value = field.get(target);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * A class that does not load gives null. If the field lookup fails, the null Field throws here
     * and the catch returns null.
     */
    public static synchronized Object getStaticFieldValue(String className,
                                                          String fieldName) {
        Object value = null;
        try {
            if (loadClass(className)) {
                value = findDeclaredField(fieldName).get(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Logs one line per public method of the object's class: modifiers, return type, name and
     * parameter types.
     */
    public static void dumpMethods(Object target) {
        for (Method method : target.getClass().getMethods()) {
            Log.d(Modifier.toString(method.getModifiers()) + " "
                    + method.getReturnType() + " " + method.getName()
                    + CursorUtils.describeParameterTypes(method.getParameterTypes()));
        }
    }

    public static Object invokeNoArg(Object target, String methodName) {
        return invokeMethod(target, methodName, null);
    }

    /**
     * setAccessible allows private methods. Any throwable, including checked reflection exceptions
     * and InvocationTargetException from the target, propagates unchanged through rethrow.
     */
    public static Object invokeMethodWithTypes(Object target,
                                               String methodName, Class[] parameterTypes,
                                               Object[] args) {
        try {
            Class clazz = target.getClass();
            Method method = null;
            try {
                method = clazz.getDeclaredMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException inherited) {
                // Not declared here: looked up on the superclass below.
            }
            if (method == null) {
                method = clazz.getSuperclass().getDeclaredMethod(
                        methodName, parameterTypes);
            }
            if (method == null) {
                throw new MethodNotSupportedException("方法没找到");
            }
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static Object invokeMethod(Object target,
                                      String methodName, Object... args) {
        return invokeMethodWithTypes(target, methodName,
                toParameterTypes(args), args);
    }

    public static Object invokeStaticNoArgs(String className,
                                            String methodName) {
        return invokeStaticMethod(className, methodName, null);
    }

    /**
     * Arguments come before types here, the reverse of invokeMethodWithTypes.
     */
    public static Object invokeStaticMethod(String className,
                                            String methodName, Object... args) {
        return invokeStaticMethodWithTypes(className, methodName,
                args, toParameterTypes(args));
    }

    public static Object invokeStaticMethodWithTypes(String className,
                                                     String methodName, Object[] args,
                                                     Class[] parameterTypes) {
        try {
            Class clazz = Class.forName(className);
            Method method = null;
            try {
                method = clazz.getDeclaredMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException inherited) {
                // Not declared here: looked up on the superclass below.
            }
            if (method == null) {
                method = clazz.getSuperclass().getDeclaredMethod(
                        methodName, parameterTypes);
            }
            if (method == null) {
                throw new MethodNotSupportedException("方法没找到");
            }
            method.setAccessible(true);
            // For a static method the receiver argument is ignored, so passing the Class object
            // has no effect.
            return method.invoke(clazz, args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * On failure targetClass keeps its previous value and false is returned.
     */
    private static boolean loadClass(String className) {
        boolean loaded = false;
        try {
            targetClass = Class.forName(className);
            if (targetClass != null) {
                loaded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loaded;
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
