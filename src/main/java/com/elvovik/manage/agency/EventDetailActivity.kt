/*
 * Shows one event's details by hosting EventDetailsFragment with the Event passed in the intent.
 * It keeps a binding to AgencyWebSocketService only while the screen is in the foreground.
 * onCreate reads the event and places the fragment, and onResume and onPause bind and unbind the
 * service through mConnection. onBackPressed steps back through the fragment back stack and asks
 * for confirmation before leaving a visible "add_event" fragment.
 */
package com.elvovik.manage.agency

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v7.widget.Toolbar

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.elvovik.manage.agency.fragment.EventDetailsFragment
import com.elvovik.manage.agency.model.Event
import com.elvovik.manage.agency.websocket.AgencyWebSocketService

class EventDetailActivity : BaseActivity()  {
    private lateinit var currentEvent: Event


    var intentService: AgencyWebSocketService? = null
    /**
     * intentService is non-null only between onServiceConnected and onServiceDisconnected. Code
     * using it must allow for null, including just after onResume and before the connection
     * completes.
     */
    val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as AgencyWebSocketService.WebSocketsBinder
            intentService = binder.service
        }
        override fun onServiceDisconnected(name: ComponentName) {
            intentService = null;
        }
    }



    override fun onResume() {
        super.onResume()

        try {
            val intent = Intent(applicationContext, AgencyWebSocketService::class.java)
            // Binding in onResume and unbinding in onPause keep the two calls paired.
            // BIND_AUTO_CREATE starts the service if it is not already running.
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            println("websk resume error = ${e.printStackTrace()}")
        }
    }


    override fun onPause() {
        super.onPause()
        unbindService(mConnection)

    }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_event_details)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // If reading the extra fails, the screen falls back to an empty Event(). Otherwise
        // currentEvent would stay uninitialized, and reading a lateinit property in that state
        // throws.
        try {
            currentEvent = intent.getParcelableExtra<Event>("event")
        } catch (e : Exception) {
            println("ex = ${e.printStackTrace()}")
            currentEvent = Event()
        }
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(false)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)


        val bundle = Bundle()
        val mFragment = EventDetailsFragment.newInstance()
        bundle.putParcelable("event", currentEvent)
        mFragment.arguments = bundle

        // addToBackStack puts this first fragment on the stack, so the back stack holds at least
        // one entry once the transaction commits.
        supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.inner_layout, mFragment )
                .addToBackStack(null)
                .commit();
    }

    override fun onBackPressed() {
        val myFragment = supportFragmentManager.findFragmentByTag("add_event")
        if (myFragment != null && myFragment.isVisible()) {

            MaterialStyledDialog.Builder(this)
                    .setTitle(resources.getString(R.string.event_cancel_edit_title))
                    .setDescription("\n" + resources.getString(R.string.cancel_msg))
                    .setHeaderColor(R.color.colorDarkBlue)
                    .setIcon(R.drawable.alert)
                    .setPositiveText(resources.getString(R.string.confirm))
                    .setNegativeText(resources.getString(R.string.cancel))
                    .withDialogAnimation(true)
                    .withDivider(true)
                    .withDarkerOverlay(true)
                    .onPositive(object : MaterialDialog.SingleButtonCallback{
                        // Confirming pops the add_event fragment off the back stack. The negative
                        // button has no callback, so the fragment stays in place.
                        override fun onClick(dialog: MaterialDialog, action: DialogAction) {
                            supportFragmentManager.popBackStack();
                        }
                    })
                    .show()

        } else {

            // More than one entry means a fragment sits above the initial details fragment. With
            // two entries, the top one is popped. With only the initial entry, the activity
            // finishes instead, rather than popping it and leaving an empty container.
            if (supportFragmentManager.getBackStackEntryCount() > 1) {
                supportFragmentManager.popBackStack();
                return
            }
            finish()
        }
    }


}
