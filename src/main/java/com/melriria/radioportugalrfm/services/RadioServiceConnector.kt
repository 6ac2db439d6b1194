/*
 * Starts and binds the radio playback service, and keeps one shared connector for playing, pausing
 * and querying it. Binding finishes asynchronously: the connection callback stores the service in
 * a companion field and posts ServiceConnectedEvent, so callers should wait for that event before
 * calling playStation.
 */
package com.melriria.radioportugalrfm.services

import events.ServiceConnectedEvent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.melriria.radioportugalrfm.utilities.Tools
import org.greenrobot.eventbus.EventBus

class RadioServiceConnector private constructor() {

    private var bound = false

    /**
     * Casts the binder to RadioService.LocalBinder, so it only accepts binders returned by
     * RadioService.
     */
    val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
            service = (binder as RadioService.LocalBinder).service
            bound = true
            EventBus.getDefault().post(ServiceConnectedEvent())
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            bound = false
        }
    }

    fun connect(context: Context){
        if (!bound){
            var intent = Intent(context,RadioService::class.java)
            context.startService(intent)
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            // Binding completes later, so this runs only when a service is still held from an
            // earlier binding.
            if (service != null) Tools.notifyListeners(service!!.playbackStatus)
        }
    }

    /**
     * A null station pauses, and any other station toggles playback. Throws if no service is held
     * yet.
     */
    fun playStation(station: String?){
        if (station == null){
            service!!.pausePlayback()
        }else{
            service!!.togglePlayback(station)
        }
    }

    fun isPlaying(): Boolean{
        return service != null && service!!.isPlayerPlaying()
    }

    companion object{

        private var service: RadioService? = null
        private var instance: RadioServiceConnector? = null

        // Creates the shared connector on first use
        fun getInstance(): RadioServiceConnector? {
            if (instance == null) {
                instance = RadioServiceConnector()
            }
            return instance
        }

        fun getService(): RadioService? {
            return service
        }
    }
}
