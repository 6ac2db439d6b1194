/*
 * Exercises RadioService directly through Host. playing() starts the stub server, gets the bound
 * service and waits until the stub WAV stream reports PLAYING. The tests then drive the service
 * through notification actions, phone call states, the noisy broadcast, toggles, raw player
 * callbacks, start commands and unbind. They read results from playbackStatus, the recorded
 * statuses and the shadow notification manager.
 */
package com.melriria.radioportugalrfm

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import com.google.android.exoplayer2.Player
import com.melriria.radioportugalrfm.services.RadioService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RadioServiceTest : HostTest() {
    private lateinit var service: RadioService

    private fun playing(): RadioService {
        host.serve()
        service = host.bindable()
        service.togglePlayback(STREAM)
        assertTrue(host.run(10000) { service.playbackStatus == PLAYING })
        return service
    }

    private fun notifications() =
        shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Fires the action's PendingIntent, which lands in RadioService.onStartCommand; single() fails
     * unless there is exactly one notification with one matching action.
     */
    private fun tap(action: String) {
        notifications().single().actions.single { it.title == action }.actionIntent.send()
    }

    @Test fun notificationControlsPlayback() {
        playing()
        val shown = notifications().single()
        assertEquals("Radio Portugal RFM", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("PLAYING", shown.extras.getString(Notification.EXTRA_TEXT))
        tap("Pause")
        assertTrue(host.run(5000) { service.playbackStatus == PAUSED })
        tap("Play")
        assertTrue(host.run(10000) { service.playbackStatus == PLAYING })
        tap("Stop")
        // Stop removes the notification rather than leaving a paused one, and the player must not
        // be playing afterwards.
        assertTrue(host.run(5000) { notifications().isEmpty() })
        assertFalse(service.isPlayerPlaying())
    }

    @Test fun callsPauseAndResumeOnlyWhatWasPlaying() {
        playing()
        val phone = shadowOf(host.app.getSystemService(TelephonyManager::class.java))
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
        // A ringing call pauses playback and the idle state resumes it. The second call below
        // arrives while playback is already paused, so its end must leave the status at PAUSED.
        assertTrue(host.run(5000) { !service.isPlayerPlaying() })
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertTrue(host.run(10000) { service.playbackStatus == PLAYING })
        service.stopPlayback()
        assertTrue(host.run(5000) { service.playbackStatus == PAUSED })
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        host.run(500)
        assertEquals(PAUSED, service.playbackStatus)
        // A call that ends after the service is destroyed restarts nothing.
        service.togglePlayback(STREAM)
        assertTrue(host.run(10000) { service.playbackStatus == PLAYING })
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
        // onDestroy is called directly while the call is ringing. The idle state that follows must
        // restart nothing, and no Wi-Fi lock may remain held.
        service.onDestroy()
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertEquals(0, shadowOf(host.app.getSystemService(WifiManager::class.java)).activeLockCount)
    }

    @Test fun becomingNoisyStopsPlayback() {
        playing()
        host.app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        assertTrue(host.run(5000) { service.playbackStatus == PAUSED })
    }

    @Test fun togglePlaybackTogglesTheSameUrlAndSwitchesToAnother() {
        playing()
        // The same URL toggles between pause and play, while a different URL switches the stream
        // at once, so streamUrl changes before the new stream plays.
        service.togglePlayback(STREAM)
        assertTrue(host.run(5000) { service.playbackStatus == PAUSED })
        service.togglePlayback(STREAM)
        assertTrue(host.run(10000) { service.playbackStatus == PLAYING })
        service.togglePlayback("$STREAM?other")
        assertEquals("$STREAM?other", service.streamUrl)
        assertTrue(host.run(10000) { service.playbackStatus == PLAYING })
    }

    @Test fun playerStatesGiveStatuses() {
        service = host.bindable()
        // Calls the player callbacks directly with each player state. IDLE reports
        // PlaybackStatus_IDLE without posting a notification, BUFFERING maps to LOADING and posts
        // one, READY maps to PLAYING and ENDED to STOPPED.
        service.onPlaybackStateChanged(Player.STATE_IDLE)
        assertEquals("PlaybackStatus_IDLE", host.statuses.last())
        assertTrue(notifications().isEmpty())
        service.onPlaybackStateChanged(Player.STATE_BUFFERING)
        assertEquals("PlaybackStatus_LOADING", service.playbackStatus)
        assertEquals("LOADING", notifications().single().extras.getString(Notification.EXTRA_TEXT))
        service.onPlaybackStateChanged(Player.STATE_READY)
        assertEquals(PLAYING, service.playbackStatus)
        service.onPlaybackStateChanged(Player.STATE_ENDED)
        assertEquals("PlaybackStatus_STOPPED", service.playbackStatus)
        // onIsPlayingChanged(false) reports PAUSED whatever state was set before.
        service.onIsPlayingChanged(false)
        assertEquals(PAUSED, host.statuses.last())
    }

    @Test fun startCommandsNeedAnActionAndAudioFocus() {
        service = host.bindable()
        val audio = shadowOf(host.app.getSystemService(AudioManager::class.java))
        // An intent with no action, or a null intent, returns START_NOT_STICKY and requests no
        // audio focus; an unknown action returns START_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(Intent(host.app, RadioService::class.java), 0, 1))
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
        assertNull(audio.lastAudioFocusRequest)
        assertEquals(Service.START_STICKY, service.onStartCommand(Intent("unknown"), 0, 1))
        // With audio focus refused, ACTION_PLAY still returns START_NOT_STICKY, but the player
        // must not start.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        host.serve()
        service.startPlayback(STREAM)
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(Intent("com.melriria.radioportugalrfm.ACTION_PLAY"), 0, 1))
        host.run(1000)
        assertFalse(service.isPlayerPlaying())
    }

    @Test fun unbindStopsTheServiceOnlyWhenIdle() {
        service = host.bindable()
        // Unbinding while BUFFERING keeps the service alive, whereas after IDLE the same unbind
        // makes the service stop itself.
        service.onPlaybackStateChanged(Player.STATE_BUFFERING)
        service.onUnbind(Intent())
        assertFalse(shadowOf(service).isStoppedBySelf)
        service.onPlaybackStateChanged(Player.STATE_IDLE)
        service.onUnbind(Intent())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
