/*
 * Hosts PollDetailsFragment for one poll passed in as a parcelable extra, and stays bound to
 * AgencyWebSocketService while in the foreground. The service is bound in onResume and unbound in
 * onPause. intentService is non-null only between the connect and disconnect callbacks. Back
 * presses walk the fragment back stack, ask for confirmation before leaving a visible "add_poll"
 * fragment, and finish the activity once only the first fragment is left.
 */
package com.elvovik.manage.agency

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder

import com.afollestad.materialdialogs.MaterialDialog
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.elvovik.manage.agency.fragment.PollDetailsFragment
import com.elvovik.manage.agency.model.Poll
import com.elvovik.manage.agency.websocket.AgencyWebSocketService

import kotlinx.android.synthetic.main.activity_poll_detail.*

class PollDetailActivity : BaseActivity() {
    // Set by mConnection; it is null before the service connects and after it disconnects.
    var intentService: AgencyWebSocketService? = null

    val mConnection: ServiceConnection = object : ServiceConnection {



        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Casts the binder to WebSocketsBinder to reach the service instance directly.
            var binder: AgencyWebSocketService.WebSocketsBinder = service as AgencyWebSocketService.WebSocketsBinder
            intentService = binder.service
        }
        override fun onServiceDisconnected(name: ComponentName) {
            intentService=null
        }

    }

    override fun onResume() {
        super.onResume()
        try {
            val serviceIntent = Intent(applicationContext, AgencyWebSocketService::class.java)
            // BIND_AUTO_CREATE starts the service if it is not running yet; every resume binds
            // again and every pause unbinds.
            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE)
        }catch (ex:Exception){

        }

    }
    override fun onPause() {
        super.onPause()
        unbindService(mConnection)
    }

    private lateinit var currentPoll:Poll
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poll_detail)
        setSupportActionBar(toolbar)
        try {
            currentPoll = intent.getParcelableExtra("poll")
        } catch (ex: Exception) {
            // When the extra can't be read, an empty Poll is used and still passed to the
            // fragment.
            currentPoll=Poll()
        }
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(false)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        var fragment = PollDetailsFragment.newInstance()
        val bundle=Bundle()
        bundle.putParcelable("poll",currentPoll)
        fragment.arguments=bundle
        // The first fragment is itself added to the back stack, so the stack count is 1 while only
        // it is shown, and onBackPressed relies on this. A recreated screen gets its back stack
        // back from the saved state, so the fragment is added only on a first start.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right
        ).replace(R.id.inner_layout, fragment).addToBackStack(null).commit()
    }
    override fun onBackPressed() {
        var fragment=supportFragmentManager.findFragmentByTag("add_poll")
        // The positive button pops the back stack to leave the add_poll fragment; cancel keeps it
        // open.
        if(fragment!=null && fragment.isVisible) {

            MaterialStyledDialog.Builder(this)
                    .setTitle(resources.getString(R.string.poll_cancel_edit_title))
                    .setDescription("\n" + resources.getString(R.string.cancel_msg))
                    .setHeaderColor(R.color.colorDarkBlue)
                    .setIcon(R.drawable.alert)
                    .setPositiveText(resources.getString(R.string.confirm))
                    .setNegativeText(resources.getString(R.string.cancel))
                    .withDialogAnimation(true)
                    .withDivider(true)
                    .withDarkerOverlay(true)
                    .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                        supportFragmentManager!!.popBackStack()
                    })
                    .show()
        }else {
            // With two entries, for example details plus one pushed fragment, back pops to
            // details. With one entry, popping would empty the container, so the activity finishes
            // instead.
            if (supportFragmentManager.backStackEntryCount > 1) {
                supportFragmentManager.popBackStack()
            } else {
                finish()
            }
        }
    }
}
