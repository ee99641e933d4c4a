package com.elvovik.manage.agency

import android.app.Activity
import android.app.Application
import android.app.Service
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The host's part of a device for the app under Robolectric: it runs the main looper while the
 * app's background work (HTTP, the WebSocket) goes on, starts the activities the app asks for the
 * way the system would, and finishes the ones the app finishes.
 */
object Host {
    val controllers = ArrayList<ActivityController<out Activity>>()

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        val controller = if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent)
        controllers.add(controller)
        controller.setup()
        return controller.get()
    }

    /** Idles the main looper for [ms] and follows started and finished activities. */
    fun run(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            follow()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles until [done] holds, for at most [ms]; returns whether it held. */
    fun until(ms: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            follow()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** An activity start: the intent, the activity that asked, and its request code (-1: no result). */
    class Start(val intent: Intent, val caller: Activity?, val requestCode: Int)

    /** Starts of activities outside the app (pickers, viewers, stores, share), which this host has none of. */
    val external = ArrayList<Start>()
    private val starts = HashMap<Activity, Start>()
    val services = HashMap<String, ServiceController<out Service>>()

    private fun follow() {
        var finished = false
        for (c in controllers.toList()) {
            val a = c.get()
            if (a.isFinishing && !a.isDestroyed) {
                c.pause().stop().destroy()
                controllers.remove(c)
                finished = true
                val start = starts.remove(a)
                if (start?.caller != null && start.requestCode >= 0) {
                    shadowOf(start.caller).receiveResult(start.intent, shadowOf(a).resultCode, shadowOf(a).resultIntent)
                }
            }
        }
        if (finished) resumeTop()
        followServices()
        val next = shadowOf(app).nextStartedActivity ?: return
        val caller = current
        val requestCode = caller?.let { shadowOf(it).nextStartedActivityForResult?.requestCode } ?: -1
        val start = Start(next, caller, requestCode)
        val name = next.component?.className
        if (name == null || !name.startsWith(app.packageName)) {
            external.add(start)
            return
        }
        caller?.let { a -> controllers.firstOrNull { it.get() === a }?.pause() }
        @Suppress("UNCHECKED_CAST")
        val launched = launch(Class.forName(name) as Class<Activity>, next)
        starts[launched] = start
    }

    /** After a finish the activity under it comes to the front again (after its result), unless the app starts another. */
    private fun resumeTop() {
        if (shadowOf(app).peekNextStartedActivity() != null) return
        val top = controllers.lastOrNull() ?: return
        if ((top.get() as? LifecycleOwner)?.lifecycle?.currentState == Lifecycle.State.STARTED) top.resume()
    }

    /** Starts and stops the services the app asks for, as the system does. */
    private fun followServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            if (services.containsKey(name)) continue
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().startCommand(0, 1)
            services[name] = controller
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
    }

    /** Answers the latest external start that asked for a result, as the picker the user chose would. */
    fun answer(resultCode: Int, data: Intent?) {
        val start = external.last { it.requestCode >= 0 }
        external.remove(start)
        shadowOf(start.caller!!).receiveResult(start.intent, resultCode, data)
    }

    /** Forgets the previous test's activities, services and starts. */
    /**
     * A device's storage: the public Download directory lies in external storage (Robolectric puts
     * them apart, and FileProvider's external-path needs them together), and FileProvider forgets
     * the roots it cached for the previous test's directories, as a new process would.
     */
    fun freshStorage() {
        val downloads = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        val cache = android.support.v4.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    fun reset() {
        controllers.clear(); external.clear(); starts.clear(); services.clear()
    }

    /** The activity that is resumed now. */
    val current: Activity? get() = controllers.lastOrNull { !it.get().isFinishing }?.get()

    /** Writes the current activity's window, with the dialog showing over it, as a PNG. */
    fun screenshot(file: File) {
        val root: View = current!!.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            val d = dialog.window!!.decorView
            canvas.save()
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
