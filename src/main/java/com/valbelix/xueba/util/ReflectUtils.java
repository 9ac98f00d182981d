package com.valbelix.xueba.util;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ReflectUtils {
	
	/**
     * Set the field with the given name on the specified target object to the
     * specified <code>value</code>, making it accessible if necessary.
     * An {@link IllegalAccessException} is logged.
     * @param target the target object on which to set the field
     * @param field the name of the field to set
     * @param value the value to set; may be <code>null</code>
     * @throws IllegalArgumentException if no such field exists
     */
    public static void setField(Object target, String field, Object value) {
    	// Looks the field up on the runtime class of target, not on a declared type.
    	Field f = getField(target, field);
        if (f == null) {
                // Throws only when no class in the hierarchy declares the field. Any
                // IllegalAccessException afterwards is only logged, so the caller cannot tell
                // whether the value was set.
                throw new IllegalArgumentException("Could not find field [" + field + "] on " +
                                "target [" + target + "]");
        }
        makeAccessible(f);
        try {
			f.set(target, value);
		} catch (IllegalAccessException e) {
			Log.e("ReflectUtils", "", e);
		}
    }
	

    /**
     * Obtain the field with the given name from the target's class hierarchy.
     * @param name the name of the field to obtain
     * @return the corresponding Field object, or <code>null</code>
     */
    protected static Field getField(Object target, String name) {
    	Class clazz = target.getClass();
    	return getDeclaredFieldInHierarchy(clazz, name);
    }

    /**
     * Looks up a declared field by name in the given class and its superclasses,
     * stopping before {@link Object}.
     * @param clazz the class to introspect
     * @param name the name of the field
     * @return the field, or <code>null</code> if none was found
     * @see Class#getDeclaredField(String)
     */
	protected static Field getDeclaredFieldInHierarchy(Class clazz, String name) {
		Field field = null;
		// Walks up from the given class. The first match wins, so a subclass field hides a
		// same-named superclass field. Fields declared only on interfaces are never found.
		while (clazz != Object.class) {
			try {
				field = clazz.getDeclaredField(name);
				return field;
			} catch (NoSuchFieldException e) {
				clazz = clazz.getSuperclass();
			}
		}
		return field;
	}

    /**
     * Make the given field accessible, explicitly setting it accessible if necessary.
     * The <code>setAccessible(true)</code> method is only called when actually necessary,
     * to avoid unnecessary conflicts with a JVM SecurityManager (if active).
     * @param field the field to make accessible
     * @see Field#setAccessible
     */
    protected static void makeAccessible(Field field) {
            // A public field in a non-public class still needs setAccessible, hence both checks.
            if (!Modifier.isPublic(field.getModifiers()) ||
                            !Modifier.isPublic(field.getDeclaringClass().getModifiers())) {
            	field.setAccessible(true);
            }
    }
}
