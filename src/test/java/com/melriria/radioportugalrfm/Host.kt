package com.melriria.radioportugalrfm

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.melriria.radioportugalrfm.activities.MyApplication
import com.melriria.radioportugalrfm.services.RadioService
import com.melriria.radioportugalrfm.services.RadioServiceConnector
import com.melriria.radioportugalrfm.utilities.Tools
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CountDownLatch

/** Stands in for the device's Play services: answers [result] (SUCCESS unless a test sets another). */
@Implements(GoogleApiAvailability::class)
class ShadowPlayServices {
    /**
     * Answers every availability check with result, so code that needs Play services goes ahead.
     */
    @Implementation fun isGooglePlayServicesAvailable(context: Context): Int = result
    companion object { var result = ConnectionResult.SUCCESS }
}

/** Stands in for the device's sound output: the playback head follows the clock, as a speaker plays in real time. */
@Implements(AudioTrack::class)
class ShadowSpeaker : ShadowAudioTrack() {
    @RealObject lateinit var track: AudioTrack
    private var frames = 0.0
    private var last = 0L

    @Implementation override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        // Advances only while playing, and only after a first reading. For example, 500 ms at
        // 44100 Hz adds 22050 frames.
        if (last > 0 && track.playState == AudioTrack.PLAYSTATE_PLAYING) frames += (now - last) * track.sampleRate / 1000.0
        last = now
        // Capped at the shadow's own position, so the head never runs ahead of it.
        frames = minOf(frames, super.getPlaybackHeadPosition().toDouble())
        return frames.toInt()
    }
}

/**
 * Does the host's part that Robolectric leaves undone: creates Picasso's provider, builds each
 * activity the app starts, creates the real RadioService for the app's start and bind calls, and
 * runs the main looper in step with real time.
 */
class Host {
    val app = RuntimeEnvironment.getApplication()
    val activities = ArrayList<ActivityController<out Activity>>()
    private var serviceController: ServiceController<RadioService>? = null
    val service get() = serviceController?.get()

    /** Every playback status the service reports, and every path asked of the stub server. */
    val statuses: MutableList<String?> = Collections.synchronizedList(ArrayList())
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val recorder = object : Tools.EventListener {
        override fun onMessage(message: String?) { statuses.add(message) }
    }
    private var server: HttpServer? = null
    /** While set, the stub server answers only once it is counted down. */
    var hold: CountDownLatch? = null

    init {
        // Picasso gets its context from this provider at app start, which Robolectric does not
        // run.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Registered before any activity opens, so the first LOADING status is recorded.
        Tools.addListener(recorder)
    }

    fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T {
        // The service must be bindable before the activity's setup binds to it.
        bindable()
        val controller = Robolectric.buildActivity(cls, intent).setup()
        activities.add(controller)
        return controller.get()
    }

    /** Opens the activity of this app that [intent] names. */
    fun open(intent: Intent): Activity = open(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)

    /** The real service, created once, and its binder handed to bindService. */
    fun bindable(): RadioService {
        // One service per Host; later calls reuse it.
        service?.let { return it }
        val intent = Intent(app, RadioService::class.java)
        serviceController = Robolectric.buildService(RadioService::class.java, intent).create()
        // From here on, bindService for this intent receives the real service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, RadioService::class.java), service!!.onBind(intent)
        )
        return service!!
    }

    /** Serves stubs/ (the station list, the WAV stream, the station image) where AppConfig points. */
    fun serve() {
        server = HttpServer.create(InetSocketAddress(8089), 0).apply {
            createContext("/") { exchange ->
                hold?.await()
                requests.add(exchange.requestURI.path)
                val file = File("stubs" + exchange.requestURI.path)
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(if (file.isFile) 200 else 404, if (file.isFile) file.length() else -1)
                if (file.isFile) exchange.responseBody.use { it.write(file.readBytes()) }
                exchange.close()
            }
            start()
        }
    }

    /**
     * Runs the main looper in step with real time for at most [millis], or until [done], building
     * the activities and delivering the service starts that the app asks for.
     */
    fun run(millis: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // Advances the looper clock by the same 10 ms that the sleep lets pass, so timers keep
            // pace with the network threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
            // Only this app's activities are built. Others, such as a share chooser, stay queued
            // for the test to read.
            shadowOf(app).peekNextStartedActivity()?.component?.takeIf { it.packageName == app.packageName }?.let {
                open(shadowOf(app).nextStartedActivity)
            }
            // Each startService is delivered once, straight to onStartCommand.
            shadowOf(app).nextStartedService?.let { bindable().onStartCommand(it, 0, 1) }
            // Completes the teardown of activities that called finish.
            activities.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
            if (done()) return true
        }
        return false
    }

    /** Ends what a run leaves behind, so that nothing reaches the next one. */
    fun close() {
        // Frees port 8089 for the next test's serve().
        server?.stop(0)
        // Closes the newest activity first, as a back stack would.
        activities.reversed().filter { !it.get().isDestroyed }.forEach { it.close() }
        serviceController?.destroy()
        Tools.removeListener(recorder)
        // Clears RadioServiceConnector's static fields by reflection, so the next test binds
        // afresh.
        for (name in listOf("instance", "service")) {
            RadioServiceConnector::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // MyApplication's statics outlive a test, so they are cleared too.
        MyApplication.streamUrl = null
        MyApplication.channelName = null
        MyApplication.channelId = null
    }
}
