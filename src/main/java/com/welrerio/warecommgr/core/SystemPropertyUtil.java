/*
 * Reads and writes Android system properties by looking up the android.os.SystemProperties class
 * and its get and set methods through reflection. Other failures are swallowed and yield an empty
 * string, the caller's default, or a silent no-op. Only IllegalArgumentException is rethrown to
 * the caller.
 */
package com.welrerio.warecommgr.core;

import java.lang.reflect.Method;

public class SystemPropertyUtil {

	/**
	 * get property by key use android.os.systemproperties which is a
	 * systemcall, returns an empty string if it cannot be read.
	 * @param desc key name of property
	 */
	public static String getProperty(String desc) {

		String ret = "";
		try {
			@SuppressWarnings("rawtypes")
			Class SystemProperties = Class.forName("android.os.SystemProperties");
			Method get = SystemProperties.getMethod("get", new Class[] { String.class });
			// get is static, so invoke ignores the receiver argument, here the Class object
			// itself.
			ret = (String) get.invoke(SystemProperties, new Object[] {desc });
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
			ret = "";
		}
		return ret;
	}

	public static void setProperty(String desc, String value) {

		try {

			@SuppressWarnings("rawtypes")
			Class SystemProperties = Class.forName("android.os.SystemProperties");
			Method get = SystemProperties.getMethod("set", new Class[] { String.class, String.class });
			get.invoke(SystemProperties, new Object[] { desc, value });
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {

		}
	}
	public static String getPropertyOrDefault(String desc, String defaultValue) {
		String str = defaultValue;
		try {
			@SuppressWarnings("rawtypes")
			Class SystemProperties = Class.forName("android.os.SystemProperties");

			// Uses the two-argument get, so SystemProperties itself returns defaultValue for an
			// unset key; the catch below covers failure to reach it at all.
			Method get = SystemProperties.getMethod("get", new Class[] { String.class,String.class });
			str = (String) get.invoke(SystemProperties, new Object[] {desc,defaultValue });
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
			str = defaultValue;
		}
		return str;
	}
}
