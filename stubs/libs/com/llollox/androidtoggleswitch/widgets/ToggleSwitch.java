// Stand-in for ToggleSwitch (com.llollox.androidtoggleswitch.widgets): a row of buttons from android:entries, one of them checked.
package com.llollox.androidtoggleswitch.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ToggleSwitch extends LinearLayout {

    public interface OnChangeListener {
        void onToggleSwitchChanged(int position);
    }

    /**
     * The colours are fixed here, while the library lets a layout set them through attributes such
     * as checkedBackgroundColor.
     */
    private static final int CHECKED_BACKGROUND = 0xFF1E88E5;
    private static final int CHECKED_TEXT = 0xFFFFFFFF;
    private static final int UNCHECKED_BACKGROUND = 0xFFE0E0E0;
    private static final int UNCHECKED_TEXT = 0xFF212121;

    private OnChangeListener onChangeListener;
    private int checkedPosition = -1;

    public ToggleSwitch(Context context) {
        this(context, null);
    }

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] entries = array.getTextArray(0);
        array.recycle();
        if (entries == null) {
            return;
        }
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < entries.length; i++) {
            final int position = i;
            TextView button = new TextView(context);
            button.setText(entries[i]);
            button.setGravity(Gravity.CENTER);
            button.setPadding(padding, padding, padding, padding);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position != checkedPosition) {
                        setCheckedPosition(position);
                        if (onChangeListener != null) {
                            onChangeListener.onToggleSwitchChanged(position);
                        }
                    }
                }
            });
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        setCheckedPosition(-1);
    }

    /** Marks the button at position as checked without telling the listener. */
    public void setCheckedPosition(int position) {
        checkedPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            TextView button = (TextView) getChildAt(i);
            button.setSelected(i == position);
            button.setBackgroundColor(i == position ? CHECKED_BACKGROUND : UNCHECKED_BACKGROUND);
            button.setTextColor(i == position ? CHECKED_TEXT : UNCHECKED_TEXT);
        }
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }
}
