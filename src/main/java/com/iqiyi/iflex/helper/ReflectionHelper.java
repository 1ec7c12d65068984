/*
 * Wraps Java reflection for calling methods and reading or writing fields by name, including
 * non-public members. Lookups use getDeclaredMethod or getDeclaredField, which see only members
 * declared on the given class, or getMethod, which sees public and inherited ones. Every member
 * found is made accessible before use. Most methods rethrow any reflection exception unchecked
 * through sneakyThrow. The Quietly and Safely variants, findDeclaredMethod and getFieldValueOf
 * instead print the trace and return null on some failures.
 */
package com.iqiyi.iflex.helper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionHelper {

    /**
     * Parameter types come from the runtime classes of the arguments, so the lookup matches only a
     * method declared with exactly those classes. Passing an Integer finds m(Integer) but not
     * m(int) or m(Object). Arguments must be non-null, and a null args array looks up a method
     * that takes no arguments.
     */
    public static <T> T invokeMethod(Class<?> clazzObj, String methodName, Object ownerObj, Object... args) {
        Class[] types = null;
        if(args != null){
            types = new Class[args.length];
            for(int i=0; i < args.length; i++){
                types[i] = args[i].getClass();
            }
        }

        Method method = findDeclaredMethodAccessible(clazzObj, methodName, types);

        Object result = null;
        try {
            // An exception thrown by the target method arrives wrapped in
            // InvocationTargetException and is rethrown as that wrapper, not as its cause.
            result = method.invoke(ownerObj, args);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

        return (T) result;
    }

    /**
     * Use this instead of invokeMethod when a parameter is primitive or a supertype, or when an
     * argument may be null, because the caller supplies the exact declared types.
     */
    public static <T> T invokeMethodWithTypes(Class<?> clazzObj, String methodName, Object ownerObj,  Class<?>[] parameterTypes, Object... args) {
        Method method = findDeclaredMethodAccessible(clazzObj, methodName, parameterTypes);

        Object result = null;
        try {
            result = method.invoke(ownerObj, args);
        } catch (Throwable e){
            throw sneakyThrow(e);
        }

        return (T) result;
    }

    /**
     * Unlike the declared-method variants, this finds public methods inherited from superclasses
     * and interfaces, but no non-public ones.
     */
    public static <T> T invokePublicMethod(Class<?> clazzObj, String methodName, Object ownerObj,  Class<?>[] parameterTypes, Object... args) {
        Method method = findPublicMethod(clazzObj, methodName, parameterTypes);

        Object result = null;
        try {
            result = method.invoke(ownerObj, args);
        } catch (Throwable e){
            throw sneakyThrow(e);
        }

        return (T) result;
    }

    /**
     * Catches Exception only, so a failure comes back as null, which looks the same as a method
     * that returned null. The owner and method-name arguments are in the opposite order to
     * invokeMethod.
     */
    public static <T> T invokeMethodSafely(Class clazzObj, Object ownerObj, String methodName, Object... args) {
        T result = null;
        try {
            result = invokeMethod(clazzObj, methodName, ownerObj, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * find public method, including inherited ones
     *
     * @return method instance, or throws if not found
     */
    private static Method findPublicMethod(Class<?> clazz, String methodName, Class<?>[] paramTypes) {
        Method method;
        try {
            method = clazz.getMethod(methodName, paramTypes);
            method.setAccessible(true);
        } catch (Throwable e){
            throw sneakyThrow(e);
        }

        return method;
    }

    /**
     * find method declared in the class itself
     *
     * @return method instance, null if not found
     */
    public static Method findDeclaredMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes) {
        Method method = null;

        // Only NoSuchMethodException is caught here; other reflection failures still propagate to
        // the caller.
        try {
            method = clazz.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return method;
    }

    /**
     * find method declared in the class itself and make it accessible
     *
     * @return method instance, or throws if not found
     */
    private static Method findDeclaredMethodAccessible(Class<?> clazzObj, String methodName, Class[] types) {
        Method method;

        try {
            method = clazzObj.getDeclaredMethod(methodName, types);
            method.setAccessible(true);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

        return method;
    }

    public static Field findFieldQuietly(Class<?> clazzObj, String fieldName, boolean needPrint) {
        Field field = null;
        try {
            field = findDeclaredField(clazzObj, fieldName);
        } catch (Exception e) {
            // only a missing field is swallowed, anything else is rethrown
            if (!(e instanceof NoSuchFieldException)) {
                throw sneakyThrow(e);
            }
            if(needPrint) e.printStackTrace();
        }
        return field;
    }

    public static Field findDeclaredField(Class<?> clazzObj, String fieldName) {
        Field field;

        try {
            field = clazzObj.getDeclaredField(fieldName);
            field.setAccessible(true);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

        return field;
    }

    /**
     * Returns null both when the field is missing and when reading it fails. For a static field,
     * ownerObj may be null.
     */
    public static <T> T getFieldValueQuietly(Object ownerObj, Class<?> clazzObj, String fieldName, boolean needPrint) {
        Field f = findFieldQuietly(clazzObj, fieldName, needPrint);
        if(f == null) return null;
        Object value = null;
        try {
            value = f.get(ownerObj);
        } catch (IllegalAccessException e) {
            if(needPrint) e.printStackTrace();
        }
        return (T) value;
    }

    /**
     * The (T) cast is unchecked, so a wrong expected type fails at the caller's assignment, not
     * inside this method.
     */
    public static <T> T getFieldValue(Object ownerObj, Class<?> clazzObj, String fieldName) {
        Field f = null;
        try {
            f = findDeclaredField(clazzObj, fieldName);
            return (T) f.get(ownerObj);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static void setFieldValueQuietly(Object ownerObj, Class<?> clazzObj, String fieldName, Object value) {
        Field f = findFieldQuietly(clazzObj, fieldName, true);
        if(f == null) return;
        try {
            f.set(ownerObj, value);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Behaves like getFieldValue but takes the class before the owner and returns a plain Object.
     */
    public static Object getDeclaredFieldValue(Class clazzObj, Object ownerObj, String fieldName) {
        Object result = null;
        try {
            Field field = clazzObj.getDeclaredField(fieldName);
            field.setAccessible(true);
            result = field.get(ownerObj);
        } catch (Throwable e){
            throw sneakyThrow(e);
        }

        return result;
    }

    /**
     * Throws unchecked on a missing field, where setFieldValueQuietly would only print the trace
     * and return.
     */
    public static void setDeclaredFieldValue(Class clazzObj, Object ownerObj, String fieldName, Object fieldValue) {
        try {
            Field field = clazzObj.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(ownerObj, fieldValue);
        } catch (Throwable e){
            throw sneakyThrow(e);
        }
    }

    /**
     * Takes an already looked-up Field, such as one from findFieldQuietly, so repeated reads skip
     * the lookup; a null field yields null.
     */
    public static <T> T getFieldValueOf(Field f, Object ownerObj) {
        if(f == null) return null;
        Object result = null;
        try {
            result = f.get(ownerObj);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return (T) result;
    }

    /**
     * The erased generic cast lets checked exceptions leave methods that do not declare them.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable value) throws T {
        throw (T) value;
    }
}
