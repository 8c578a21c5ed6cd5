/*
 * Reads typed values out of org.json objects and arrays without throwing, and builds small objects
 * back. Every typed getter goes through the private four-argument getString, which turns a key
 * into text, and then parses that text. As a result, a number stored as the string "12" reads the
 * same as the number 12. Any miss or parse failure returns the caller's default, which is zero,
 * false or null in the short overloads, and the Object overloads fall back to that default unless
 * they get a JSONObject. getObject and getObjectList build instances reflectively through
 * createClassObject, matching declared field names to keys.
 */
package com.video.chat.util;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * Returns null, not an empty list, when object is null or key is missing or not an array. An
     * element that getString rejects is printed and skipped, so the list can be shorter than the
     * array.
     */
    public static List<String> getStringList(JSONObject object, String key) {
        List<String> datas = null;
        if (object != null) {
            try {
                JSONArray array = object.getJSONArray(key);
                if (array != null) {
                    int length = array.length();
                    datas = new ArrayList<>(length);
                    for (int i = 0; i < length; i++) {
                        try {
                            datas.add(array.getString(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return datas;
    }

    public static String getString(Object object, String name) {
        return getString(object, name, null);
    }

    public static String getString(JSONArray array) {
        if (array != null) {
            return array.toString();
        } else {
            return null;
        }
    }

    /**
     * Any argument that is not a JSONObject, null included, yields defValue without a lookup; the
     * int, long, double, float, boolean and nested-value Object overloads dispatch the same way.
     */
    public static String getString(Object object, String name, String defValue) {
        if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            return getString(jsonObject, name, defValue);
        } else {
            return defValue;
        }
    }

    public static String getString(JSONObject jsonObject, String name) {
        return getString(jsonObject, name, null);
    }

    /**
     * Parses the text on every call, so reading several keys from one string parses it once per
     * key. Malformed JSON is printed and yields null.
     */
    public static String getString(String jsonString, String name) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return getString(jsonObject, name);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getString(JSONObject jsonObject, String name, String defValue) {
        return getString(jsonObject, name, defValue, true);
    }

    /**
     * Core lookup for all typed getters. A null object or empty name yields defValue, and so does
     * a missing key, because org.json's getString throws JSONException for it. Numbers and
     * booleans come back as their text, for example 5 as "5".
     */
    private static String getString(JSONObject jsonObject, String name, String defValue,
                                    boolean isShowLogOnError) {
        if (jsonObject != null && !TextUtils.isEmpty(name)) {
            try {
                String resultValue = jsonObject.getString(name);
                return resultValue;
            } catch (JSONException e) {
                return defValue;
            }
        }
        return defValue;
    }

    public static int getInt(Object object, String name) {
        return getInt(object, name, 0);
    }

    public static int getInt(Object object, String name, int defValue) {
        if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            return getInt(jsonObject, name, defValue);
        } else {
            return defValue;
        }
    }

    public static int getInt(JSONObject jsonObject, String name) {
        return getInt(jsonObject, name, 0);
    }

    /**
     * Parses with Integer.parseInt, so "42" and 42 both give 42. The text "4.2", "" or a key
     * holding true gives defValue after errorLogOfResolve. A missing key skips the log because
     * getString returns null for it.
     */
    public static int getInt(JSONObject jsonObject, String name, int defValue) {
        if (jsonObject != null && !TextUtils.isEmpty(name)) {
            String strVale = getString(jsonObject, name);
            if (strVale != null) {
                try {
                    int value = Integer.parseInt(strVale);
                    return value;
                } catch (NumberFormatException e) {
                    errorLogOfResolve("getInt", name, strVale);
                } catch (Exception e) {
                    errorLogOfResolve("getInt", name, strVale);
                }
            }
        }
        return defValue;
    }

    public static long getLong(Object object, String name) {
        return getLong(object, name, 0l);
    }

    public static long getLong(Object object, String name, long defValue) {
        if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            return getLong(jsonObject, name, defValue);
        } else {
            return defValue;
        }
    }

    public static long getLong(JSONObject jsonObject, String name) {
        return getLong(jsonObject, name, 0l);
    }

    /**
     * Unlike getInt, an empty string is filtered out before parsing, so "" returns defValue
     * without a log. A value such as "9000000000" parses here even though it is beyond int range.
     */
    public static long getLong(JSONObject jsonObject, String name, long defValue) {
        if (jsonObject != null && !TextUtils.isEmpty(name)) {
            String strVale = getString(jsonObject, name);
            if (!TextUtils.isEmpty(strVale)) {
                try {
                    long value = Long.parseLong(strVale);
                    return value;
                } catch (NumberFormatException e) {
                    errorLogOfResolve("getLong", name, strVale);
                } catch (Exception e) {
                    errorLogOfResolve("getLong", name, strVale);
                }
            }
        }
        return defValue;
    }

    public static double getDouble(Object object, String name) {
        return getDouble(object, name, 0d);
    }

    public static double getDouble(Object object, String name, double defValue) {
        if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            return getDouble(jsonObject, name, defValue);
        } else {
            return defValue;
        }
    }

    public static double getDouble(JSONObject jsonObject, String name) {
        return getDouble(jsonObject, name, 0d);
    }

    /**
     * Double.parseDouble accepts "1e3" as 1000.0, and also accepts "NaN" and "Infinity", which are
     * returned as those values rather than defValue.
     */
    public static double getDouble(JSONObject jsonObject, String name, double defValue) {
        if (jsonObject != null && !TextUtils.isEmpty(name)) {
            String strVale = getString(jsonObject, name);
            if (strVale != null) {
                try {
                    double value = Double.parseDouble(strVale);
                    return value;
                } catch (NumberFormatException e) {
                    errorLogOfResolve("getDouble", name, strVale);
                } catch (Exception e) {
                    errorLogOfResolve("getDouble", name, strVale);
                }
            }
        }
        return defValue;
    }

    public static float getFloat(Object object, String name) {
        return getFloat(object, name, 0);
    }

    public static float getFloat(Object object, String name, float defValue) {
        if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            return getFloat(jsonObject, name, defValue);
        } else {
            return defValue;
        }
    }

    public static float getFloat(JSONObject jsonObject, String name) {
        return getFloat(jsonObject, name, 0);
    }

    /**
     * Same flow as getDouble but with Float.parseFloat, so "0.1" yields the nearest float value.
     */
    public static float getFloat(JSONObject jsonObject, String name, float defValue) {
        if (jsonObject != null && !TextUtils.isEmpty(name)) {
            String strVale = getString(jsonObject, name);
            if (strVale != null) {
                try {
                    float value = Float.parseFloat(strVale);
                    return value;
                } catch (NumberFormatException e) {
                    errorLogOfResolve("getFloat", name, strVale);
                } catch (Exception e) {
                    errorLogOfResolve("getFloat", name, strVale);
                }
            }
        }
        return defValue;
    }

    /**
     * Same as getFloat, except that a parse failure returns defValue silently, with no
     * errorLogOfResolve call.
     */
    public static float optFloat(JSONObject jsonObject, String name, float defValue) {
        if (jsonObject != null && !TextUtils.isEmpty(name)) {
            String strVale = getString(jsonObject, name);
            if (strVale != null) {
                try {
                    float value = Float.parseFloat(strVale);
                    return value;
                } catch (Exception e) {
                }
            }
        }
        return defValue;
    }

    public static boolean getBoolean(Object object, String name) {
        return getBoolean(object, name, false);
    }

    public static boolean getBoolean(Object object, String name, boolean defValue) {
        if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            return getBoolean(jsonObject, name, defValue);
        } else {
            return defValue;
        }
    }

    public static boolean getBoolean(JSONObject jsonObject, String name) {
        return getBoolean(jsonObject, name, false);
    }

    /**
     * Accepts true/1 and false/0 after lowercasing with the default locale, so "TRUE" and the
     * number 1 both read as true. Any other text, such as "yes", is logged and yields defValue.
     */
    public static boolean getBoolean(JSONObject jsonObject, String name, boolean defValue) {
        if (jsonObject != null && !TextUtils.isEmpty(name)) {
            String strVale = getString(jsonObject, name);
            if (strVale != null) {
                try {
                    strVale = strVale.toLowerCase(Locale.getDefault());
                    if ("true".equals(strVale) || "1".equals(strVale)) {
                        return true;
                    }

                    if ("false".equals(strVale) || "0".equals(strVale)) {
                        return false;
                    }

                    errorLogOfResolve("getBoolean", name, strVale);
                } catch (Exception e) {
                }
            }
        }
        return defValue;
    }

    /**
     * Returns null for null, empty or malformed text instead of throwing; getObject(String, Class)
     * relies on that null.
     */
    public static JSONObject getJSONObject(String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                return jsonObject;
            } catch (JSONException e) {
            }
        }
        return null;
    }

    public static JSONObject getJSONObject(Object object, String name) {
        return getJSONObject(object, name, null);
    }

    public static JSONObject getJSONObject(Object object, String name, JSONObject defValue) {
        if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            return getJSONObject(jsonObject, name, defValue);
        } else {
            return defValue;
        }
    }

    public static JSONObject getJSONObject(JSONObject jsonObject, String name) {
        return getJSONObject(jsonObject, name, null);
    }

    /**
     * Only a nested object counts. If the key holds a string, even one containing JSON text, or an
     * array, org.json throws and defValue comes back.
     */
    public static JSONObject getJSONObject(JSONObject jsonObject, String name,
                                           JSONObject defValue) {
        if (jsonObject != null && !TextUtils.isEmpty(name)) {
            try {
                JSONObject objValue = jsonObject.getJSONObject(name);
                return objValue;
            } catch (JSONException e) {
            }
        }
        return defValue;
    }

    /**
     * Same contract as getJSONObject(String), but for array text such as "[1,2]".
     */
    public static JSONArray getJSONArray(String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                return jsonArray;
            } catch (JSONException e) {
            }
        }
        return null;
    }

    public static JSONArray getJSONArray(Object object, String name) {
        return getJSONArray(object, name, null);
    }

    public static JSONArray getJSONArray(Object object, String name, JSONArray defValue) {
        if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            return getJSONArray(jsonObject, name, defValue);
        } else {
            return defValue;
        }
    }

    public static JSONArray getJSONArray(JSONObject jsonObject, String name) {
        return getJSONArray(jsonObject, name, null);
    }

    public static JSONArray getJSONArray(JSONObject jsonObject, String name, JSONArray defValue) {
        if (jsonObject != null && !TextUtils.isEmpty(name)) {
            try {
                JSONArray objValue = jsonObject.getJSONArray(name);
                return objValue;
            } catch (JSONException e) {
            }
        }
        return defValue;
    }

    /**
     * Hands a message to LogUtil.e under the tag JsonResolveError: the function name when key is
     * empty, otherwise the key. Nothing is sent when funName is empty.
     */
    private static void errorLogOfResolve(String funName, String key, String jsonString) {
        if (!TextUtils.isEmpty(funName)) {
            if (TextUtils.isEmpty(key)) {
                LogUtil.e("JsonResolveError", "Fun:" + funName);
            } else {
                LogUtil.e("JsonResolveError", "Key " + key + " Not Exist ");
            }
        }
    }

    /**
     * Returns a new empty list rather than null for empty text or a null clazz. Malformed text
     * also ends as an empty list, because getJSONArray gives null and the array overload turns
     * that into an empty list.
     */
    public static <T> List<T> getObjectList(String jsonArrayObjString, Class<T> clazz) {
        List<T> list = new ArrayList<>();
        if (!TextUtils.isEmpty(jsonArrayObjString) && clazz != null) {
            JSONArray jsonArray = getJSONArray(jsonArrayObjString);
            return getObjectList(jsonArray, clazz);
        }
        return list;
    }

    /**
     * Fills one new instance of clazz per array element by matching declared field names to JSON
     * keys. Only String and int fields are read directly; a non-object element ends the whole loop
     * through the outer catch, so the list holds only the elements before it.
     */
    public static <T> List<T> getObjectList(JSONArray jsonArray, Class<T> clazz) {
        List<T> list = new ArrayList<>();
        if (jsonArray != null && clazz != null) {
            try {
                Locale defaultLoc = Locale.getDefault();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // createClassObject returns null when clazz has no accessible no-argument
                    // constructor; no element can then be filled, so the loop stops and the
                    // list stays empty.
                    T obj = createClassObject(clazz);
                    if (obj == null) {
                        break;
                    }
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null) {
                        Field[] fields = clazz.getDeclaredFields();
                        for (Field field : fields) {
                            if (field != null) {
                                String filedName = field.getName();
                                // Skips enum constants and the static CREATOR and serialVersionUID
                                // fields, so those fields are never written from JSON.
                                if (!(field.isEnumConstant() || TextUtils.equals(filedName, "CREATOR") || TextUtils.equals(filedName, "serialVersionUID"))) {
                                    try {
                                        // setAccessible lets private fields be written. A field
                                        // that still can't be set throws, the exception is caught
                                        // below, and the field keeps its constructor value.
                                        field.setAccessible(true);
                                        Object vObj = null;
                                        Class<?> typeClass = field.getType();
                                        if (typeClass == String.class) {
                                            vObj = getString(jsonObject, filedName);
                                        } else if (typeClass == Integer.class || typeClass == int.class || "int".equals(field.getGenericType().toString())) {
                                            vObj = getInt(jsonObject, filedName);
                                        }
                                        // vObj is never null for an int field, since getInt
                                        // returns a boxed 0 on a miss, so a missing int key writes
                                        // 0. Only a String field whose key is missing, or a field
                                        // of any other type, reaches the else branch.
                                        if (vObj != null) {
                                            field.set(obj, vObj);
                                        } else {
                                            // Retries with the lowercased field name when the
                                            // exact name is absent. For example, a field userName
                                            // with the JSON key "username" first gets null, then
                                            // is filled from "username". Only the exact name and
                                            // its full lowercase form are tried.
                                            if (!jsonObject.has(filedName)) {
                                                filedName = filedName.toLowerCase(defaultLoc);
                                            }
                                            String value = getString(jsonObject, filedName);
                                            if (value != null) {
                                                // value is a String, so for a field that can't hold
                                                // one, such as a long or boolean, set throws
                                                // IllegalArgumentException. That exception is
                                                // swallowed and the field is left unchanged.
                                                field.set(obj, value);
                                            }
                                        }
                                    } catch (IllegalArgumentException e) {
                                    } catch (IllegalAccessException e) {
                                    }
                                }
                            }
                        }
                        // The element is added after all its fields have been tried; a failure on
                        // one field never drops the element.
                        list.add(obj);
                    }
                }
            } catch (JSONException e) {
            }
        }
        return list;
    }

    /**
     * A missing key, a non-array value or a null object all give an empty list.
     */
    public static <T> List<T> getObjectList(JSONObject jsonObject, Class<T> clazz, String key) {
        List<T> list = new ArrayList<>();
        if (jsonObject != null && clazz != null) {
            JSONArray jsonArray = getJSONArray(jsonObject, key);
            if (jsonArray != null) {
                return getObjectList(jsonArray, clazz);
            }
        }
        return list;
    }

    /**
     * Returns null for a null clazz or for text that getJSONObject can't parse.
     */
    public static <T> T getObject(String jsonStr, Class<T> clazz) {
        JSONObject jsonObject = getJSONObject(jsonStr);
        if (jsonObject != null && clazz != null) {
            return getObject(jsonObject, clazz);
        }
        return null;
    }

    public static <T> T getObject(Object object, Class<T> clazz, String key) {
        if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            return getObject(jsonObject, clazz, key);
        } else {
            return null;
        }
    }

    /**
     * Unlike getObjectList, this also fills long, float and double fields, but it has no
     * lowercase-key retry. A missing key still overwrites the field: String fields become null and
     * numeric fields 0, replacing any value the constructor set, while boolean and other types
     * keep the constructor's value. Returns null when clazz can't be instantiated.
     */
    public static <T> T getObject(JSONObject jsonObject, Class<T> clazz) {
        T obj = null;
        if (jsonObject != null && clazz != null) {

            obj = createClassObject(clazz);
            if (obj != null) {
                Field[] fields = clazz.getDeclaredFields();
                for (Field field : fields) {
                    if (field != null) {
                        String filedName = field.getName();
                        if (!(field.isEnumConstant() || TextUtils.equals(filedName, "CREATOR") || TextUtils.equals(filedName, "serialVersionUID"))) {
                            try {
                                field.setAccessible(true);

                                Class<?> typeClass = field.getType();
                                if (typeClass == String.class) {
                                    field.set(obj, getString(jsonObject, filedName));
                                } else if (typeClass == Integer.class || typeClass == int.class || "int".equals(field.getGenericType().toString())) {
                                    field.set(obj, getInt(jsonObject, filedName));
                                } else if (typeClass == Long.class || typeClass == long.class) {
                                    field.set(obj, getLong(jsonObject, filedName));
                                } else if (typeClass == Float.class || typeClass == float.class) {
                                    field.set(obj, getFloat(jsonObject, filedName));
                                } else if (typeClass == Double.class || typeClass == double.class) {
                                    field.set(obj, getDouble(jsonObject, filedName));
                                }
                            } catch (IllegalArgumentException e) {
                            } catch (IllegalAccessException e) {
                            }
                        }
                    }
                }
            }
        }
        return obj;
    }

    /**
     * A missing or non-object key gives a null subObject, which getObject turns into a null
     * result.
     */
    public static <T> T getObject(JSONObject jsonObject, Class<T> clazz, String key) {
        if (jsonObject != null && clazz != null) {
            JSONObject subObject = getJSONObject(jsonObject, key);
            return getObject(subObject, clazz);
        }
        return null;
    }

    /**
     * Skips and prints each element that isn't an object, where getObjectList stops at the first
     * one. For example, [{..}, 3, {..}] gives two entries here.
     */
    public static ArrayList<JSONObject> getJsonObjectList(JSONArray jsonArray) {
        ArrayList<JSONObject> datas = new ArrayList<>();
        if (jsonArray != null && jsonArray.length() != 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    datas.add(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return datas;
    }

    /**
     * Uses Class.newInstance, which needs a no-argument constructor. An exception thrown by that
     * constructor itself is not caught here and reaches the caller.
     */
    private static <T> T createClassObject(Class<T> t) {
        T tClass = null;
        try {
            tClass = t.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return tClass;
    }

    /**
     * Returns a fresh one-entry object. It returns null for an empty key, a null value, or a value
     * that put rejects, such as Double.NaN.
     */
    public static JSONObject buildJsonObject(String key, Object value) {
        if (TextUtils.isEmpty(key) || value == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * A null value is stored as "" so the key always appears, and a null jsonObject is handled by
     * the two-argument form, which builds a new object. If put fails, null is returned even though
     * the passed object still exists.
     */
    public static JSONObject buildJsonObject(JSONObject jsonObject, String key,
                                             Object value) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        if (value == null) {
            value = "";
        }
        if (jsonObject == null) {
            return buildJsonObject(key, value);
        }
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Unlike buildJsonObject, this keeps the passed object when put fails and does not replace
     * null with "". With a null value, org.json's put removes the key instead of storing it. With
     * a null jsonObject it falls back to buildJsonObject(key, value), which yields null for a null
     * value or an empty key.
     */
    public static JSONObject addJsonObject(JSONObject jsonObject, String key, Object value) {
        if (jsonObject == null) {
            return buildJsonObject(key, value);
        }
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * A null object or empty key gives false rather than an exception.
     */
    public static boolean has(JSONObject jsonObject, String key) {
        if (jsonObject == null || TextUtils.isEmpty(key)) {
            return false;
        }

        return jsonObject.has(key);
    }


}
