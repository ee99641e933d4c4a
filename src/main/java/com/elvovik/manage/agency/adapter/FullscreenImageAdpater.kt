/*
 * Pages through images full screen in a ViewPager, where each entry is either a File, loaded from
 * m_FILE_LOCATION, or a NewFile, loaded from m_TYPE_URL. instantiateItem inflates a page, adds it
 * to the pager and returns the page root as the key object. isViewFromObject and destroyItem rely
 * on that root being a ConstraintLayout. Entries of any other type still get a page, but no image
 * is loaded into it.
 */
package com.elvovik.manage.agency.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.support.constraint.ConstraintLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.model.File
import com.elvovik.manage.agency.model.NewFile

import java.util.ArrayList

class FullscreenImageAdpater(val activity: Activity, val imagePaths: ArrayList<Any>) : PagerAdapter() {

    private lateinit var inflater: LayoutInflater

    override fun getCount(): Int {
        return this.imagePaths.size
    }

    /**
     * The key that instantiateItem returns is the page view itself, so comparing the view with the
     * key is enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object` as ConstraintLayout
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val file = imagePaths[position]
        // The inflater is fetched again for every page, so the lateinit field is always set before
        // it is used here.
        inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.layout_fullscreen_image, container, false)
        val imgDisplay = view.findViewById(R.id.imgDisplay) as ImageView
        (container as ViewPager).addView(view)

        if (file is File){
            GlideApp.with(activity).asBitmap().load(file.m_FILE_LOCATION).diskCacheStrategy(DiskCacheStrategy.DATA).into(
            object : BitmapImageViewTarget(imgDisplay){
                override fun setResource(resource: Bitmap?) {
                    imgDisplay.setImageBitmap(resource)
                    super.setResource(resource)
                }
            })
        }

        if (file is NewFile){
            GlideApp.with(activity).asBitmap().load(file.m_TYPE_URL).diskCacheStrategy(DiskCacheStrategy.DATA).into(
            object : BitmapImageViewTarget(imgDisplay){
                override fun setResource(resource: Bitmap?) {
                    imgDisplay.setImageBitmap(resource)
                    super.setResource(resource)
                }
            })
        }

        return view
    }

    /**
     * Removes the same root that instantiateItem added; container must be the ViewPager that holds
     * it.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as ConstraintLayout)
    }
}
