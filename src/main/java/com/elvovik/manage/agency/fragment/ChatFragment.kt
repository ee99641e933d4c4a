/*
 * Runs the chat tab: a list of chat rooms, a horizontal strip of online agents, and a stack of
 * pending cards shown over a blurred screen. onCreateView hands the fragment's own lists to the
 * presenter and the adapters, so all of them work on the same instances. onResume raises three
 * flags and starts the loads. Each completion callback clears one flag, and the last one to finish
 * runs loadAllComplete, which redraws the online strip, the room list and the pending banner. A
 * local broadcast receiver, registered with the view, updates online agents, stores sequence
 * numbers of sent messages and reloads rooms.
 */
package com.elvovik.manage.agency.fragment

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.eyalbira.loadingdots.LoadingDots
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jcodecraeer.xrecyclerview.XRecyclerView
import com.elvovik.manage.agency.ContactActivity
import com.elvovik.manage.agency.CreateGroupActivity
import com.elvovik.manage.agency.MainActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.ChatAdapter
import com.elvovik.manage.agency.adapter.OnlineUserAdapter
import com.elvovik.manage.agency.adapter.PendingCardAdapter
import com.elvovik.manage.agency.impl.AgentPresenterImpl
import com.elvovik.manage.agency.impl.ChatroomPresenterImpl
import com.elvovik.manage.agency.interfaces.AgentPresenter
import com.elvovik.manage.agency.interfaces.AgentView
import com.elvovik.manage.agency.interfaces.ChatroomPresenter
import com.elvovik.manage.agency.interfaces.ChatroomView
import com.elvovik.manage.agency.model.Agent
import com.elvovik.manage.agency.model.Chat
import com.elvovik.manage.agency.model.ChatMessage
import com.elvovik.manage.agency.model.PollOption
import com.elvovik.manage.agency.model.User
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.SwipeDirection

import jp.wasabeef.blurry.Blurry

/**
 * Implements both presenter view interfaces and three callback interfaces, so the presenters, the
 * adapters and the host activity all report back through this one object.
 */
class ChatFragment : BaseFragment(),ChatroomView,AgentView,PendingCardAdapter.callback,MainActivity.callback,ChatAdapter.callback {
    private lateinit var mView : View
    private lateinit var presenter : ChatroomPresenter
    private lateinit var agentPresenter : AgentPresenter
    private lateinit var rView : XRecyclerView
    private lateinit var chatAdapter : ChatAdapter
    private lateinit var onlineAdapter : OnlineUserAdapter
    private lateinit var pendingAdapter : PendingCardAdapter
    private lateinit var cardStackView : CardStackView
    private lateinit var prefs: SharedPreferences


    /**
     * Pending-load flags, all set together in onResume. Each of the three completion callbacks
     * below clears one of them. loadAllComplete runs only from the callback that finds the other
     * two already false, so if one callback never arrives, that resume never redraws.
     */
    private var lock1 = false
    private var lock2 = false
    private var lock3 = false
    override fun startLoadingAgentList() {
    }

    /**
     * E.g. if this arrives first, lock3 drops but lock1 and lock2 are still true from onResume, so
     * nothing is redrawn yet.
     */
    override fun loadPendingComplete() {
        lock3 = false
        if (!lock2 && !lock1) {
            loadAllComplete()
        }
    }

    override fun loadComplete() {
        lock2 = false
        if (!lock1 && !lock3) {
            loadAllComplete()
        }
    }

    override fun agentLoadComplete() {
        lock1 = false
        if (!lock2 && !lock3) {
            loadAllComplete()
        }
    }
    /**
     * Throws the top card off screen with a scripted animation instead of a drag. The card tilts
     * to 10 degrees over 200 ms. After a 100 ms delay it also slides 2000 px right and 500 px down
     * over 500 ms, so it is gone at about 600 ms. The overlay fades in over 200 ms.
     */
    override fun swipe(){
        val topCard = cardStackView.getTopView()
        val overlayContainer = topCard.overlayContainer

        val rotation = ObjectAnimator.ofPropertyValuesHolder(topCard,
                PropertyValuesHolder.ofFloat("rotation", 10f))
        rotation.duration = 200

        val translateX = ObjectAnimator.ofPropertyValuesHolder(topCard,
                PropertyValuesHolder.ofFloat("translationX", 0f, 2000f))
        val translateY = ObjectAnimator.ofPropertyValuesHolder(topCard,
                PropertyValuesHolder.ofFloat("translationY", 0f, 500f))
        translateX.startDelay = 100
        translateY.startDelay = 100
        translateX.duration = 500
        translateY.duration = 500
        val cardAnimationSet = AnimatorSet()
        cardAnimationSet.playTogether(rotation, translateX, translateY)

        val overlayAnimator = ObjectAnimator.ofFloat(overlayContainer, "alpha", 0f, 1f)
        overlayAnimator.duration = 200
        val overlayAnimationSet = AnimatorSet()
        overlayAnimationSet.playTogether(overlayAnimator)

        cardStackView.swipe(SwipeDirection.Right, cardAnimationSet,
                overlayAnimationSet)
    }
    /**
     * Closes the card stack early. It removes the blur laid on root, empties the cards and hides
     * the stack with a 500 ms zoom-out, then fetches the pending data afresh.
     */
    override fun cancel() {
        Blurry.delete(activity!!.findViewById(R.id.root) as ViewGroup)
        pendingList.clear()
        pendingAdapter.notifyDataSetChanged()
        cardStackView.visibility = View.GONE
        var myAnimation = AnimationUtils.loadAnimation(context, R.anim.zoom_out)
        myAnimation.duration = 500
        cardStackView.startAnimation(myAnimation)
        presenter.getPendingList()
    }

