// Stand-in for the Xposed framework's API, used to build and run the module on a plain JVM
// under Robolectric.
package de.robv.android.xposed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/** Reflection helpers used by the module. */
public final class XposedHelpers {
    private XposedHelpers() {
    }

    /**
     * Hooks the method declared by clazz itself with the given parameter types. The last element
     * of parameterTypesAndCallback is the callback; the others are Class objects or class names,
     * resolved with the class loader of clazz. A missing method throws NoSuchMethodError.
     */
    public static XC_MethodHook.Unhook findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
        int count = parameterTypesAndCallback.length;
        if (count == 0 || !(parameterTypesAndCallback[count - 1] instanceof XC_MethodHook)) {
            throw new IllegalArgumentException("No callback defined");
        }
        XC_MethodHook callback = (XC_MethodHook) parameterTypesAndCallback[count - 1];
        Class<?>[] parameterTypes = new Class<?>[count - 1];
        for (int i = 0; i < count - 1; i++) {
            Object type = parameterTypesAndCallback[i];
            if (type instanceof Class) {
                parameterTypes[i] = (Class<?>) type;
            } else if (type instanceof String) {
                parameterTypes[i] = loadClass((String) type, clazz.getClassLoader());
            } else {
                throw new IllegalArgumentException("Parameter type must be a Class or a class name: " + type);
            }
        }
        Method method;
        try {
            method = clazz.getDeclaredMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName + Arrays.toString(parameterTypes));
        }
        return XposedBridge.hookMethod(method, callback);
    }

    /** As above, with the class found by name in the given class loader. */
    public static XC_MethodHook.Unhook findAndHookMethod(String className, ClassLoader classLoader, String methodName, Object... parameterTypesAndCallback) {
        return findAndHookMethod(loadClass(className, classLoader), methodName, parameterTypesAndCallback);
    }

    /**
     * Calls the first method of that name whose parameters accept the arguments, searching the
     * class of obj and then its superclasses. An exception thrown by the method is rethrown as is
     * when unchecked, and wrapped in an UndeclaredThrowableException when checked.
     */
    public static Object callMethod(Object obj, String methodName, Object... args) {
        if (args == null) {
            args = new Object[0];
        }
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // Takes the first declared match in whatever order getDeclaredMethods gives, with
                // no ranking; the framework picks the best match among all candidates, so
                // overloads taking related types can resolve differently here.
                if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                    method.trySetAccessible();
                    try {
                        return method.invoke(obj, args);
                    } catch (IllegalAccessException e) {
                        throw new IllegalAccessError(e.getMessage());
                    } catch (InvocationTargetException e) {
                        // An unchecked exception from the called method escapes as is here, while
                        // the framework wraps any exception thrown by the invoked method in its
                        // InvocationTargetError.
                        throw XposedBridge.unchecked(e.getCause());
                    }
                }
            }
        }
        throw new NoSuchMethodError(obj.getClass().getName() + "#" + methodName + " accepting " + args.length + " argument(s)");
    }

    public static Object getObjectField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static boolean getBooleanField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).getBoolean(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void setBooleanField(Object obj, String fieldName, boolean value) {
        try {
            findField(obj.getClass(), fieldName).setBoolean(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static int getIntField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).getInt(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void setIntField(Object obj, String fieldName, int value) {
        try {
            findField(obj.getClass(), fieldName).setInt(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    private static Class<?> loadClass(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            // Wraps the lookup failure in a RuntimeException, where the framework's own class
            // lookup throws its ClassNotFoundError instead.
            throw new RuntimeException(e);
        }
    }

    private static Field findField(Class<?> clazz, String fieldName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.trySetAccessible();
                return field;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new NoSuchFieldError(clazz.getName() + "#" + fieldName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (args[i] == null) {
                if (type.isPrimitive()) {
                    return false;
                }
            } else if (!box(type).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == char.class) {
            return Character.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        return Short.class;
    }
}
