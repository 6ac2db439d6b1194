/*
 * Drives a radio player screen with a play/pause button, loading spinner, album art, now-playing
 * labels, a music-volume slider and a toolbar with a share action. It reaches the playback service
 * only through the RadioServiceConnector singleton, connecting in onCreateView and again on each
 * onResume, and reads the stream URL and station image from MyApplication whenever it resumes or
 * an EventBus event arrives. Playback status comes in as strings through
 * Tools.EventListener.onMessage, while connection and metadata news come through EventBus; both
 * registrations are made in onStart and removed in onStop. Nearly every path ends in
 * updatePlayPauseState, which needs rootView, progressBar and playPauseButton already found by
 * initViews.
 */
package app.radio.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.melriria.radioportugalrfm.R
import com.melriria.radioportugalrfm.activities.MyApplication
import com.melriria.radioportugalrfm.activities.MainActivity
import com.melriria.radioportugalrfm.services.RadioServiceConnector
import com.melriria.radioportugalrfm.utilities.Tools
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso

import events.MetadataEvent
import events.ServiceConnectedEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A simple [Fragment] subclass.
 */
class RadioFragment : Fragment(), View.OnClickListener, Tools.EventListener {
    private var playPauseButton: FloatingActionButton? = null
    var albumArt: ImageView? = null
    private var progressBar: ProgressBar? = null
    private var radioManager: RadioServiceConnector? = null
    var rootView: RelativeLayout? = null
    private var volumeBar: AppCompatSeekBar? = null
    private var volumeBarLayout: LinearLayout? = null
    private var stationImageUrl: String? = null
    /**
     * Read once at construction; onResume and both EventBus handlers read it again because
     * MyApplication may change it while this fragment exists.
     */
    private var streamUrl: String? = MyApplication.streamUrl
    /**
     * Set in onAttach and dereferenced with !! in setupVolumeBar, so the volume bar can only be
     * built after attachment.
     */
    private var radioActivity: MainActivity? = null
    private var toolbar: Toolbar? = null
    private var activity: Activity? = null
    private var audioManager: AudioManager? = null
    private var volumeIcon: ImageButton?=null



    /**
     * A null text resets both labels to the default now-playing text and app name; a non-null text sets
     * the title and shows the labels if they were hidden.
     */
    fun updateNowPlaying(text: String?, bitmap: Bitmap?) {
        val np: TextView = rootView!!.findViewById(R.id.now_playing_title)
        val title: TextView = rootView!!.findViewById(R.id.now_playing)
        text?.let { title.text = it }
        if (text != null && np.visibility == View.GONE) {
            np.visibility = View.VISIBLE
            title.visibility = View.VISIBLE
        } else if (text == null) {
            np.visibility = View.VISIBLE
            np.setText(R.string.now_playing)
            title.visibility = View.VISIBLE
            title.setText(R.string.app_name)
        }
        // With no bitmap, Picasso loads stationImageUrl, which holds MyApplication.channelName,
        // and shows the Tools placeholder until the image arrives; fit() scales the image to the
        // ImageView's measured size.
        if (bitmap != null) {
            albumArt!!.setImageBitmap(bitmap)
        } else {
            Picasso.get()
                .load(stationImageUrl)
                .fit()
                .placeholder(Tools.getPlaceholderImage())
                .into(albumArt)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_radio, container, false) as RelativeLayout
        volumeBarLayout = rootView!!.findViewById(R.id.lyt_volume_bar)
        toolbar = rootView!!.findViewById(R.id.toolbar)
        // Initialize Toolbar
        setupToolbar()
        // The !! throws if the singleton is not available, so the screen cannot be built without a
        // connector.
        val connector: RadioServiceConnector = RadioServiceConnector.getInstance()!!

        connector.connect(requireActivity())
        setHasOptionsMenu(true)

        activity = getActivity()
        // Registers the host activity with Tools before the views are looked up.
        activity?.let { Tools.registerActivity(it) }
        // On the first creation radioManager is still null at this point, so initViews and its
        // updatePlayPauseState call see isPlaying() as false.
        initViews()
        radioManager = RadioServiceConnector.getInstance()
        // Assigned after initViews, so the updateNowPlaying reached from initViews loads the value
        // held before this line.
        stationImageUrl = MyApplication.channelName
        updatePlayPauseState()

        if (isPlaying()) {
            onRadioServiceBound(RadioServiceConnector.getService()?.audioSessionId())
        }

        volumeBarLayout!!.visibility = View.VISIBLE
        setupVolumeBar()

        albumArt!!.visibility = View.VISIBLE


        return rootView
    }

