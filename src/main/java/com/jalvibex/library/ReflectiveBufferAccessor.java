/*
 * Resolves reflective handles to a Buffer class, an OkBuffer class, a RealBufferedSource class and
 * their members, all under a package name given at construction. This lets buffer objects from
 * that package be read without compiling against it. Each getter looks its handle up on first use
 * and returns the cached one afterwards. A failed lookup throws and is not remembered, except in
 * getRequestMethod, which remembers a missing method.
 */
package com.jalvibex.library;

import com.jalvibex.library.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

public class ReflectiveBufferAccessor {
    /**
     * Prefix for every class name looked up. For example, a value of com.x gives com.x.Buffer.
     */
    private final String packageName;

    private Method sizeMethod;
    private Method cloneMethod;
    private Method inputStreamMethod;
    private Method readStringMethod;

    private Field outerField;

    private Method okCloneMethod;
    private Method readBytesMethod;
    private Method okSizeMethod;

    private Method bufferMethod;
    /**
     * Set once the request(long) lookup has failed. After that, getRequestMethod returns null
     * without looking again.
     */
    private boolean requestUnsupported;
    private Method requestMethod;
    private Method requireMethod;

    private Class<?> realBufferedSourceClass;
    private Class<?> bufferClass;
    private Class<?> okBufferClass;

    public ReflectiveBufferAccessor(String packageName) {
        this.packageName = packageName;
    }

    private Class<?> getBufferClass() throws ClassNotFoundException {
        if (bufferClass == null) {
            // The {0} placeholder takes packageName, and the loaded class is kept for all later
            // Buffer lookups.
            bufferClass = Class.forName(StringUtils.formatWithDefaultLocale("{0}.Buffer", packageName));
        }
        return bufferClass;
    }

    private Class<?> getOkBufferClass() throws ClassNotFoundException {
        if (okBufferClass == null) {
            okBufferClass = Class.forName(StringUtils.formatWithDefaultLocale("{0}.OkBuffer", packageName));
        }
        return okBufferClass;
    }

    private Class<?> getRealBufferedSourceClass() throws ClassNotFoundException {
        if (realBufferedSourceClass == null) {
            realBufferedSourceClass = Class.forName(StringUtils.formatWithDefaultLocale("{0}.RealBufferedSource", packageName));
        }
        return realBufferedSourceClass;
    }

    public Method getCloneMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (cloneMethod == null) {
            // getMethod finds only public methods, inherited ones included. readBytes below uses
            // getDeclaredMethod instead.
            cloneMethod = getBufferClass().getMethod("clone");
        }
        return cloneMethod;
    }

    public Method getInputStreamMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (inputStreamMethod == null) {
            inputStreamMethod = getBufferClass().getMethod("inputStream");
        }
        return inputStreamMethod;
    }

    public Method getReadStringMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (readStringMethod == null) {
            readStringMethod = getBufferClass().getMethod("readString", Charset.class);
        }
        return readStringMethod;
    }

    public Method getSizeMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (sizeMethod == null) {
            sizeMethod = getBufferClass().getMethod("size");
        }
        return sizeMethod;
    }

    public Field getOuterField() throws ClassNotFoundException, NoSuchFieldException {
        if (outerField == null) {
            // Loads the nested class named RealBufferedSource$1 and takes its this$0 field. That
            // field leads back to the enclosing source object, and it is made accessible once
            // here.
            Class<?> realBufferedSourceInputStreamClass = Class.forName(
                StringUtils.formatWithDefaultLocale("{0}.RealBufferedSource$1", packageName));
            outerField = ReflectionUtils.findDeclaredField(realBufferedSourceInputStreamClass, "this$0");
            outerField.setAccessible(true);
        }
        return outerField;
    }

    public Method getOkCloneMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (okCloneMethod == null) {
            okCloneMethod = getOkBufferClass().getMethod("clone");
        }
        return okCloneMethod;
    }

    public Method getReadBytesMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (readBytesMethod == null) {
            // Because getDeclaredMethod is used, readBytes(long) must be declared on OkBuffer
            // itself and may be non-public, hence setAccessible.
            readBytesMethod = getOkBufferClass().
                    getDeclaredMethod("readBytes", long.class);
            readBytesMethod.setAccessible(true);
        }
        return readBytesMethod;
    }

    public Method getOkSizeMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (okSizeMethod == null) {
            okSizeMethod = getOkBufferClass().getMethod("size");
        }
        return okSizeMethod;
    }

    public Method getBufferMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (bufferMethod == null) {
            bufferMethod = getRealBufferedSourceClass().getMethod("buffer");
        }
        return bufferMethod;
    }

    /**
     * A missing request(long) yields null rather than an exception. A missing RealBufferedSource
     * class still throws ClassNotFoundException, and that failure is not remembered.
     */
    public Method getRequestMethod() throws ClassNotFoundException {
        // Once the lookup has failed, it is not retried
        if (requestUnsupported) {
            return null;
        }
        try {
            if (requestMethod == null) {
                requestMethod = getRealBufferedSourceClass().getMethod("request", long.class);
            }
            return requestMethod;
        }
        catch (NoSuchMethodException e) {
            requestUnsupported = true;
            return null;
        }
    }

    /**
     * There is no fallback here: a missing require(long) throws NoSuchMethodException on every
     * call.
     */
    public Method getRequireMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (requireMethod == null) {
            requireMethod = getRealBufferedSourceClass().getMethod("require", long.class);
        }
        return requireMethod;
    }
}
