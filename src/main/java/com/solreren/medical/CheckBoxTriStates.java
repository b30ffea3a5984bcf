package com.solreren.medical;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * A triple-state selection widget.
 * The selection state of a CheckBoxTriStates can be -1, 0 or 1.
 * <p>
 * The background, text and text colour of CheckBoxTriStates differ according
 * to the current selection state.
 */

public class CheckBoxTriStates extends androidx.appcompat.widget.AppCompatCheckBox {


    private CompoundButton.OnCheckedChangeListener userListener; // a listener from the user
    private CompoundButton.OnCheckedChangeListener superListener; // our own listener

    /**
     * Holds -1, 0 or 1; any other value is drawn like 0 but keeps the colour shared by -1 and 1.
     */
    private int state;
    /**
     * While true, setState ignores every call.
     */
    private boolean locked;

    protected CheckBoxTriStates() {
        super(null, null);
    }

    public CheckBoxTriStates(Context context) {
        super(context);
    }

    public CheckBoxTriStates(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // updates when the state changes, i.e. button image can be changed here
    private void updateAppearance() {

        int backgroundRes;
        int textRes;
        int textColorRes = R.color.dialog_text_color;

        switch (state) {
            case -1:
                backgroundRes = R.drawable.radio_flat_attention2;
                textRes = R.string.requires_attention;
                break;
            case 0:
                backgroundRes = R.drawable.radio_flat_regular2;
                textRes = R.string.oral_normal;
                textColorRes = R.color.text_fragments_color;
                break;
            case 1:
                backgroundRes = R.drawable.radio_flat_selected2;
                textRes = R.string.action_drugs;
                break;
            default:
                backgroundRes = R.drawable.radio_flat_regular2;
                textRes = R.string.oral_normal;
        }
        setBackgroundResource(backgroundRes);
        setText(textRes);

        setTextColor(getResources().getColor(textColorRes));

    }

    /**
     * Returns the selection state of the CheckBoxTriStates.
     *
     * @return the selection state of the CheckBoxTriStates.
     */
    public int getState() {
        return state;
    }

    /**
     * Rather than a standard on/off selection, this method notifies the listener of a change to the selection state.
     *
     * @param listener listener
     */
    @Override
    public void setOnCheckedChangeListener(final CompoundButton.OnCheckedChangeListener listener) {
        // Stores a ref to the listener unless it is our own listener,
        // and always attaches our own listener to the button.
        if (listener == null || superListener != listener) {
            // Kept apart from the attached listener so setState can call it on tri-state changes.
            userListener = listener;
        }
        super.setOnCheckedChangeListener(superListener);
    }


    /**
     * Sets the current selection state of the button.
     *
     * @param state -1, 0 or 1
     */
    public void setState(int state) {
        // Setting the current state again does nothing, so the listener fires only on real
        // changes.
        if (!locked && this.state != state) {
            this.state = state;
            if (userListener != null) {
                // The listener receives isChecked(), not the tri-state, and runs before
                // updateAppearance, so it must read getState() and still sees the old look.
                userListener.onCheckedChanged(this, isChecked()); // fires the listener.onCheckedChanged
            }
            updateAppearance();
        }
    }
}
