/*
 * Shows a ranking list in a RecyclerView and lets the user filter it by product type, by self or
 * team, and by a year or a year and month chosen on two wheel pickers. The filter state lives in
 * five string fields, and every refresh passes all of them together to the presenter. The
 * presenter is given the same rankList the adapter displays, and loadComplete only notifies the
 * adapter, so results reach the screen only through that shared list. onCreateView must run before
 * setUp and onResume, because both use the lateinit views, adapter and presenter it assigns.
 */
package com.elvovik.manage.agency.fragment

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.eyalbira.loadingdots.LoadingDots
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.RankAdapter
import com.elvovik.manage.agency.impl.LandingRankingPresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.LandingRankingPresenter
import com.elvovik.manage.agency.model.Ranking

import io.blackbox_vision.wheelview.view.WheelView

class LandingRankingFragment : BaseFragment() , BaseView {
    private lateinit var typeSpinner : Spinner
    private lateinit var more : ImageView
    private lateinit var yearText : TextView
    private lateinit var picker : FrameLayout
    private lateinit var selector : ConstraintLayout
    private lateinit var wheelView: WheelView
    private lateinit var wheelView2: WheelView
    private lateinit var confirm : TextView
    private lateinit var showTeamBtn : TextView
    private lateinit var showMeBtn : TextView
    private lateinit var byMonthBtn : TextView
    private lateinit var byYearBtn : TextView
    private lateinit var adapter: RankAdapter
    private lateinit var presenter : LandingRankingPresenter
    /**
     * These defaults drive the first request made in onResume; month is a 1-based string, because
     * confirm stores the month wheel index plus one.
     */
    private var year = "2018"
    private var month = "1"
    private var prodType = "AFYP"
    /**
     * "A" selects the self view and "G" the team view; yearlyMonthlyType is "Y" or "M".
     */
    private var groupType = "A"
    private var yearlyMonthlyType = "Y"
    /**
     * Counts spinner selection callbacks so the first one, fired when the adapter is attached,
     * does not send a second request alongside the one from onResume.
     */
    private var count = 0
    private val rankList : ArrayList<Ranking> = ArrayList()

    /**
     * Swallows any exception, for example the NullPointerException from activity!! once the
     * fragment is detached, so a late callback cannot crash the app.
     */
    override fun loadComplete() {
        try {
            adapter.notifyDataSetChanged()
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
        } catch (e: Exception) {
        }
    }

