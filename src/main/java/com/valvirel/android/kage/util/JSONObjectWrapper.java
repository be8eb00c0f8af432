/*
 * Wraps an org.json JSONObject for lenient reads and unchecked writes. Getters return the given
 * default, or an empty wrapper for nested objects and arrays, whenever the key is missing or its
 * value can't be read as the requested type. Put methods turn org.json's checked JSONException
 * into IllegalArgumentException and return this so calls chain, e.g. w.put("a", 1).put("b", true).
 * JSONArrayWrapper and AppConfig use it to read config and nested values.
 */
package com.valvirel.android.kage.util;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for JSONObjects so can catch bad format errors.
 */
public class JSONObjectWrapper {
    /**
     * Not copied: reads and writes go straight to the JSONObject passed in.
     */
    private JSONObject object;

    public JSONObjectWrapper(JSONObject object) {
        this.object = object;
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            result = object.getBoolean(name);
        } catch (JSONException e) {
            // ignore
        }
        return result;
    }

    /**
     * A missing key, e.g. getString("absent", null), returns null here; AppConfig relies on that
     * for optional settings.
     */
    public String getString(String name, String defaultValue) {
        String result = defaultValue;
        try {
            result = object.getString(name);
        } catch (JSONException e) {
            // ignore
        }
        return result;
    }

    public int getInt(String name, int defaultValue) {
        int result = defaultValue;
        try {
            result = object.getInt(name);
        } catch (JSONException e) {
            // ignore
        }
        return result;
    }

    public double getDouble(String name, double defaultValue) {
        double result = defaultValue;
        try {
            result = object.getDouble(name);
        } catch (JSONException e) {
            // ignore
        }
        return result;
    }

    public long getLong(String name, long defaultValue) {
        long result = defaultValue;
        try {
            result = object.getLong(name);
        } catch (JSONException e) {
            // ignore
        }
        return result;
    }

    /**
     * The fallback JSONObject is not put back under name, so writes through it are lost.
     */
    public JSONObjectWrapper getJSONObjectWrapper(String name) {
        JSONObjectWrapper result;
        try {
            result = new JSONObjectWrapper(object.getJSONObject(name));
        } catch (JSONException e) {
            result = new JSONObjectWrapper(new JSONObject());
        }
        return result;
    }

    /**
     * Same fallback as getJSONObjectWrapper: a fresh empty array of length 0, detached from this
     * object.
     */
    public JSONArrayWrapper getJSONArrayWrapper(String name) {
        JSONArrayWrapper result;
        try {
            result = new JSONArrayWrapper(object.getJSONArray(name));
        } catch (JSONException e) {
            result = new JSONArrayWrapper(new JSONArray());
        }
        return result;
    }

    public JSONObjectWrapper put(String name, boolean value) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public JSONObjectWrapper put(String name, Collection<?> value) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * org.json rejects non-finite numbers, so putting NaN or infinity ends in
     * IllegalArgumentException.
     */
    public JSONObjectWrapper put(String name, double value) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public JSONObjectWrapper put(String name, int value) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public JSONObjectWrapper put(String name, long value) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public JSONObjectWrapper put(String name, Map<String, ?> value) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Any rejected name or value surfaces as IllegalArgumentException, wrapping the original
     * cause.
     */
    public JSONObjectWrapper put(String name, Object value) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }


    /**
     * Returns the live object; AppConfig calls has() on it because the wrapper offers no presence
     * check.
     */
    public JSONObject getWrappedObject() { return object; }
}
