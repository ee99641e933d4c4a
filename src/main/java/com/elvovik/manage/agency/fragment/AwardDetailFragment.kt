/*
 * Shows the awards for one year, taken from the "award_year" argument, which also becomes the
 * toolbar title. onCreateView hands the same awardList to the presenter and to the adapter, so
 * once the presenter calls loadComplete the adapter redraws from that shared list. Android runs
 * onCreateView before onResume, so the presenter exists by the time onResume asks it for the
 * year's awards.
 */
package com.elvovik.manage.agency.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.AwardDetailAdapter
import com.elvovik.manage.agency.impl.AwardPresenterImpl
import com.elvovik.manage.agency.interfaces.AwardPresenter
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.model.Award

class AwardDetailFragment : BaseFragment(), BaseView {
    val awardList = ArrayList<Award>()
    lateinit var adapter: AwardDetailAdapter
    lateinit var presenter: AwardPresenter
    lateinit var year: String

    /**
     * Companion properties hold one value shared by every instance of this fragment, not one per
     * fragment.
     */
    companion object {
        var afyp: String = ""
        var afyc: String = ""
        var fyp: String = ""
        var fyc: String = ""
        var case: String = ""
        var hnp: String = ""
        var recruit: String = ""

        fun newInstance(): AwardDetailFragment =
                AwardDetailFragment()
    }

    override fun onResume() {
        super.onResume()
        // year is only set when arguments carry "award_year"; without them there is no year to
        // fetch.
        if (::year.isInitialized) presenter.getAwardList(year, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view = inflater.inflate(R.layout.fragment_award_details, container, false)

        var bundle = this.arguments
        if (bundle != null) {
            year = bundle.getString("award_year")
            setUpToolbar(year)
        }

        // Only the first list slot is filled here; AwardFragment fills the second one instead.
        this.presenter = AwardPresenterImpl(this, awardList, null, null)

        // context!! throws if the fragment is detached, which does not happen during onCreateView.
        adapter = AwardDetailAdapter(awardList, context!!)
        var layoutManager = LinearLayoutManager(context)
        var rView = view.findViewById<RecyclerView>(R.id.award_detail_recycler_view)
        rView.adapter = adapter
        rView.layoutManager = layoutManager

        return view
    }

    override fun loadComplete() {
        // An exception from the refresh is swallowed, so a callback that arrives before the
        // adapter is set does nothing.
        try {
            adapter.notifyDataSetChanged()
        } catch (e: Exception) {
        }
    }

    /**
     * Nothing is shown while the presenter is loading.
     */
    override fun startLoading() {
    }
}