    fun showSnackbar(stringRes: Int) {
        // Anchored to playPauseButton, so it must not be called before initViews has found the
        // button.
        val snackbar = Snackbar.make(playPauseButton!!, stringRes, Snackbar.LENGTH_SHORT)
        snackbar.show()

        // Configuração da cor do texto do Snackbar para branco
        val whiteColor = ResourcesCompat.getColor(resources, R.color.white, null)
        // Looks up the Material Snackbar's own text view by its library id and recolours it after
        // show().
        val snackbarTextView = snackbar.view.findViewById<View>(R.id.snackbar_text) as TextView
        snackbarTextView.setTextColor(whiteColor)
    }
    override fun onStop() {
        // Mirrors onStart, so the fragment receives listener messages and EventBus events only
        // while started; registering the same subscriber twice would make EventBus throw.
        Tools.removeListener(this)
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        Tools.addListener(this)
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        stationImageUrl = MyApplication.channelName
        streamUrl = MyApplication.streamUrl
        // Resets both labels to their defaults and reloads the station image from the URL just
        // read.
        updateNowPlaying(null, null)
        super.onResume()
        updatePlayPauseState()

        if (getContext() != null) {
            // Reconnects each time the fragment resumes, not only when the view is first created.
            radioManager!!.connect(getContext()!!)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_main, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun initViews() {

        progressBar = rootView!!.findViewById(R.id.progressBar)
        // Sets a 0 to 100 scale on the bar; only its visibility is changed elsewhere in this
        // class.
        progressBar!!.max = 100
        if (radioManager != null && !radioManager!!.isPlaying()) {
            progressBar!!.visibility = View.VISIBLE
        }
        albumArt = rootView!!.findViewById(R.id.albumArt)

        playPauseButton = rootView!!.findViewById(R.id.btn_play_pause)
        playPauseButton!!.setOnClickListener(this)

        updatePlayPauseState()
    }

    private fun setupVolumeBar() {
        volumeBar = rootView!!.findViewById(R.id.volumeBar)
        audioManager = radioActivity!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The slider maps one step to one STREAM_MUSIC level; with a device maximum of 15, the
        // range is 0 to 15.
        volumeBar!!.max = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The progress is set before the listener is attached below, so the starting value does
        // not change the volume or show a toast.
        volumeBar!!.progress = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
        volumeIcon = rootView!!.findViewById(R.id.ic_volume)
        volumeIcon!!.setImageResource(R.drawable.ic_volume)
        volumeBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                // Runs for every change, including ones not made by the user; flag 0 changes the
                // volume without showing the system volume UI.
                audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                // At 0 the icon switches to muted and "Volume OFF" is shown; at the maximum
                // "Volume Max" is shown; any other level keeps the normal icon.
                if (progress != 0) {
                    if (progress == seekBar.max) {
                        Toast.makeText(getActivity(), "Volume Max", Toast.LENGTH_SHORT).show()
                        volumeIcon?.setImageResource(R.drawable.ic_volume)
                    } else {
                        volumeIcon?.setImageResource(R.drawable.ic_volume)
                        // Ícone para volume de 1 até 14
                    }
                } else {
                    // Ícone para volume 0
                    Toast.makeText(getActivity(), "Volume OFF", Toast.LENGTH_SHORT).show()
                    volumeIcon?.setImageResource(R.drawable.ic_volume_off)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    override fun onAttach(context: Context) {

        super.onAttach(context)

        // Throws ClassCastException if the host is not a MainActivity.
        radioActivity = context as MainActivity?
    }

    private fun playStation() {
        // Both branches of onClick end here, so whether the tap starts or stops audio depends on
        // RadioServiceConnector.playStation; the button is then refreshed at once.
        radioManager!!.playStation(streamUrl)
        updatePlayPauseState()
    }

    fun onRadioServiceBound(playerId: Int?) {
    }

    fun updatePlayPauseState() {
        // Three cases: not playing and not loading gives a play icon, hidden tooltip and default
        // labels; a service playing a different URL than streamUrl gives a play icon with the
        // already-playing tooltip; anything else, including loading or no service, gives a pause
        // icon.
        if (!isPlaying() && progressBar!!.visibility != View.VISIBLE) {
            playPauseButton!!.setImageResource(R.drawable.ic_play_white)
            rootView!!.findViewById<View>(R.id.already_playing_tooltip).visibility = View.GONE

            updateNowPlaying(null, null)
        } else if (RadioServiceConnector.getService() != null && streamUrl != null && streamUrl != RadioServiceConnector.getService()!!
                .streamUrl
        ) {
            playPauseButton!!.setImageResource(R.drawable.ic_play_white)
            rootView!!.findViewById<View>(R.id.already_playing_tooltip).visibility = View.VISIBLE
        } else {
            playPauseButton!!.setImageResource(R.drawable.ic_pause_white)
            rootView!!.findViewById<View>(R.id.already_playing_tooltip).visibility = View.GONE

        }
    }

    override fun onMessage(message: String?) {
        if (message != null) {
            when (message) {
                "PlaybackStatus_LOADING" ->
                    if (radioManager != null && radioManager!!.isPlaying()) {
                        progressBar!!.visibility = View.INVISIBLE
                    } else {
                        progressBar!!.visibility = View.VISIBLE
                    }

                "PlaybackStatus_PLAYING" -> progressBar!!.visibility = View.INVISIBLE
                "PlaybackStatus_ERROR" -> this.showSnackbar(R.string.error_retry)
            }
        }
        // Every status other than LOADING hides the spinner, including ERROR, null and
        // unrecognised strings.
        if (message != "PlaybackStatus_LOADING") {
            progressBar!!.visibility = View.INVISIBLE
        }
        // Refreshes the button after each status so the icon follows the service.
        this.updatePlayPauseState()
    }

    override fun onClick(v: View) {
        // Handle play/pause button click
        if (!this.isPlaying()) {
            // Play only when a stream URL is set, then warn if the volume is low
            if (this.streamUrl != null) {
                playStation()
                val audio = requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                // A level of 0 or 1 starts playback anyway but warns the user that the volume is
                // low.
                if (currentVolume < 2) {
                    this.showSnackbar(R.string.volume_low)
                }
            } else {
                // Station is not available, probably missing the link
                this.showSnackbar(R.string.error_retry_later)
            }
        } else {
            this.playStation()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ServiceConnectedEvent) {
        // Simulates a tap once the service connects, so onClick starts playback through the same
        // path as the user.
        // A stream that is already playing is left as it is.
        if (!isPlaying()) this.playPauseButton!!.performClick()
        // The simulated click above has already run onClick, so playStation used the streamUrl
        // held before these two fields are read again.
        stationImageUrl = MyApplication.channelName
        streamUrl = MyApplication.streamUrl
        updateNowPlaying(null, null)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMetaDataEvent(event: MetadataEvent) {
        // The event's contents are not read; the handler re-reads MyApplication and resets the
        // labels, which reloads the station image.
        stationImageUrl = MyApplication.channelName
        streamUrl = MyApplication.streamUrl
        updateNowPlaying(null, null)
    }

    // Checks whether the radio service is currently playing
    private fun isPlaying(): Boolean {
        // Stays false until radioManager is assigned in onCreateView, even when the service is
        // already playing.
        return (this.radioManager != null) && (RadioServiceConnector.getService() != null) && RadioServiceConnector.getService()!!
            .isPlaybackPlaying()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.share) {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            // The store link is built from the running package name, so it matches whichever
            // package id the app is built with.
            val shareMessage =
                """
                    ${getString(R.string.share_text)}
                    https://play.google.com/store/apps/details?id=${requireActivity().packageName}
                    """.trimIndent()
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            shareIntent.type = "text/plain"
            // Opens a chooser so the user picks the target app; true marks the share item as
            // handled.
            startActivity(Intent.createChooser(shareIntent, "Share"))
            true
        } else {
            // Any other menu item is left to the default handling.
            super.onOptionsItemSelected(item)
        }
    }

    private fun setupToolbar() {
        toolbar!!.title = getString(R.string.app_name)

        // Configura o ícone de navegação
        val navigationIcon: Drawable? = ContextCompat.getDrawable(requireContext(), R.drawable.ic_back)
        toolbar!!.navigationIcon = navigationIcon

        // Configura o Toolbar como a action bar
        (getActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        (getActivity() as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Adiciona um ouvinte de clique ao ícone de navegação
        toolbar!!.setNavigationOnClickListener(View.OnClickListener { onNavigationClick(it) })
    }



    private fun onNavigationClick(view: View) {
        // Routes the toolbar's navigation tap through the back dispatcher, so registered back
        // callbacks run before the activity's default back behaviour.
        requireActivity().onBackPressedDispatcher.onBackPressed()

    }
}