    override fun startLoading() {
        try {
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.VISIBLE
        } catch (e: Exception) {
        }
    }
    override fun onResume() {
        super.onResume()
       // Refetches with the current filters each time the fragment resumes, not only on first
       // creation.
       presenter.getRankingList(year,month,prodType,groupType,yearlyMonthlyType)
    }
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_landing_ranking, container, false)
        typeSpinner =  view.findViewById(R.id.type)
        more = view.findViewById(R.id.more)
        yearText = view.findViewById(R.id.year_text)
        picker = view.findViewById(R.id.picker)
        selector = view.findViewById(R.id.selector)
        wheelView= view.findViewById(R.id.wheelview)
        wheelView2= view.findViewById(R.id.wheelview2)
        confirm =  view.findViewById(R.id.confirm)
        byYearBtn = view.findViewById(R.id.by_year)
        byMonthBtn = view.findViewById(R.id.by_month)
        showMeBtn = view.findViewById(R.id.show_me)
        showTeamBtn =  view.findViewById(R.id.show_team)
        // The adapter and the presenter share rankList, so the presenter's changes to it show up
        // once loadComplete calls notifyDataSetChanged.
        adapter = RankAdapter(rankList,context!!)
        presenter = LandingRankingPresenterImpl(this,rankList)
        val rankingRecycler: RecyclerView = view.findViewById(R.id.ranking_recycler_view)
        rankingRecycler.adapter = adapter
        view.findViewById<RecyclerView>(R.id.ranking_recycler_view).layoutManager = LinearLayoutManager(context)
        // Must run after every view above is assigned, because its listeners and changeColor read
        // them.
        setUp()
        return view
    }
    private fun setUp(){
        changeColor()
        showMeBtn.setOnClickListener {
            groupType = "A"
            changeColor()
            presenter.getRankingList(year,month,prodType,groupType,yearlyMonthlyType)
        }
        showTeamBtn.setOnClickListener {
            groupType = "G"
            changeColor()
            presenter.getRankingList(year,month,prodType,groupType,yearlyMonthlyType)
        }
        // Switching to monthly only reveals the month wheel and sends no request; the new period
        // is applied when confirm is pressed.
        byMonthBtn.setOnClickListener {
            wheelView2.visibility = View.VISIBLE
            yearlyMonthlyType = "M"
            changeColor()
        }
        byYearBtn.setOnClickListener {
            wheelView2.visibility = View.GONE
            yearlyMonthlyType = "Y"
            changeColor()
        }
        // The year wheel's selected index is used directly as an index into this list.
        val yearList : ArrayList<String> = arrayListOf("2016","2017","2018","2019","2020")
        wheelView.setItems(yearList)
        val monthList = ArrayList<String>()
        val months = resources.getStringArray(R.array.month_abv)
        months.forEach {
            monthList.add(it)
        }
        wheelView2.setItems(monthList)

        // Applies the wheel choices, hides the picker and refetches.
        confirm.setOnClickListener {
            if(yearlyMonthlyType == "Y"){
                yearText.text = yearList[wheelView.selectedItem]
            }else {
                yearText.text = "${yearList[wheelView.selectedItem]} ${monthList[wheelView2.selectedItem]}"
            }
            // Tracing one case: year index 2 and month index 0 give year "2018" and month "1".
            // Month is set even in yearly mode, from whatever the hidden month wheel holds.
            year = yearList[wheelView.selectedItem]
            month = (wheelView2.selectedItem+1).toString()
            picker.visibility = View.GONE
            val slideDown = AnimationUtils.loadAnimation(context, R.anim.slide_in_up)
            slideDown.duration = 400
            picker.startAnimation(slideDown)
            presenter.getRankingList(year,month,prodType,groupType,yearlyMonthlyType)
        }
        // Opening the picker only shows it; nothing is sent until confirm.
        yearText.setOnClickListener {
            picker.visibility = View.VISIBLE
            val slideDown = AnimationUtils.loadAnimation(context, R.anim.slide_out_down)
            slideDown.duration = 400
            picker.startAnimation(slideDown)
        }
        // isShown reflects the selector's current visibility; the arrow turns to -180 degrees when
        // opening and back to 0 when closing.
        more.setOnClickListener{
            if(selector.isShown){
                more.animate().rotation(0F).start()
                selector.visibility = View.GONE
            }else {
                more.animate().rotation(-180F).start()
                selector.visibility = View.VISIBLE
            }
        }

        // Only the closed spinner's view is recoloured white; drop-down rows keep the default look
        // from super.
        val typeAdapter = object: ArrayAdapter<String>(context, R.layout.spinner_item, resources.getStringArray(R.array.type)) {
            override fun getView(position: Int, convertView: View?, parent: android.view.ViewGroup): View {
                val v = super.getView(position, convertView, parent)
                (v as TextView).setTextColor(resources.getColorStateList(R.color.colorWhite))
                return v
            }
            override fun getDropDownView(position: Int, convertView: View?, parent: android.view.ViewGroup): View {
                val v = super.getDropDownView(position, convertView, parent)
                return v
            }
        }
        typeSpinner.adapter = typeAdapter
        typeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                (parent?.getChildAt(0) as TextView).setTextColor(resources.getColorStateList(R.color.colorWhite))
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
               try{
                   // prodType takes the selected entry's text as it is, so the "AFYP" default
                   // applies only until this first runs.
                   prodType = typeSpinner.selectedItem.toString()
                   // Tracing the count: the first callback sees 0, sends nothing and leaves count
                   // at 1; every later selection sends a request with the new prodType.
                   if(count > 0) {
                       presenter.getRankingList(year, month, prodType, groupType, yearlyMonthlyType)
                   }
                   count++
               } catch (e:Exception) {
                   // Any failure while reading the selection is printed and ignored, leaving the
                   // previous filters in place.
                   println(e.printStackTrace())
               }
            }
        }
    }
    /**
     * Marks the active option in each pair with main blue text and tint and the other with white.
     * Any groupType other than "A" is styled as team, and any yearlyMonthlyType other than "Y" as
     * monthly.
     */
    private fun changeColor() {
        //Show Me or team click
        if(groupType == "A") {
            showTeamBtn.setTextColor(resources.getColor(R.color.colorWhite))
            showMeBtn.setTextColor(resources.getColor(R.color.colorMainBlue))
            showMeBtn.backgroundTintList = resources.getColorStateList(R.color.colorMainBlue)
            showTeamBtn.backgroundTintList = resources.getColorStateList(R.color.colorWhite)
        } else {
            showTeamBtn.setTextColor(resources.getColor(R.color.colorMainBlue))
            showMeBtn.setTextColor(resources.getColor(R.color.colorWhite))
            showMeBtn.backgroundTintList = resources.getColorStateList(R.color.colorWhite)
            showTeamBtn.backgroundTintList = resources.getColorStateList(R.color.colorMainBlue)
        }

        //year or month type click
        if(yearlyMonthlyType == "Y") {
            byMonthBtn.setTextColor(resources.getColor(R.color.colorWhite))
            byYearBtn.setTextColor(resources.getColor(R.color.colorMainBlue))
            byYearBtn.backgroundTintList = resources.getColorStateList(R.color.colorMainBlue)
            byMonthBtn.backgroundTintList = resources.getColorStateList(R.color.colorWhite)
        } else {
            byMonthBtn.setTextColor(resources.getColor(R.color.colorMainBlue))
            byYearBtn.setTextColor(resources.getColor(R.color.colorWhite))
            byYearBtn.backgroundTintList = resources.getColorStateList(R.color.colorWhite)
            byMonthBtn.backgroundTintList = resources.getColorStateList(R.color.colorMainBlue)
        }
    }

}
