package nl.brivilio.mobilityservice;

/**
 * Callback fired when an EmailInputView's action label is tapped, passing that view.
 */
public interface SelectionListener {
    void onSelected(EmailInputView emailView);
}
