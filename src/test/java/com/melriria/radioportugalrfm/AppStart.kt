/*
 * Drives the app through Host. It opens the launcher intent, then loops in 10 ms host runs until
 * the deadline, printing the screen description only when it differs from the last one and
 * printing new playback statuses as they arrive. At the end it draws the topmost live activity's
 * window into a PNG under target.
 */
package com.melriria.radioportugalrfm

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start: runs the app under Robolectric, its host, from the launcher activity that the
 * manifest names, for start.seconds seconds (default 20), and prints the screen each time it
 * changes and each playback status that the service reports. Run it with the stub server up (see README); it is no test and surefire's default
 * includes do not pick it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPlayServices::class, ShadowSpeaker::class], instrumentedPackages = ["com.google.android.gms.common"])
class AppStart {
    @Test fun start() {
        val host = Host()
        host.open(host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)!!)
        // start.seconds is read as whole seconds; for example, 20 sets the deadline 20000 ms from
        // now, and a value that is not a number throws.
        val end = System.currentTimeMillis() + 1000 * System.getProperty("start.seconds", "20").toLong()
        var shown = ""
        var reported = 0
        while (System.currentTimeMillis() < end) {
            host.run(10)
            val screen = describe(host)
            // The countdown uses integer division, so 12345 ms left prints as 12s.
            if (screen != shown) println("--- ${(end - System.currentTimeMillis()) / 1000}s left\n$screen")
            shown = screen
            // reported indexes the next unprinted status, so each status prints once and in order,
            // even when several arrive in one pass.
            while (reported < host.statuses.size) println("playback: ${host.statuses[reported++]}")
        }
        // Finished activities stay in host.activities, so the last one not yet destroyed is the
        // one drawn.
        val view = host.activities.last { !it.get().isDestroyed }.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/last-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("last screen: ${file.absolutePath}")
    }

    private fun describe(host: Host): String {
        val activity = host.activities.last { !it.get().isDestroyed }.get()
        val lines = arrayListOf("screen: ${activity.javaClass.simpleName}", "texts: " + texts(activity.window.decorView))
        // Only a dialog that is still showing is listed, because ShadowDialog keeps the latest
        // dialog even after it is dismissed.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { lines.add("dialog: " + texts(it.window!!.decorView)) }
        // The latest toast is reported on every pass, so its text keeps appearing in later
        // descriptions.
        ShadowToast.getTextOfLatestToast()?.let { lines.add("toast: $it") }
        val manager = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        shadowOf(manager).allNotifications.forEach {
            lines.add("notification: ${it.extras.getCharSequence("android.title")} / ${it.extras.getCharSequence("android.text")}" +
                " [" + it.actions.joinToString { action -> action.title } + "]")
        }
        return lines.joinToString("\n")
    }

    /**
     * Collects the visible, non-empty TextView texts depth first, each quoted and followed by a
     * space; a hidden view drops its whole subtree.
     */
    private fun texts(view: View): String = when {
        !view.isShown -> ""
        view is TextView -> if (view.text.isNullOrEmpty()) "" else "\"${view.text}\" "
        view is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }
}
