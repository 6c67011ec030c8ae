package nl.brivilio.mobilityservice;

import android.content.Context;
import android.widget.AutoCompleteTextView;

/**
 * Text field of InputLayout's auto-complete input (inputType 5)
 */
public class AutoSuggestEditText extends AutoCompleteTextView {

    public AutoSuggestEditText(Context context) {
        super(context);
    }
}
