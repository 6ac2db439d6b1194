/*
 * Builds and posts the media notification for RadioService under one fixed id. startNotify makes
 * sure the channel exists on Android O and later, then rebuilds the whole notification from the
 * status string; cancelNotify removes it. Each action is a PendingIntent aimed at RadioService
 * with an action string, so a tap comes back as a start command.
 */
package notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.melriria.radioportugalrfm.R
import com.melriria.radioportugalrfm.activities.MainActivity
import com.melriria.radioportugalrfm.services.RadioService
import com.melriria.radioportugalrfm.utilities.Tools

/**
 * The media notification of RadioService: the playback status with a play or pause action and a
 * stop action, each sent back to RadioService.onStartCommand.
 */
class PlayerNotifier(private val service: RadioService) {
    private val manager = NotificationManagerCompat.from(service)

    /**
     * For example, PlaybackStatus_PLAYING shows PLAYING, offers Pause and makes the notification
     * ongoing. Any other status, null included, offers Play and leaves the notification
     * dismissible.
     */
    fun startNotify(status: String?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name, so this can run on
            // every status change.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val playing = status == "PlaybackStatus_PLAYING"
        val notification = NotificationCompat.Builder(service, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_play_white)
            .setContentTitle(service.getString(R.string.app_name))
            .setContentText(status?.removePrefix("PlaybackStatus_"))
            .setContentIntent(
                PendingIntent.getActivity(service, 0, Intent(service, MainActivity::class.java), Tools.pendingIntentFlags)
            )
            .addAction(
                if (playing) R.drawable.ic_pause_white else R.drawable.ic_play_white,
                if (playing) "Pause" else "Play",
                serviceIntent(if (playing) "com.melriria.radioportugalrfm.ACTION_PAUSE" else "com.melriria.radioportugalrfm.ACTION_PLAY")
            )
            .addAction(R.drawable.ic_stop, "Stop", serviceIntent("com.melriria.radioportugalrfm.ACTION_STOP"))
            .setStyle(MediaStyle().setMediaSession(service.mediaSession?.sessionToken).setShowActionsInCompactView(0, 1))
            .setOngoing(playing)
            .build()
        // Reusing NOTIFICATION_ID replaces the earlier notification instead of adding another.
        manager.notify(NOTIFICATION_ID, notification)
    }

    fun cancelNotify() {
        manager.cancel(NOTIFICATION_ID)
    }

    /**
     * Both actions use request code 0 but stay distinct PendingIntents because their intents
     * differ in action.
     */
    private fun serviceIntent(action: String): PendingIntent {
        val intent = Intent(service, RadioService::class.java).setAction(action)
        return PendingIntent.getService(service, 0, intent, Tools.pendingIntentFlags)
    }

    companion object {
        private const val CHANNEL_ID = "radio_playback"
        private const val NOTIFICATION_ID = 1
    }
}
