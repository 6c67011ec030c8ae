package nl.brivilio.mobilityservice;

/**
 * interface for callbacks of type string
 */
public interface StringListener {
    /**
     * Delivers one string value.
     */
    public void onResult(String val);
}
