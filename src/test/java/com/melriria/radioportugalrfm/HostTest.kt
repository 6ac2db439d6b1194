/*
 * Provides the Robolectric setup for the app's tests. A shadow makes AppUpdateManagerFactory hand
 * out a single FakeAppUpdateManager, and an abstract base class closes its Host and resets the
 * shared shadow state after each test.
 */
package com.melriria.radioportugalrfm

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Stands in for Play's update service: hands in the app-update library's own FakeAppUpdateManager. */
@Implements(AppUpdateManagerFactory::class)
class ShadowUpdateManagerFactory {
    companion object {
        /**
         * A test sets this before the app asks in order to supply a customised fake; otherwise the
         * first create call makes one and later calls reuse it.
         */
        var manager: FakeAppUpdateManager? = null

        @JvmStatic @Implementation
        fun create(context: Context): AppUpdateManager = manager ?: FakeAppUpdateManager(context).also { manager = it }
    }
}

/** The tests' host: Robolectric with the stand-ins for the device, and a Host that is closed after each test. */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowPlayServices::class, ShadowSpeaker::class, ShadowSystemMediaSession::class,
        ShadowSystemTransportControls::class, ShadowUpdateManagerFactory::class],
    instrumentedPackages = ["com.google.android.gms.common", "com.google.android.play.core.appupdate"]
)
abstract class HostTest {
    val host = Host()

    /**
     * The static shadow fields are reset here because they would otherwise carry over into the
     * next test.
     */
    @After fun closeHost() {
        host.close()
        ShadowUpdateManagerFactory.manager = null
        ShadowPlayServices.result = ConnectionResult.SUCCESS
    }

    companion object {
        const val STREAM = "http://localhost:8089/stream.wav"
        const val PLAYING = "PlaybackStatus_PLAYING"
        const val PAUSED = "PlaybackStatus_PAUSED"
    }
}
