/*
 * Hosts AddPollFragment so the user can create a poll started from a chat. It forwards the
 * launching intent's selectedGroup with a createFromChat flag. During the resumed period, it keeps
 * a bound connection to AgencyWebSocketService. The binding opens in onResume and closes in
 * onPause, and intentService holds the service only between the connect and disconnect callbacks.
 */
package com.elvovik.manage.agency

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v7.widget.Toolbar

import com.elvovik.manage.agency.fragment.AddPollFragment
import com.elvovik.manage.agency.model.Poll
import com.elvovik.manage.agency.websocket.AgencyWebSocketService

class CreatePollActivity : BaseActivity() {
    /**
     * Stays null until the binder arrives, so any use must check for null.
     */
    var intentService: AgencyWebSocketService? = null

    /**
     * Given a fresh Poll in onCreate.
     */
    private lateinit var currentPoll : Poll


    //Bound Service Connection.
    val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Depends on AgencyWebSocketService returning its WebSocketsBinder from onBind.
            val binder: AgencyWebSocketService.WebSocketsBinder = service as AgencyWebSocketService.WebSocketsBinder
            intentService = binder.service
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Not called by unbindService, only when the service goes away on its own.
            intentService = null
        }

    }

    override fun onResume() {
        super.onResume()
        try {
            // Uses the application context for the Intent. Any exception from binding is discarded
            // without logging.
            bindService(Intent(this.applicationContext,AgencyWebSocketService::class.java),mConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        // Releases the binding made in onResume each time the screen leaves the foreground.
        unbindService(mConnection)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poll_detail)
        findViewById<Toolbar>(R.id.toolbar).let(::setSupportActionBar)
        currentPoll = Poll()
        //hide title
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(false)

        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val newFragment = AddPollFragment.newInstance()

        var bundle = Bundle()
        bundle.putBoolean("createFromChat",true)
        // A missing selectedGroup extra reaches the fragment as null.
        bundle.putParcelable("selectedGroup",intent.getParcelableExtra("selectedGroup"))
        newFragment.arguments = bundle

        // Replaces whatever is in inner_layout with the poll form and slides it in from the right.
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.inner_layout, newFragment)
                .addToBackStack(null)
                .commit()

    }

    /**
     * Closes the activity immediately instead of popping the fragment added to the back stack.
     */
    override fun onBackPressed() {
        finish()
    }
}
