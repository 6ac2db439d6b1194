/*
 * Shows a full-screen splash with a progress bar and checks Google Play services before doing
 * anything else. If the services are available, it either opens MainActivity at once (when the "i"
 * extra is 1) or starts a countdown of `timeout` seconds. When the countdown finishes, it enqueues
 * an asynchronous channel-data request and then opens MainActivity, so the response is handled
 * after the splash has finished. The response fills shared fields on MyApplication and announces
 * the change with a MetadataEvent on the default EventBus.
 */
package com.melriria.radioportugalrfm.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Process
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.ProgressBar
import base.BaseActivity
import com.melriria.radioportugalrfm.R
import com.melriria.radioportugalrfm.utilities.Log
import com.melriria.radioportugalrfm.utilities.RadioChannelData
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import app.config.AppConfig
import events.MetadataEvent
import network.ApiClient
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Timer
import java.util.TimerTask
import kotlin.system.exitProcess

class ActivitySplash : BaseActivity() {
    /**
     * Read from the "i" intent extra; only the value 1 skips the countdown.
     */
    var skipCountdown: Int = 0
    var progressBar: ProgressBar? = null
    /**
     * Whole seconds left, rounded up: with 3400 ms remaining, 3400 / 1000 + 1 gives 4.
     */
    private var remainSecond: Long = 0
    /**
     * Countdown length in seconds; the default 5 becomes a 5000 ms timer with 1000 ms ticks.
     */
    var timeout: Long = 5
    private var countdown: CountDownTimer? = null

    /**
     * Returns true only on ConnectionResult.SUCCESS. For a user-resolvable error it shows the
     * error dialog with request code 2404 and ends the process 5200 ms later. For any other error
     * it returns false with nothing shown, so onCreate neither counts down nor opens MainActivity.
     */
    fun checkPlayServices(activity: Activity): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(activity)
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                val dialog = googleAPI.getErrorDialog(activity, result, 2404)
                dialog?.show()
                val timer = Timer()
                val task: TimerTask = object : TimerTask() {
                    fun killProcess() {
                        Process.killProcess(Process.myPid())
                        exitProcess(1)
                    }

                    override fun run() {
                        // The TimerTask runs on the Timer's own thread, so the kill is posted to
                        // the UI thread.
                        runOnUiThread { killProcess() }
                    }
                }
                timer.schedule(task, 5200)
            }
            return false
        }
        return true
    }

    fun startCountdown(second: Long) {
        countdown = object : CountDownTimer(second * 1000, 1000) {
            override fun onTick(millis: Long) {
                remainSecond = millis / 1000 + 1
            }

            override fun onFinish() {
                remainSecond = 0
                // The request is only enqueued here; its callback fires after openMainActivity has
                // already finished this activity.
                loadChannelData()
                openMainActivity()
            }
        }.start()
    }

    override fun onDestroy() {
        // Leaving the splash before the countdown ends opens nothing afterwards.
        countdown?.cancel()
        super.onDestroy()
    }

    fun hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowInsetsController =
                window?.decorView?.windowInsetsController
            if (windowInsetsController != null) {
                windowInsetsController.hide(
                    WindowInsets.Type.statusBars()
                            or WindowInsets.Type.navigationBars()
                )

                windowInsetsController
                    .setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
            }
        } else {
            // Before API level R, the bars are hidden with the older systemUiVisibility flags.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    //region Activity Default Request..
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemBars()
        setContentView(R.layout.activity_splash)
        progressBar = findViewById(R.id.progressBar)
        progressBar?.setVisibility(View.VISIBLE)
        try {
            // Any exception while reading the extra leaves skipCountdown at 0, so the normal
            // countdown runs.
            skipCountdown = intent.getIntExtra("i", 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (checkPlayServices(this)) {
            if (skipCountdown == 1) {
                openMainActivity()
            } else {
                startCountdown(timeout)
            }
        }
    }

    fun openMainActivity() {
        val mainIntent = Intent(this@ActivitySplash, MainActivity::class.java)
        // Restricting the intent to this app's own package keeps it from resolving to another app.
        mainIntent.setPackage(packageName)
        startActivity(mainIntent)
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish()
    }

    //endregion
    //region Get Streaming Url
    private fun loadChannelData() {
        val call = ApiClient.getApiService().getChannelData(AppConfig.getApiKey())
        call?.enqueue(object : Callback<List<RadioChannelData>?> {
            override fun onResponse(call: Call<List<RadioChannelData>?>, response: Response<List<RadioChannelData>?>) {
                // Only the first channel in the list is used. A null body, an empty list, or an
                // unsuccessful response leaves MyApplication unchanged and posts no event.
                if (!response.body().isNullOrEmpty()) {
                    MyApplication.channelId = response.body()!![0].channelName.toString()
                    MyApplication.streamUrl = response.body()!![0].radioUrl.toString()
                    MyApplication.channelName = response.body()!![0].imageUrl.toString()
                    EventBus.getDefault().post(MetadataEvent())
                }
            }

            override fun onFailure(call: Call<List<RadioChannelData>?>, t: Throwable) {
                // A failure is only logged, and MainActivity is opened anyway.
                Log.log("error_data",t.toString())
            }
        })
    }
}
//endregion
