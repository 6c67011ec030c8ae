package nl.brivilio.mobilityservice;

import org.json.JSONObject;

/**
 * This model holds the data for a contact
 */
public class Contact {
    /**
     * Fields are package-private and set directly; nothing here validates them.
     */
    JSONObject json;
    String kind;
    String value;
    String label;
    int position;
}
