// Stand-in for the Xposed framework's API, used to build and run the module on a plain JVM
// under Robolectric.
package de.robv.android.xposed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers hooks and plays the framework's part. Nothing on a JVM intercepts a call, so a
 * hooked member runs its callbacks only when called through {@link #callHooked}.
 */
public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new HashMap<>();
    /** The member whose original callHooked is running on this thread, until that original begins. */
    private static final ThreadLocal<Member> ORIGINAL = new ThreadLocal<>();

    private XposedBridge() {
    }

    public static void log(String text) {
        System.out.println("Xposed: " + text);
    }

    /** Adds the callback to the member (a Method or Constructor); adding it twice has no effect. */
    public static XC_MethodHook.Unhook hookMethod(Member hookMethod, XC_MethodHook callback) {
        if (!(hookMethod instanceof Method) && !(hookMethod instanceof Constructor)) {
            throw new IllegalArgumentException("Only methods and constructors can be hooked: " + hookMethod);
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }
        synchronized (HOOKS) {
            List<XC_MethodHook> callbacks = HOOKS.computeIfAbsent(hookMethod, m -> new ArrayList<>());
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
        return callback.new Unhook(hookMethod);
    }

    /** Hooks every method of that name declared by the class itself. */
    public static Set<XC_MethodHook.Unhook> hookAllMethods(Class<?> hookClass, String methodName, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> unhooks = new LinkedHashSet<>();
        for (Method method : hookClass.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                unhooks.add(hookMethod(method, callback));
            }
        }
        return unhooks;
    }

    /** Hooks every constructor declared by the class. */
    public static Set<XC_MethodHook.Unhook> hookAllConstructors(Class<?> hookClass, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> unhooks = new LinkedHashSet<>();
        for (Constructor<?> constructor : hookClass.getDeclaredConstructors()) {
            unhooks.add(hookMethod(constructor, callback));
        }
        return unhooks;
    }

    static void unhookMethod(Member hookMethod, XC_MethodHook callback) {
        synchronized (HOOKS) {
            List<XC_MethodHook> callbacks = HOOKS.get(hookMethod);
            if (callbacks != null) {
                callbacks.remove(callback);
                if (callbacks.isEmpty()) {
                    HOOKS.remove(hookMethod);
                }
            }
        }
    }

    /** Removes every hook, so that tests start from a clean state. */
    public static void unhookAll() {
        synchronized (HOOKS) {
            HOOKS.clear();
        }
    }

    /**
     * Calls the member directly, without its callbacks. For a constructor a new instance is made
     * and thisObject is ignored.
     *
     * <p>The callers in this tree (e.g. HookHelper.callOriginal, WhatsappMarkAsReadHook.addActions)
     * neither catch nor declare checked exceptions, so this form declares none: an exception
     * thrown by the member is rethrown as is when unchecked, and wrapped in an
     * UndeclaredThrowableException when checked.
     */
    public static Object invokeOriginalMethod(Member method, Object thisObject, Object[] args)
            throws NullPointerException, IllegalArgumentException {
        try {
            return invoke(method, thisObject, args);
        } catch (InvocationTargetException e) {
            throw unchecked(e.getCause());
        }
    }

    /** Throws an Error as is; returns a RuntimeException as is, or a checked one wrapped. */
    static RuntimeException unchecked(Throwable cause) {
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return cause instanceof RuntimeException ? (RuntimeException) cause : new UndeclaredThrowableException(cause);
    }

    /**
     * The framework's part: calls a member as hooked code would when the framework intercepts
     * the call. The before-callbacks run in registration order; if one sets a result or
     * throwable, the original and the later before-callbacks are skipped. Otherwise the original
     * runs (a Method is invoked on thisObject, a Constructor makes a new instance, which becomes
     * param.thisObject; a constructor's result is null). Then the after-callbacks of the
     * before-callbacks that ran are run in reverse order. An exception thrown by a callback is
     * logged and ignored, keeping the result or throwable as it was before that callback.
     *
     * @return the result of the call; for a constructor, the new instance (null if skipped)
     * @throws Throwable the throwable of the call, as thrown by the original or set by a callback
     */
    public static Object callHooked(Member member, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> callbacks;
        synchronized (HOOKS) {
            List<XC_MethodHook> registered = HOOKS.get(member);
            callbacks = registered == null ? new ArrayList<>() : new ArrayList<>(registered);
        }
        boolean isConstructor = member instanceof Constructor;
        if (isConstructor) {
            // A constructor calls its superclass's: the hooks of the superclass constructor with
            // the same parameter types run inside this one's, as they do on a device.
            Class<?>[] types = ((Constructor<?>) member).getParameterTypes();
            for (Class<?> c = member.getDeclaringClass().getSuperclass(); c != null; c = c.getSuperclass()) {
                try {
                    synchronized (HOOKS) {
                        callbacks.addAll(HOOKS.getOrDefault(c.getDeclaredConstructor(types), new ArrayList<>()));
                    }
                } catch (NoSuchMethodException e) {
                    break;
                }
            }
        }

        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = member;
        param.thisObject = thisObject;
        param.args = args;

        int ran = 0;
        while (ran < callbacks.size() && !param.returnEarly) {
            XC_MethodHook callback = callbacks.get(ran++);
            try {
                callback.beforeHookedMethod(param);
            } catch (Throwable t) {
                logCallbackError(t);
                param.setResult(null);
                param.returnEarly = false;
            }
        }

        if (!param.returnEarly) {
            try {
                Object result = invoke(member, param.thisObject, param.args);
                if (isConstructor) {
                    param.thisObject = result;
                    result = null;
                }
                param.setResult(result);
            } catch (InvocationTargetException e) {
                param.setThrowable(e.getCause());
            }
        }

        for (int i = ran - 1; i >= 0; i--) {
            Object lastResult = param.getResult();
            Throwable lastThrowable = param.getThrowable();
            try {
                callbacks.get(i).afterHookedMethod(param);
            } catch (Throwable t) {
                logCallbackError(t);
                if (lastThrowable == null) {
                    param.setResult(lastResult);
                } else {
                    param.setThrowable(lastThrowable);
                }
            }
        }

        if (param.hasThrowable()) {
            throw param.getThrowable();
        }
        return isConstructor ? param.thisObject : param.getResult();
    }

    /**
     * For a host stand-in's method that is hooked and also called by code that callHooked does not
     * cover (the module itself, or the host's own methods): on a device the framework runs the
     * hooks whoever calls. Such a method starts with
     * {@code if (XposedBridge.runHooks(Its.class, "name", this, args...)) return;}. Called directly,
     * this runs the method through callHooked and answers true; when callHooked runs it as the
     * original, it answers false and the method does its own work.
     */
    public static boolean runHooks(Class<?> declaringClass, String methodName, Object thisObject, Object... args) {
        Method method = null;
        for (Method m : declaringClass.getDeclaredMethods()) {
            if (m.getName().equals(methodName) && m.getParameterTypes().length == args.length) {
                method = m;
            }
        }
        if (method == null) {
            throw new NoSuchMethodError(declaringClass.getName() + "#" + methodName);
        }
        if (method.equals(ORIGINAL.get())) {
            ORIGINAL.remove();
            return false;
        }
        try {
            callHooked(method, thisObject, args);
        } catch (Throwable t) {
            throw unchecked(t);
        }
        return true;
    }

    private static Object invoke(Member member, Object thisObject, Object[] args) throws InvocationTargetException {
        Member outer = ORIGINAL.get();
        ORIGINAL.set(member);
        try {
            if (member instanceof Method) {
                Method method = (Method) member;
                method.trySetAccessible();
                return method.invoke(thisObject, args);
            }
            if (member instanceof Constructor) {
                Constructor<?> constructor = (Constructor<?>) member;
                constructor.trySetAccessible();
                return constructor.newInstance(args);
            }
            throw new IllegalArgumentException("Not a method or constructor: " + member);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        } catch (InstantiationException e) {
            throw new InstantiationError(e.getMessage());
        } finally {
            ORIGINAL.set(outer);
        }
    }

    private static void logCallbackError(Throwable t) {
        log("Error in hook callback, ignored:");
        t.printStackTrace(System.out);
    }
}
