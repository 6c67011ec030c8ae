/*
 * Callback receiving a chosen contact together with its dropdown index.
 */
package nl.brivilio.mobilityservice;

public interface ItemSelectListener {
    public void onItemSelected(Contact contact, int dropdownIndex);
}
