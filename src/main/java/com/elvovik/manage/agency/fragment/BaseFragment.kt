/*
 * Switches the host activity's toolbar between two looks, chosen by setUpToolbar's title. A
 * non-empty title hides the logo, shows the title text on a white toolbar and colours inner_layout
 * with the primary colour. An empty title shows the logo, hides the title, tints the navigation
 * icon white and makes both backgrounds transparent. The views are looked up in the activity, so
 * its layout must contain toolbar, toolbar_logo, toolbar_title and inner_layout. The !! and cast
 * lines throw if the activity is null or one of those views is missing.
 */
package com.elvovik.manage.agency.fragment

import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.elvovik.manage.agency.R

open class BaseFragment : Fragment() {
    fun setUpToolbar(title: String) {
        // AwardDetailFragment passes a year and AwardFragment passes a string resource, so each
        // chooses a look by its title.
        if (title != "") {
            // This removes the white tint that the empty-title branch puts on the navigation icon.
            activity?.findViewById<Toolbar>(R.id.toolbar)?.getNavigationIcon()?.clearColorFilter()
            activity?.findViewById<ImageView>(R.id.toolbar_logo)?.setVisibility(View.GONE)
            activity?.findViewById<TextView>(R.id.toolbar_title)?.setVisibility(View.VISIBLE)
            var text = activity!!.findViewById(R.id.toolbar_title) as TextView
            text.text = title
            // getColor with a theme argument exists from API 23 (M); older devices use the
            // one-argument form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                activity!!.findViewById<Toolbar>(R.id.toolbar).setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.colorWhite, null)))
                activity!!.findViewById<RelativeLayout>(R.id.inner_layout).setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.colorPrimary, null)))
            } else {
                activity!!.findViewById<Toolbar>(R.id.toolbar).setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.colorWhite)))
                activity!!.findViewById<RelativeLayout>(R.id.inner_layout).setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.colorPrimary)))
            }
        } else {
            activity?.findViewById<Toolbar>(R.id.toolbar)?.getNavigationIcon()?.clearColorFilter()
            // SRC_IN recolours only the icon's opaque pixels, so its shape is kept while it turns
            // white.
            activity?.findViewById<Toolbar>(R.id.toolbar)?.getNavigationIcon()?.setColorFilter(resources.getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN)
            activity?.findViewById<ImageView>(R.id.toolbar_logo)?.setVisibility(View.VISIBLE)
            activity?.findViewById<TextView>(R.id.toolbar_title)?.setVisibility(View.GONE)
            // The same version split as above applies, this time for the transparent backgrounds.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                activity!!.findViewById<Toolbar>(R.id.toolbar).setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.transparent, null)))
                activity!!.findViewById<RelativeLayout>(R.id.inner_layout).setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.transparent, null)))
            } else {
                activity!!.findViewById<Toolbar>(R.id.toolbar).setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.transparent)))
                activity!!.findViewById<RelativeLayout>(R.id.inner_layout).setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.transparent)))
            }
        }
    }
}
