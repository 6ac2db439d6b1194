/*
 * Checks how InAppUpdate picks and resumes an update flow. offer installs a FakeAppUpdateManager
 * that reports version 2 with a given priority and staleness and counts every flow started. Each
 * test creates the update check, lets the host run so the fake's tasks complete, then reads which
 * dialog the fake shows.
 */
package com.melriria.radioportugalrfm

import android.app.Activity
import android.widget.TextView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.melriria.radioportugalrfm.activities.MainActivity
import com.melriria.radioportugalrfm.utilities.InAppUpdate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test

class InAppUpdateTest : HostTest() {

    private var flowsStarted = 0

    /**
     * This must run before MainActivity or InAppUpdate is created, since the factory shadow hands
     * out whichever manager is set at that moment.
     */
    private fun offer(priority: Int, staleness: Int?) = object : FakeAppUpdateManager(host.app) {
        override fun startUpdateFlowForResult(info: AppUpdateInfo, type: Int, activity: Activity, code: Int) =
            super.startUpdateFlowForResult(info, type, activity, code).also { flowsStarted++ }
    }.apply {
        setUpdateAvailable(2)
        setUpdatePriority(priority)
        setClientVersionStalenessDays(staleness)
        ShadowUpdateManagerFactory.manager = this
    }

    @Test fun playerScreenStartsTheUpdateFlow() {
        val manager = offer(5, null)
        host.open(MainActivity::class.java)
        host.run(100)
        assertTrue(manager.isImmediateFlowVisible)
    }

    @Test fun recreatedPlayerScreenRestartsAnImmediateUpdateUnderWay() {
        val manager = offer(5, null)
        host.open(MainActivity::class.java)
        host.run(100)
        manager.userAcceptsUpdate()
        manager.downloadStarts()
        // Recreation runs onCreate again, so a second InAppUpdate finds the download under way and
        // starts the immediate flow again, bringing the count to 2.
        host.activities.last().recreate()
        host.run(100)
        assertEquals(2, flowsStarted)
    }

    @Test fun priorityAndStalenessPickTheFlow() {
        val activity = host.open(MainActivity::class.java)
        // Each row holds priority, staleness in days and the expected flow. For example, priority
        // 3 goes immediate at 30 days, flexible at 15 and none at 14, while priority 5 is
        // immediate even with no staleness.
        val table = listOf(
            Triple(5, null, "immediate"), Triple(4, 5, "immediate"), Triple(4, 3, "flexible"), Triple(4, 2, "none"),
            Triple(4, null, "none"), Triple(3, 30, "immediate"), Triple(3, 15, "flexible"), Triple(3, 14, "none"),
            Triple(2, 90, "immediate"), Triple(2, 30, "flexible"), Triple(2, 29, "none"), Triple(1, null, "flexible"),
            Triple(0, 100, "none")
        )
        for ((priority, staleness, flow) in table) {
            val manager = offer(priority, staleness)
            // A fresh InAppUpdate for each row picks up the manager just offered.
            InAppUpdate(activity)
            host.run(50)
            val started = when {
                manager.isImmediateFlowVisible -> "immediate"
                manager.isConfirmationDialogVisible -> "flexible"
                else -> "none"
            }
            assertEquals("priority $priority, $staleness days", flow, started)
        }
    }

    @Test fun downloadedFlexibleUpdateAsksToInstall() {
        val manager = offer(1, null)
        val activity = host.open(MainActivity::class.java)
        host.run(100)
        manager.userAcceptsUpdate()
        manager.downloadStarts()
        manager.downloadCompletes()
        host.run(500)
        val shown = activity.findViewById<TextView>(R.id.snackbar_text)
        assertEquals("An update has been downloaded", shown.text)
        // Resuming reaches resumeInterruptedUpdate through MainActivity, and the test expects a
        // new snackbar view to be shown afterwards.
        host.activities.last().pause().resume()
        host.run(500)
        assertNotSame(shown, activity.findViewById<TextView>(R.id.snackbar_text))
        activity.findViewById<TextView>(R.id.snackbar_action).performClick()
        assertTrue(manager.isInstallSplashScreenVisible)
    }
}
