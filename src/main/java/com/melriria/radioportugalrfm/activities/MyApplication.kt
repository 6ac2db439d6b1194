package com.melriria.radioportugalrfm.activities

import android.app.Application
import com.melriria.radioportugalrfm.utilities.HttpsTrustManager

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Runs once per process, before any activity or service opens a connection.
        HttpsTrustManager.install()
    }

    companion object {
        // Filled from the channel API's first station; null until it answers
        var streamUrl: String? = null
        var channelName: String? = null
        var channelId: String? = null
    }
}
