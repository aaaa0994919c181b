package com.Dorvadex.Xposed.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An assortment of reflection utils
 */
@SuppressWarnings("unchecked")
public class ReflectUtils
{
	/**
	 * Holds one class loader per package name for the life of the process, and entries are never
	 * evicted.
	 */
	private static Hashtable<String, ClassLoader> classLoaderCache = new Hashtable<String, ClassLoader>();

	public static Intent getIntentFromPendingIntent(PendingIntent pendingIntent) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		// getIntent is not public on PendingIntent, so it is reached through reflection.
		Method methodGetIntent = PendingIntent.class.getDeclaredMethod("getIntent");
		methodGetIntent.setAccessible(true);
		return (Intent) methodGetIntent.invoke(pendingIntent);
	}
	
	/**
	 * Gets a class loader for a package, cached per package name
	 * @throws PackageManager.NameNotFoundException 
	 */
	public static ClassLoader getPackageClassLoader(Context context, String packageName, String tag) throws PackageManager.NameNotFoundException
	{
		ClassLoader result = null;

		if (classLoaderCache.containsKey(packageName)) result = classLoaderCache.get(packageName);
		else
		{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
			// The parent is the system loader's parent, so the package's classes load from its own
			// APK instead of resolving through this module's loader.
			result = new PathClassLoader(ai.sourceDir, ClassLoader.getSystemClassLoader().getParent());
			classLoaderCache.put(packageName, result);
		}
		
		return result;
	}
	
	/**
	 * Gets a field value using reflection
	 * @param instance The instance from which the value should be fetched
	 * @param fieldName Field name whose value should be fetched
	 * @return The value of the specified field
	 */
	public static Object getFieldValue(Object instance, String fieldName, String tag)
	{
		Object value = null;
		
		// First try to use Xposed to get the value from the object.
		try
		{ value = XposedHelpers.getObjectField(instance, fieldName); }
		catch (Throwable e) { new Logger(tag).logException("Error getting field " + fieldName + " using Xposed", e); }
		
		// A null from Xposed may be a genuine null field value, and in that case plain reflection
		// is tried anyway.
		if (value == null)
		{
			// Xposed failed to get the value of the specified field, let's fall back
			// to regular reflection
			try
			{
				// The lookup ignores case and walks superclasses, so it can find a field that
				// Xposed's exact-name lookup missed.
				Field field = findField(instance.getClass(), fieldName);
	
				if (field != null)
				{
					boolean fieldMode = field.isAccessible();
					field.setAccessible(true);
					// Test to see whether static or not.
					if (Modifier.isStatic(field.getModifiers())) value = field.get(null);
					else value = field.get(instance);
					// Puts back the accessibility flag the field had before.
					field.setAccessible(fieldMode);
				}
			}
			catch (Throwable e)
			{
				new Logger(tag).logException("Error getting field " + fieldName, e);
				value = null;
			}
		}
		
		return value;
	}

	/**
	 * Describes an intent's action, data, component and extras
	 */
	public static String intentToString(Intent intent, String extrasTag, boolean escape)
	{
		StringBuilder sb = new StringBuilder(extrasTag + "\r\n");

		sb.append("Intent action: " + intent.getAction() + "\r\n");
		sb.append("Intent data: " + intent.getData() + "\r\n");
		sb.append("Intent component: " + intent.getComponent() + "\r\n");
		appendBundle(intent.getExtras(), "extras", sb);

		// When escaping, CR and LF become the literal text "\r" and "\n", which keeps a multi-line
		// dump on a single log line.
		return escape ? sb.toString().replace("\r", "\\r").replace("\n", "\\n") : sb.toString();
	}
	
	/**
	 * Finds the name of a field in a class (or the object that the instance is of)
	 * based on its type.
	 * @param clazz - Class of the object being reflected
	 * @param fieldType - Field type being searched (Example - Intent.class, String.class, etc...)
	 * @return null if no field was found, otherwise name of field otherwise
	 */
	public static String findFieldNameByType(Class<?> clazz, Class<?> fieldType)
	{
		String name = null;
		
		// Returns the first field of exactly that type, searching the class itself before its
		// superclasses. Subtypes are not matched.
		while (clazz != null && name == null)
		{
			for (Field field: clazz.getDeclaredFields())
			{
				Class<?> type = field.getType();
				if (type.equals(fieldType))
				{
					name = field.getName();
					break;
				}
			}
			
			// Go up one level
			clazz = clazz.getSuperclass();
		}
		
		return name;
	}
	
	public static String exceptionToString(Throwable tr)
	{ return exceptionToString(tr, true); }

	public static String exceptionToString(Throwable tr, boolean escape)
	{
		String result = "";
		
		if (tr != null)
		{
			result = "Exception message: " + tr.getMessage();
			result += "\r\n\r\n Stack trace:";
			// The stack trace is built unescaped here, so the whole result, causes included, is
			// escaped only once at the end.
			result += stackTraceToString(tr.getStackTrace(), false);
			if (tr.getCause() != null)
			{
				result += "\r\n\r\nInner exception:\r\n";
				// Walks the cause chain recursively, so a cyclic chain would not terminate.
				result += exceptionToString(tr.getCause(), escape);
			}
			if (escape) result = result.replace("\r", "\\r").replace("\n", "\\n");
		}
		
		return result;
	}
	
	public static String modifiersToString(Member member)
	{
		int modifiers = member.getModifiers();

		StringBuilder sb = new StringBuilder();
		// Package-private members append no access word, so the result may start with " static".
		if (Modifier.isPrivate(modifiers)) sb.append("private");
		else if (Modifier.isProtected(modifiers)) sb.append("protected");
		else if (Modifier.isPublic(modifiers)) sb.append("public");

		if (Modifier.isStatic(modifiers)) sb.append(" static");
		if (Modifier.isNative(modifiers)) sb.append(" native");

		return sb.toString();
	}
	
	public static String stackTraceToString(StackTraceElement[] trace, boolean escape)
	{
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < trace.length; i++)
		{
			if (i > 0) sb.append("\r\n");
			sb.append(trace[i].toString());
		}
		
		return escape ? sb.toString().replace("\r", "\\r").replace("\n", "\\n") : sb.toString();
	}
	
	/**
	 * Finds a field inside the complete class hierarchy, ignoring case of the name
	 */
	public static Field findField(Class<? extends Object> clazz, String fieldName)
	{
		Field fieldFound = null;
		
		// Stops at the first class in the hierarchy that declares a name matching
		// case-insensitively.
		while (clazz != null)
		{
			for (Field field : clazz.getDeclaredFields())
			{
				if (!field.getName().equalsIgnoreCase(fieldName)) continue;
				else
				{
					fieldFound = field;
					break;
				}
			}
			
			if (fieldFound != null) break;
			else clazz = clazz.getSuperclass();
		}
		
		return fieldFound;
	}
	
	public static Method findMethod(Class<?> clazz, String methodName, Class<?>...parameterTypes)
	{
		Method methodFound = null;
		// Checks only the class's own declared methods. Any failure yields null.
		try { methodFound = clazz.getDeclaredMethod(methodName, parameterTypes); } catch (Throwable e) { }
		return methodFound;
	}

	/**
	 * Get all classes of a package
	 * @param appInfo The package of which classes should be retrieved
	 * @param classLoader Class loader to be used for loading the classes
	 * @param tag The tag for error log
	 * @return A list of discovered classes
	 */
	public static ArrayList<Class<?>> getPackageClasses(ApplicationInfo appInfo, ClassLoader classLoader, String tag)
	{
		ArrayList<Class<?>> classes = new ArrayList<Class<?>>();

		if (appInfo != null && classLoader != null)
		{
			try
			{
				String apk = appInfo.sourceDir;
				// Reads class names straight from the APK's dex file and loads each one with the
				// given loader.
				DexFile dex = new DexFile(apk);
				try
				{
					Enumeration<String> classNames = dex.entries();
					while (classNames.hasMoreElements())
					{
						String classname = classNames.nextElement();
						try
						{
							classes.add(classLoader.loadClass(classname));
						}
						catch (Throwable e) { }
					}
				}
				finally { dex.close(); }
			}
			catch (Throwable e) { new Logger(tag).logException("getPackageClasses - Error getting classes of " + appInfo.packageName, e); }
		}

		return classes;
	}
	
	public static void appendBundle(Bundle bundle, String bundleName, StringBuilder sb)
	{
		if (!TextUtils.isEmpty(bundleName)) sb.append(bundleName);
		
		// Without a name the output reads "Null bundle", and with one it reads "name: Null
		// bundle".
		if (bundle == null) sb.append(TextUtils.isEmpty(bundleName) ? "Null bundle" : ": Null bundle");
		else
		{
			Hashtable<String, Bundle> bundles = new Hashtable<String, Bundle>();
			boolean first = true;

			for (String key : bundle.keySet())
			{
				Object valueObj;
				String value;

				// A value that throws on read is written as a failure message instead of aborting
				// the dump.
				try { valueObj = bundle.get(key); }
				catch (Throwable t) { valueObj = "Failed extracting key " + key; }
				
				// If this is a sub bundle, let's add it to the bundles table
				// so that appendBundle is called on it later. Otherwise we will
				// just add it to the string builder
				if (valueObj != null && valueObj instanceof Bundle)
				{ bundles.put(key, (Bundle) valueObj); }
				else
				{
					// Together with the leading CRLF below, every entry after the first is set off
					// by a blank line.
					if (!first) sb.append("\r\n");
					first = false;
	
					value = valueObj == null ? "NULL" : valueObj.toString();
					sb.append("\r\n" + key + " = " + value);
				}
			}
			
			// Nested bundles come after all plain entries, each with its own header, in hash-table
			// order.
			for (String bKey : bundles.keySet())
			{
				appendBundle(bundles.get(bKey), "\r\n\r\n[Bundle] " + bKey, sb);
			}
		}
	}

	public static boolean hasMethod(Class<?> clazz, String methodName)
	{
		return findMethods(clazz, methodName).size() > 0;
	}

	/**
	 * Collects overloads and overrides from the whole superclass chain, and returns an empty list
	 * rather than null on failure.
	 */
	public static ArrayList<Method> findMethods(Class<?> clazz, String methodName)
	{
		ArrayList<Method> methodsFound = null;
		try
		{
			methodsFound = new ArrayList<Method>();
			while (clazz != null)
			{
				for (Method method : clazz.getDeclaredMethods())
				{
					if (method.getName().equals(methodName)) methodsFound.add(method);
				}

				// Up we go...
				clazz = clazz.getSuperclass();
			}
		}
		catch (Throwable e) { methodsFound = new ArrayList<Method>(); }
		return methodsFound;
	}
}
