/*
 * Base screen that applies the saved "lang" preference to each activity's context before it
 * attaches, and checks network state on every resume. A language change is stored under the same
 * key, and then the activity relaunches itself so that attachBaseContext runs again with the new
 * value. Every startActivity and finish call also adds a slide transition.
 */
package com.elvovik.manage.agency

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity

import com.elvovik.manage.agency.backend.LocaleHelper
import com.elvovik.manage.agency.websocket.NetworkStateReceiver

import java.util.Locale

open class BaseActivity : AppCompatActivity() {

    override fun onResume() {
        super.onResume()
        NetworkStateReceiver.isNetworkAvailable(this)
    }

    /**
     * Runs before onCreate, so the locale from the "lang" preference, or the device language when
     * it is unset, is in place before any resources load.
     */
    override fun attachBaseContext(base: Context) {
        var lang =
            PreferenceManager.getDefaultSharedPreferences(base).getString("lang", Locale.getDefault().language)
        LocaleHelper.setLocale(base , lang)
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }



    fun changeLocale(lang: String) {
        val context = this@BaseActivity

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPref!!.edit()
        editor.putString("lang", lang)
        editor.apply()
        LocaleHelper.setLocale(context , lang)
        val refresh = Intent(context, context.javaClass)
        refresh.putExtra("isChangeLang" , true)
        overridePendingTransition(0,0)
        startActivity(refresh)
        finish()
        // The finish override just set a slide animation; this call replaces it so the relaunch
        // shows no transition.
        overridePendingTransition(0,0)

    }
    fun restart() {
            val refresh = Intent(this, this.javaClass)
            overridePendingTransition(0,0)
            startActivity(refresh)
            finish()
            overridePendingTransition(0,0)
    }
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
