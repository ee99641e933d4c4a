// Stand-in for WheelView (io.blackbox_vision.wheelview.view): a wheel of text items, built on NumberPicker.
package io.blackbox_vision.wheelview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.List;

public class WheelView extends NumberPicker {

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setItems(List<String> items) {
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(items.size() - 1);
        setDisplayedValues(items.toArray(new String[0]));
        setWrapSelectorWheel(false);
    }

    /** The index of the item at the wheel's centre. */
    public int getSelectedItem() {
        return getValue();
    }
}
