/*
 * Reads and writes object properties through getter and setter methods found by reflection. A
 * property name is first resolved to a Field by searching the class and then each superclass. The
 * field name is then turned into a getter or setter name, and that method is looked up the same
 * way, with the field's type as the setter's single parameter. Lookups that fail yield null
 * instead of throwing, and reflective errors are mostly caught and only logged, so callers see
 * null values or skipped writes. The array builders return arrays indexed like the input property
 * names, with null where no method was found.
 */
package com.evririo.android.library.reflection;

import com.evririo.android.library.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("rawtypes")
public class ReflectionUtil
{
/**
 * Selectors for getAccessorMethodName; any other value gives an empty method name.
 */
public static final int	ACCESSOR_METHOD_GETTER	= 0;
public static final int	ACCESSOR_METHOD_SETTER	= 1;


public static Object getPropertyValue(Field field, Object obj)
{
	return getPropertyValue(field.getName(), obj);
}


public static Object getPropertyValue(String propertyName, Object obj)
{
	Object value = null;
	try
	{
		// A missing field gives null here, and the accessor-name call then throws a
		// NullPointerException, caught below as a RuntimeException, so the result is null.
		Field field = getDeclaredField(propertyName, obj.getClass());
		// Passing null as the parameter class looks up a method with no arguments.
		Method getter = getDeclaredMethod(getAccessorMethodName(field, ACCESSOR_METHOD_GETTER), obj.getClass(), null);
		value = getter.invoke(obj);
	}
	catch (SecurityException e)
	{
		Logger.e(e.getMessage());
	}
	catch (IllegalArgumentException e)
	{
		Logger.e(e.getMessage());
	}
	catch (IllegalAccessException e)
	{
		Logger.e(e.getMessage());
	}
	catch (InvocationTargetException e)
	{
		Logger.e(e.getMessage());
	}
	catch (RuntimeException e)
	{
		Logger.e(e.getMessage());
	}
	return value;
}


public static void setPropertyValue(Field field, Object obj, Object value)
{
	setPropertyValue(field.getName(), obj, value);
}


public static void setPropertyValue(String propertyName, Object obj, Object value)
{
	try
	{
		Field field = getDeclaredField(propertyName, obj.getClass());
		// The setter must take exactly the field's declared type, so for an int field a setter
		// taking Integer is not found and the write is skipped with a logged error.
		Method setter = getDeclaredMethod(getAccessorMethodName(field, ACCESSOR_METHOD_SETTER), obj.getClass(), field.getType());
		setter.invoke(obj, value);
	}
	catch (SecurityException e)
	{
		Logger.e(e.getMessage());
	}
	catch (IllegalArgumentException e)
	{
		Logger.e(e.getMessage());
	}
	catch (IllegalAccessException e)
	{
		Logger.e(e.getMessage());
	}
	catch (InvocationTargetException e)
	{
		Logger.e(e.getMessage());
	}
	catch (RuntimeException e)
	{
		Logger.e(e.getMessage());
	}
}


public static String getAccessorMethodName(Field field, int methodType)
{
	String methodName = "";
	String firstChar = field.getName().substring(0, 1);
	if (methodType == ACCESSOR_METHOD_GETTER)
	{
		// The simple name is compared ignoring case, so both boolean and Boolean fields get an
		// "is" prefix; "active" becomes "isActive" while a String field "name" becomes "getName".
		if (field.getType().getSimpleName().equalsIgnoreCase("boolean"))
		{
			methodName = "is" + "" + field.getName().replaceFirst(firstChar, firstChar.toUpperCase());
		}
		else
		{
			methodName = "get" + "" + field.getName().replaceFirst(firstChar, firstChar.toUpperCase());
		}
	}
	else
	{
		if (methodType == ACCESSOR_METHOD_SETTER)
		{
			// For example a field "name" gives "setName".
			methodName = "set" + "" + field.getName().replaceFirst(firstChar, firstChar.toUpperCase());
		}
	}
	return methodName;
}


public static String getFieldType(String propertyName, Class obj)
{
	String fieldType = null;
	try
	{
		Field field = getDeclaredField(propertyName, obj);
		// Only the simple name is returned, such as "String" or "int"; an unknown property gives
		// null through the caught NullPointerException.
		fieldType = field.getType().getSimpleName();
	}
	catch (SecurityException e)
	{
		Logger.e(e.getMessage());
	}
	catch (RuntimeException e)
	{
		Logger.e(e.getMessage());
	}
	return fieldType;
}


/**
 * Exceptions from the call are caught and logged. A null setter is not caught.
 */
public static void invokeSetter(Method setter, Object obj, Object value)
{
	try
	{
		setter.invoke(obj, value);
	}
	catch (SecurityException e)
	{
		Logger.e(e.getMessage());
	}
	catch (IllegalArgumentException e)
	{
		Logger.e(e.getMessage());
	}
	catch (IllegalAccessException e)
	{
		Logger.e(e.getMessage());
	}
	catch (InvocationTargetException e)
	{
		Logger.e(e.getMessage());
	}
}


public static Object invokeGetter(Method getter, Object obj)
{
	Object value = null;
	try
	{
		value = getter.invoke(obj);
	}
	catch (SecurityException e)
	{
		Logger.e(e.getMessage());
	}
	catch (IllegalArgumentException e)
	{
		Logger.e(e.getMessage());
	}
	catch (IllegalAccessException e)
	{
		Logger.e(e.getMessage());
	}
	catch (InvocationTargetException e)
	{
		Logger.e(e.getMessage());
	}
	catch (NullPointerException e)
	{
		// A null getter, or a null obj with an instance getter, is caught here and yields null.
		Logger.e(e.getMessage());
	}
	return value;
}


public static Method[] createArrayOfSetterMethods(Class classObj, String[] properties)
{
	Method[] setterMethods = new Method[properties.length];
	for (int i = 0; i < properties.length; i++)
	{
		try
		{
			Field field = getDeclaredField(properties[i], classObj);
			// Unlike the getter version, a setter that is not found leaves null here without a log
			// line.
			setterMethods[i] = getDeclaredMethod(getAccessorMethodName(field, ACCESSOR_METHOD_SETTER), classObj, field.getType());
		}
		catch (SecurityException e)
		{
			Logger.e(e.getMessage());
			setterMethods[i] = null;
			continue;
		}
		catch (IllegalArgumentException e)
		{
			Logger.e(e.getMessage());
			setterMethods[i] = null;
			continue;
		}
		catch (RuntimeException e)
		{
			Logger.e(e.getMessage());
			setterMethods[i] = null;
			continue;
		}
	}
	return setterMethods;
}


public static Method[] createArrayOfGetterMethods(Class classObj, String[] properties)
{
	Method[] getterMethods = new Method[properties.length];
	for (int i = 0; i < properties.length; i++)
	{
		try
		{
			Field field = getDeclaredField(properties[i], classObj);
			Method getter = getDeclaredMethod(getAccessorMethodName(field, ACCESSOR_METHOD_GETTER), classObj, null);
			// getDeclaredMethod returns null instead of throwing when no class in the chain
			// declares the getter.
			if (getter == null)
			{
				Logger.e("cant create method for " + properties[i]);
			}
			getterMethods[i] = getter;
		}
		catch (SecurityException e)
		{
			Logger.e(e.getMessage());
			getterMethods[i] = null;
			continue;
		}
		catch (IllegalArgumentException e)
		{
			Logger.e(e.getMessage());
			getterMethods[i] = null;
			continue;
		}
		catch (RuntimeException e)
		{
			Logger.e(e.getMessage());
			getterMethods[i] = null;
			continue;
		}
	}
	return getterMethods;
}


public static Field[] createArrayOfFields(Class<?> classObj)
{
	Field[] fields;
	ArrayList<Field> tempFields = new ArrayList<Field>();
	Class<?> tempClass = classObj;
	while (tempClass != null)
	{
		// Fields of the given class come first and then those of each superclass up to Object,
		// static and private ones included, so a name declared at two levels appears twice.
		tempFields.addAll(Arrays.asList(tempClass.getDeclaredFields()));
		tempClass = tempClass.getSuperclass();
	}
	fields = new Field[tempFields.size()];
	for (int i = 0; i < tempFields.size(); i++)
	{
		fields[i] = tempFields.get(i);
	}
	return fields;
}


public static String[] createArrayOfProperties(Class<?> classObj)
{
	String[] properties;
	Field[] fields = createArrayOfFields(classObj);
	properties = new String[fields.length];
	for (int i = 0; i < fields.length; i++)
	{
		// Names keep the order of createArrayOfFields, so arrays of getters or setters built from
		// this list line up index by index.
		properties[i] = fields[i].getName();
	}
	return properties;
}


public static Field getDeclaredField(String propertyName, @SuppressWarnings("rawtypes") Class classObj)
{
	Field field = null;
	Class<?> tempClass = classObj;
	while (tempClass != null)
	{
		try
		{
			// The nearest class wins, so a subclass field hides a superclass field of the same
			// name; null is returned when no class declares it.
			field = tempClass.getDeclaredField(propertyName);
			break;
		}
		catch (NoSuchFieldException e)
		{
			tempClass = tempClass.getSuperclass();
		}
	}
	return field;
}


public static Method getDeclaredMethod(String aMethodName, Class<?> classObj, Class<?> methodParamsClass)
{
	Method methodObj = null;
	Class<?> tempClass = classObj;
	// walk up the class hierarchy until the method is found
	while (tempClass != null)
	{
		try
		{
			if (methodParamsClass == null)
			{
				methodObj = tempClass.getDeclaredMethod(aMethodName);
			}
			else
			{
				// The parameter type must match exactly, since reflection lookup applies no
				// widening or boxing.
				methodObj = tempClass.getDeclaredMethod(aMethodName, methodParamsClass);
			}
			break;
		}
		catch (NoSuchMethodException e)
		{
			tempClass = tempClass.getSuperclass();
		}
	}
	return methodObj;
}
}
