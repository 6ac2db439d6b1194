/*
 * Sets up the player screen. On first creation it adds RadioFragment to the container, then checks
 * the connection and creates an InAppUpdate tied to this activity. Later lifecycle callbacks pass
 * activity results, resumes and destruction on to that InAppUpdate. The menu's privacy item opens
 * Activity_Privacy.
 */
package com.melriria.radioportugalrfm.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import app.radio.ui.RadioFragment
import base.BaseActivity
import com.melriria.radioportugalrfm.R
import com.melriria.radioportugalrfm.utilities.InAppUpdate
import com.melriria.radioportugalrfm.utilities.Tools

/**
 * The player screen: hosts RadioFragment and checks for an in-app update.
 */
class MainActivity : BaseActivity() {
    private var inAppUpdate: InAppUpdate? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // This is skipped on recreation because the fragment manager restores the fragment itself;
        // adding it again would stack a second RadioFragment in the container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, RadioFragment()).commit()
        }
        Tools.checkConnection(this)
        inAppUpdate = InAppUpdate(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.privacy_policy) {
            startActivity(Intent(this, Activity_Privacy::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        inAppUpdate?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        inAppUpdate?.resumeInterruptedUpdate()
    }

    override fun onDestroy() {
        // The listener is unregistered before super.onDestroy so the InAppUpdate stops listening
        // while the activity is still whole.
        inAppUpdate?.unregisterListener()
        super.onDestroy()
    }
}
