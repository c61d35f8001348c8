package com.evririo.android.library.log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class Logger {

    /**
     * Default log tag
     */
    private static final String DEFAULT_TAG = "LOGGER";

    /**
     * stores log levels
     */
    private static Integer logLevel = null;

    /**
     * stores the depth to print appropriate method & class names
     */
    private static int depth = 5;

    /**
     * logs the name of current method & class
     */
    public static void logCall() {
	int tempDepth = Logger.depth;
	Logger.depth = 4;
	d("<----------- CALLED! -----------");
	Logger.depth = tempDepth;
    }

    /**
     * logs given object with "verbose" level
     * 
     * @param obj
     *            output
     */
    public static void t(Object obj) {
	t(DEFAULT_TAG, obj);
    }

    /**
     * logs given object with "verbose" level
     * 
     * @param tag
     *            log tag
     * @param obj
     *            output
     */
    public static void t(Object tag, Object obj) {
	if (getLogLevel() >= 5) {
	    callLogger("v", toString(tag), toString(obj));
	}
    }

    /**
     * logs given object with "debug" level
     * 
     * @param obj
     *            output
     */
    public static void d(Object obj) {
	d(DEFAULT_TAG, obj);
    }

    /**
     * logs given object with "debug" level
     * 
     * @param tag
     *            log tag
     * @param obj
     *            output
     */
    public static void d(Object tag, Object obj) {
	if (getLogLevel() >= 4) {
	    callLogger("d", toString(tag), toString(obj));
	}
    }

    /**
     * logs given object with "info" level
     * 
     * @param obj
     *            output
     */
    public static void i(Object obj) {
	i(DEFAULT_TAG, obj);
    }

    /**
     * logs given object with "info" level
     * 
     * @param tag
     *            log tag
     * @param obj
     *            output
     */
    public static void i(Object tag, Object obj) {
	if (getLogLevel() >= 3) {
	    callLogger("i", toString(tag), toString(obj));
	}
    }

    /**
     * logs given object with "warning" level
     * 
     * @param obj
     *            output
     */
    public static void w(Object obj) {
	w(DEFAULT_TAG, obj);
    }

    /**
     * logs given object with "warning" level
     * 
     * @param tag
     *            log tag
     * @param obj
     *            output
     */
    public static void w(Object tag, Object obj) {
	if (getLogLevel() >= 2) {
	    callLogger("w", toString(tag), toString(obj));
	}
    }

    /**
     * logs given object with "error" level
     * 
     * @param obj
     *            output
     */
    public static void e(Object obj) {
	e(DEFAULT_TAG, obj);
    }

    /**
     * logs given object with "error" level
     * 
     * @param tag
     *            log tag
     * @param obj
     *            output
     */
    public static void e(Object tag, Object obj) {
	if (getLogLevel() >= 1) {
	    callLogger("e", toString(tag), toString(obj));
	}
    }

    /**
     * logs given object with "error" level
     * 
     * @param obj
     *            output
     */
    public static void e(Object obj, Throwable t) {
	if (getLogLevel() >= 1) {
	    e(DEFAULT_TAG, obj, t);
	}
    }

    /**
     * logs given object with "error" level
     * 
     * @param obj
     *            output
     */
    public static void e(Object tag, Object obj, Throwable t) {
	if (getLogLevel() >= 2) {
	    t.printStackTrace();
	}
	if (getLogLevel() >= 1) {
	    e(tag, obj);
	}
    }

    /**
     * validates null object for logging
     * 
     * @param obj
     *            output
     */
    private static String toString(Object obj) {
	String s = "";
	if (obj != null) {
	    s = obj.toString();
	}
	return s;
    }

    /**
     * prints <code>jsonString</code> in beautiful JSON form
     * 
     * @param jsonString
     *            Json form string to print
     */
    public static void logJson(String jsonString) {
	try {
	    JSONObject json = new JSONObject(jsonString);
	    if (getLogLevel() >= 3) {
		callLogger("i", "", json.toString(2));
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
    }

    /**
     * runs {@code android.util.Log} methods
     * 
     * @param tag
     *            Log tag
     * @param msg
     *            Output
     * @param type
     *            Log output type
     */
    private static void callLogger(String type, String tag, String msg) {
	if (null == msg) {
	    msg = "";
	}

	try {

	    String trace = getTrace(Thread.currentThread().getStackTrace());
	    if (trace.startsWith("Logger|")) {
		trace = "";
	    }

	    if (msg.length() > 3000) {
		Class<?> c = Class.forName("android.util.Log");
		Method m = c.getMethod(type, String.class, String.class);
		m.invoke(null, tag, trace + msg.substring(0, 3000));
		callLogger(type, tag, msg.substring(3000));
	    } else {
		Class<?> c = Class.forName("android.util.Log");
		Method m = c.getMethod(type, String.class, String.class);
		m.invoke(null, tag, trace + msg);
	    }
	} catch (ClassNotFoundException e) {
	    e.printStackTrace();
	} catch (IllegalArgumentException e) {
	    e.printStackTrace();
	} catch (SecurityException e) {
	    e.printStackTrace();
	} catch (IllegalAccessException e) {
	    e.printStackTrace();
	} catch (InvocationTargetException e) {
	    e.printStackTrace();
	} catch (NoSuchMethodException e) {
	    e.printStackTrace();
	}
    }

    /**
     * get details of stack trace
     * 
     * @param ste
     *            stack trace elements
     * @return trace info
     */
    public static String getTrace(StackTraceElement[] ste) {
	String className = getClassName(ste);
	String methodName = getMethodName(ste);
	int lineNumber = getLineNumber(ste);

	return className + "|" + methodName + "|" + lineNumber + "|";
    }

    /**
     * returns the fully qualified class name
     */
    public static String getClassPackage(StackTraceElement[] ste) {
	return ste[depth].getClassName();
    }

    /**
     * returns class name
     */
    public static String getClassName(StackTraceElement[] ste) {
	String className = ste[depth].getClassName();
	String[] temp = className.split("\\.");

	return temp[temp.length - 1];
    }

    /**
     * returns method name
     */
    public static String getMethodName(StackTraceElement[] ste) {
	return ste[depth].getMethodName();
    }

    /**
     * returns line number
     */
    public static int getLineNumber(StackTraceElement[] ste) {
	return ste[depth].getLineNumber();
    }

    /**
     * getter for LogLevel
     * 
     * @return current LogLevel
     */
    public static Integer getLogLevel() {
	if (Logger.logLevel == null) {
	    Logger.logLevel = 1;
	}
	return Logger.logLevel;
    }
}
