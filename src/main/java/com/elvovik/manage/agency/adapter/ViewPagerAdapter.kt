/*
 * Supplies the pages of a tabbed pager, choosing fragment classes and tab titles by pageType.
 * There are two pages, or one when pageType is 4. getItem and getPageTitle must agree on how
 * pageType and position map to content, because the pager pairs each fragment with its title by
 * position.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.ViewGroup

import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.fragment.EventListingFragment
import com.elvovik.manage.agency.fragment.FileListingFragment
import com.elvovik.manage.agency.fragment.LandingNewsFragment
import com.elvovik.manage.agency.fragment.LandingRankingFragment
import com.elvovik.manage.agency.fragment.PollListingFragment

class ViewPagerAdapter(manager: FragmentManager, val ctx: Context, private val pageType: Int) : FragmentStatePagerAdapter(manager) {

    /**
     * Each pageType and position pair picks one fragment. Any pair not listed falls to
     * LandingNewsFragment, including position 0 for pageType 3 and the single page for pageType 4.
     */
    override fun getItem(position: Int): Fragment {
        return if (position == 0 && pageType == 1)
            EventListingFragment.newInstance("N")
        else if (position == 1 && pageType == 1)
            EventListingFragment.newInstance("O")
        else if (position == 0 && pageType == 0)
            PollListingFragment.newInstance("N")
        else if (position == 1 && pageType == 0)
            PollListingFragment.newInstance("O")
        else if (position == 0 && pageType == 2)
            FileListingFragment.newInstance("D")
        else if (position == 1 && pageType == 2)
            FileListingFragment.newInstance("P")
        else if (position == 1 && pageType == 3)
            LandingRankingFragment()
        else
            LandingNewsFragment()
    }

    /**
     * Only pageType 4 has one page. Every other value, even ones getItem does not handle, gives
     * two.
     */
    override fun getCount(): Int {
        if (pageType == 4)
            return 1
        else
            return 2
    }

    /**
     * Titles follow the same split. pageType 2 and 3 each have their own pair, and every other
     * value uses the new and old post strings.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return if (position == 0)
            when (pageType) {
                2 -> {
                    ctx.resources.getString(R.string.document)
                }
                3 -> {
                    ctx.resources.getString(R.string.news)
                }
                else -> {
                    ctx.resources.getString(R.string.new_post)
                }
            }
        else
            when (pageType) {
                2 -> {
                    ctx.resources.getString(R.string.photo)
                }
                3 -> {
                    ctx.resources.getString(R.string.ranking)
                }
                else -> {
                    ctx.resources.getString(R.string.old_post)
                }
            }
    }

    /**
     * Only delegates to the superclass, so nothing extra happens when the shown page changes.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
    }


}
