/*
 * Drives MainActivity and its RadioFragment through Host and checks what the screen shows and
 * does. It covers titles and icons, the volume bar, sharing, menu navigation, the offline dialog,
 * the spinner and snackbars, and how the play button follows the real RadioService. Tests that
 * play audio start the stub server and set MyApplication.streamUrl before opening the screen. They
 * then wait on the service's playbackStatus using host.run with a condition.
 */
package com.melriria.radioportugalrfm

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.radio.ui.RadioFragment
import com.melriria.radioportugalrfm.activities.Activity_Privacy
import com.melriria.radioportugalrfm.activities.MainActivity
import com.melriria.radioportugalrfm.activities.MyApplication
import com.melriria.radioportugalrfm.services.RadioService
import com.melriria.radioportugalrfm.services.RadioServiceConnector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class PlayerScreenTest : HostTest() {
    private lateinit var activity: MainActivity

    /**
     * Running the host briefly after opening lets posted work and the service bind finish;
     * single() fails if the container holds anything other than one fragment.
     */
    private fun open(): RadioFragment {
        activity = host.open(MainActivity::class.java)
        host.run(100)
        return activity.supportFragmentManager.fragments.single() as RadioFragment
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    /**
     * Icons are compared by resource id rather than by drawable, using the id Robolectric records
     * when a drawable is loaded.
     */
    private fun icon(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId
    private fun snackbar() = view<TextView>(R.id.snackbar_text).text.toString()

    @Test fun showsTheStationScreen() {
        open()
        assertEquals("Radio Portugal RFM", view<Toolbar>(R.id.toolbar).title)
        assertEquals(R.drawable.ic_back, shadowOf(view<Toolbar>(R.id.toolbar).navigationIcon).createdFromResId)
        assertEquals("Now playing", view<TextView>(R.id.now_playing_title).text)
        assertEquals("Radio Portugal RFM", view<TextView>(R.id.now_playing).text)
        assertEquals(R.drawable.bg_album_art, icon(R.id.albumArt))
        assertEquals(R.drawable.ic_play_white, icon(R.id.btn_play_pause))
        assertEquals(View.VISIBLE, view<View>(R.id.lyt_volume_bar).visibility)
    }

    @Test fun playsAndPausesTheStream() {
        host.serve()
        MyApplication.streamUrl = STREAM
        open()
        // run returns true as soon as the condition holds, so a stream that never plays fails here
        // rather than later; 10 s leaves room for buffering.
        assertTrue(host.run(10000) { host.service!!.playbackStatus == PLAYING })
        assertEquals("PlaybackStatus_LOADING", host.statuses.first())
        assertEquals(STREAM, host.service!!.streamUrl)
        assertEquals(R.drawable.ic_pause_white, icon(R.id.btn_play_pause))
        // A later connection leaves the playing stream alone.
        RadioServiceConnector.getInstance()!!.connection.onServiceConnected(ComponentName(host.app, RadioService::class.java), host.service!!.onBind(Intent()))
        host.run(1000)
        assertEquals(PLAYING, host.service!!.playbackStatus)
        view<View>(R.id.btn_play_pause).performClick()
        assertTrue(host.run(5000) { host.service!!.playbackStatus == PAUSED })
        assertEquals(R.drawable.ic_play_white, icon(R.id.btn_play_pause))
    }

    @Test fun volumeBarSetsTheMusicVolume() {
        open()
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val bar = view<SeekBar>(R.id.volumeBar)
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), bar.progress)
        // Setting progress runs the bar's listener at once, so the volume, toast and icon are
        // checked without running the looper; at 15 the screen treats the volume as its maximum.
        bar.progress = 15
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("Volume Max", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_volume, icon(R.id.ic_volume))
        bar.progress = 0
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("Volume OFF", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_volume_off, icon(R.id.ic_volume))
    }

    @Test fun sharesTheStoreLink() {
        open()
        shadowOf(activity).clickMenuItem(R.id.share)
        val chooser = shadowOf(host.app).nextStartedActivity
        // The chooser wraps the real share intent in EXTRA_INTENT, so the text is read from that
        // inner intent.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(
            "Listen to Radio Portugal RFM with this app\nhttps://play.google.com/store/apps/details?id=com.melriria.radioportugalrfm",
            share.getStringExtra(Intent.EXTRA_TEXT)
        )
    }

    @Test fun backIconLeavesTheScreen() {
        open()
        val found = ArrayList<View>()
        // The toolbar's navigation button is found by its content description, Back.
        view<Toolbar>(R.id.toolbar).findViewsWithText(found, "Back", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.single().performClick()
        assertTrue(activity.isFinishing)
    }

    @Test fun privacyPolicyOpensFromTheMenu() {
        open()
        shadowOf(activity).clickMenuItem(R.id.privacy_policy)
        // The privacy screen is built only once the host runs and picks up the started activity.
        host.run(100)
        val privacy = host.activities.last().get() as Activity_Privacy
        assertEquals("Privacy policy", privacy.findViewById<TextView>(R.id.tooltext).text)
        assertTrue(privacy.findViewById<TextView>(R.id.textview_privacy_policy).text.contains("does not ask for, collect or store"))
        privacy.findViewById<View>(R.id.back).performClick()
        assertTrue(privacy.isFinishing)
    }

    @Test fun offlineDialogShowsWhenTheScreenOpensWithoutNetwork() {
        // This must come before open, since MainActivity checks the connection in onCreate.
        shadowOf(host.app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        open()
        assertEquals("No internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test fun playButtonShowsTheServiceState() {
        host.serve()
        MyApplication.streamUrl = STREAM
        open()
        assertTrue(host.run(10000) { host.service!!.playbackStatus == PLAYING })
        val tooltip = view<View>(R.id.already_playing_tooltip)
        assertEquals(R.drawable.ic_pause_white, icon(R.id.btn_play_pause))
        assertEquals(View.GONE, tooltip.visibility)
        // Switching the service to another URL keeps it playing, yet the test expects the play
        // icon and the tooltip, because what plays is no longer this screen's stream.
        host.service!!.togglePlayback("$STREAM?other")
        assertTrue(host.run(10000) { host.service!!.playbackStatus == PLAYING })
        assertEquals(R.drawable.ic_play_white, icon(R.id.btn_play_pause))
        assertEquals(View.VISIBLE, tooltip.visibility)
        host.service!!.stopPlayback()
        assertTrue(host.run(5000) { host.service!!.playbackStatus == PAUSED })
        assertEquals(R.drawable.ic_play_white, icon(R.id.btn_play_pause))
        assertEquals(View.GONE, tooltip.visibility)
    }

    @Test fun statusMessagesDriveTheSpinner() {
        val fragment = open()
        val spinner = view<ProgressBar>(R.id.progressBar)
        // onMessage is called directly, bypassing the service, to feed status strings straight to
        // the fragment.
        fragment.onMessage("PlaybackStatus_LOADING")
        assertEquals(View.VISIBLE, spinner.visibility)
        fragment.onMessage(PLAYING)
        assertEquals(View.INVISIBLE, spinner.visibility)
        fragment.onMessage("PlaybackStatus_LOADING")
        // An ERROR right after LOADING must hide the spinner again and, once the looper runs, show
        // the failure snackbar.
        fragment.onMessage("PlaybackStatus_ERROR")
        host.run(100)
        assertEquals(View.INVISIBLE, spinner.visibility)
        assertEquals("Playback failed, please try again", snackbar())
    }

    @Test fun playWaitsForTheStationThenWarnsOfLowVolume() {
        open()
        host.run(100)
        // With no streamUrl set, the fragment reports the station as unavailable and never hands a
        // URL to the service.
        assertEquals("The station is not available, please try again later", snackbar())
        assertEquals(null, host.service!!.streamUrl)
        host.serve()
        MyApplication.streamUrl = STREAM
        (activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        // The resume lets the screen pick up the stream URL set in the meantime before the tap,
        // and volume 1 then triggers the low-volume warning.
        host.activities.last().pause().resume()
        view<View>(R.id.btn_play_pause).performClick()
        host.run(100)
        assertEquals(STREAM, host.service!!.streamUrl)
        assertEquals("The volume is low", snackbar())
    }
}
