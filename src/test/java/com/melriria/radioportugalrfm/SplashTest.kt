/*
 * Tests the splash screen on a shared host harness, with three cases. The plain launch counts down
 * on the paused main looper, opens MainActivity and ends the splash, then fills the MyApplication
 * fields from the fetched station, which then plays. The extra "i" opens MainActivity at once with
 * no fetch. Missing Play Services leave an error dialog up while the splash stays open.
 */
package com.melriria.radioportugalrfm

import android.content.Intent
import android.os.Looper
import android.view.View
import com.google.android.gms.common.ConnectionResult
import com.melriria.radioportugalrfm.activities.ActivitySplash
import com.melriria.radioportugalrfm.activities.MainActivity
import com.melriria.radioportugalrfm.activities.MyApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.CountDownLatch

class SplashTest : HostTest() {

    @Test fun countsDownThenOpensThePlayerThatTheFetchedStationReaches() {
        host.serve()
        // The latch is counted down only once the player screen is up, so the switch of activities
        // is checked while whatever waits on it is still held.
        host.hold = CountDownLatch(1)
        val splash = host.open(ActivitySplash::class.java)
        // Idling the main looper for five seconds of fake time runs the countdown's delayed steps
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(host.run(5000) { host.activities.last().get() is MainActivity })
        assertTrue(splash.isDestroyed)
        host.hold!!.countDown()
        assertTrue(host.run(5000) { "/station.png" in host.requests })
        // These fields are read only after "/station.png" was requested, so the fetch has been
        // handled by then.
        assertEquals("Radio Portugal RFM", MyApplication.channelId)
        assertEquals(STREAM, MyApplication.streamUrl)
        assertEquals("http://localhost:8089/station.png", MyApplication.channelName)
        host.activities.last().get().findViewById<View>(R.id.btn_play_pause).performClick()
        // Playback may need up to ten seconds, and host.service must be non-null by the time it is
        // read.
        assertTrue(host.run(10000) { host.service!!.playbackStatus == PLAYING })
        assertEquals(STREAM, host.service!!.streamUrl)
    }

    @Test fun extraISkipsTheCountdownAndTheFetch() {
        host.serve()
        host.open(ActivitySplash::class.java, Intent(host.app, ActivitySplash::class.java).putExtra("i", 1))
        host.run(200)
        assertTrue(host.activities.last().get() is MainActivity)
        // A null streamUrl and no "/channels.json" request show that the station fetch never ran.
        assertNull(MyApplication.streamUrl)
        assertFalse("/channels.json" in host.requests)
    }

    @Test fun missingPlayServicesShowTheErrorAndEndTheApp() {
        // Set before the splash opens, so its availability check sees SERVICE_MISSING.
        ShadowPlayServices.result = ConnectionResult.SERVICE_MISSING
        val shown = System.currentTimeMillis()
        val splash = host.open(ActivitySplash::class.java)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(splash.isFinishing)
        // The exit timer fires after 5.2 s: its kill is queued, and dropped here so that it ends no test run.
        val main = shadowOf(Looper.getMainLooper())
        // Waits at least 5.3 s of wall time, and until the looper holds work, giving up after 15
        // s.
        while ((main.isIdle || System.currentTimeMillis() - shown < 5300) && System.currentTimeMillis() - shown < 15000) Thread.sleep(100)
        assertFalse(main.isIdle)
        shadowOf(Looper.getMainLooper().queue).reset()
    }
}
