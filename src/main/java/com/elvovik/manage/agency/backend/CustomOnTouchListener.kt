package com.elvovik.manage.agency.backend

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

/**
 * Lets a multi-line EditText scroll its own text inside a ScrollView: while the finger is down on
 * the focused field the parent may not take the touch, and lifting the finger gives it back.
 */
class CustomOnTouchListener(val editText: EditText, val context: Context) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (editText.hasFocus()) {
            v.parent.requestDisallowInterceptTouchEvent(true)
            if (event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_UP) {
                v.parent.requestDisallowInterceptTouchEvent(false)
            }
        }
        return false
    }
}
