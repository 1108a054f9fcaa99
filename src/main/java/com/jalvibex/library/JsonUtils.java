/*
 * Converts between org.json values and plain Java collections, and builds JSON from maps and
 * JsonSerializable objects. Reading turns JSONObject and JSONArray into HashMap and ArrayList
 * through toHashMap, toList and toJsonCompatible, which call each other for nested values;
 * toMapOrNull also accepts an array of key/value pairs. Writing goes through mapToJsonObject and
 * toJsonValue, which falls back to toDebugString text for values org.json cannot hold directly.
 * parseList, parseObject and createList wrap a JsonFactory, log any failure and return null
 * instead of throwing.
 */
package com.jalvibex.library;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private static final String TAG = "x1";
    private static final Set<Class<?>> primitiveTypes = createPrimitiveSet();

    /**
     * Each element goes through toJsonCompatible, so nested arrays and objects become ArrayList
     * and HashMap recursively.
     */
    private static ArrayList<Object> toList(JSONArray array) throws JSONException {
        int count = array.length();
        ArrayList<Object> jsonCompatible = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            jsonCompatible.add(toJsonCompatible(array.get(i)));
        }
        return jsonCompatible;
    }

    /**
     * Expects every element to be a two-item array of key then value, e.g. [["a",1],["b",2]] gives
     * {a=1, b=2}. Values are stored unconverted, and a later duplicate key overwrites the earlier
     * one. An element that is not such an array makes org.json throw JSONException.
     */
    private static <V> HashMap<String, V> toMap(JSONArray array) throws JSONException {
        HashMap<String, V> map = new HashMap<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONArray each_item = array.getJSONArray(i);
            String key = each_item.getString(0);
            V value = (V) each_item.get(1);
            map.put(key, value);
        }
        return map;
    }

    public static ArrayList<String> toStringList(JSONArray array) throws JSONException {
        int count = array.length();
        ArrayList<String> strings = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }

    /**
     * Wraps the value in a one-element array and subtracts the two brackets: "ab" serializes as
     * ["ab"], length 6, so the result is 4, quotes included. Values org.json rejects, such as NaN,
     * make put throw and yield 0.
     */
    public static int estimateJsonLength(Object value) {
        try {
            JSONArray array = new JSONArray();
            array.put(0, value);
            return array.toString().length() - 2;
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Returns null for anything that is neither a JSONObject nor a JSONArray, including null.
     */
    public static <V> HashMap<String, V> toMapOrNull(Object jsonObject) throws JSONException {
        if (jsonObject instanceof JSONObject) {
            return toHashMap((JSONObject) jsonObject);
        } else if (jsonObject instanceof JSONArray) {
            return toMap((JSONArray) jsonObject);
        } else {
            return null;
        }
    }

    /**
     * Calls getClass, so a null argument throws NullPointerException; toJsonValue screens null
     * first. Only these exact classes match, so a Short or any subclass counts as not simple.
     */
    public static boolean isSimpleValue(Object value) {
        final Class type = value.getClass();
        return value == JSONObject.NULL || type == JSONObject.class || type == JSONArray.class || type == String.class || type == Boolean.class || type == Integer.class || type == Long.class || type == Double.class || type == Float.class;
    }

    /**
     * Keys holding null or JSONObject.NULL become Java null entries. Nested arrays become lists
     * via toList and nested objects recurse, so the result holds no org.json containers.
     */
    private static <V> HashMap<String, V> toHashMap(JSONObject jsonObject) throws JSONException {
        HashMap<String, V> map = new HashMap<>(jsonObject.length());
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (jsonObject.isNull(key)) {
                map.put(key, null);
            } else {
                Object value = jsonObject.get(key);
                if (value instanceof JSONArray) {
                    value = toList((JSONArray) value);
                } else if (value instanceof JSONObject) {
                    value = toHashMap((JSONObject) value);
                }
                map.put(key, (V) value);
            }
        }
        return map;
    }

    public static String toJsonString(JSONObject object){
        return object.toString();
    }

    /**
     * Null input returns null; malformed JSON or a failure inside the factory is logged and also
     * returns null.
     */
    public static <T extends JsonSerializable> ArrayList<T> parseList(String json, JsonFactory<T> creator) {
        if (json == null) return null;
        try {
            JSONArray jsonArray = new JSONArray(json);
            return createList(jsonArray, creator);
        } catch (Exception e) {
            DebugLogger.error(TAG, "Failed to parse json for: " + json, e);
        }
        return null;
    }

    private static JSONObject mapToJsonObject(Map<?, ?> map) throws JSONException {
        if (map == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Entries with non-String keys are dropped, e.g. {1=x, "a"=y} yields only {"a": y}.
            if (!(entry.getKey() instanceof String)) {
                continue;
            }

            result.put((entry.getKey() == null) ? JSONObject.NULL.toString() : (String) entry.getKey(),
                    toJsonValue(entry.getValue()));
        }

        return result;
    }

    /**
     * null becomes JSONObject.NULL, maps are converted recursively, and simple values pass through
     * unchanged. Anything else is stored as unquoted toDebugString text, e.g. an int[] {1, 2}
     * becomes the string "[1, 2]".
     */
    public static Object toJsonValue(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }

        if (value instanceof Map<?, ?>) {
            return mapToJsonObject((Map<?, ?>) value);
        } else if (!isSimpleValue(value)) {
            return toDebugString(value, false);
        }
        return value;

    }

    /**
     * Elements are added in list order; a null element throws NullPointerException.
     */
    public static JSONArray toJsonArray(List<? extends JsonSerializable> array) {
        JSONArray result = new JSONArray();
        for (int i=0; i < array.size(); i++) {
            result.put(array.get(i).toJsonObject());
        }
        return result;
    }

    /**
     * Any Serializable value, such as a String or Number, returns as is before the JSON checks
     * run; a value matching no branch becomes null.
     */
    public static Object toJsonCompatible(Object value) throws JSONException {
        if (value == null || value instanceof Serializable){
            return value;
        } else if (value instanceof JSONArray){
            return toList((JSONArray) value);
        } else if (value instanceof JSONObject){
            return toHashMap((JSONObject) value);
        }
        return null;
     }

    public static <T extends JsonSerializable> T parseObject(String json, JsonFactory<T> creator) {
        if (json == null) return null;
        try {
            JSONObject object = new JSONObject(json);
            return creator.create(object);
        } catch (Exception e) {
            DebugLogger.error(TAG, "Failed to parse json for: " + json, e);
        }
        return null;
    }

    /**
     * Elements for which the factory returns null are skipped, so the list may be shorter than the
     * array. An element that is not a JSON object throws, and the whole result is then null rather
     * than a partial list.
     */
    public static <T extends JsonSerializable> ArrayList<T> createList(JSONArray jsonArray, JsonFactory<T> creator) {
        if (jsonArray == null) return null;
        try {
            ArrayList<T> list = new ArrayList<T>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                T object = creator.create(jsonObject);
                if (object != null) {
                    list.add(object);
                }
            }
            return list;
        } catch (Exception e) {
            DebugLogger.error(TAG, "Failed to parse json for: " + jsonArray.toString(), e);
            return null;
        }
    }

    public static JSONObject toJsonObject2(final Map<String, ? extends Object> map) throws JSONException {
        return mapToJsonObject(map);
    }

    /**
     * Wrapper types print in lower case (Boolean.TRUE gives true, 'A' gives a), and strings are
     * quoted only when addQuotes is set. Arrays and lists print as [a, b], and maps and
     * dictionaries print as {"key": value} with keys always quoted. Nested values are always
     * rendered with quotes, so a list of "x" and 1 prints as ["x", 1].
     */
    public static String toDebugString(Object properties, boolean addQuotes) {
        if (properties == null) return null;

        StringBuilder sb = new StringBuilder();

        Class type = properties.getClass();
        if (type.isPrimitive() || primitiveTypes.contains(type)) {
            sb.append(properties.toString().toLowerCase());

        } else if (type == String.class) {
            String typeStr = properties.toString();
            if (addQuotes) typeStr = "\"" + typeStr + "\"";
            sb.append(typeStr);
        } else if (type.isArray()) {
            sb.append("[");

            int length = Array.getLength(properties);

            for (int j = 0; j < length; j++) {
                if (j > 0) sb.append(", ");
                sb.append(toDebugString(Array.get(properties, j), true));
            }
            sb.append("]");

        } else if (properties instanceof List<?>) {
            sb.append("[");
            List<?> list = (List<?>) properties;
            for (int j = 0; j < list.size(); j++) {
                if (j > 0) sb.append(", ");
                sb.append(toDebugString(list.get(j), true));
            }
            sb.append("]");

        } else if (properties instanceof Map<?, ?>) {
            sb.append("{");
            Map<?, ?> map = (Map<?, ?>) properties;
            Set<?> entrySet = map.entrySet();
            int count = 0;
            for (Object object : entrySet) {
                if (count > 0) sb.append(", ");
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) object;
                sb.append("\"" + entry.getKey() + "\": " + toDebugString(entry.getValue(), true));
                count++;
            }
            sb.append("}");

        } else if (properties instanceof Dictionary<?, ?>) {
            sb.append("{");
            Dictionary<?, ?> d = (Dictionary<?, ?>) properties;
            Enumeration<?> keys = d.keys();
            int count = 0;
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                if (count > 0) sb.append(", ");
                sb.append("\"" + key + "\": " + toDebugString(d.get(key), true));
                count++;
            }
            sb.append("}");
        } else {
            String typeStr = properties.toString();
            if (addQuotes) typeStr = "\"" + typeStr + "\"";
            sb.append(typeStr);
        }
        return sb.toString();
    }

    private static Set<Class<?>> createPrimitiveSet() {
        Set<Class<?>> result = new HashSet<>();
        result.add(Boolean.class);
        result.add(Character.class);
        result.add(Byte.class);
        result.add(Short.class);
        result.add(Integer.class);
        result.add(Long.class);
        result.add(Float.class);
        result.add(Double.class);
        return result;
    }
}
