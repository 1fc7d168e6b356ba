/*
 * Reads a field's value by reflection, from an instance or from a Class for a static field. Dotted
 * paths are resolved one segment at a time, with the two methods calling each other until no dot
 * is left.
 */
package org.alrovo.quartz.util;

import java.lang.reflect.Field;

public class ReflectUtil {
	public static <T> T getDeclaredFieldValue(Object objectOrClass, String fieldName) throws NoSuchFieldException {

		if (objectOrClass == null)
			throw new NullPointerException("objectOrClass");

		if (fieldName == null || fieldName.length() == 0)
			throw new NoSuchFieldException(objectOrClass + "." + fieldName);

		Class<?> clazz;
		if (objectOrClass instanceof Class) {
			clazz = (Class<?>) objectOrClass;
		} else {
			clazz = objectOrClass.getClass();
		}
        
		// A dotted name is handed off before lookup, since getDeclaredField would fail on it.
		if (fieldName.contains(".")) {
			return getNestedDeclaredFieldValue(objectOrClass, fieldName);
		}
		
		Field field = null;

		try {
			// Only fields declared on this exact class are found, not inherited ones; any lookup
			// failure becomes NoSuchFieldException.
			field = clazz.getDeclaredField(fieldName);
		} catch (Exception e) {
			throw new NoSuchFieldException(objectOrClass + "." + fieldName);
		}
		
		@SuppressWarnings("unchecked")
		T val = null;
		// This is what lets private fields be read.
		field.setAccessible(true);
		
		try {
			val = (T) field.get(objectOrClass);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}

		return val;
	}
	
    public static <T> T getNestedDeclaredFieldValue(Object objectOrClass, String fieldName) throws NoSuchFieldException {
    	
		if (objectOrClass == null)
			throw new NullPointerException("objectOrClass");

		if (fieldName == null || fieldName.length() == 0)
			throw new NoSuchFieldException(objectOrClass + "." + fieldName);
		
		if (!fieldName.contains("."))
			return getDeclaredFieldValue(objectOrClass, fieldName);
		
		// resolve the first path segment, then recurse on the remainder
		int firstDotIndex = fieldName.indexOf(".");
		// For "a.b.c", field a is read, then "b.c" is resolved on its value; a null there throws
		// NullPointerException.
		String currentFieldName = fieldName.substring(0, firstDotIndex);
		Object innerObj = getDeclaredFieldValue(objectOrClass, currentFieldName);
		return getNestedDeclaredFieldValue(innerObj, fieldName.substring(firstDotIndex + 1));
    }
}
