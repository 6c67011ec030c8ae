/*
 * A compound view that cycles a three-state value on each tap, 0 to 1 to 2 and back to 0. After
 * each tap it redraws and reports the new state to the listener. State 0 shows "m/v" in the
 * primary colour on white, while 1 and 2 show "M" and "V" in white on the primary colour.
 */
package nl.brivilio.mobilityservice;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaleFemaleSelectorView extends LinearLayout {
    /**
     * Optional; when null, taps only change the display.
     */
    protected SelectorListener listener;
    private int state;

    public MaleFemaleSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.control_male_female, this);

        TextView textView = (TextView)findViewById(R.id.control_value);
        ApiClient.applyFont(getContext(), textView, false);
        updateView();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than 0 or 1 moves to 0, so a value outside 0–2 set through
                // setState resets on the next tap.
                if(state == 0) {
                    state = 1;
                } else if(state == 1) {
                    state = 2;
                } else {
                    state = 0;
                }

                updateView();

                if(listener != null) {
                    listener.onValueSelected(MaleFemaleSelectorView.this, state);
                }
            }
        });
    }

    /**
     * A state outside 0–2 leaves the text and colours as they were.
     */
    private void updateView() {
        TextView textView = (TextView)findViewById(R.id.control_value);
        if(state == 0) {
            textView.setText("m/v");
            textView.setBackgroundColor(Color.WHITE);
            textView.setTextColor(ApiClient.getPrimaryColor());
        } else if(state == 1) {
            textView.setText("M");
            textView.setBackgroundColor(ApiClient.getPrimaryColor());
            textView.setTextColor(Color.WHITE);
        } else if(state == 2) {
            textView.setText("V");
            textView.setBackgroundColor(ApiClient.getPrimaryColor());
            textView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Changes the display only; the listener is not notified.
     */
    protected void setState(int index) {
        state = index;
        updateView();
    }
}