    /**
     * A card submit succeeded, so the answered card is animated away by swipe() rather than by the
     * user.
     */
    override fun submitCompelte() {
        swipe()
    }

    /**
     * Redraws everything the three loads feed. The work is split into three separate try blocks,
     * so a missing view or a detached activity in one step does not stop the others.
     */
    private fun loadAllComplete() {
        try {
            // Online names come from the stored string set here, not from a broadcast. The current
            // user is skipped, and each remaining name is matched case-insensitively against
            // USERKEY of the loaded agents. E.g. the set {"U1","me"} with username "me" and an
            // agent keyed "u1" yields one entry; a name with no agent is dropped.
            val onlineUsers = prefs.getStringSet("online_users", mutableSetOf())
            onlineUserList.clear()
            for (user in onlineUsers) {
                if (user != User.getInstance().username) {
                    val found = User.getInstance().agentList.find { it.USERKEY.equals(user, true) }
                    if (found != null) {
                        onlineUserList.add(found)
                    }
                }
            }
            onlineAdapter.notifyDataSetChanged()
            // An empty list hides the strip at once, with no animation.
            hideOnlineUsers(mView, onlineUserList.size == 0, false)
        }catch (e : java.lang.Exception){

        }
        try {
            val progress_bar = activity!!.findViewById(R.id.progress_bar) as LoadingDots
            progress_bar.visibility = View.GONE
            swapView()
            chatAdapter.notifyDataSetChanged()
            rView.loadMoreComplete()
        } catch (e: java.lang.Exception) {
        }
        try {
            val progress_bar = activity!!.findViewById(R.id.progress_bar) as LoadingDots
            progress_bar.visibility = View.GONE
            // The card stack is hidden on every full reload, and it opens again only from the
            // banner click. The banner itself is expanded when cards exist and collapsed when
            // there are none.
            cardStackView.visibility = View.GONE
            if (pendingList.size > 0) {
                val slideDown = view!!.findViewById(R.id.pending_event) as LinearLayout
                expand(slideDown)
            } else {
                val slideDown = view!!.findViewById(R.id.pending_event) as LinearLayout
                collapse(slideDown)
            }
        } catch (e: Exception) {

        }
    }

    /**
     * The progress dots live in the activity layout. The catch covers a detached fragment, where
     * activity!! throws.
     */
    override fun startLoading() {
        try {
            val progress_bar = activity!!.findViewById(R.id.progress_bar) as LoadingDots
            progress_bar.visibility = View.VISIBLE
        } catch (e: Exception) {

        }
    }

    /**
     * A submit from a card failed: the dots go and the card stays, to be answered again.
     */
    override fun loadFailed() {
        try {
            val progress_bar = activity!!.findViewById(R.id.progress_bar) as LoadingDots
            progress_bar.visibility = View.GONE
        } catch (e: Exception) {

        }
    }

