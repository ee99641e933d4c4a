/*
 * Contact picker that shows agents either alphabetically by first letter or by group, with two
 * tabs to switch between them. onCreate builds the adapters and asks the group and agent
 * presenters to load. The presenters call back loadComplete and agentLoadComplete, which read the
 * lists held by the User singleton and refresh the adapters. Intent extras configure the outer
 * adapter, whether the user's own entry appears and whether the tab selector is shown.
 */
package com.elvovik.manage.agency

import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.elvovik.manage.agency.adapter.ContactListOuterAdapter
import com.elvovik.manage.agency.adapter.GroupAdapter
import com.elvovik.manage.agency.impl.AgentPresenterImpl
import com.elvovik.manage.agency.impl.GroupPresenterImpl
import com.elvovik.manage.agency.interfaces.AgentPresenter
import com.elvovik.manage.agency.interfaces.AgentView
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.GroupPresenter
import com.elvovik.manage.agency.model.Agent
import com.elvovik.manage.agency.model.NameGroup
import com.elvovik.manage.agency.model.User

import `in`.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView

import java.util.ArrayList

class ContactActivity : BaseActivity() ,AgentView, BaseView{

    /**
     * Only notifies groupAdapter; any exception, such as groupAdapter not yet being assigned, is
     * swallowed and the rows stay as they were.
     */
    override fun loadComplete() {
        try {
            groupAdapter.notifyDataSetChanged()
        }catch (e:Exception){}
    }

    override fun startLoading() {

    }

    override fun startLoadingAgentList() {

    }

