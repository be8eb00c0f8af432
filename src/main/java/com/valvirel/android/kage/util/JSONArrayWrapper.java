/*
 * Wraps an org.json JSONArray so reads never throw. Each typed getter returns the caller's
 * default, and each nested getter returns an empty wrapper, when the index is out of range or the
 * value can't be read as the requested type. It can also build a fresh array from a list of
 * JSONObjectWrappers and turn its contents back into Java lists.
 */
package com.valvirel.android.kage.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for JSONArray so can catch bad format errors.
 */
public class JSONArrayWrapper {
    private JSONArray array;

    public JSONArrayWrapper(JSONArray array) {
        this.array = array;
    }

    /**
     * Appends each wrapper's underlying JSONObject in list order, so the new array's length equals
     * the list's size.
     */
    public JSONArrayWrapper(List<JSONObjectWrapper> jsonObjectWrappers) {
        this.array = new JSONArray();
        for (JSONObjectWrapper wrapper : jsonObjectWrappers) {
            array.put(wrapper.getWrappedObject());
        }
    }

    /**
     * An index out of range, e.g. 5 on a 3-element array, returns defaultValue.
     */
    public Object get(int index, Object defaultValue) {
        Object result = defaultValue;
        try {
            result = array.get(index);
        } catch (JSONException e) {
            // ignore
        }
        return result;
    }
    
    public boolean getBoolean(int index, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            result = array.getBoolean(index);
        } catch (JSONException e) {
            // ignore
        }
        return result;
    }

    public double getDouble(int index, double defaultValue) {
        double result = defaultValue;
        try {
            result = array.getDouble(index);
        } catch (JSONException e) {
            // ignore
        }
        return result;
    }

    public int getInt(int index, int defaultValue) {
        int result = defaultValue;
        try {
            result = array.getInt(index);
        } catch (JSONException e) {
            // ignore
        }
        return result;
    }
    
    public long getLong(int index, long defaultValue) {
        long result = defaultValue;
        try {
            result = array.getLong(index);
        } catch (JSONException e) {
            // ignore
        }
        return result;
    }

    public String getString(int index, String defaultValue) {
        String result = defaultValue;
        try {
            result = array.getString(index);
        } catch (JSONException e) {
            // ignore
        }
        return result;
    }

    /**
     * On failure the empty JSONObject is not attached to the array, so puts through the returned
     * wrapper are not stored anywhere.
     */
    public JSONObjectWrapper getJSONObjectWrapper(int index) {
        JSONObjectWrapper result;
        try {
            result = new JSONObjectWrapper(array.getJSONObject(index));
        } catch (JSONException e) {
            result = new JSONObjectWrapper(new JSONObject());
        }
        return result;
    }

    public JSONArrayWrapper getJSONArrayWrapper(int index) {
        JSONArrayWrapper result;
        try {
            result = new JSONArrayWrapper(array.getJSONArray(index));
        } catch (JSONException e) {
            result = new JSONArrayWrapper(new JSONArray());
        }
        return result;
    }

    public int length() { return array.length(); }

    /**
     * Never shorter than the array: an element that get can't return becomes null, which keeps
     * positions aligned with the indexes.
     */
    public List<?> asList() {
        int length = array.length();
        List<Object> result = new ArrayList<Object>(length);
        for (int i = 0; i < length; ++i) {
            result.add(get(i, null));
        }
        return result;
    }

    /**
     * Entries that aren't objects become empty wrappers, so index i of the list still matches
     * index i of the array.
     */
    public List<JSONObjectWrapper> asListOfJSONObjectWrappers() {
        int length = array.length();
        List<JSONObjectWrapper> result = new ArrayList<JSONObjectWrapper>(length);
        for (int i = 0; i < length; ++i) {
            result.add(getJSONObjectWrapper(i));
        }
        return result;
    }

    /**
     * Returns the live array, not a copy; changes made through it are seen by this wrapper.
     */
    public JSONArray getWrappedArray() { return array; }
}