    /**
     * Chooses the layout by chatList size alone: zero rooms shows empty_layout, and one or more
     * shows not_empty_layout.
     */
    private fun swapView() {
        if (chatList.size > 0) {
            mView.findViewById<ConstraintLayout>(R.id.empty_layout).visibility = View.GONE
            mView.findViewById<ConstraintLayout>(R.id.not_empty_layout).visibility = View.VISIBLE
        } else {
            mView.findViewById<ConstraintLayout>(R.id.empty_layout).visibility = View.VISIBLE
            mView.findViewById<ConstraintLayout>(R.id.not_empty_layout).visibility = View.GONE
        }
    }
    /**
     * Online agents other than the current user. It is filled in place by loadAllComplete and the
     * receiver and read by onlineAdapter, so it is cleared and refilled rather than replaced.
     */
    private val onlineUserList = ArrayList<Agent>()
    /**
     * Handles REQUEST_ONLINE broadcasts. One intent may carry any mix of the extras below, and
     * each extra is handled on its own.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent!!.getStringArrayListExtra("online_users") != null) {
                onlineUserList.clear()

                for (from in intent!!.getStringArrayListExtra("online_users")) {

                    if (from != User.getInstance().username) {
                        // Names with no loaded agent are left out of the strip.
                        val found = User.getInstance().agentList.find { it.USERKEY.equals(from, true) || it.USERKEY == from }
                        if (found != null) {
                            onlineUserList.add(found)
                        }
                    }
                }
                onlineAdapter.notifyDataSetChanged()
                hideOnlineUsers(mView, onlineUserList.size == 0, false)
            }
            if (intent!!.getStringExtra("msg") != null) {
                val type = object : TypeToken<ChatMessage>() {

                }.type
                val msg = Gson().fromJson<ChatMessage>(intent!!.getStringExtra("msg"), type)
                // For a message the current user sent, the group sequence is stored under the key
                // username-recipient. E.g. user "u1" sending to "g7" with seq 42 writes 42 under
                // "u1-g7". The room list is reloaded whether or not the sender is the current
                // user.
                if(msg.m_MESSAGE_FROM== User.getInstance().username){
                    prefs!!.edit().putLong(User.getInstance().username+"-"+msg.m_MESSAGE_TO,msg.m_MESSAGE_GROUP_SEQ.toLong()).apply()
                }
                presenter.getChatroomList()

            }
            // new_log only shows the badge on the menu's log view; the count stored in unread_log
            // is not changed here.
            if (intent.getBooleanExtra("new_log",false))
                notification.findViewById<TextView>(R.id.txtCount).visibility = View.VISIBLE
            // A deletion reloads the rooms the same way a new message does.
            if (intent.getBooleanExtra("is_delete",false))
                presenter.getChatroomList()
        }
    }
    /**
     * Handed by reference to the presenter and the adapters in onCreateView, so every reader and
     * writer uses these same instances.
     */
    private val chatList = ArrayList<Chat>()
    private val pendingList = ArrayList<Any>()
    private val choiceList = ArrayList<PollOption>()

    /**
     * Each resume raises all three flags before any request starts, so a fast callback cannot run
     * loadAllComplete while other loads are still running. The admin group request sets no flag
     * and does not gate the redraw.
     */
    override fun onResume() {
        super.onResume()
        try{
            lock1 = true
            lock2 = true
            lock3 = true
            startLoading()
            presenter.getChatroomList()
            presenter.getPendingList()
            presenter.getAdminGroupList()
            agentPresenter.getAgentList()

        }catch (e : Exception){
            println("websk resume error = ${e.printStackTrace()}")
        }
    }

    override fun reloadGroup() {
        presenter.getGroupList()
    }

    override fun reloadAgent() {
        agentPresenter.getAgentList()
    }

