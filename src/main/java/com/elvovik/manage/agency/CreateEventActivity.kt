/*
 * Hosts AddEventFragment so the user can create an event started from a chat. The selected group
 * from the launching intent is passed on with a flag telling the fragment it came from chat. While
 * the screen is in the foreground, it stays bound to AgencyWebSocketService. The bind in onResume
 * and unbind in onPause keep the connection tied to visibility, and intentService is only set
 * between connect and disconnect.
 */
package com.elvovik.manage.agency

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v7.widget.Toolbar

import com.elvovik.manage.agency.fragment.AddEventFragment
import com.elvovik.manage.agency.model.Event
import com.elvovik.manage.agency.websocket.AgencyWebSocketService

class CreateEventActivity : BaseActivity() {
    /**
     * Null until onServiceConnected runs, and again after the service disconnects, so callers must
     * check for null.
     */
    var intentService: AgencyWebSocketService? = null

    private lateinit var currentEvent : Event


    //Bound Service Connection.
    val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast works only if the service's onBind returns a WebSocketsBinder.
            val binder: AgencyWebSocketService.WebSocketsBinder = service as AgencyWebSocketService.WebSocketsBinder
            intentService = binder.service
        }

        // Android calls this only when the service is lost unexpectedly, not on unbindService, so
        // after onPause the field keeps its last value.
        override fun onServiceDisconnected(name: ComponentName) {
            intentService = null
        }

    }

    override fun onResume() {
        super.onResume()
        try {
            // BIND_AUTO_CREATE starts the service if it is not running. The connection result
            // arrives later through mConnection.
            bindService(Intent(this.applicationContext,AgencyWebSocketService::class.java),mConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            e.printStackTrace()
            println("websk resume error = "+e)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the bind in onResume, so the screen holds no binding while paused.
        unbindService(mConnection)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_details)
        findViewById<Toolbar>(R.id.toolbar).let(::setSupportActionBar)

        currentEvent = Event()

        //hide title
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(false)

        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val newFragment = AddEventFragment.newInstance()

        var bundle = Bundle()
        bundle.putBoolean("createFromChat",true)
        // getParcelableExtra returns null when the extra is missing, and the null is passed into
        // the bundle unchanged.
        bundle.putParcelable("selectedGroup",intent.getParcelableExtra("selectedGroup"))
        newFragment.arguments = bundle

        // The fragment is added to the back stack, but onBackPressed below finishes the activity
        // directly, so that entry is never popped on its own.
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.inner_layout, newFragment)
                .addToBackStack(null)
                .commit()

    }

    /**
     * Skips fragment back stack handling and closes the whole screen at once.
     */
    override fun onBackPressed() {
        finish()
    }
}
