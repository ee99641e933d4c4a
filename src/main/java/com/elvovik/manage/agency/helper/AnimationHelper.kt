/*
 * Shows and hides views with animations. The two expand methods measure a view, make it visible at
 * full or content height and play an XML slide animation over 300 ms. collapse shrinks the view's
 * height frame by frame from its last measured size, then removes it from layout. collapse reads
 * measuredHeight, so it should run after the view has been measured or laid out.
 */
package com.elvovik.manage.agency.helper

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Transformation

import com.elvovik.manage.agency.R

class AnimationHelper {
    companion object {
        fun expandUpward(v: View?, context: Context?) {
            // Measuring first fills measuredHeight, which collapse later reads as its starting
            // height.
            v?.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            v?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
            v?.visibility = View.VISIBLE
            val slideDown = AnimationUtils.loadAnimation(
                context,
                R.anim.slide_out_down
            )
            slideDown.duration = 300
            v?.startAnimation(slideDown)
        }

        fun expand(v: View, context: Context?) {
            v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            v.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            v.visibility = View.VISIBLE
            val slideDown = AnimationUtils.loadAnimation(
                context,
                R.anim.slide_down
            )
            slideDown.duration = 300
            v.startAnimation(slideDown)
        }

        fun collapse(v: View) {
            val measureHeight = v.measuredHeight
            val animation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    // At the final frame the view is hidden rather than set to height 0; for
                    // example, measureHeight = 200 gives height 100 at half time, then GONE.
                    if (interpolatedTime == 1f) {
                        v.visibility = View.GONE
                    } else {
                        v.layoutParams.height = measureHeight - (measureHeight * interpolatedTime).toInt()
                        v.requestLayout()
                    }
                }

                override fun willChangeBounds(): Boolean {
                    return true
                }
            }

            // Collapse speed of 1dp/ms
            animation.duration = (measureHeight / v.context.resources.displayMetrics.density).toInt().toLong()
            v.startAnimation(animation)
        }
    }
}
