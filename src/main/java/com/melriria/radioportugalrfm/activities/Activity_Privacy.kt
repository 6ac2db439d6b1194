/*
 * Reads an HTML privacy policy from an asset file and renders it in a TextView, with a title and a
 * back button set up in onCreate. The text is loaded in onCreate and loaded again on every
 * onResume, including the first one.
 */
package com.melriria.radioportugalrfm.activities

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import base.BaseActivity
import com.melriria.radioportugalrfm.R
import java.io.IOException
import java.io.InputStream

class Activity_Privacy : BaseActivity() {
    var policyText: String? = null
    var titleText: TextView? = null
    var backImageView: ImageView? = null
    var textView: TextView? = null
    var progressBar: ProgressBar? = null

    /**
     * Sizes a buffer from available(), reads the asset into it, and decodes it as UTF-8. An
     * IOException is rethrown unchecked, so a missing asset ends the activity with a
     * RuntimeException.
     */
    fun loadPolicyText() {
        var inputStream: InputStream? = null
        try {
             inputStream = assets.open("privarcypolicy.txt")
            val size = inputStream!!.available()
            val buffer = ByteArray(size)
            inputStream!!.read(buffer)
            inputStream!!.close()
             policyText = String(buffer, Charsets.UTF_8)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
        // Has no effect until textView has been looked up, which is why onCreate calls this only
        // after findViewById.
        textView?.setText(Html.fromHtml(policyText, Html.FROM_HTML_MODE_LEGACY))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        titleText = findViewById(R.id.tooltext)
        backImageView = findViewById(R.id.back)
        progressBar = findViewById(R.id.progress)
        progressBar?.visibility = View.VISIBLE
        titleText!!.text = resources.getString(R.string.drawer_privacy_policy)
        // Back is delegated to the base class's back dispatcher.
        backImageView!!.setOnClickListener { getBackDispatcher().onBackPressed() }
        textView = findViewById(R.id.textview_privacy_policy)
        loadPolicyText()
        // The load is synchronous, so the progress bar is already hidden by the time the screen is
        // drawn.
        progressBar!!.visibility = View.GONE
    }
    public override fun onResume() {
          // This runs before super.onResume, and it reads the file again each time the screen
          // returns.
          loadPolicyText()
        super.onResume()
    }
}
