/*
 * Tests the profile screen's two segmented switches. `openProfile` taps the drawer header's
 * avatar, and `choose` clicks one child of a switch by index. Results are read from the toolbar
 * title and from the fragment placed in `R.id.inner_layout`. A language change restarts the main
 * screen at once, so each step waits with `nextMain`; the start-screen choice shows only after
 * `startAgain`.
 */
package com.elvovik.manage.agency.session

import android.app.Activity
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elvovik.manage.agency.Host
import com.elvovik.manage.agency.MainActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.fragment.ChatFragment
import com.elvovik.manage.agency.fragment.NewLandingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The profile screen's language and start-screen switches (jobs 12, 13). */
class SettingsTest : SessionTest() {
    /** The drawer header's avatar opens the profile screen. */
    private fun openProfile(main: Activity) {
        main.findViewById<View>(R.id.profile_image).performClick()
        Host.run(1000)
    }

    private fun choose(main: Activity, switch: Int, position: Int) {
        // Children are taken in layout order, so `position` indexes the switch's options.
        main.findViewById<ViewGroup>(switch).getChildAt(position).performClick()
        Host.run(300)
    }

    private fun shownFragment(main: Activity) = (main as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.inner_layout)

    private fun title(main: Activity) = main.findViewById<TextView>(R.id.toolbar_title).text.toString()

    @Test
    fun chosenLanguageReopensTheMainScreenInIt() {
        var main = signIn()
        openProfile(main)
        // Positions 2, 1 and 0 must each give their own profile title, ending back on the English
        // one.
        for ((position, profile) in listOf(2 to "个人资料", 1 to "個人資料", 0 to "Profile")) {
            choose(main, R.id.lang_switch, position)
            // `main` is reassigned because each change opens a new MainActivity, and the old one's
            // views no longer show.
            main = nextMain(main)
            assertEquals(profile, title(main))
        }
    }

    @Test
    fun chosenStartScreenOpensOnTheNextStart() {
        val main = signIn()
        // After sign-in the chat fragment is the default start screen.
        assertTrue(shownFragment(main) is ChatFragment)
        openProfile(main)
        // Position 0 picks the landing screen; position 1 below picks chat again.
        choose(main, R.id.landing_switch, 0)

        var next = startAgain()
        assertTrue(next is MainActivity)
        assertTrue(shownFragment(next) is NewLandingFragment)
        assertEquals(text(R.string.home), title(next))
        openProfile(next)
        choose(next, R.id.landing_switch, 1)

        next = startAgain()
        assertTrue(shownFragment(next) is ChatFragment)
        assertEquals(text(R.string.chat), title(next))
    }
}
