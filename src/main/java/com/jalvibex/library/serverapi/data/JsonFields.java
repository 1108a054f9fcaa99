package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps the server API's data classes to and from JSON: every public instance field is a key of
 * the same name. Enums go by name, nested objects by their own fields.
 */
public final class JsonFields {
    private JsonFields() {
    }

    public static JSONObject toJson(Object object) {
        JSONObject json = new JSONObject();
        if (object == null) {
            return json;
        }
        for (Field field : object.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                continue;
            }
            try {
                Object value = field.get(object);
                if (value != null) {
                    json.put(field.getName(), toJsonValue(value));
                }
            } catch (IllegalAccessException | JSONException ignored) {
            }
        }
        return json;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String
                || value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return value;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof JsonSerializable) {
            return ((JsonSerializable) value).toJsonObject();
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(entry.getKey()),
                        entry.getValue() == null ? JSONObject.NULL : toJsonValue(entry.getValue()));
            }
            return json;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(item == null ? JSONObject.NULL : toJsonValue(item));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                Object item = Array.get(value, i);
                array.put(item == null ? JSONObject.NULL : toJsonValue(item));
            }
            return array;
        }
        if (value.getClass().getName().startsWith("java.") || value.getClass().getName().startsWith("android.")) {
            return JsonUtils.toJsonCompatible(value);
        }
        return toJson(value);
    }

    /**
     * Sets the public fields of the object from the keys of the JSON object; absent keys leave
     * the field as it is.
     */
    public static <T> T fill(T object, JSONObject json) {
        if (object == null || json == null) {
            return object;
        }
        for (Field field : object.getClass().getFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || Modifier.isTransient(modifiers) || !json.has(field.getName())
                    || json.isNull(field.getName())) {
                continue;
            }
            try {
                field.set(object, fromJsonValue(json.get(field.getName()), field.getType(), field.getGenericType()));
            } catch (Exception ignored) {
            }
        }
        return object;
    }

    public static <T> T fromJson(Class<T> type, JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return fill(constructor.newInstance(), json);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T fromJsonString(Class<T> type, String json) {
        if (json == null) {
            return null;
        }
        try {
            return fromJson(type, new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromJsonValue(Object value, Class<?> type, Type genericType) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        }
        if (type == float.class || type == Float.class) {
            return ((Number) value).floatValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<? extends Enum>) type, value.toString());
        }
        if (type == JSONObject.class || type == JSONArray.class || type == Object.class) {
            return value;
        }
        if (type.isArray() && value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Object result = Array.newInstance(type.getComponentType(), array.length());
            for (int i = 0; i < array.length(); i++) {
                Array.set(result, i, fromJsonValue(array.get(i), type.getComponentType(), type.getComponentType()));
            }
            return result;
        }
        if (Collection.class.isAssignableFrom(type) && value instanceof JSONArray) {
            Class<?> itemType = Object.class;
            if (genericType instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) genericType).getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    itemType = (Class<?>) arg;
                }
            }
            JSONArray array = (JSONArray) value;
            List<Object> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                result.add(fromJsonValue(array.get(i), itemType, itemType));
            }
            return result;
        }
        if (Map.class.isAssignableFrom(type) && value instanceof JSONObject) {
            HashMap<String, Object> map = JsonUtils.toMapOrNull(value);
            return map;
        }
        if (value instanceof JSONObject) {
            try {
                java.lang.reflect.Method method = type.getMethod("fromJsonObject", JSONObject.class);
                if (Modifier.isStatic(method.getModifiers())) {
                    return method.invoke(null, value);
                }
            } catch (NoSuchMethodException ignored) {
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return fromJson(type, (JSONObject) value);
        }
        return null;
    }
}
