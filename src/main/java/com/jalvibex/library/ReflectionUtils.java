/*
 * Looks up fields and methods by reflection. The plain find methods examine only a class's own
 * declared members. The Hierarchy variants walk up the superclasses and throw once the chain runs
 * out. findFieldQuietly makes the same walk but returns null instead of throwing.
 * getOuterFieldCached stores the field named this$0 per runtime class under a lock.
 */
package com.jalvibex.library;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class ReflectionUtils {
    /**
     * Maps a class to its accessible this$0 field. This map is shared across threads and always
     * guarded by synchronizing on it.
     */
    private static final HashMap<Class, Field> outerFieldCache = new HashMap<>();

    /**
     * True only for these three lookup failures; IllegalAccessException and other reflection
     * errors give false.
     */
    public static boolean isReflectionException(Throwable e) {
        return e instanceof NoSuchFieldException || e instanceof NoSuchMethodException || e instanceof ClassNotFoundException;
    }

    public static Field findDeclaredField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        return clazz.getDeclaredField(fieldName);
    }

    /**
     * Delegates to findDeclaredField, so public fields inherited from a superclass are not found.
     */
    public static Field findField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        return findDeclaredField(clazz, fieldName);
    }

    /**
     * Delegates to findDeclaredMethod, so inherited methods are not found.
     */
    public static Method findMethod(Class<?> clazz, String methodName, Class<?>... argTypes) throws NoSuchMethodException {
        return findDeclaredMethod(clazz, methodName, argTypes);
    }

    public static Method findDeclaredMethod(Class<?> clazz, String methodName, Class<?>... argTypes) throws NoSuchMethodException {
        return clazz.getDeclaredMethod(methodName, argTypes);
    }

    /**
     * The lookup uses the object's exact runtime class. A class without this$0 throws
     * NoSuchFieldException, and that failure is not cached, so each call looks again. A null obj
     * throws NullPointerException.
     */
    public static Field getOuterFieldCached(final Object obj)  throws NoSuchFieldException {
        synchronized (outerFieldCache) {
            Class clazz = obj.getClass();
            if (!outerFieldCache.containsKey(clazz)) {
                // The field is made accessible once before caching, so callers can read it
                // directly.
                Field field = ReflectionUtils.findDeclaredField(obj.getClass(), "this$0");
                field.setAccessible(true);
                outerFieldCache.put(clazz, field);
                return field;
            }

            return outerFieldCache.get(clazz);
        }
    }

    /**
     * Takes the first method declared on clazz that has the name, is accessible from callerPackage
     * and matches the parameters. Failing that, it recurses into the superclass. Going past the
     * top of the chain throws "No class".
     */
    public static Method findMethodInHierarchy(Package callerPackage,
                                              Class clazz,
                                              String methodName,
                                              Class[] paramTypes,
                                              boolean exactMatch) throws NoSuchMethodException {
        if (clazz == null) {
            throw new NoSuchMethodException("No class");
        }
        if (methodName == null) {
            throw new NoSuchMethodException("No method name");
        }
        Method[] methods = clazz.getDeclaredMethods();

        Method foundMethod = null;
        int i = 0;
        while (foundMethod == null && i < methods.length) {
            if (!methods[i].getName().equals(methodName)) {
                ++i;
                continue;
            }

            if (isAccessible(callerPackage, methods[i])) {
                Class[] methodParams = methods[i].getParameterTypes();
                if (parametersMatch(methodParams, paramTypes, exactMatch)) {
                    foundMethod = methods[i];
                }
            }

            ++i;
        }

        if (foundMethod != null) {
            return foundMethod;
        }

        // The caller package is replaced by clazz's own package, so a package-private superclass
        // method passes only if it shares the subclass's package, not the original caller's.
        return findMethodInHierarchy(clazz.getPackage(), clazz.getSuperclass(), methodName, paramTypes, exactMatch);
    }

    /**
     * Unlike the method search, there is no access check: the nearest class declaring the name
     * wins. callerPackage is passed along but never used in a decision.
     */
    public static Field findFieldInHierarchy(Package callerPackage, Class clazz, String name) throws NoSuchFieldException {
        if (clazz == null) {
            throw new NoSuchFieldException("No class");
        }
        if (name == null) {
            throw new NoSuchFieldException("No field name");
        }

        try {
            return findDeclaredField(clazz, name);
        } catch (NoSuchFieldException e) {
            return findFieldInHierarchy(clazz.getPackage(), clazz.getSuperclass(), name);
        }
    }

    /**
     * Swallows every lookup exception. Returns null when no class in the chain declares the field,
     * and also when clazz starts as null.
     */
    public static Field findFieldQuietly(Class<?> clazz, String fieldName) {
        Field field = null;
        while (field == null && clazz != null) {
            try {
                field = findDeclaredField(clazz, fieldName);
            } catch (Exception e) {
                // Intentionally empty
            }

            if (field == null) {
                clazz = clazz.getSuperclass();
            }
        }

        return field;
    }

    /**
     * Protected members are accepted whatever the package. Package-private members need an equal
     * Package object. A null callerPackage with a package-private member throws
     * NullPointerException.
     */
    public static boolean isAccessible(Package callerPackage, Member member) {
        if (member == null) {
            return false;
        }

        int modifiers = member.getModifiers();

        if (Modifier.isPublic(modifiers)) {
            return true;
        }

        if (Modifier.isProtected(modifiers)) {
            return true;
        }

        boolean isPrivate = Modifier.isPrivate(modifiers);

        return !isPrivate && callerPackage.equals(member.getDeclaringClass().getPackage());
    }

    /**
     * In non-exact mode, a declared Object parameter accepts a passed String, because
     * Object.isAssignableFrom(String) is true. Exact mode rejects that. int.class is not
     * assignable from Integer.class, so primitive and boxed types never match in either mode.
     */
    public static boolean parametersMatch(Class[] methodParams, Class[] paramsToMatch, boolean exactMatch) {
        if (methodParams == null && paramsToMatch == null) {
            return true;
        }
        if (methodParams == null && paramsToMatch != null) {
            return false;
        }
        if (methodParams != null && paramsToMatch == null) {
            return false;
        }

        // Past the null checks both arrays are non-null, so a length mismatch rules the method out
        // and two empty lists match.
        if (methodParams.length != paramsToMatch.length) {
            return false;
        }

        if (methodParams.length == 0) {
            return true;
        }

        int i = 0;
        if (exactMatch) {
            while (i < methodParams.length) {
                if (!methodParams[i].equals(paramsToMatch[i])) {
                    break;
                }
                i++;
            }
        } else {
            while (i < methodParams.length) {
                if (!methodParams[i].isAssignableFrom(paramsToMatch[i])) {
                    break;
                }
                i++;
            }
        }

        // Both loops stop at the first mismatch, so a full match is exactly when i reached the
        // end.
        return i == methodParams.length;
    }
}
