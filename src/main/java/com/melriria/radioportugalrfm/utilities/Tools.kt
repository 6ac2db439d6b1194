/*
 * Process-wide helpers shared by the app's screens. They include a simple message bus, where
 * notifyListeners calls each added EventListener in the order added, and a connectivity check that
 * falls back to a dialog. There is also ad view teardown and PendingIntent flags chosen by API
 * level. The listener list and the registered activity live in the singleton for the life of the
 * process, so listeners stay referenced until removed.
 */
package com.melriria.radioportugalrfm.utilities

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import com.melriria.radioportugalrfm.R
import com.google.android.gms.ads.AdView

object Tools {
    // event listeners
    private var listeners: ArrayList<EventListener>? = null
    // the activity that shows the player screen
    private var activity: Activity? = null
    private var placeholderImage = R.drawable.bg_album_art
    fun getPlaceholderImage(): Int {
        return placeholderImage
    }

    // notify all event listeners
    fun notifyListeners(message: String?) {
        // Nothing has been added yet, so there is no one to notify.
        listeners ?: return
        for (l in listeners!!) {
            l.onMessage(message)
        }
    }

    fun addListener(listener: EventListener) {
        if (listeners == null) {
            listeners = ArrayList()
        }
        listeners!!.add(listener)
    }

    fun removeListener(listener: EventListener) {
        // Needs an earlier addListener, since the list is created there.
        listeners!!.remove(listener)
    }

    fun registerActivity(activity: Activity) {
        this.activity = activity
    }

    fun clearAdView(view: AdView?) {
        if (view != null) {
            view.removeAllViews()
            view.destroy()
        }
    }

    /**
     * Returns true when a network is usable; otherwise shows the connection dialog and returns
     * false.
     */
    fun checkConnection(activity: Activity): Boolean {
        if (isNetworkAvailable(activity)) {
            return true
        } else {
            showConnectionDialog(activity)
        }
        return false
    }

    fun isNetworkAvailable(context: Context?): Boolean {

            if (context == null) return false
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // From API 29 an active network counts when it has Wi-Fi, cellular or Ethernet
            // transport, whether or not it is validated; any other transport gives false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val network = cm.activeNetwork
                val actNw = cm.getNetworkCapabilities(network) ?: return false
                return when {
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                    else -> false
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // API 23 to 28 instead require the network to be validated as reaching the
                // internet.
                val nw = cm.activeNetwork
                val actNw = cm.getNetworkCapabilities(nw) ?: return false
                return actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } else {
                // Older versions rely on the deprecated NetworkInfo connected flag.
                @Suppress("DEPRECATION")
                val nwInfo = cm.activeNetworkInfo
                @Suppress("DEPRECATION")
                return nwInfo != null && nwInfo.isConnected
            }

    }

    fun showConnectionDialog(
        context: Activity,
        message: String? = null
    ) {
        val builder = AlertDialog.Builder(context)
        // With a network present, the generic connection text is shown and the message is appended
        // after two line breaks, so "Timeout" adds two newlines and then "Timeout". Without a
        // network, the no-internet text is shown and the message is ignored.
        if (isNetworkAvailable(context)) {
            var mess = ""
            if (message != null) {
                mess = """
                    
                    
                    $message
                    """.trimIndent()
            }
            builder.setMessage(context.resources.getString(R.string.dialog_connection_description) + mess)
            builder.setPositiveButton(context.resources.getString(R.string.ok), null)
            builder.setTitle(context.resources.getString(R.string.dialog_connection_title))
        } else {
            builder.setMessage(context.resources.getString(R.string.dialog_internet_description))
            builder.setPositiveButton(context.resources.getString(R.string.ok), null)
            builder.setTitle(context.resources.getString(R.string.dialog_internet_title))
        }
        // Skips the dialog for an activity that is finishing, where attaching a new window can
        // fail.
        if (!context.isFinishing) {
            builder.show()
        }
    }

    // event listener class
    interface EventListener {
        fun onMessage(message: String?)
    }

    val isAndroidSOrLater: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    /**
     * API 31 and later require each PendingIntent to declare its mutability, so FLAG_IMMUTABLE is
     * added there.
     */
    val pendingIntentFlags: Int
        get() = if (isAndroidSOrLater) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
}
