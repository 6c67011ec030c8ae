/*
 * Callback that reports an int value chosen in a MaleFemaleSelectorView.
 */
package nl.brivilio.mobilityservice;

public interface SelectorListener {

    void onValueSelected(MaleFemaleSelectorView selector, int value);
}
