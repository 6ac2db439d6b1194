/*
 * Plays an internet radio stream in an Android service wrapped around one ExoPlayer, and reports
 * the player's state to the rest of the app. Start intents with a play, pause or stop action first
 * ask for audio focus, then go through the media session's transport controls into
 * mediaSessionCallback, which calls startPlayback, stopPlayback or pausePlayback. Bound clients
 * reach the same methods through LocalBinder. Player callbacks turn player state into the
 * playbackStatus string that feeds the notification and Tools.notifyListeners, and
 * isPlaybackPlaying reads that string back for toggle and phone-call decisions. onCreate must run
 * first, because it builds the fields that the other methods dereference with !!.
 */
package com.melriria.radioportugalrfm.services

import android.annotation.SuppressLint
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.text.TextUtils

import androidx.annotation.RequiresApi

import com.melriria.radioportugalrfm.R
import com.melriria.radioportugalrfm.utilities.Tools
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.common.util.concurrent.HandlerExecutor

import notification.PlayerNotifier

/**
 * The service is its own player listener, audio focus listener and transfer listener, so it is the
 * object passed to addListener, requestAudioFocus and abandonAudioFocus.
 */
class RadioService : Service(), Player.Listener, AudioManager.OnAudioFocusChangeListener,
    TransferListener {


    // Binder given to clients
    private val binder: IBinder = LocalBinder()


    /**
     * Both strings are read from resources in onCreate and used only to fill the session's initial
     * metadata.
     */
    private var appName: String? = null
    private var playingTitle: String? = null
    private var notifier: PlayerNotifier? = null
    var mediaSession: MediaSessionCompat? = null
        private set
    private var transportControls: MediaControllerCompat.TransportControls? = null
    /**
     * Set only when a call starts while the status is PLAYING, and cleared when the call ends, so
     * a stream the user had paused stays paused after the call.
     */
    private var resumeAfterCall = false
    private var audioManager: AudioManager? = null
    private var phoneStateListener: PhoneStateListener? = null
    private var telephonyCallback: TelephonyCallback? = null
    private var telephonyManager: TelephonyManager? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Holds the URL last passed to startPlayback and stays null until then; resumePlayback and
     * togglePlayback compare against it.
     */
    var streamUrl: String? = null
        private set
    private var player: ExoPlayer? = null

    //Check if service binded to clients
    private var isBound = false

    //Handle Playback
    var playbackStatus: String? = null
        private set

    //Handle Playback state
    private var handler: Handler? = null

    /**
     * Media buttons and the transport controls used by onStartCommand arrive here. onPause calls
     * stopPlayback, which only clears playWhenReady so the prepared source stays loaded. onStop
     * calls pausePlayback, whose player.stop unloads the media, and then removes the notification.
     * onPlay restarts from streamUrl.
     */
    private val mediaSessionCallback: MediaSessionCompat.Callback = object : MediaSessionCompat.Callback() {
        override fun onPause() {
            super.onPause()
            stopPlayback()
        }

        override fun onStop() {
            super.onStop()
            pausePlayback()
            notifier!!.cancelNotify()
        }

        override fun onPlay() {
            super.onPlay()
            resumePlayback()
        }
    }
    /**
     * Receives ACTION_AUDIO_BECOMING_NOISY, which the system sends when audio output is about to
     * move to the loudspeaker, for example when headphones are unplugged, and halts output by
     * clearing playWhenReady.
     */
    private val becomingNoisyReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            stopPlayback()
        }
    }

    override fun onBind(intent: Intent): IBinder {
        isBound = true
        return binder
    }

    override fun onRebind(intent: Intent) {
        isBound = true
    }

    /**
     * If nothing has been prepared, or the player went back to idle, the service stops itself when
     * the last client unbinds. Service.onUnbind returns false by default, so the next bind goes
     * through onBind rather than onRebind.
     */
    override fun onUnbind(intent: Intent): Boolean {
        isBound = false
        if (playbackStatus == "PlaybackStatus_IDLE") stopSelf()
        return super.onUnbind(intent)
    }

    override fun onCreate() {
        super.onCreate()

        appName = resources.getString(R.string.app_name)
        playingTitle = resources.getString(R.string.notification_playing)
        resumeAfterCall = false

        //Create Audio Manager
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        //Create Player Notifier
        notifier = PlayerNotifier(this)

        // Create the Wifi lock (this does not acquire the lock, this just
        // creates it)
        wifiLock = (applicationContext.getSystemService(
            Context.WIFI_SERVICE
        ) as WifiManager).createWifiLock(
            WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiManager:mWifiLock"
        )


        //Create Media Session
        mediaSession = MediaSessionCompat(
            this,
            RadioService::class.java.simpleName, null, null
        )

        // These controls belong to the session's own controller, so the commands issued in
        // onStartCommand come back into mediaSessionCallback.
        transportControls = mediaSession!!.controller.transportControls
        mediaSession!!.isActive = true
        mediaSession!!.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        )
        // Sets placeholder metadata: the album is the app name and the title is the "playing"
        // text.
        mediaSession!!.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(
                    MediaMetadataCompat.METADATA_KEY_ARTIST,
                    "..."
                )
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, appName)
                .putString(
                    MediaMetadataCompat.METADATA_KEY_TITLE,
                    playingTitle
                )
                .build()
        )
        mediaSession!!.setCallback(mediaSessionCallback)
        // Registered once per service instance; onDestroy unregisters it inside a try block.
        registerReceiver(becomingNoisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))

        //Listen for incoming calls
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            registerCallStateListener()
        } else {
            registerPhoneStateListener()
        }

        handler = Handler(Looper.getMainLooper())

        //Init RradioPlayer
        val trackSelectionFactory = AdaptiveTrackSelection.Factory()
        // Adaptive selection lets the player choose between variants, such as HLS bitrates, by
        // measured bandwidth.
        val trackSelector = DefaultTrackSelector(this, trackSelectionFactory)
        this.player =
            ExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .build()
        this.player?.addListener(this)
        // With playWhenReady already true, any source that is later set and prepared starts as
        // soon as it is ready.
        this.player?.playWhenReady = true

        // Starts as IDLE, which is the value onUnbind checks before stopping the service.
        playbackStatus = "PlaybackStatus_IDLE"
    }

    /**
     * A null intent, which a sticky restart delivers, or an empty action returns START_NOT_STICKY
     * without touching audio focus. Every other action requests focus, pause and stop included,
     * and a refused request pauses playback. For example,
     * "com.melriria.radioportugalrfm.action_play" matches the play branch because the comparison
     * ignores case. An unknown action still requests focus and returns START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (TextUtils.isEmpty(action)) {
            return START_NOT_STICKY
        }
        val result = audioManager!!.requestAudioFocus(
            this, AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            pausePlayback()
            return START_NOT_STICKY
        }
        when {
            action.equals(
                "com.melriria.radioportugalrfm.ACTION_PLAY",
                ignoreCase = true
            ) -> transportControls!!.play()
            action.equals(
                "com.melriria.radioportugalrfm.ACTION_PAUSE",
                ignoreCase = true
            ) -> transportControls!!.pause()
            action.equals(
                "com.melriria.radioportugalrfm.ACTION_STOP",
                ignoreCase = true
            ) -> transportControls!!.stop()
        }
        return START_STICKY
    }

    /**
     * Stopping playback first gives up audio focus and the Wi-Fi lock before the player is
     * released. The call listeners are then removed, and after that the notification and session.
     */
    override fun onDestroy() {
        stopPlayback()
        player?.release()
        player?.removeListener(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyCallback?.let { telephonyManager?.unregisterTelephonyCallback(it) }
        } else telephonyManager?.listen(
            phoneStateListener,
            PhoneStateListener.LISTEN_NONE
        )

        notifier?.cancelNotify()
        mediaSession?.release()

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so the call is wrapped to keep teardown going.
            unregisterReceiver(becomingNoisyReceiver)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    // Updates the status from the player's playing flag
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Both this callback and onPlaybackStateChanged write playbackStatus, and whichever runs
        // last wins. For example, STATE_BUFFERING sets LOADING, and when playback starts this
        // callback replaces it with PLAYING.
        playbackStatus =
            if (isPlaying) "PlaybackStatus_PLAYING" else "PlaybackStatus_PAUSED"

        notifier!!.startNotify(playbackStatus)
        Tools.notifyListeners(playbackStatus)
    }

    override fun onAudioFocusChange(focusChange: Int) {

    }

    // Handle PhoneState
    fun registerPhoneStateListener() {
        // Used before API 31. The listener is kept in a field so onDestroy can detach it with
        // LISTEN_NONE, and a SecurityException from missing phone-state permission is caught,
        // which leaves calls unhandled.
        telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        phoneStateListener = object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, incomingNumber: String) {
                when (state) {
                    TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING ->                 // Phone going
                        // ringing or
                        // ON PHONE
                        // CALL

                        //if at least one call exists or the phone is ringing
                        if (isPlaybackPlaying()) {
                            resumeAfterCall = true
                            // pausePlayback stops the player completely and abandons focus, so
                            // after the call resumePlayback has to prepare the stream again.
                            pausePlayback()
                        }
                    TelephonyManager.CALL_STATE_IDLE -> if (resumeAfterCall) {        // Phone call has ended.
                        // Resume previously Playing Stream
                        resumeAfterCall = false
                        resumePlayback()
                    }
                }
            }
        }
        // Register the listener wih the telephony manager Listen for **CHANGES**
        // to the device call state.
        try {
            telephonyManager!!.listen(
                phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE
            )
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    /**
     * Used on API 31 and above. The callback runs on the main looper, the same thread as the
     * player callbacks, so resumeAfterCall and the player are changed on one thread. A
     * SecurityException is caught in the same way as in the older path.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    @SuppressLint("MissingPermission")
    fun registerCallStateListener() {
        telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        telephonyCallback = CallFeaturesTelephonyCallback()
        // Register the listener wih the telephony manager Listen for **CHANGES**
        // to the device call state.
        try {
            telephonyManager!!.registerTelephonyCallback(
                HandlerExecutor(Looper.getMainLooper()),
                telephonyCallback as CallFeaturesTelephonyCallback
            )
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    /**
     * Maps player states to status strings. For example, after pausePlayback calls player.stop,
     * the state becomes STATE_IDLE, the status becomes IDLE, no notification is posted and
     * listeners still get "PlaybackStatus_IDLE".
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        playbackStatus =
            when (playbackState) {
                Player.STATE_IDLE -> "PlaybackStatus_IDLE"
                Player.STATE_BUFFERING -> "PlaybackStatus_LOADING"
                // READY is split by playWhenReady: after stopPlayback clears it, READY maps to
                // PAUSED. With no player, the previous status is kept.
                Player.STATE_READY -> if (this.player != null) if (this.player!!.playWhenReady) "PlaybackStatus_PLAYING" else "PlaybackStatus_PAUSED" else playbackStatus
                Player.STATE_ENDED -> "PlaybackStatus_STOPPED"
                else -> "PlaybackStatus_IDLE"
            }

        if (playbackStatus != "PlaybackStatus_IDLE")
            notifier!!.startNotify(playbackStatus)

        Tools.notifyListeners(playbackStatus)
    }

    override fun onPlayerError(error: PlaybackException) {
        // Only listeners hear about the error; playbackStatus keeps its previous value.
        Tools.notifyListeners("PlaybackStatus_ERROR")
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
    }

    override fun onMetadata(metadata: Metadata) {
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
    }

    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
    }

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
    }

    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
    }

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
    }

    /**
     * Decisions use the cached status string, not the player. Example: with streamUrl "A" and
     * status PLAYING, toggle("A") stops; calling it again while PAUSED prepares "A" again.
     * toggle("B") while playing stops and then starts "B".
     */
    fun togglePlayback(url: String) {
        //Same radio,next active
        if (streamUrl != null && streamUrl == url) {    //we have been playing
            if (!isPlaybackPlaying()) {
                startPlayback(streamUrl!!)
            } else {
                //was playing
                stopPlayback()
            }
        } else {

            //this is a new stream
            if (isPlaybackPlaying()) {
                stopPlayback()
            }

            startPlayback(url)
        }
    }

    /**
     * Each call records the URL, takes the Wi-Fi lock and builds a new data source and media
     * source, which replace whatever the player had loaded.
     */
    fun startPlayback(stream: String) {

        streamUrl = stream

        //Obtain Wifi Lock
        if (wifiLock != null) {
            // The lock is reference counted by default, so checking isHeld keeps repeated starts
            // from stacking acquisitions that a single release would not undo.
            if (!wifiLock!!.isHeld) wifiLock?.acquire()
        }

        //Prepare Data Source
        val factory = DefaultHttpDataSource.Factory()
        factory.setUserAgent(getUserAgent())
        // Lets redirects switch between http and https, which ExoPlayer's HTTP source does not
        // follow by default.
        factory.setAllowCrossProtocolRedirects(true)
        factory.setTransferListener(null)
        val dataSourceFactory = DefaultDataSource.Factory(
            applicationContext,
            factory
        )


        //Prepare Media Sources
        val mediaItem = MediaItem.fromUri(Uri.parse(stream))

        // The explicit "audio/mp4a-latm" MIME type is used only by the ".aac" branch.
        val aacMediaItem = MediaItem.Builder()
            .setUri(Uri.parse(stream))
            .setMimeType("audio/mp4a-latm")
            .build()

        // The source type is chosen by a substring match on the whole URL. For example,
        // "radio/stream.m3u8?token=1" uses HLS and "live.AAC" uses progressive with an explicit
        // AAC MIME type. "live.Aac" matches neither case pattern and falls through to the
        // type-inferring progressive source.
        val mediaSource: MediaSource =
            if (stream
                    .contains(".m3u8") || stream
                    .contains(".M3U8")
            ) {
                // Chunkless preparation is off, so formats are learned by loading segments.
                // FLAG_IGNORE_H264_STREAM drops H.264 video tracks from TS segments, leaving
                // audio.
                HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(false)
                    .setExtractorFactory(DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_IGNORE_H264_STREAM, false))
                    .createMediaSource(mediaItem)

            } else if (stream
                    .contains(".aac") || stream
                    .contains(".AAC")
            ) {
                ProgressiveMediaSource.Factory(
                    dataSourceFactory,
                    DefaultExtractorsFactory()
                ).createMediaSource(aacMediaItem)
            } else {

                ProgressiveMediaSource.Factory(
                    dataSourceFactory,
                    DefaultExtractorsFactory()
                ).createMediaSource(mediaItem)
            }


        player?.setMediaSource(mediaSource)
        player?.prepare()
        // Set again here because stopPlayback may have cleared it.
        player?.playWhenReady = true
    }

    fun resumePlayback() {
        // Does nothing until a stream has been started once.
        if (streamUrl != null) startPlayback(streamUrl!!)
    }

    /**
     * Unlike stopPlayback, this unloads the media through player.stop, so the player goes to
     * STATE_IDLE.
     */
    fun pausePlayback() {
        player?.stop()
        audioManager?.abandonAudioFocus(this)
        releaseWifiLock()
    }

    fun stopPlayback() {
        player?.playWhenReady = false
        audioManager?.abandonAudioFocus(this)
        releaseWifiLock()
    }

    /**
     * Releasing a reference-counted lock that is not held throws, hence the isHeld check.
     */
    fun releaseWifiLock() {
        if (wifiLock != null) {
            if (wifiLock!!.isHeld) wifiLock?.release()
        }
    }

    /**
     * The user agent sent on every HTTP request is built from the app context and this class's
     * simple name.
     */
    fun getUserAgent(): String {
        return Util.getUserAgent(
            this,
            RadioService::class.java.simpleName
        )
    }

    /**
     * An inner class so it can reach the service's status, flag and playback methods; its logic
     * matches the pre-API-31 listener.
     */
    inner class CallFeaturesTelephonyCallback : TelephonyCallback(), TelephonyCallback.CallStateListener {
        override fun onCallStateChanged(state: Int) {
            when (state) {
                TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING ->                 //phone going ringing or
                    // ON PHONE CALL
                    //if at least one call exists or the phone is ringing
                    if (isPlaybackPlaying()) {
                        resumeAfterCall = true
                        pausePlayback()
                    }

                TelephonyManager.CALL_STATE_IDLE ->                 // Phone idle. Start playing.
                    if (resumeAfterCall) {
                        resumeAfterCall = false
                        resumePlayback()
                    }
            }
        }
    }

    fun isPlaybackPlaying(): Boolean {
        // Reads the cached status, so it returns false during LOADING even if playWhenReady is
        // set.
        return playbackStatus == "PlaybackStatus_PLAYING"
    }

    fun isPlayerPlaying(): Boolean {
        // Asks the player directly, and returns false when there is no player.
        return player?.isPlaying ?: false
    }

    fun audioSessionId(): Int {
        // Needs the player built in onCreate; the !! throws otherwise.
        return player!!.audioSessionId
    }

    /**
     * Class used for the client Binder.
     */
    inner class LocalBinder : Binder() {
        /**
         * Hands bound clients in the same process a direct reference to the running service.
         */
        val service: RadioService
            get() = this@RadioService
    }
}
