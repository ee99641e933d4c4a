package com.elvovik.manage.agency

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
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

    private fun follow() {
        for (c in controllers.toList()) {
            if (c.get().isFinishing && !c.get().isDestroyed) {
                c.pause().stop().destroy()
                controllers.remove(c)
            }
        }
        val next = shadowOf(app).nextStartedActivity ?: return
        val name = next.component?.className ?: return
        val cls = Class.forName(name)
        if (Activity::class.java.isAssignableFrom(cls)) {
            controllers.lastOrNull { !it.get().isFinishing }?.pause()
            @Suppress("UNCHECKED_CAST")
            launch(cls as Class<Activity>, next)
        }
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
