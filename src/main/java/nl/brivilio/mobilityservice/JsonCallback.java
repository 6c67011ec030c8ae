package nl.brivilio.mobilityservice;

import org.json.JSONObject;

/**
 * interface for callbacks of type JSONObject
 */
public interface JsonCallback {
    /**
     * Receives a parsed JSON object together with an integer code.
     */
    public void onResponse(JSONObject json, int responseCode);
}
