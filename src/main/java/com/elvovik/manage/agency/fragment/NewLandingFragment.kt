package com.elvovik.manage.agency.fragment

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.ViewPagerAdapter

/**
 * The home screen: news and ranking tabs (ViewPagerAdapter page set 3) under a shortcut that opens
 * the production dashboard, LandingFragment.
 */
class NewLandingFragment : BaseFragment() {
    companion object {
        fun newInstance(): NewLandingFragment {
            return NewLandingFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_new_landing, container, false)
        setUpToolbar(resources.getString(R.string.home))

        val viewPager = view.findViewById<ViewPager>(R.id.view_pager)
        viewPager.adapter = ViewPagerAdapter(childFragmentManager, context!!, 3)
        view.findViewById<TabLayout>(R.id.tabs).setupWithViewPager(viewPager)

        // Like the chat screen's shortcuts, the dashboard replaces inner_layout and Back returns here.
        view.findViewById<TextView>(R.id.dashboard).setOnClickListener {
            (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.inner_layout, LandingFragment.newInstance()).addToBackStack(null).commit()
        }
        return view
    }
}