    lateinit var agentPresenter: AgentPresenter
    lateinit var groupPresenter: GroupPresenter
    companion object {
        /**
         * Static, so it is shared by all instances and outlives this screen; each onCreate
         * overwrites it from the isSelectAdmin extra.
         */
        var isSelectedAdmin : Boolean = false
    }
    lateinit var adapter : ContactListOuterAdapter
    lateinit var groupAdapter:GroupAdapter
    override fun agentLoadComplete() {
        try {
            // initialList records the initials already seen, and nameGroupList holds one NameGroup
            // per initial, in order of first appearance in agentList.
            var initialList: ArrayList<String> = ArrayList()
            var nameGroupList: ArrayList<NameGroup> = ArrayList()
            val size = User.getInstance().agentList.size
            for (n in 0 until size) {
                // The signed-in user's own entry (USERKEY equal to username) is skipped unless the
                // showSelf extra is true.
                if ((User.getInstance().agentList[n].USERKEY!=User.getInstance().username)|| intent.getBooleanExtra("showSelf",false) ) {
                    val name: String = User.getInstance().agentList[n].USERDESC
                    val c = name.toCharArray()
                    // Groups key on the uppercased first character; an empty USERDESC throws here,
                    // and the catch leaves the adapter unchanged.
                    val c1 = Character.toUpperCase(c[0])

                    val nameGroup = c1.toString()
                    // An initial already seen appends to the last group, not to the group with
                    // that initial, so agents must arrive sorted by initial: for Amy, Bob, Alan,
                    // Alan lands in group B.
                    if (!initialList.contains(nameGroup)) {
                        // CHATBOT entries are never shown; if one comes first for its initial,
                        // that initial is not recorded, so the next agent with it opens the group.
                        if (User.getInstance().agentList[n].SECURITYKEY!="CHATBOT") {
                            initialList.add(nameGroup)
                            nameGroupList.add(NameGroup(nameGroup))
                            nameGroupList[nameGroupList.size - 1].list.add(User.getInstance().agentList[n])
                        }
                    } else {
                        if (User.getInstance().agentList[n].SECURITYKEY!="CHATBOT") {
                            nameGroupList[nameGroupList.size - 1].list.add(User.getInstance().agentList[n])
                        }
                    }
                }
            }

            adapter?.list = nameGroupList
            adapter.notifyDataSetChanged()

        }
        catch (e:Exception){

        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any item, including Home/Up, closes the screen.
        val id = item!!.itemId

        this@ContactActivity.finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_contact)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(false)
        supportActionBar!!.setHomeButtonEnabled(true);
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Loading starts here, before adapter and groupAdapter are assigned; a callback arriving
        // before then hits the catch in agentLoadComplete or loadComplete.
        groupPresenter = GroupPresenterImpl(this)
        groupPresenter.getGroupList()
        agentPresenter = AgentPresenterImpl(this)
        agentPresenter.getAgentList()
        val sendScheduleScreen :String? = intent.getStringExtra("send_schedule_screen")
        isSelectedAdmin = intent.getBooleanExtra("isSelectAdmin",false)
        var list : ArrayList<Agent> = ArrayList()
        var nameGroupList : ArrayList<NameGroup> = ArrayList()
        // The outer adapter starts empty and is filled by agentLoadComplete; the isMultiple,
        // send_schedule_screen, isTask and isUser extras pass straight through to it.
        adapter = ContactListOuterAdapter(nameGroupList,this@ContactActivity,intent.getBooleanExtra("isMultiple",false),sendScheduleScreen,intent.getBooleanExtra("isTask",false),intent.getBooleanExtra("isUser",false))

        // Multiple selection or user mode hides the person/group selector, so the tabs cannot be
        // switched.
        if (intent.getBooleanExtra("isMultiple",false)||intent.getBooleanExtra("isUser",false)){
            findViewById<LinearLayout>(R.id.selector).visibility = View.GONE
        }
        val llm = LinearLayoutManager(this@ContactActivity)
        val fastScroller: IndexFastScrollRecyclerView = findViewById(R.id.fast_scroller_recycler)
        fastScroller.setIndexbarMargin(0f)
        fastScroller.setIndexBarTransparentValue(0f)
        fastScroller.setAdapter(adapter)
        fastScroller.setLayoutManager(llm)

        groupAdapter = GroupAdapter(User.getInstance().groupList,this@ContactActivity,3,sendScheduleScreen)
        val llm1 = LinearLayoutManager(this@ContactActivity)
        var rv = findViewById<RecyclerView>(R.id.group_recycler_view)
        rv.adapter = groupAdapter
        rv.layoutManager = llm1
        // The person tab shows the alphabetical list and hides the group list; the chosen tab gets
        // colorAccent and the other gets colorPrimary.
        findViewById<TextView>(R.id.select_by_person).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // getColor(id, theme) exists only from API 23, so older devices use the
                // single-argument form.
                if(Build.VERSION.SDK_INT >= 23){
                    findViewById<TextView>(R.id.select_by_group).setTextColor(resources.getColor(R.color.colorPrimary,null))
                    findViewById<TextView>(R.id.select_by_person).setTextColor(resources.getColor(R.color.colorAccent,null))

                } else {
                    findViewById<TextView>(R.id.select_by_group).setTextColor(resources.getColor(R.color.colorPrimary))
                    findViewById<TextView>(R.id.select_by_person).setTextColor(resources.getColor(R.color.colorAccent))
                }
                fastScroller.visibility = View.VISIBLE
                rv.visibility = View.GONE
            }
        })
        // Mirror of the person tab: shows the group list and hides the alphabetical one.
        findViewById<TextView>(R.id.select_by_group).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(Build.VERSION.SDK_INT >= 23){
                findViewById<TextView>(R.id.select_by_group).setTextColor(resources.getColor(R.color.colorAccent,null))
                    findViewById<TextView>(R.id.select_by_person).setTextColor(resources.getColor(R.color.colorPrimary,null))
                } else {
                    findViewById<TextView>(R.id.select_by_group).setTextColor(resources.getColor(R.color.colorAccent))
                    findViewById<TextView>(R.id.select_by_person).setTextColor(resources.getColor(R.color.colorPrimary))
                }
                rv.visibility = View.VISIBLE
                fastScroller.visibility = View.GONE
            }
        })
    }
}
