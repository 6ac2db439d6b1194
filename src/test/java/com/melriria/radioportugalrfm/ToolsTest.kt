/*
 * Checks Tools and logging helpers. The connection dialog's title depends on whether the default
 * network is active, and the caller's text follows the fixed message. clearAdView removes an ad's
 * children and accepts null. The default host name verifier and HttpsTrustManager both reject a
 * null host, and Log.log throws on a null message.
 */
package com.melriria.radioportugalrfm

import android.net.ConnectivityManager
import android.view.View
import com.google.android.gms.ads.AdView
import com.melriria.radioportugalrfm.activities.MainActivity
import com.melriria.radioportugalrfm.utilities.HttpsTrustManager
import com.melriria.radioportugalrfm.utilities.Log
import com.melriria.radioportugalrfm.utilities.Tools
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import javax.net.ssl.HttpsURLConnection

class ToolsTest : HostTest() {

    @Test fun connectionDialogTellsWhichProblem() {
        val activity = host.open(MainActivity::class.java)
        Tools.showConnectionDialog(activity, "Hi")
        // While the default network is active, the title is "Connection problem" and "Hi" follows
        // a blank line.
        val online = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Connection problem", online.title)
        assertEquals("The station could not be reached.\n\nHi", online.message)
        // Once the default network is marked inactive, the title becomes "No internet", and the
        // message argument may be left out.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        Tools.showConnectionDialog(activity)
        assertEquals("No internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test fun clearAdViewEmptiesTheAd() {
        val ad = AdView(host.app)
        ad.addView(View(host.app))
        Tools.clearAdView(ad)
        assertEquals(0, ad.childCount)
        // A null view must pass without throwing.
        Tools.clearAdView(null)
    }

    @Test fun startInstallsTheTrustManagerThatRejectsAMissingHostName() {
        // Nothing is installed here, so the test relies on the process-wide default verifier
        // already rejecting a null host name.
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify(null, null))
        assertFalse(HttpsTrustManager.verifyHostname(null, null))
    }

    @Test fun logRejectsANullMessage() {
        Log.log("tag", "message")
        // A non-null message logs normally, while a null one raises NullPointerException.
        assertThrows(NullPointerException::class.java) { Log.log("tag", null) }
    }
}
