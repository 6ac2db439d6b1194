package com.melriria.radioportugalrfm

import android.media.session.MediaController
import android.media.session.MediaSession
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaSession

// Robolectric 4.18.1 does not hand a controller's transport controls to the session's callback
// (the system's media session service does that on a device). These two shadows stand in for that
// dispatch; seen to work here with MediaSessionCompat from androidx.media 1.4.1:
// @Config(shadows = [ShadowSystemMediaSession::class, ShadowSystemTransportControls::class])
// then controller.transportControls.play()/pause()/stop() reach Callback.onPlay/onPause/onStop
// after the main looper is idled.

@Implements(MediaSession::class)
class ShadowSystemMediaSession : ShadowMediaSession() {
    @RealObject lateinit var session: MediaSession
    /**
     * Records each session under its token when the token is asked for, so the controls can find
     * their session. The map is never cleared.
     */
    @Implementation fun getSessionToken(): MediaSession.Token {
        val token = MediaSession::class.java.getDeclaredField("mSessionToken").apply { isAccessible = true }.get(session) as MediaSession.Token
        sessions[token] = session
        return token
    }
    companion object { val sessions = HashMap<MediaSession.Token, MediaSession>() }
}

@Implements(MediaController.TransportControls::class)
class ShadowSystemTransportControls {
    @RealObject lateinit var controls: MediaController.TransportControls
    @Implementation fun play() = send("onPlay")
    @Implementation fun pause() = send("onPause")
    @Implementation fun stop() = send("onStop")
    private fun send(name: String) {
        // Reaches the controls' enclosing MediaController through the inner class's outer-instance
        // field.
        val controller = controls.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(controls) as MediaController
        val session = ShadowSystemMediaSession.sessions.getValue(controller.sessionToken)
        val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session)
        // Calls the session's binder stub as the system service would, which in turn reaches the
        // callback.
        stub.javaClass.getMethod(name, String::class.java, Int::class.java, Int::class.java).invoke(stub, "x", 1, 1000)
    }
}
