/*
 * Wraps a JSONObject with typed getters and setters that supply defaults for missing keys and
 * print and ignore any JSONException. The constructor keeps the caller's object itself, so every
 * put changes that shared object. Getters return 0, an empty string or a new empty array when a
 * key is absent. fileName and version are stored as ordinary keys in the same object.
 */
package nl.brivilio.mobilityservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * base class for working with JSON
 */
public class JsonModel {
    protected JSONObject json;

    /**
     * pass a JSONObject and a fileName
     */
    public JsonModel(final JSONObject json, final String fileName) {
        this.json = json;

        // A null fileName leaves any existing "fileName" key unchanged.
        if (fileName != null) {
            setFileName(fileName);
        }
    }

    protected String getFileName() {
        return getString("fileName");
    }

    protected int getInt(final String key) {
        if (!this.json.has(key)) {
            return 0;
        }
        // A present but non-numeric value also yields 0 through optInt.
        return this.json.optInt(key);
    }

    protected JSONArray getArray(final String key) {
        JSONArray val;
        if (!this.json.has(key)) {
            val = new JSONArray();
            // The new array is stored before it is returned, so items a caller adds to it stay in
            // the model.
            putArray(key, val);

            return val;
        }
        // A key holding a non-array value yields null here, not an empty array.
        return this.json.optJSONArray(key);
    }

    protected long getLong(final String key) {
        if (!this.json.has(key)) {
            return 0;
        }
        return this.json.optLong(key);
    }

    protected String getString(final String key) {
        if (!this.json.has(key)) {
            return "";
        }
        return this.json.optString(key);
    }

    protected int getVersion() {
        return getInt("version");
    }

    protected boolean hasKey(final String key) {
        if (!this.json.has(key)) {
            return false;
        }
        return true;
    }

    protected void removeKey(final String key) {
        if (this.hasKey(key)) {
            this.json.remove(key);
        }
    }

    protected void setFileName(final String val) {
        putString("fileName", val);
    }

    protected void putInt(final String key, int value) {
        try {
            this.json.put(key, value);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void putArray(final String key, final JSONArray value) {
        // A null value is swapped for a new empty array, so the key never holds null.
        if (value == null)
            this.putArray(key, new JSONArray());
        else {
            try {
                this.json.put(key, value);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected void putLong(final String key, long value) {
        try {
            this.json.put(key, value);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void putString(final String key, final String value) {
        try {
            // Null is stored as an empty string, so getString never returns null for this key.
            this.json.put(key, value == null ? "" : value);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void setVersion(int value) {
        putInt("version", value);
    }
}