    /**
     * Order matters here: the presenter has to exist before pendingAdapter and chatAdapter are
     * built, because both take it as an argument.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_chat, container, false)
        mView = view
        var label = resources.getString(R.string.chat)
        setUpToolbar(label)
        setHasOptionsMenu(true)
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context!!.applicationContext)
        presenter = ChatroomPresenterImpl(this, chatList, pendingList, choiceList, defaultPrefs)
        agentPresenter= AgentPresenterImpl(this)
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        pendingAdapter = PendingCardAdapter(pendingList,choiceList,this,presenter)
        mView.findViewById<LinearLayout>(R.id.pending_count_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens the stack only when it is not already on screen, so repeated taps do not
                // lay a second blur. The root behind the cards is blurred with radius 25 at
                // sampling 2.
                if (!cardStackView.isShown) {
                    pendingAdapter.notifyDataSetChanged()
                    cardStackView.visibility = View.VISIBLE
                    var myAnimation = AnimationUtils.loadAnimation(context, R.anim.zoom_in)
                    myAnimation.duration = 500
                    cardStackView.startAnimation(myAnimation)
                    val blurry = Blurry.with(context)
                            .radius(25)
                            .sampling(2)
                    blurry.onto(activity!!.findViewById(R.id.root) as ViewGroup)
                }
            }
        })

        // The card stack and the speech-to-text frame are looked up in the activity layout, not in
        // this fragment's view, so they must exist there when the view is created.
        cardStackView = activity!!.findViewById(R.id.stack) as CardStackView
        cardStackView.setAdapter(pendingAdapter)
        cardStackView.setCardEventListener(object : CardStackView.CardEventListener{
            override fun onCardDragging(percentX: Float, percentY: Float) {
            }

            override fun onCardSwiped(direction: SwipeDirection?) {
                // A top index equal to the card count means the last card has gone. The same
                // teardown as cancel then runs.
                if(cardStackView.getTopIndex()==pendingAdapter.list.size){
                    Blurry.delete(activity!!.findViewById(R.id.root) as ViewGroup)
                    pendingList.clear()
                    pendingAdapter.notifyDataSetChanged()
                    cardStackView.visibility = View.GONE
                    var myAnimation = AnimationUtils.loadAnimation(context, R.anim.zoom_out)
                    myAnimation.duration = 500
                    cardStackView.startAnimation(myAnimation)
                    presenter.getPendingList()
                }
            }

            override fun onCardReversed() {

            }

            override fun onCardMovedToOrigin() {

            }

            override fun onCardClicked(index: Int) {

            }

        })

        rView = mView.findViewById<XRecyclerView>(R.id.chat_recycler_view)
        chatAdapter = ChatAdapter(this,chatList, context!!, prefs, presenter, activity!!.findViewById(R.id.speech_to_text_frame) as FrameLayout)
        val llManager = LinearLayoutManager(context)
        rView.adapter = chatAdapter
        rView.layoutManager = llManager
        rView.setLoadingListener(object : XRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // Load-more is closed at once; no further pages are loaded.
                rView.loadMoreComplete()
            }

            override fun onRefresh() {
                // Pull-to-refresh toggles the online strip. A shown strip collapses, an empty list
                // keeps it collapsed, and a hidden strip expands only if someone is online. Rooms
                // are not reloaded here.
                val slideDown = this@ChatFragment.view!!.findViewById<LinearLayout>(R.id.middle)

                hideOnlineUsers(mView, slideDown.isShown || onlineUserList.size == 0,true)
                rView.refreshComplete()
            }

        })
        onlineAdapter = OnlineUserAdapter(onlineUserList, context!!)
        val llOnlineManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val onlineRecyclerView = mView.findViewById<RecyclerView>(R.id.online_user_recycler_view)
        onlineRecyclerView.adapter = onlineAdapter
        onlineRecyclerView.layoutManager = llOnlineManager
        // Registered here and unregistered in onDestroyView, so a view recreated from the back
        // stack registers it once again.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(mMessageReceiver, IntentFilter("REQUEST_ONLINE"))
        mView.findViewById<Button>(R.id.create_chat).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val mIntent = Intent(context, ContactActivity::class.java)
                (context as Activity).startActivity(mIntent)
            }
        })
        mView.findViewById<SearchView>(R.id.search_bar).setOnQueryTextListener(object:SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(s: String?): Boolean {
                // Submit filters the same way as typing but also hides the keyboard. Returning
                // false leaves the SearchView's own submit handling in place.
                chatAdapter.filter.filter(s)
                val inputManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(this@ChatFragment.view!!.windowToken,0);
                return false
            }

            override fun onQueryTextChange(s: String?): Boolean {
                chatAdapter.filter.filter(s)
                return true
            }

        })
        // The target, submit and award entries appear only when programCate is exactly "AGENCY".
        if (User.getInstance().programCate != "AGENCY") {
            mView.findViewById<TextView>(R.id.target).visibility = View.GONE
            mView.findViewById<TextView>(R.id.submit).visibility = View.GONE
            mView.findViewById<TextView>(R.id.award).visibility = View.GONE
        }else{
            mView.findViewById<TextView>(R.id.target).visibility = View.VISIBLE
            mView.findViewById<TextView>(R.id.submit).visibility = View.VISIBLE
            mView.findViewById<TextView>(R.id.award).visibility = View.VISIBLE
        }


        // Each entry replaces inner_layout with its own screen, sliding in from the right, and
        // adds it to the back stack, so back returns to this screen.
        mView.findViewById<TextView>(R.id.schedule).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                val frag = ScheduleFragment.newInstance()
                (context as AppCompatActivity).supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left).replace(R.id.inner_layout, frag).addToBackStack(null).commit()
            }

        })
        mView.findViewById<TextView>(R.id.target).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                val frag = TargetListingFragment.newInstance()
                (context as AppCompatActivity).supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left).replace(R.id.inner_layout, frag).addToBackStack(null).commit()
            }

        })
        mView.findViewById<TextView>(R.id.submit).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                val frag = SubmitListingFragment.newInstance()
                (context as AppCompatActivity).supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left).replace(R.id.inner_layout, frag).addToBackStack(null).commit()
            }

        })
        mView.findViewById<TextView>(R.id.task).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                val frag = TaskFragment.newInstance()
                (context as AppCompatActivity).supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left).replace(R.id.inner_layout, frag).addToBackStack(null).commit()
            }

        })
        mView.findViewById<TextView>(R.id.award).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                val frag = AwardFragment.newInstance()
                (context as AppCompatActivity).supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left).replace(R.id.inner_layout, frag).addToBackStack(null).commit()
            }

        })
        mView.findViewById<TextView>(R.id.new_file).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                val frag = NewFileFragment.newInstance()
                (context as AppCompatActivity).supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left).replace(R.id.inner_layout, frag).addToBackStack(null).commit()
            }

        })
        return mView
    }

    /**
     * Four cases. Hide with animation collapses the strip, and hide without animation sets it
     * GONE. Show with animation expands it, and show without animation sets it VISIBLE.
     */
    private fun hideOnlineUsers(view: View, hide: Boolean, animat: Boolean) {
        try {
            if (hide && animat) {
                val slideDown = view.findViewById<LinearLayout>(R.id.middle)
                collapse(slideDown)
            } else if (hide) {
                view!!.findViewById<LinearLayout>(R.id.middle).visibility = View.GONE
            } else if (animat) {
                val slideDown = view.findViewById<LinearLayout>(R.id.middle)
                expand(slideDown)
            } else {
                view!!.findViewById<LinearLayout>(R.id.middle).visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            println("E = $e")
        }

    }
    /**
     * Action view of the log menu item. It is set in onCreateOptionsMenu and also read by the
     * receiver to show the new_log badge.
     */
    private lateinit var notification : View
    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(mMessageReceiver)
    }

    /**
     * Clears the menu first so repeated calls do not duplicate items. Group creation is offered
     * only when securityKey equals type_admin.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        menu.clear()
        inflater!!.inflate(R.menu.chat_menu, menu)
        notification = menu!!.findItem(R.id.action_log).actionView
        if(User.getInstance().securityKey!=User.getInstance().type_admin){
            menu!!.findItem(R.id.action_create_group).isVisible=false
        }else{
            menu!!.findItem(R.id.action_create_group).isVisible=true
        }
        notification.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val frag = LogFragment.newInstance()
                (context as AppCompatActivity).supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left,0,0).replace(R.id.inner_layout,frag).addToBackStack(null).commit()
                // Opening the log resets the stored unread count, so the badge stays hidden the
                // next time the menu is built.
                prefs!!.edit().putInt("unread_log",0).apply()
            }

        })
        // The badge shows when unread_log is above zero; a missing key reads as 0.
        if (prefs!!.getInt("unread_log",0)>0)
            notification.findViewById<TextView>(R.id.txtCount).visibility=View.VISIBLE
        else
            notification.findViewById<TextView>(R.id.txtCount).visibility=View.GONE
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId){
            R.id.action_create_group->{
                val mIntent = Intent(context, CreateGroupActivity::class.java)
                (context as Activity).startActivity(mIntent)
            }
            R.id.action_add_item->{
                val mIntent = Intent(context, ContactActivity::class.java)
                (context as Activity).startActivity(mIntent)
            }

        }
        // Both handled items still fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item)
    }
    /**
     * Unlike collapse, this does not animate the height. It restores WRAP_CONTENT at once, makes
     * the view visible and plays slide_down over 150 ms. It also refreshes onlineAdapter, even
     * when the view being expanded is the pending banner.
     */
    private fun expand(v: View) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        onlineAdapter.notifyDataSetChanged()
        v.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        v.visibility = View.VISIBLE
        var myAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_down)
        myAnimation.duration = 150
        v.startAnimation(myAnimation)


    }

    private fun collapse(v: View) {
        // Read before any change. A view that was never laid out gives 0 here, so the animation
        // ends at once and the view is simply hidden.
        val initialHeight = v.measuredHeight

        val collapseAnimation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // The last frame hides the view instead of setting its height to 0, so the layout
                // height stays at its last animated value; expand resets it to WRAP_CONTENT for
                // that reason. E.g. an initial height of 300 px at time 0.5 gives 150 px.
                if (interpolatedTime == 1f) {
                    v.visibility = View.GONE
                } else {
                    v.layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
                    v.requestLayout()
                }
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        // Collapse speed of 1dp/ms
        collapseAnimation.duration = (initialHeight / v.context.resources.displayMetrics.density).toInt().toLong()
        v!!.startAnimation(collapseAnimation)
    }
    companion object {
        fun newInstance(): ChatFragment {
            return ChatFragment()
        }
    }
}
